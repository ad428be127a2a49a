// Stand-in for the game's net.minecraft.world.entity.animal.sheep.Sheep.
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Shearable;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Sheep extends Animal implements Shearable {
    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    /**
     * Never set here, so it stays false; the game's Sheep sets it on shearing.
     */
    private boolean sheared;
    private DyeColor color = DyeColor.WHITE;

    public DyeColor getColor() {
        return color;
    }

    public void setColor(DyeColor color) {
        this.color = color;
    }

    public boolean isSheared() {
        return sheared;
    }

    @Override
    public boolean readyForShearing() {
        return isAlive() && !sheared && !isBaby();
    }
}
