// Stand-in for the game's net.minecraft.world.level.storage.loot.entries.LootItem: an entry giving one item, passed
// through its functions.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public class LootItem extends LootPoolEntryContainer {
    private final ItemLike item;
    private final List<LootItemFunction> functions;

    private LootItem(ItemLike item, List<LootItemFunction> functions) {
        this.item = item;
        this.functions = functions;
    }

    public static Builder lootTableItem(ItemLike item) {
        return new Builder(item);
    }

    @Override
    public void createItemStack(List<ItemStack> out, LootContext context) {
        ItemStack stack = new ItemStack(item);
        for (LootItemFunction function : functions) stack = function.apply(stack, context);
        if (!stack.isEmpty()) out.add(stack);
    }

    /**
     * The game's entry builder also sets weight, quality and conditions; this one only collects
     * functions.
     */
    public static class Builder extends LootPoolEntryContainer.Builder<Builder> {
        private final ItemLike item;
        private final List<LootItemFunction> functions = new ArrayList<>();

        Builder(ItemLike item) {
            this.item = item;
        }

        public Builder apply(LootItemFunction.Builder function) {
            functions.add(function.build());
            return this;
        }

        @Override
        public LootItem build() {
            return new LootItem(item, List.copyOf(functions));
        }
    }
}
