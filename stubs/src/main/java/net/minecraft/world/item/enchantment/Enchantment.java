// Stand-in for the game's net.minecraft.world.item.enchantment.Enchantment: an enchantment (held by key in its registry).
package net.minecraft.world.item.enchantment;

public final class Enchantment {
}
