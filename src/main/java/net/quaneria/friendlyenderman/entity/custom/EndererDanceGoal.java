package net.quaneria.friendlyenderman.entity.custom;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

/** Enderer dancing, eating or in a scene: holds still. */
public class EndererDanceGoal extends Goal {
    private final FEnderman enderer;

    public EndererDanceGoal(final FEnderman enderer) {
        this.enderer = enderer;
        // also claims JUMP so no other goal moves or jumps it meanwhile
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // always in a scene; otherwise while dancing or eating and not fighting
        return enderer.inScene() || (enderer.getDance() != 0
                || enderer.isEating()) && enderer.getTarget() == null;
    }

    @Override
    public void start() {
        // Navigation is stopped only here. Holding MOVE keeps other goals from starting a new
        // path.
        this.enderer.getNavigation().stop();
    }
}
