// Stand-in for the game's net.minecraft.world.level.ClipContext: a ray from one point to another and what
// it stops at.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this(from, to, block, fluid, CollisionContext.of(entity));
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = collisionContext;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public Block block() {
        return block;
    }

    public Fluid fluid() {
        return fluid;
    }

    public CollisionContext collisionContext() {
        return collisionContext;
    }

    /** Which blocks stop the ray: those with a collision shape, or any block with an outline. */
    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL,
        FALLBACK_TO_OUTLINE
    }

    /**
     * These constants carry no test of their own, unlike the game's, where each fluid mode decides
     * which fluid states stop the ray; Level.clip reads the constant instead.
     */
    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY,
        WATER
    }
}
