package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.EnderMan;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Freezes Enderman AI while courtship holds it, and for captive FEndermen.
 * Injects at the top of Mob.serverAiStep and cancels for any EnderMan frozen
 * by CourtshipManager.
 */
@Mixin(Mob.class)
public abstract class MobCourtshipFreezeMixin {

    /**
     * Injected into Mob because serverAiStep is declared there. The EnderMan check below limits
     * which mobs are affected.
     */
    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void friendlyenderman$freezeDuringCourtship(CallbackInfo ci) {
        // Either condition freezes. Captive applies only to FEnderman, regardless of courtship,
        // and cancelling skips this tick's goal and navigation updates.
        if ((Object) this instanceof EnderMan em
                && (net.quaneria.friendlyenderman.entity.CourtshipManager.isFrozen(em)
                    || (em instanceof FEnderman fe && fe.isCaptive()))) {
            ci.cancel();
        }
    }
}
