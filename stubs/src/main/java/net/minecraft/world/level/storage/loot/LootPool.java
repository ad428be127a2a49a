// Stand-in for the game's net.minecraft.world.level.storage.loot.LootPool: entries given once per roll when the
// pool's conditions hold.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class LootPool {
    private final int rolls;
    private final List<LootItemCondition> conditions;
    private final List<LootPoolEntryContainer> entries;

    private LootPool(int rolls, List<LootItemCondition> conditions, List<LootPoolEntryContainer> entries) {
        this.rolls = rolls;
        this.conditions = conditions;
        this.entries = entries;
    }

    public static Builder lootPool() {
        return new Builder();
    }

    /** Each roll picks one entry at random when every condition holds. */
    public void addRandomItems(List<ItemStack> out, LootContext context) {
        for (LootItemCondition condition : conditions) {
            if (!condition.test(context)) return;
        }
        if (entries.isEmpty()) return;
        for (int i = 0; i < rolls; i++) {
            // Here rolls are always one and every entry is equally likely; the game's pool takes
            // rolls and bonus rolls from number providers and weighs entries.
            entries.get(context.getRandom().nextInt(entries.size())).createItemStack(out, context);
        }
    }

    public static class Builder {
        private int rolls = 1;
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();

        public Builder when(LootItemCondition.Builder condition) {
            conditions.add(condition.build());
            return this;
        }

        public Builder add(LootPoolEntryContainer.Builder<?> entry) {
            entries.add(entry.build());
            return this;
        }

        public LootPool build() {
            return new LootPool(rolls, List.copyOf(conditions), List.copyOf(entries));
        }
    }
}
