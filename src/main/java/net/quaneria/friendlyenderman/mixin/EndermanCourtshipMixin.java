/*
 * Cancels an EnderMan's no-argument random teleport while CourtshipManager reports it as courting.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.CourtshipManager;
import net.minecraft.world.entity.monster.EnderMan;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnderMan.class)
public abstract class EndermanCourtshipMixin {

    /** No random teleports while courting. */
    @Inject(method = "teleport()Z", at = @At("HEAD"), cancellable = true)
    private void friendlyenderman$stayDuringCourtship(CallbackInfoReturnable<Boolean> cir) {
        if (CourtshipManager.isCourting((EnderMan) (Object) this)) {
            // Returning false reports a failed teleport and ends the method before any move.
            // teleport(DDD)Z, which takes coordinates, is a separate method and is not blocked
            // here.
            cir.setReturnValue(false);
        }
    }
}
