// Stand-in for the game's net.minecraft.world.level.storage.loot.LootTable: pools rolled one after another.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class LootTable {
    private final List<LootPool> pools;

    private LootTable(List<LootPool> pools) {
        this.pools = pools;
    }

    public static Builder lootTable() {
        return new Builder();
    }

    public List<LootPool> getPools() {
        return pools;
    }

    public List<ItemStack> getRandomItems(LootContext context) {
        List<ItemStack> out = new ArrayList<>();
        // Unlike the game's table, no table-level functions run here and stacks over their max
        // size are not split.
        for (LootPool pool : pools) pool.addRandomItems(out, context);
        return out;
    }

    public static class Builder {
        private final List<LootPool> pools = new ArrayList<>();

        public Builder withPool(LootPool.Builder pool) {
            pools.add(pool.build());
            return this;
        }

        public LootTable build() {
            return new LootTable(List.copyOf(pools));
        }
    }
}
