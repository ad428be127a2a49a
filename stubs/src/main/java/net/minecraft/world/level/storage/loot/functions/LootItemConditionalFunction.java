// Stand-in for the game's net.minecraft.world.level.storage.loot.functions.LootItemConditionalFunction: a loot
// function that runs only when its conditions hold.
package net.minecraft.world.level.storage.loot.functions;

import java.util.List;

import com.mojang.datafixers.Products;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public abstract class LootItemConditionalFunction implements LootItemFunction {
    /** The "conditions" field every conditional function has. */
    protected static final MapCodec<List<LootItemCondition>> CONDITIONS =
            LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("conditions", List.of());

    protected final List<LootItemCondition> predicates;

    protected LootItemConditionalFunction(List<LootItemCondition> predicates) {
        this.predicates = predicates;
    }

    protected static <T extends LootItemConditionalFunction> Products.P1<RecordCodecBuilder.Mu<T>, List<LootItemCondition>>
            commonFields(RecordCodecBuilder.Instance<T> instance) {
        return instance.group(CONDITIONS.forGetter(f -> f.predicates));
    }

    public abstract MapCodec<? extends LootItemConditionalFunction> codec();

    protected abstract ItemStack run(ItemStack stack, LootContext context);

    @Override
    public final ItemStack apply(ItemStack stack, LootContext context) {
        for (LootItemCondition condition : predicates) {
            if (!condition.test(context)) return stack;
        }
        return run(stack, context);
    }
}
