// Stand-in for the game's net.minecraft.world.entity.Avatar: the player-shaped living entity the
// player renderer draws.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Avatar extends LivingEntity {
    protected Avatar(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }
}
