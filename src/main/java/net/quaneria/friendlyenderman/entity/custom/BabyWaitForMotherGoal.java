/*
 * Holds a waiting baby in place by stopping navigation every tick while claiming MOVE and JUMP, so
 * no other goal can move it.
 */
package net.quaneria.friendlyenderman.entity.custom;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Freeze the baby in place while it is waiting for its mother.
 */
public class BabyWaitForMotherGoal extends Goal {
    private final FEnderman baby;
    private int checkCooldown;

    public BabyWaitForMotherGoal(final FEnderman baby) {
        this.baby = baby;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        return baby.isWaitingForMother();
    }

    @Override
    public boolean canContinueToUse() {
        // The waiting flag is read only every 10th call, so the goal can run up to 9 more ticks
        // after the wait ends.
        if (--checkCooldown > 0) return true;
        checkCooldown = 10;
        return baby.isWaitingForMother();
    }

    @Override
    public void start() {
        checkCooldown = 10;
        baby.getNavigation().stop();
    }

    @Override
    public void tick() {
        baby.getNavigation().stop();
    }
}
