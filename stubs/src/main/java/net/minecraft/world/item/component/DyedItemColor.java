// Stand-in for the game's net.minecraft.world.item.component.DyedItemColor: a dyed item's RGB colour.
package net.minecraft.world.item.component;

public record DyedItemColor(int rgb) {
}
