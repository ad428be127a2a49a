// Stand-in for the game's net.minecraft.world.inventory.FurnaceMenu: the plain furnace's menu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class FurnaceMenu extends AbstractFurnaceMenu {
    public FurnaceMenu(int containerId, Container container) {
        super(containerId, container);
    }
}
