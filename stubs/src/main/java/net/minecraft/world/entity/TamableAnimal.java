// Stand-in for the game's net.minecraft.world.entity.TamableAnimal: an animal with an owner; taming by a
// server player fires the tame-animal trigger.
package net.minecraft.world.entity;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private @Nullable EntityReference<LivingEntity> owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * Sets only the owner; the game's tame also sets a synced tamed flag, which its isTame reads
     * instead of owner presence.
     */
    public void tame(Player player) {
        this.owner = EntityReference.<LivingEntity>of(player);
        if (player instanceof ServerPlayer sp) CriteriaTriggers.TAME_ANIMAL.trigger(sp, this);
    }

    public boolean isTame() {
        return owner != null;
    }

    @Override
    public @Nullable EntityReference<LivingEntity> getOwnerReference() {
        return owner;
    }
}
