package net.quaneria.friendlyenderman.entity.custom;

import java.util.EnumSet;

import net.quaneria.friendlyenderman.entity.Traits;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.EnderMan;

import org.jspecify.annotations.Nullable;

/**
 * Baby follows its mother. While running to her or bringing her a flower
 * it comes much closer and, when running, moves faster.
 */
public class BabyFollowMotherGoal extends Goal {
    /**
     * START above STOP gives a gap. Following begins beyond 6 blocks and goes on until within 3,
     * so it doesn't toggle at a single edge.
     */
    private static final double FOLLOW_START = 6.0D;
    private static final double FOLLOW_STOP = 3.0D;
    // an adopted baby keeps a wider distance
    private static final double ADOPTED_START = 8.0D;
    private static final double ADOPTED_STOP = 5.0D;
    // distance used while running to the mother or bringing a flower
    private static final double RUN_STOP = 1.5D;
    private static final double WALK_SPEED = 1.0D;
    private static final double RUN_SPEED = 1.4D;

    private final FEnderman baby;
    @Nullable private EnderMan mother;
    private int repath;
    /**
     * Starts at 0, so the very first canUse searches at once.
     */
    private int searchCooldown;

    public BabyFollowMotherGoal(final FEnderman baby) {
        this.baby = baby;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    private boolean closeUp() {
        return baby.isRunningToMother() || baby.isBringingFlower();
    }

    @Override
    public boolean canUse() {
        if (!baby.isBabyEnderman()) return false;
        // a baby that listens only to its owner doesn't follow, unless bringing a flower
        if (baby.listensToOwnerOnly() && !baby.isBringingFlower()) return false;

        // throttle the search for the mother to every 5 ticks, except while
        // running to her or carrying a flower
        if (--searchCooldown > 0 && !baby.isRunningToMother() && !baby.isBringingFlower()) return false;
        searchCooldown = 5;

        mother = baby.findMother();
        if (mother == null) return false;
        final double start;
        // the follow radius scales with the mother; the close-up distance stays fixed
        if (closeUp()) start = RUN_STOP;
        else start = (baby.isAdopted() ? ADOPTED_START : FOLLOW_START) * Traits.followScale(mother);
        // Compared squared. For example, start 6 with scale 1 means more than 36.
        return baby.distanceToSqr(mother) > start * start;
    }

    @Override
    public boolean canContinueToUse() {
        // The mother found in canUse is kept. She isn't searched for again while the goal runs.
        if (mother == null || !mother.isAlive() || !baby.isBabyEnderman()) return false;
        if (baby.listensToOwnerOnly() && !baby.isBringingFlower()) return false;
        final double stop;
        // In close-up mode start and stop are both RUN_STOP, so there is no gap.
        if (closeUp()) stop = RUN_STOP;
        else stop = (baby.isAdopted() ? ADOPTED_STOP : FOLLOW_STOP) * Traits.followScale(mother);
        return baby.distanceToSqr(mother) > stop * stop;
    }

    @Override
    public void start() {
        // Zero makes the first tick issue a path at once.
        repath = 0;
    }

    @Override
    public void stop() {
        // With mother cleared, tick does nothing until canUse finds her again.
        mother = null;
        baby.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (mother == null) return;
        if (--repath <= 0) {
            // This goal doesn't ask for every-tick updates, so the 10-tick interval is converted
            // to the reduced goal tick rate.
            repath = adjustedTickDelay(10);
            // running to the mother is faster; ordinary following stays slow
            baby.getNavigation().moveTo(mother, baby.isRunningToMother() ? RUN_SPEED : WALK_SPEED);
        }
    }
}
