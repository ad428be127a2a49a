// Stand-in for the Fabric API's ServerEntityCombatEvents: after an entity killed another one.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class ServerEntityCombatEvents {
    public static final Event<AfterKilledOtherEntity> AFTER_KILLED_OTHER_ENTITY = EventFactory.createArrayBacked(
            AfterKilledOtherEntity.class, listeners -> (level, entity, killedEntity, source) -> {
                for (AfterKilledOtherEntity l : listeners) l.afterKilledOtherEntity(level, entity, killedEntity, source);
            });

    private ServerEntityCombatEvents() {
    }

    @FunctionalInterface
    public interface AfterKilledOtherEntity {
        void afterKilledOtherEntity(ServerLevel level, Entity entity, LivingEntity killedEntity, DamageSource source);
    }
}
