// Stand-in for the game's net.minecraft.world.food.FoodData: the player's food level.
package net.minecraft.world.food;

public class FoodData {
    /**
     * Fixed here; the game's changes.
     */
    private int foodLevel = 20;

    public int getFoodLevel() {
        return foodLevel;
    }
}
