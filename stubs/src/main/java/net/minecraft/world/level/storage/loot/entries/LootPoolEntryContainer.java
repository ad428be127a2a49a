// Stand-in for the game's net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer: one entry of a pool.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

public abstract class LootPoolEntryContainer {
    public abstract void createItemStack(List<ItemStack> out, LootContext context);

    public abstract static class Builder<T extends Builder<T>> {
        public abstract LootPoolEntryContainer build();
    }
}
