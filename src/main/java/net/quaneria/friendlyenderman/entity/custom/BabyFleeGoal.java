/*
 * Moves a baby away from the entity it is fleeing. canUse admits only a baby whose getFleeFrom is
 * set. Each tick the goal re-reads that threat and, every 10 ticks, paths at 1.4 speed to a random
 * spot pointing away from it. It claims only MOVE, so looking stays with other goals, and stop
 * halts navigation.
 */
package net.quaneria.friendlyenderman.entity.custom;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

/** Baby Enderman runs away on foot from whatever it is fleeing from. */
public class BabyFleeGoal extends Goal {
    private static final double SPEED = 1.4D;

    private final FEnderman baby;
    /**
     * Ticks until the next path; start zeroes it so the very first tick already picks a spot.
     */
    private int repath;

    public BabyFleeGoal(final FEnderman baby) {
        this.baby = baby;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return baby.isBabyEnderman() && baby.getFleeFrom() != null;
    }

    @Override
    public void start() {
        repath = 0;
    }

    @Override
    public void stop() {
        baby.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Must tick to re-evaluate danger and adjust position.
        return true;
    }

    @Override
    public void tick() {
        final LivingEntity threat = baby.getFleeFrom();
        if (threat == null) return;

        if (--repath <= 0) {
            repath = 10;
            final Vec3 away = DefaultRandomPos.getPosAway(baby, 16, 7, threat.position());
            if (away != null) {
                baby.getNavigation().moveTo(away.x, away.y, away.z, SPEED);
            }
        }
    }
}
