/*
 * Keeps an Enderer that wants to look at its owner standing still and facing them, while it has no
 * target and an owner player is found. Without its own canContinueToUse, the goal runs exactly as
 * long as canUse holds.
 */
package net.quaneria.friendlyenderman.entity.custom;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * While it wants to look at its owner and has no target, the Enderer
 * stands still facing the owner.
 */
public class EndererLeanGoal extends Goal {
    private final FEnderman enderer;

    public EndererLeanGoal(final FEnderman enderer) {
        this.enderer = enderer;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return enderer.wantsToLookAtOwner() && enderer.getTarget() == null
                && enderer.getOwnerPlayer() != null;
    }

    @Override
    public void start() {
        enderer.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        final Player owner = enderer.getOwnerPlayer();
        if (owner != null) enderer.getLookControl().setLookAt(owner, 30.0F, 30.0F);
        // Stopping every tick, not only in start, keeps it in place even if a path is set while
        // the goal runs.
        enderer.getNavigation().stop();
    }
}
