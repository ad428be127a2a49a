// Stand-in for the game's net.minecraft.world.level.portal.TeleportTransition: where an entity is sent (level,
// position, motion, facing) and what runs after it arrives.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
                                 PostTeleportTransition postTeleportTransition) {
    public static final PostTeleportTransition DO_NOTHING = entity -> {
    };

    public TeleportTransition(ServerLevel newLevel, Vec3 position, PostTeleportTransition post) {
        this(newLevel, position, Vec3.ZERO, 0.0F, 0.0F, post);
    }

    @FunctionalInterface
    public interface PostTeleportTransition {
        void onTransition(Entity entity);
    }
}
