// Stand-in for the game's net.minecraft.world.entity.ai.goal.GoalSelector: each tick it stops
// running goals that may not continue, starts goals whose canUse() is true in priority order
// (lower number first) when their flags are free or held by a goal they may replace, then ticks
// the running goals.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Flags cannot be disabled here. The game's selector lets control flags be disabled, and it checks
 * them before it keeps or starts a goal.
 */
public class GoalSelector {
    private final List<WrappedGoal> availableGoals = new ArrayList<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        for (WrappedGoal wrapped : List.copyOf(availableGoals)) {
            if (filter.test(wrapped.getGoal())) {
                if (wrapped.isRunning()) {
                    wrapped.stop();
                    lockedFlags.values().removeIf(w -> w == wrapped);
                }
                availableGoals.remove(wrapped);
            }
        }
    }

    public void tick() {
        for (WrappedGoal wrapped : List.copyOf(availableGoals)) {
            if (wrapped.isRunning() && !wrapped.getGoal().canContinueToUse()) {
                wrapped.stop();
                lockedFlags.values().removeIf(w -> w == wrapped);
            }
        }
        List<WrappedGoal> byPriority = new ArrayList<>(availableGoals);
        byPriority.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal wrapped : byPriority) {
            if (wrapped.isRunning() || !canTakeFlags(wrapped) || !wrapped.getGoal().canUse()) continue;
            for (Goal.Flag flag : wrapped.getGoal().getFlags()) {
                WrappedGoal holder = lockedFlags.get(flag);
                if (holder != null && holder != wrapped) {
                    holder.stop();
                    lockedFlags.values().removeIf(w -> w == holder);
                }
                lockedFlags.put(flag, wrapped);
            }
            wrapped.start();
        }
        for (WrappedGoal wrapped : List.copyOf(availableGoals)) {
            if (wrapped.isRunning()) wrapped.getGoal().tick();
        }
    }

    private boolean canTakeFlags(WrappedGoal candidate) {
        for (Goal.Flag flag : candidate.getGoal().getFlags()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && !holder.canBeReplacedBy(candidate)) return false;
        }
        return true;
    }
}
