/*
 * Tells EndyEvents what a player did at an anvil when they take the result. A filled second slot
 * counts as a repair. Otherwise, a typed name that differs from the input's current name counts as
 * a rename.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AnvilMenu.class)
public abstract class WorkstationTakeMixin {

    @Shadow private String itemName;

    /**
     * HEAD runs before onTake consumes the inputs, so slots 0 and 1 still hold what was used.
     */
    @Inject(method = "onTake", at = @At("HEAD"))
    private void friendlyenderman$anvil(Player player, ItemStack result, CallbackInfo ci) {
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        ItemStack input = menu.getSlot(0).getItem();
        ItemStack extra = menu.getSlot(1).getItem();

        // Any second-slot item reports a repair, even if a rename happened too. A sword plus an
        // iron ingot, for example, gives only anvil_repair.
        if (!extra.isEmpty()) {
            EndyEvents.onWorkstation(player, "anvil_repair", null);
        } else if (this.itemName != null && !this.itemName.isBlank()
                && !this.itemName.equals(input.getHoverName().getString())) {
            // Null or blank names, and names equal to the item's current hover name, report
            // nothing.
            EndyEvents.onWorkstation(player, "anvil_rename", this.itemName);
        }
    }

}
