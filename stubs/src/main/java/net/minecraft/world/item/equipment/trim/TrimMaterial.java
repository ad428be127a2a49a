// Stand-in for the game's net.minecraft.world.item.equipment.trim.TrimMaterial: a trim material (held by key).
package net.minecraft.world.item.equipment.trim;

public final class TrimMaterial {
}
