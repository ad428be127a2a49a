// Stand-in for the game's net.minecraft.world.level.storage.loot.BuiltInLootTables: the loot table keys the mod names.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class BuiltInLootTables {
    public static final ResourceKey<LootTable> PILLAGER_OUTPOST =
            ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace("chests/pillager_outpost"));

    private BuiltInLootTables() {
    }
}
