/*
 * Reports each smithing-table output collection to Endy, classified by the template in the menu's
 * first slot.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.minecraft.world.inventory.SmithingMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Endy notices smithing: a netherite upgrade or an armor trim. */
@Mixin(SmithingMenu.class)
public abstract class SmithingTakeMixin {

    @Inject(method = "onTake", at = @At("HEAD"))
    private void friendlyenderman$smith(net.minecraft.world.entity.player.Player player,
                                        net.minecraft.world.item.ItemStack result,
                                        CallbackInfo ci) {
        // Cast to the menu base class to reach getSlot; slot 0 is read as the template.
        var container = ((net.minecraft.world.inventory.AbstractContainerMenu) (Object) this);
        // Read at HEAD, before the vanilla onTake body runs.
        var template = container.getSlot(0).getItem();
        // Any template other than the netherite upgrade, including an empty slot, is reported as a
        // trim.
        String what = template.is(net.minecraft.world.item.Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE)
                ? "smith_upgrade" : "smith_trim";
        EndyEvents.onWorkstation(player, what, null);
    }
}
