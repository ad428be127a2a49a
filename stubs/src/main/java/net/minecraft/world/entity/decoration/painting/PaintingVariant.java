// Stand-in for the game's net.minecraft.world.entity.decoration.painting.PaintingVariant: a
// painting's size.
package net.minecraft.world.entity.decoration.painting;

public record PaintingVariant(int width, int height) {
}
