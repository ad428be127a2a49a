// Stand-in for the game's net.minecraft.world.entity.ai.goal.DoorInteractGoal: finds a door in the
// block the mob stands in or the next block of its path.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Unlike the game, it needs no horizontal collision and checks only the mob's own block and the
 * next path node.
 */
public abstract class DoorInteractGoal extends Goal {
    protected Mob mob;
    protected BlockPos doorPos = BlockPos.ZERO;
    protected boolean hasDoor;

    public DoorInteractGoal(Mob mob) {
        this.mob = mob;
    }

    protected boolean isDoor(BlockPos pos) {
        return mob.level().getBlockState(pos).is(BlockTags.DOORS);
    }

    @Override
    public boolean canUse() {
        BlockPos here = mob.blockPosition();
        if (isDoor(here)) {
            doorPos = here;
            return hasDoor = true;
        }
        Path path = mob.getNavigation().getPath();
        if (path != null && !path.isDone()) {
            Node next = path.getNextNode();
            BlockPos ahead = new BlockPos(next.x, next.y, next.z);
            if (isDoor(ahead) && mob.distanceToSqr(ahead.getX() + 0.5, mob.getY(), ahead.getZ() + 0.5) <= 2.25) {
                doorPos = ahead;
                return hasDoor = true;
            }
        }
        return hasDoor = false;
    }
}
