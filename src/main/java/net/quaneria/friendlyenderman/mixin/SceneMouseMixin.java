package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.client.HeartTalkClient;
import net.quaneria.friendlyenderman.entity.custom.FirstWordsScene;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Freezes the camera while the first-words scene or a heart-talk cinematic
 * plays. Client only. MouseHandler.turnPlayer applies mouse look to the
 * camera; canceling it holds the scripted framing. This suppresses
 * look-input only, not movement.
 */
@Mixin(MouseHandler.class)
public abstract class SceneMouseMixin {

    /**
     * Either flag alone locks the camera. Both are checked on every call, so the lock lifts as
     * soon as both clear.
     */
    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
    private void friendlyenderman$sceneLocksCamera(double movementTime, CallbackInfo ci) {
        // First-words / heart-talk scripted camera holds the framing.
        if (FirstWordsScene.clientLocked
                || HeartTalkClient.cinematic()) ci.cancel();
    }
}
