/*
 * Forwards each statistic awarded to a server player to EndyEvents.onStat at the method's TAIL,
 * after vanilla has recorded it.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Every statistic the game awards a player goes to Endrina's and the wild endermen's reactions. */
@Mixin(ServerPlayer.class)
public abstract class PlayerStatMixin {

    @Inject(method = "awardStat(Lnet/minecraft/stats/Stat;I)V", at = @At("TAIL"))
    private void friendlyenderman$stat(Stat<?> stat, int amount, CallbackInfo ci) {
        // The double cast through Object is needed because the compiler does not see the mixin
        // class as a ServerPlayer; the awarded amount is not passed on.
        EndyEvents.onStat((ServerPlayer) (Object) this, stat);
    }
}
