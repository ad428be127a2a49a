/*
 * While a tame Enderer is being petted, claims MOVE and LOOK, stops navigation on start and again
 * every tick, and turns its head toward the owner player when one is found.
 */
package net.quaneria.friendlyenderman.entity.custom;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/** Tamed Enderer being petted: hold still and look at its owner. */
public class EndererPettedGoal extends Goal {
    private final FEnderman enderer;

    public EndererPettedGoal(final FEnderman enderer) {
        this.enderer = enderer;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // The goal runs as long as this holds, since canContinueToUse is not overridden.
        return this.enderer.isTame() && this.enderer.isBeingPetted();
    }

    @Override
    public void start() {
        this.enderer.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        this.enderer.getNavigation().stop();
        final Player owner = this.enderer.getOwnerPlayer();
        if (owner != null) {
            this.enderer.getLookControl().setLookAt(owner, 30.0F, 30.0F);
        }
    }
}
