// Stand-in for the game's net.minecraft.world.entity.ai.util.DefaultRandomPos: picks a random
// spot around a mob, or away from a point, at the mob's height.
package net.minecraft.world.entity.ai.util;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/**
 * Ignores vertical and keeps the mob's height. Unlike the game, it never returns null and never
 * tests whether the spot can be reached.
 */
public final class DefaultRandomPos {
    private DefaultRandomPos() {
    }

    public static @Nullable Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        RandomSource random = mob.getRandom();
        return new Vec3(mob.getX() + random.nextInt(2 * horizontal + 1) - horizontal,
                mob.getY(), mob.getZ() + random.nextInt(2 * horizontal + 1) - horizontal);
    }

    public static @Nullable Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 awayFrom) {
        RandomSource random = mob.getRandom();
        double dx = mob.getX() - awayFrom.x;
        double dz = mob.getZ() - awayFrom.z;
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 1.0E-4) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            dx = Math.cos(angle);
            dz = Math.sin(angle);
            length = 1.0;
        }
        double distance = horizontal * (0.5 + random.nextDouble() * 0.5);
        return new Vec3(mob.getX() + dx / length * distance, mob.getY(), mob.getZ() + dz / length * distance);
    }
}
