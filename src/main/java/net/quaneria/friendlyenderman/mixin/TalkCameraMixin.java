/*
 * Takes over the game camera during a heart talk. After vanilla aligns the camera with its entity,
 * it asks HeartTalkClient for a shot for this frame; when one exists, it moves and turns the
 * camera there in detached, third-person mode.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.client.HeartTalkClient;
import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class TalkCameraMixin {

    @Shadow private boolean detached;

    @Shadow protected abstract void setRotation(float yRot, float xRot);
    @Shadow protected abstract void setPosition(double x, double y, double z);

    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void friendlyenderman$talkCamera(float partialTicks, CallbackInfo ci) {
        // A null result means no shot this frame, so the vanilla placement stays. Otherwise
        // indices 0 to 2 are x, y and z, and 3 and 4 are yaw and pitch.
        double[] shot = HeartTalkClient.cameraShot(partialTicks);
        if (shot == null) return;
        this.detached = true;
        this.setRotation((float) shot[3], (float) shot[4]);
        this.setPosition(shot[0], shot[1], shot[2]);
    }
}
