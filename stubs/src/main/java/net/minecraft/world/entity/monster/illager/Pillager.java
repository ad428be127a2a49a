// Stand-in for the game's net.minecraft.world.entity.monster.illager.Pillager.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Pillager extends AbstractIllager {
    public Pillager(EntityType<? extends Pillager> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        // Adds none of the game's Pillager goals, such as its crossbow attack.
        super.registerGoals();
    }
}
