// Stand-in for the game's net.minecraft.world.entity.AgeableMob: an age below zero is a baby.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public int getAge() {
        return age;
    }

    /**
     * Only stores the age in this stub; the game's setAge also updates the synced baby flag when
     * the sign of the age changes.
     */
    public void setAge(int age) {
        this.age = age;
    }

    @Override
    public void copyServerUpdate(Entity server) {
        super.copyServerUpdate(server);
        age = ((AgeableMob) server).age;
    }

    @Override
    public boolean isBaby() {
        return age < 0;
    }
}
