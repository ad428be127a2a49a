// Stand-in for the game's net.minecraft.world.inventory.ItemCombinerMenu: input slots plus a result slot whose
// onTake hands over to the menu's onTake (anvil, smithing table).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class ItemCombinerMenu extends AbstractContainerMenu {
    protected final SimpleContainer inputSlots;
    protected final SimpleContainer resultSlots = new SimpleContainer(1);

    protected ItemCombinerMenu(int containerId, int inputCount) {
        super(containerId);
        this.inputSlots = new SimpleContainer(inputCount) {
            @Override
            public void setChanged() {
                // The base slotsChanged is empty, so no result is made; the game's menu builds the
                // result here when an input changes.
                ItemCombinerMenu.this.slotsChanged(this);
            }
        };
        for (int i = 0; i < inputCount; i++) {
            addSlot(new Slot(inputSlots, i, 27 + i * 49, 47));
        }
        addSlot(new Slot(resultSlots, 0, 134, 47) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                ItemCombinerMenu.this.onTake(player, stack);
            }
        });
    }

    protected abstract void onTake(Player player, ItemStack stack);
}
