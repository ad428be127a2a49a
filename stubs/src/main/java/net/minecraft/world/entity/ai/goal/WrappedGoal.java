// Stand-in for the game's net.minecraft.world.entity.ai.goal.WrappedGoal: a goal with its priority
// and whether it is running.
package net.minecraft.world.entity.ai.goal;

/**
 * Not a Goal in this stub; the game's WrappedGoal extends Goal and passes canUse, tick and the
 * flags through to the wrapped goal.
 */
public class WrappedGoal {
    private final int priority;
    private final Goal goal;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public int getPriority() {
        return priority;
    }

    public Goal getGoal() {
        return goal;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean canBeReplacedBy(WrappedGoal other) {
        return goal.isInterruptable() && other.priority < priority;
    }

    void start() {
        if (!running) {
            running = true;
            goal.start();
        }
    }

    void stop() {
        if (running) {
            running = false;
            goal.stop();
        }
    }
}
