// Stand-in for the game's net.minecraft.world.phys.shapes.CollisionContext: who a shape query is for.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

public interface CollisionContext {
    static CollisionContext empty() {
        return () -> null;
    }

    static CollisionContext of(Entity entity) {
        return () -> entity;
    }

    @Nullable Entity getEntity();
}
