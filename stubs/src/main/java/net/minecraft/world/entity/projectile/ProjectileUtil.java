// Stand-in for the game's net.minecraft.world.entity.projectile.ProjectileUtil: the first entity a
// line from one point to another passes through.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static @Nullable EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to,
                                                               AABB searchBox, Predicate<Entity> filter, float margin) {
        Entity best = null;
        double bestT = Double.MAX_VALUE;
        for (Entity entity : level.getEntities(shooter, searchBox, filter)) {
            double t = enterFraction(entity.getBoundingBox().inflate(margin), from, to);
            if (t >= 0 && t < bestT) {
                bestT = t;
                best = entity;
            }
        }
        if (best == null) return null;
        Vec3 hit = new Vec3(from.x + (to.x - from.x) * bestT, from.y + (to.y - from.y) * bestT,
                from.z + (to.z - from.z) * bestT);
        return new EntityHitResult(best, hit);
    }

    /** Where along from->to (0..1) the segment enters the box, or -1 when it misses. */
    private static double enterFraction(AABB box, Vec3 from, Vec3 to) {
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        // Because enter starts at 0, a segment that begins inside an inflated box hits it at
        // fraction 0 in this stub, while the game's version, which clips with AABB.clip, skips an
        // entity whose box already contains the start point.
        double enter = 0.0;
        double exit = 1.0;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(delta[i]) < 1.0E-9) {
                if (start[i] < min[i] || start[i] > max[i]) return -1;
                continue;
            }
            double t1 = (min[i] - start[i]) / delta[i];
            double t2 = (max[i] - start[i]) / delta[i];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
            if (enter > exit) return -1;
        }
        return enter;
    }
}
