// Stand-in for the game's net.minecraft.world.entity.ai.navigation.PathNavigation: records where
// the mob was told to go as a straight-line path of block nodes and moves the mob one step along
// it each tick (speed modifier times the mob's movement speed).
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/**
 * Unlike the game, paths are straight lines through any blocks and are never null. tick moves the
 * mob itself with setPos and jumps it to each node's height, rather than steering it through its
 * move control.
 */
public class PathNavigation {
    protected final Mob mob;
    protected @Nullable Path path;
    protected double speedModifier;
    private @Nullable BlockPos targetPos;
    private int reachRange;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public @Nullable Path createPath(BlockPos target, int reach) {
        List<Node> nodes = new ArrayList<>();
        BlockPos from = mob.blockPosition();
        int steps = Math.max(Math.abs(target.getX() - from.getX()), Math.abs(target.getZ() - from.getZ()));
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            nodes.add(new Node((int) Math.round(from.getX() + (target.getX() - from.getX()) * t),
                    (int) Math.round(from.getY() + (target.getY() - from.getY()) * t),
                    (int) Math.round(from.getZ() + (target.getZ() - from.getZ()) * t)));
        }
        if (nodes.isEmpty()) nodes.add(new Node(target.getX(), target.getY(), target.getZ()));
        this.reachRange = reach;
        return new Path(nodes, target, true);
    }

    public @Nullable Path createPath(Entity entity, int reach) {
        return createPath(entity.blockPosition(), reach);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(BlockPos.containing(x, y, z), 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(createPath(entity, 1), speed);
    }

    public boolean moveTo(@Nullable Path newPath, double speed) {
        if (newPath == null) {
            this.path = null;
            return false;
        }
        this.path = newPath;
        this.targetPos = newPath.getTarget();
        this.speedModifier = speed;
        return true;
    }

    public @Nullable Path getPath() {
        return path;
    }

    public @Nullable BlockPos getTargetPos() {
        return targetPos;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public void stop() {
        this.path = null;
    }

    public void recomputePath() {
        if (targetPos != null && path != null) moveTo(createPath(targetPos, reachRange), speedModifier);
    }

    public void tick() {
        if (isDone()) return;
        Node node = path.getNextNode();
        Vec3 at = mob.position();
        Vec3 to = new Vec3(node.x + 0.5, node.y, node.z + 0.5);
        double dx = to.x - at.x;
        double dz = to.z - at.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        double step = speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        if (dist <= step) {
            mob.setPos(to.x, to.y, to.z);
            path.advance();
        } else {
            mob.setPos(at.x + dx / dist * step, to.y, at.z + dz / dist * step);
        }
        if (dist > 1.0E-4) {
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            mob.setYRot(yaw);
            mob.yBodyRot = yaw;
        }
    }
}
