// Stand-in for the game's net.minecraft.world.item.alchemy.PotionBrewing: the brewing mixes, built by
// bootstrap() through addVanillaMixes(Builder) (the mixin target); mix() answers what a potion brews into.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;

public class PotionBrewing {
    private final List<Mix> potionMixes;

    PotionBrewing(List<Mix> potionMixes) {
        this.potionMixes = potionMixes;
    }

    public static PotionBrewing bootstrap() {
        Builder builder = new Builder();
        addVanillaMixes(builder);
        return builder.build();
    }

    public static void addVanillaMixes(Builder builder) {
        // The stand-in keeps no vanilla brewing data; mixes come from what is added here (and by mixins at TAIL).
    }

    /** What brewing the potion with the ingredient gives, if some mix matches. */
    public Optional<Holder<Potion>> mix(Item ingredient, Holder<Potion> potion) {
        // The game's mix takes and returns ItemStacks and also applies container mixes. Here it
        // checks only potion mixes, and the first match in the order they were added wins.
        for (Mix m : potionMixes) {
            if (ingredient == m.ingredient && potion.is(m.from)) return Optional.of(m.to);
        }
        return Optional.empty();
    }

    record Mix(Holder<Potion> from, Item ingredient, Holder<Potion> to) {
    }

    public static class Builder {
        private final List<Mix> potionMixes = new ArrayList<>();

        public void addMix(Holder<Potion> from, Item ingredient, Holder<Potion> to) {
            potionMixes.add(new Mix(from, ingredient, to));
        }

        public PotionBrewing build() {
            return new PotionBrewing(List.copyOf(potionMixes));
        }
    }
}
