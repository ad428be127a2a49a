package net.quaneria.friendlyenderman.entity.custom;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Enderer told to sit, or sheltering: it stays in place.
 */
public class EndererSitGoal extends Goal {
    private final FEnderman enderer;

    public EndererSitGoal(final FEnderman enderer) {
        this.enderer = enderer;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // an untamed Enderer only stays put while sheltering
        if (!this.enderer.isTame()) {
            // An untamed one holds still only while sheltering, out of water and without a target.
            return enderer.isSheltering() && !enderer.isInWater()
                    && enderer.getTarget() == null;
        }
        // a resentful Enderer doesn't sit, unless it is sheltering
        return (enderer.getMode() == FEnderman.Mode.SIT || enderer.isSheltering())
                && !enderer.isInWater()
                && (!enderer.isResentful() || enderer.isSheltering())
                && enderer.getTarget() == null;
    }

    @Override
    public void start() {
        this.enderer.getNavigation().stop();
    }

    @Override
    public void tick() {
        // Stopped on every tick, so a path set by something else doesn't move it.
        this.enderer.getNavigation().stop();
    }
}
