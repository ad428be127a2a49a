// Stand-in for the game's net.minecraft.world.entity.EntitySpawnReason.
package net.minecraft.world.entity;

/**
 * Fewer constants than the game's enum, so ordinals differ.
 */
public enum EntitySpawnReason {
    NATURAL,
    BREEDING,
    STRUCTURE,
    MOB_SUMMONED,
    SPAWN_ITEM_USE,
    COMMAND,
    EVENT,
    CONVERSION,
    LOAD
}
