package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.quaneria.friendlyenderman.entity.WildReactManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LightningBolt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When lightning strikes, Endy and nearby wild mobs react. Hooks
 * LightningBolt.tick's HEAD; a per-bolt guard makes it react exactly once.
 */
@Mixin(LightningBolt.class)
public abstract class EndyLightningMixin {

    /**
     * Per-bolt flag. tick runs on every tick of the bolt's life, so without it Endy and the wild
     * mobs would react again each tick.
     */
    @Unique
    private boolean friendlyenderman$noticed;

    @Inject(method = "tick", at = @At("HEAD"))
    private void friendlyenderman$endySeesLightning(CallbackInfo ci) {
        LightningBolt self = (LightningBolt) (Object) this;
        // Client-side bolts fail the ServerLevel check and never set the flag. Reactions happen
        // once per bolt, on the server only.
        if (!friendlyenderman$noticed && self.level() instanceof ServerLevel server) {
            friendlyenderman$noticed = true;
            EndyEvents.onLightning(server, self);
            // Wild mobs notice the strike as well.
            WildReactManager.lightning(server, self.position());
        }
    }
}
