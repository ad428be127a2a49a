/*
 * Passes an advancement to EndyEvents.onAdvancement after award returns. This happens only when
 * the call actually granted a criterion and the advancement is now complete. A grant that leaves
 * criteria outstanding produces no event, so only the completing grant triggers Endy.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets Endy react when an award completes an advancement for the player.
 */
@Mixin(PlayerAdvancements.class)
public abstract class EndyAdvancementMixin {

    /**
     * The player this advancement tracker belongs to, read through a shadow of the private field.
     */
    @Shadow
    private ServerPlayer player;

    @Inject(method = "award", at = @At("RETURN"))
    private void friendlyenderman$endyCongratulates(AdvancementHolder advancement, String criterion,
                                                    CallbackInfoReturnable<Boolean> cir) {
        // For an advancement with criteria A and B: awarding A returns true but it is not done, so
        // nothing happens. Awarding B returns true and it is done, so Endy reacts once. Awarding B
        // again returns false.
        if (cir.getReturnValueZ() && this.player != null
                && ((PlayerAdvancements) (Object) this).getOrStartProgress(advancement).isDone()) {
            EndyEvents.onAdvancement(this.player, advancement);
        }
    }
}
