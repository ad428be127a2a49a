// Stand-in for the game's net.minecraft.world.inventory.ClickType: the kind of click on a menu slot.
package net.minecraft.world.inventory;

public enum ClickType {
    /**
     * The game's other click kinds are absent.
     */
    PICKUP,
    QUICK_MOVE
}
