/*
 * Tells WildTalkManager.creeperBoom about each creeper explosion by hooking the start of
 * explodeCreeper.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.WildTalkManager;
import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Creeper.class)
public abstract class CreeperBoomMixin {

    @Inject(method = "explodeCreeper", at = @At("HEAD"))
    private void friendlyenderman$wildSeeBoom(CallbackInfo ci) {
        // The hook is at HEAD, so the creeper is passed before the rest of explodeCreeper runs.
        WildTalkManager.creeperBoom((Creeper) (Object) this);
    }
}
