/*
 * Reports each take from the cartography table's result slot to EndyEvents as a "cartography"
 * workstation use. The target is an anonymous inner class of CartographyTableMenu, so it is named
 * by its binary name.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports a player taking the result from the cartography table's result slot.
 */
@Mixin(targets = "net.minecraft.world.inventory.CartographyTableMenu$5")
public abstract class CartographyTakeMixin {

    @Inject(method = "onTake", at = @At("HEAD"))
    private void friendlyenderman$take(Player player, ItemStack result, CallbackInfo ci) {
        // Runs at HEAD, before vanilla's onTake. The taken stack is not passed on; only the player
        // and station name go through, with null as the third argument.
        EndyEvents.onWorkstation(player, "cartography", null);
    }
}
