// Stand-in for the game's net.minecraft.world.food.FoodProperties: nutrition and saturation of a food.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
