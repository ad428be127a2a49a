/*
 * Tells EndyEvents that a player is taking output from a furnace result slot, before anything in
 * vanilla's onTake handles that stack.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.FurnaceResultSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * At HEAD, before the taken output's "crafted" statistic is awarded, so smelted output is not
 * taken for crafting.
 */
@Mixin(FurnaceResultSlot.class)
public abstract class FurnaceResultTakeMixin {

    @Inject(method = "onTake", at = @At("HEAD"))
    private void friendlyenderman$takingFromFurnace(Player player, ItemStack stack, CallbackInfo ci) {
        // Only the player is passed on; the taken stack and its count are not forwarded.
        EndyEvents.takingFromFurnace(player);
    }
}
