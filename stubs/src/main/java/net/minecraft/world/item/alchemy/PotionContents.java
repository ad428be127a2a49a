// Stand-in for the game's net.minecraft.world.item.alchemy.PotionContents: a stack's potion, custom colour and effects.
package net.minecraft.world.item.alchemy;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;

public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor,
                             List<MobEffectInstance> customEffects, Optional<String> customName) {

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion), Optional.empty(), List.of(), Optional.empty());
    }

    /** The colour shown for this potion: the custom colour when set, else the fallback. */
    public int getColorOr(int fallback) {
        // This skips the potion's effects, which the game blends into a colour before it falls
        // back.
        return customColor.orElse(fallback);
    }

    public int getColor() {
        return getColorOr(0xFF385DC6);
    }
}
