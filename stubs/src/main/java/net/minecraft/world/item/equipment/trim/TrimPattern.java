// Stand-in for the game's net.minecraft.world.item.equipment.trim.TrimPattern: a trim pattern (held by key).
package net.minecraft.world.item.equipment.trim;

public final class TrimPattern {
}
