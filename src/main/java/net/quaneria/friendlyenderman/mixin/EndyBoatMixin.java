/*
 * Hooks server-side damage to any vehicle and lets the first captive FEnderman among its
 * passengers decide whether vanilla damage goes ahead.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.VehicleEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A vehicle carrying a captive FEnderman can only be damaged by a
 * non-spectator player, who is then noted as the rescuer; any other damage
 * is cancelled.
 */
@Mixin(VehicleEntity.class)
public abstract class EndyBoatMixin {

    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void friendlyenderman$onlyPlayersFreeEndy(ServerLevel level, DamageSource source, float amount,
                                                      CallbackInfoReturnable<Boolean> cir) {
        // The loop stops at the first captive FEnderman it finds. Vehicles with no captive
        // passenger fall through to vanilla damage unchanged.
        for (Entity passenger : ((Entity) (Object) this).getPassengers()) {
            if (passenger instanceof FEnderman endy && endy.isCaptive()) {
                if (source.getEntity() instanceof Player player && !player.isSpectator()) {
                    endy.noteRescuer(player);
                } else {
                    // Cancelling with false reports that the hit did nothing, so the vehicle takes
                    // no damage from it.
                    cir.setReturnValue(false);
                }
                // After a hit by a non-spectator player, the method returns without setting a
                // value, so vanilla damage goes on as normal.
                return;
            }
        }
    }
}
