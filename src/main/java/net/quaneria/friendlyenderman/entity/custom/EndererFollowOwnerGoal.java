package net.quaneria.friendlyenderman.entity.custom;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Tame Enderer in FOLLOW mode walks after its owner, follows them indoors,
 * and teleports to them when left too far behind.
 */
public class EndererFollowOwnerGoal extends Goal {
    /**
     * START above STOP leaves a one-block gap, so following doesn't flicker at one distance.
     */
    private static final double START = 3.5D;
    private static final double STOP = 2.5D;
    /**
     * Squared in tick: beyond 144, that is 12 blocks.
     */
    private static final double TELEPORT = 12.0D;

    private final FEnderman enderer;
    private Player owner;
    private int repath;
    /**
     * Not reset in start(), so a running countdown carries over into the next run.
     */
    private int shoreCheck;

    public EndererFollowOwnerGoal(final FEnderman enderer) {
        this.enderer = enderer;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private boolean following() {
        return !enderer.isPassenger()
                && enderer.isTame()
                && enderer.getMode() == FEnderman.Mode.FOLLOW
                && enderer.getTarget() == null
                && !enderer.isResentful()
                && !enderer.isLeaving()
                && !enderer.isSheltering()
                && !enderer.isKissing()
                && !enderer.isStaying();
    }

    /** Shy followers stay closer to the player. */
    private double startDist() {
        // The shy distances keep start above stop, 2.2 against 1.6.
        return enderer.shyNearStranger ? 2.2D : START;
    }

    private double stopDist() {
        return enderer.shyNearStranger ? 1.6D : STOP;
    }

    @Override
    public boolean canUse() {
        if (!following()) return false;

        final Player player = enderer.getOwnerPlayer();
        if (player == null || player.isSpectator() || !player.isAlive()) return false;
        // close owner: follow only if they went indoors
        if (enderer.distanceToSqr(player) < startDist() * startDist()
                && !goingInside(player)) return false;
        this.owner = player;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return following()
                && this.owner != null
                && this.owner.isAlive()
                && (enderer.distanceToSqr(owner) > stopDist() * stopDist()
                    || goingInside(owner));
    }

    /** Owner within this range and under a roof while the Enderer isn't
     *  indoors: keep following even though it is close. */
    private static final double INSIDE = 16.0D;

    private boolean goingInside(final Player player) {
        // Within 16 blocks, in the same level, and the block above the owner's feet has no sky.
        // The Enderer's own spot must not count as indoors.
        return enderer.distanceToSqr(player) < INSIDE * INSIDE
                && player.level() == enderer.level()
                && !player.level().canSeeSky(player.blockPosition().above())
                && !enderer.isIndoors(enderer.blockPosition());
    }

    @Override
    public void start() {
        // Zero makes the first tick path at once.
        this.repath = 0;
    }

    @Override
    public void stop() {
        this.owner = null;
        enderer.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true; // need to constantly re-aim at the owner
    }

    @Override
    public void tick() {
        if (this.owner == null) return;

        // always look at the owner
        enderer.getLookControl().setLookAt(owner, 10.0F, enderer.getMaxHeadXRot());

        final double distSq = enderer.distanceToSqr(owner);
        // too far behind and not wary: catch up by teleporting
        if (distSq > TELEPORT * TELEPORT && !enderer.isWary()) {
            // only teleport when the owner (or their vehicle) is on the ground and not in water
            final boolean safe = owner.onGround()
                    || (owner.getVehicle() != null && owner.getVehicle().onGround());
            if (safe && !owner.isInWater()) {
                enderer.teleportToOwner(owner);
            } else if (owner.isInWater()) {
                // owner swimming: wait on the shore, re-checked every 20 ticks
                if (--shoreCheck <= 0) {
                    shoreCheck = 20;
                    enderer.waitOnShoreFor(owner);
                }
            } else {
                // owner in the air — wait it out
                enderer.getNavigation().stop();
            }
            // While the owner is out of range, no walking path is issued.
            return;
        }

        if (--this.repath <= 0) {
            this.repath = 10;
            // walk at base speed and report whether the path reaches the owner
            enderer.getNavigation().moveTo(owner, 1.0D);
            // Read right after moveTo. It is null when no path was found, and canReach is false
            // when the path ends short of the owner.
            final Path path = enderer.getNavigation().getPath();
            if (path != null && path.canReach()) {
                enderer.pathReaches();
            } else {
                enderer.pathDoesNotReach();
            }
        }
    }
}
