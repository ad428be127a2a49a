// Stand-in for the game's net.minecraft.world.entity.EntityReference: an entity kept by UUID (and
// by object while it is known).
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public final class EntityReference<T extends Entity> {
    private final UUID uuid;
    private @Nullable T entity;

    private EntityReference(UUID uuid, @Nullable T entity) {
        this.uuid = uuid;
        this.entity = entity;
    }

    public static <T extends Entity> EntityReference<T> of(T entity) {
        return new EntityReference<>(entity.getUUID(), entity);
    }

    public static <T extends Entity> EntityReference<T> of(UUID uuid) {
        return new EntityReference<>(uuid, null);
    }

    public UUID getUUID() {
        return uuid;
    }

    public @Nullable T getEntity(Level level, Class<T> type) {
        if (entity != null && !entity.isRemoved()) return entity;
        if (level instanceof ServerLevel serverLevel && type.isInstance(serverLevel.getEntity(uuid))) {
            entity = type.cast(serverLevel.getEntity(uuid));
        }
        return entity;
    }
}
