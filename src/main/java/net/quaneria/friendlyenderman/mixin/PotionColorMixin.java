package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.effect.ModPotions;
import net.minecraft.world.item.alchemy.PotionContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Colors Whispers of the End: injecting HEAD on getColorOr returns a fixed
 * color for Whispers without a custom color; all other potions fall through.
 */
@Mixin(PotionContents.class)
public abstract class PotionColorMixin {

    /**
     * For Whispers without a custom color, the fallback argument is ignored.
     */
    @Inject(method = "getColorOr", at = @At("HEAD"), cancellable = true)
    private void friendlyenderman$whispersColor(int fallback,
                                                CallbackInfoReturnable<Integer> cir) {
        PotionContents self = (PotionContents) (Object) this;
        // A custom color always wins. potion() is checked for presence before get() is called on
        // it.
        if (self.customColor().isEmpty()
                && self.potion().isPresent()
                && self.potion().get().is(ModPotions.WHISPERS)) {
            cir.setReturnValue(ModPotions.COLOR); // teal, fully opaque
        }
    }
}
