package net.quaneria.friendlyenderman.entity.custom;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * During a standoff the Enderer faces its target and walks toward it at
 * base speed, stopping short of it.
 */
public class EndererStandoffGoal extends Goal {
    /** Stop approaching once the target is this near. */
    private static final double STOP_DIST = 2.5D; // blocks (squared, below)

    private final FEnderman enderer;
    private int repath;

    public EndererStandoffGoal(final FEnderman enderer) {
        this.enderer = enderer;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return this.enderer.isInStandoff();
    }

    @Override
    public boolean canContinueToUse() {
        return this.enderer.isInStandoff();
    }

    @Override
    public void start() {
        this.repath = 0;
    }

    @Override
    public void stop() {
        this.enderer.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true; // re-aim at the target every tick
    }

    @Override
    public void tick() {
        final LivingEntity target = this.enderer.getTarget();
        // Without a target the goal stays running for as long as the standoff lasts, but does
        // nothing.
        if (target == null) return;

        this.enderer.getLookControl().setLookAt(target, 30.0F, 30.0F);

        // close enough: stand still
        if (this.enderer.distanceToSqr(target) <= STOP_DIST * STOP_DIST) {
            this.enderer.getNavigation().stop();
            return;
        }

        // repath counts down only while out of range. If the target steps back, walking can resume
        // up to 10 ticks later.
        if (--this.repath <= 0) {
            this.repath = 10;
            this.enderer.getNavigation().moveTo(target, 1.0D);
        }
    }
}
