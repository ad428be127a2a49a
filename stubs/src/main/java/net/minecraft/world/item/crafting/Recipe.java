// Stand-in for the game's net.minecraft.world.item.crafting.Recipe: a recipe, known to the mod only by its key.
package net.minecraft.world.item.crafting;

public interface Recipe<T> {
}
