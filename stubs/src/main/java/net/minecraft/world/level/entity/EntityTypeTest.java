// Stand-in for the game's net.minecraft.world.level.entity.EntityTypeTest: casts an entity when it is of a kind.
package net.minecraft.world.level.entity;

import org.jspecify.annotations.Nullable;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override
            public @Nullable T tryCast(B entity) {
                return type.isInstance(entity) ? type.cast(entity) : null;
            }
        };
    }

    @Nullable T tryCast(B entity);
}
