// Stand-in for the game's net.minecraft.world.entity.Pose.
package net.minecraft.world.entity;

/**
 * Only five of the game's poses.
 */
public enum Pose {
    STANDING,
    SLEEPING,
    CROUCHING,
    SITTING,
    DYING
}
