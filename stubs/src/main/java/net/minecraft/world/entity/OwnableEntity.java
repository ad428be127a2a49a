// Stand-in for the game's net.minecraft.world.entity.OwnableEntity: an entity with an owner.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public interface OwnableEntity {
    @Nullable EntityReference<LivingEntity> getOwnerReference();

    Level level();

    default @Nullable LivingEntity getOwner() {
        EntityReference<LivingEntity> owner = getOwnerReference();
        return owner == null ? null : owner.getEntity(level(), LivingEntity.class);
    }
}
