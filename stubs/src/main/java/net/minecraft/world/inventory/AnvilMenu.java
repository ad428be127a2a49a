// Stand-in for the game's net.minecraft.world.inventory.AnvilMenu: two inputs, a result and the typed item name;
// taking the result uses up the inputs.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AnvilMenu extends ItemCombinerMenu {
    private String itemName;

    public AnvilMenu(int containerId) {
        super(containerId, 2);
    }

    public boolean setItemName(String itemName) {
        this.itemName = itemName;
        return true;
    }

    @Override
    protected void onTake(Player player, ItemStack stack) {
        // Empties both inputs and costs no levels, unlike the game's anvil.
        inputSlots.setItem(0, ItemStack.EMPTY);
        inputSlots.setItem(1, ItemStack.EMPTY);
    }
}
