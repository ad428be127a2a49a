// Stand-in for the game's net.minecraft.world.inventory.AbstractFurnaceMenu: ingredient (0), fuel (1) and result (2)
// slots over the furnace's container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public abstract class AbstractFurnaceMenu extends AbstractContainerMenu {
    protected AbstractFurnaceMenu(int containerId, Container container) {
        super(containerId);
        // No player inventory slots follow, unlike the game's furnace menu.
        addSlot(new Slot(container, 0, 56, 17));
        addSlot(new Slot(container, 1, 56, 53));
        addSlot(new FurnaceResultSlot(container, 2, 116, 35));
    }
}
