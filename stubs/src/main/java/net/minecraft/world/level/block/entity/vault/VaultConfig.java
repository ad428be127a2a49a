// Stand-in for the game's net.minecraft.world.level.block.entity.vault.VaultConfig: the loot a vault hands out
// and the key it takes.
package net.minecraft.world.level.block.entity.vault;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;

public record VaultConfig(ResourceKey<LootTable> lootTable, ItemStack keyItem) {
}
