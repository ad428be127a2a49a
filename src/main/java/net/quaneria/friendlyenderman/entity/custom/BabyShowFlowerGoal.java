/*
 * Runs while a tame baby's flower stage is 1 to 3, claiming MOVE and LOOK so no other goal steers
 * or turns it. In stage 2 it walks to the owner, re-pathing and facing them every 10 ticks; in
 * stages 1 and 3 navigation is stopped every tick.
 */
package net.quaneria.friendlyenderman.entity.custom;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/** Showing a flower to the owner: in stage 2 the baby walks up to the owner. */
public class BabyShowFlowerGoal extends Goal {
    private static final double WALK_SPEED = 1.0D;

    private final FEnderman baby;
    /**
     * Countdown to the next moveTo; start sets it to 0 so stage 2 paths on its first tick.
     */
    private int repath;

    public BabyShowFlowerGoal(final FEnderman baby) {
        this.baby = baby;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        final int stage = baby.getFlowerStage();
        return baby.isBabyEnderman() && baby.isTame()
                && stage >= 1 && stage <= 3;
    }

    @Override
    public void start() {
        repath = 0;
        baby.getNavigation().stop();
    }

    @Override
    public void stop() {
        baby.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // only stage 2 walks to the owner; the other stages stand still
        if (baby.getFlowerStage() != 2) {
            baby.getNavigation().stop();
            return;
        }
        final Player owner = baby.getOwnerPlayer();
        // With no owner player found, navigation is left as it is and the countdown does not
        // advance.
        if (owner == null) return;

        if (--repath <= 0) {
            repath = 10;
            baby.getNavigation().moveTo(owner, WALK_SPEED);
            baby.getLookControl().setLookAt(owner);
        }
    }
}
