package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.WildTalkManager;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.minecraft.world.entity.monster.EnderMan;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnderMan.class)
public abstract class EndermanTeleportMixin {

    /** An enderman held by a wild talk (during it and shortly after) refuses its own teleports. */
    @Inject(method = "teleport(DDD)Z", at = @At("HEAD"), cancellable = true)
    private void friendlyenderman$teleportHeld(double x, double y, double z, CallbackInfoReturnable<Boolean> cir) {
        if (WildTalkManager.teleportHeld((EnderMan) (Object) this)) cir.setReturnValue(false);
    }

    /**
     * Tells an FEnderman about every positional teleport attempt and whether it
     * succeeded.
     */
    @Inject(method = "teleport(DDD)Z", at = @At("RETURN"))
    private void friendlyenderman$afterTeleport(double x, double y, double z, CallbackInfoReturnable<Boolean> cir) {
        // Every positional attempt is reported, failures included as false. This includes attempts
        // made by vanilla's random teleport.
        if (((Object) this) instanceof FEnderman enderman) {
            enderman.afterTeleport(cir.getReturnValue());
        }
    }
}
