// Stand-in for the game's net.minecraft.world.inventory.SmithingMenu: template, base and addition slots and a
// result; taking the result uses one of each input.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SmithingMenu extends ItemCombinerMenu {
    public SmithingMenu(int containerId) {
        super(containerId, 3);
    }

    @Override
    protected void onTake(Player player, ItemStack stack) {
        for (int i = 0; i < 3; i++) {
            inputSlots.removeItem(i, 1);
        }
    }
}
