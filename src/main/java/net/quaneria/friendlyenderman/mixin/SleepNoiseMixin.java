/*
 * Turns loud world events into sleep noise. Every game event dispatched on a server level is
 * inspected at HEAD; explosions, lightning strikes and instrument plays go to Sleep.noise with a
 * radius, and all other events are ignored. The vanilla dispatch continues unchanged.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.Sleep;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the GameEvent dispatch in ServerLevel.gameEvent and passes loud
 * events (explosions, lightning, instruments) on to Sleep.noise with a
 * radius per event.
 */
@Mixin(ServerLevel.class)
public abstract class SleepNoiseMixin {

    @Inject(method = "gameEvent", at = @At("HEAD"))
    private void friendlyenderman$noise(Holder<GameEvent> gameEvent, Vec3 pos,
                                        GameEvent.Context ctx, CallbackInfo ci) {
        ServerLevel level = (ServerLevel) (Object) this;
        // Lightning gets radius 48; explosions and instruments get 32.
        if (gameEvent.is(GameEvent.EXPLODE)) {
            Sleep.noise(level, pos, 32.0);
        } else if (gameEvent.is(GameEvent.LIGHTNING_STRIKE)) {
            Sleep.noise(level, pos, 48.0);
        } else if (gameEvent.is(GameEvent.INSTRUMENT_PLAY)) {
            Sleep.noise(level, pos, 32.0);
        }
    }
}
