package net.quaneria.friendlyenderman.entity.custom;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Enderer turning away: it stands still and looks away from its owner.
 */
public class EndererTurnAwayGoal extends Goal {
    private final FEnderman enderer;

    public EndererTurnAwayGoal(final FEnderman enderer) {
        this.enderer = enderer;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return this.enderer.isTurningAway() && this.enderer.getOwnerPlayer() != null;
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
        final Player owner = this.enderer.getOwnerPlayer();
        if (owner == null) return;

        this.enderer.getNavigation().stop();
        // project a point behind us (away from the owner) and look there;
        // the body follows the head
        final double awayX = this.enderer.getX()
                - (owner.getX() - this.enderer.getX());
        final double awayZ = this.enderer.getZ()
                - (owner.getZ() - this.enderer.getZ());
        // Eye height keeps the gaze level. It turns at most 15 degrees sideways and 30 up or down
        // per tick.
        this.enderer.getLookControl().setLookAt(awayX, this.enderer.getEyeY(), awayZ,
                15.0F, 30.0F);
        // Copying the head yaw onto the body turns the whole body away, not just the head.
        this.enderer.yBodyRot = this.enderer.yHeadRot;
    }
}
