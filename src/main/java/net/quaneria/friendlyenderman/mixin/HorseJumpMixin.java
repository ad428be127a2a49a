package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.equine.AbstractHorse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When a player riding a horse makes it jump, Endy reacts.
 * AbstractHorse#handleStartJump fires on the rider's jump input.
 */
@Mixin(AbstractHorse.class)
public abstract class HorseJumpMixin {

    /**
     * HEAD, so Endy reacts as the jump starts; the power value is not used.
     */
    @Inject(method = "handleStartJump", at = @At("HEAD"))
    private void friendlyenderman$rideJump(int power, CallbackInfo ci) {
        // Only when a player is the one controlling the horse.
        if (((AbstractHorse) (Object) this).getControllingPassenger()
                instanceof ServerPlayer player) {
            // A non-player controller or a riderless horse fails the ServerPlayer check, which
            // also keeps this on the server.
            EndyEvents.onRideJump(player);
        }
    }
}
