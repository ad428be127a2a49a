// Stand-in for the game's net.minecraft.world.level.storage.loot.predicates.LootItemCondition: a test on a loot
// roll. The stand-in knows one kind, the random chance, saved as its chance.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
    /**
     * Other condition kinds fail this cast; the game's codec dispatches by type.
     */
    Codec<LootItemCondition> DIRECT_CODEC = Codec.STRING.xmap(
            chance -> new LootItemRandomChanceCondition(Float.parseFloat(chance)),
            condition -> Float.toString(((LootItemRandomChanceCondition) condition).chance()));

    @FunctionalInterface
    interface Builder {
        LootItemCondition build();
    }
}
