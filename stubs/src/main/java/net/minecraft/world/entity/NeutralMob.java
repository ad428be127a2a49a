// Stand-in for the game's net.minecraft.world.entity.NeutralMob: a mob that can hold a grudge for
// a while.
package net.minecraft.world.entity;

import org.jspecify.annotations.Nullable;

public interface NeutralMob {
    int getRemainingPersistentAngerTime();

    void setRemainingPersistentAngerTime(int ticks);

    void setPersistentAngerTarget(@Nullable EntityReference<LivingEntity> target);

    void setTarget(@Nullable LivingEntity target);

    void setLastHurtByMob(@Nullable LivingEntity mob);

    default void startPersistentAngerTimer() {
        // Fixed at 400 to 799 ticks from Math.random here; in the game each neutral mob draws its
        // own range from its random source.
        setRemainingPersistentAngerTime(400 + (int) (Math.random() * 400));
    }

    default boolean isAngry() {
        return getRemainingPersistentAngerTime() > 0;
    }

    default void stopBeingAngry() {
        setLastHurtByMob(null);
        setPersistentAngerTarget(null);
        setTarget(null);
        setRemainingPersistentAngerTime(0);
    }
}
