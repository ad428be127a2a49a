/*
 * Sends a guarding Enderer back to its guard position. canUse measures the distance to the block's
 * center, and start issues one path there at base speed. The goal ends when that path is done,
 * guarding stops or a target appears.
 */
package net.quaneria.friendlyenderman.entity.custom;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * A guarding (and not staying) Enderer more than 6 blocks from its post
 * walks back to it.
 */
public class EndererReturnToPostGoal extends Goal {
    private final FEnderman enderer;

    public EndererReturnToPostGoal(final FEnderman enderer) {
        this.enderer = enderer;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        final BlockPos post = enderer.getGuardPos();
        return enderer.isGuarding() && !enderer.isStaying() && post != null
                && enderer.getTarget() == null
                // sheltering overrides the post
                && !enderer.isSheltering()
                && enderer.distanceToSqr(
                        post.getX() + 0.5D, post.getY(), post.getZ() + 0.5D) > 36.0D; // 6 blocks
    }

    @Override
    public boolean canContinueToUse() {
        // Staying and sheltering are checked only at start. If the path ends short of the post,
        // canUse can start a fresh path while the Enderer is still over 6 blocks away.
        return enderer.isGuarding() && enderer.getTarget() == null
                && !enderer.getNavigation().isDone();
    }

    @Override
    public void start() {
        final BlockPos post = enderer.getGuardPos();
        if (post != null)
            enderer.getNavigation().moveTo(
                    post.getX() + 0.5D, post.getY(), post.getZ() + 0.5D, 1.0D);
    }
}
