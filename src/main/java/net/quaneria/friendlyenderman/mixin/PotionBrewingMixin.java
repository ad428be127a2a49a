package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.effect.ModPotions;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.alchemy.Potions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brewing chain for the ender potions: Awkward + Ender Pearl -> Whispers,
 * + Amethyst Shard -> Tongue of the End, + Redstone -> Long Tongue. Added at
 * the TAIL of addVanillaMixes through the regular `Builder.addMix`.
 */
@Mixin(PotionBrewing.class)
public abstract class PotionBrewingMixin {

    /**
     * Static because addVanillaMixes is static. At TAIL the vanilla mixes are already registered.
     */
    @Inject(method = "addVanillaMixes", at = @At("TAIL"))
    private static void friendlyenderman$enderPotions(PotionBrewing.Builder builder,
                                                      CallbackInfo ci) {
        // Each step takes the previous step's output. Tongue requires Whispers, and Long Tongue
        // requires Tongue.
        builder.addMix(Potions.AWKWARD, Items.ENDER_PEARL, ModPotions.WHISPERS);
        builder.addMix(ModPotions.WHISPERS, Items.AMETHYST_SHARD, ModPotions.TONGUE);
        builder.addMix(ModPotions.TONGUE, Items.REDSTONE, ModPotions.LONG_TONGUE);
    }
}
