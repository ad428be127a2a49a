/*
 * Adjusts the local player's model pose after the renderer has filled its render state. During a
 * talk, HeartTalkClient can fix the body turn and head pitch to a given pose. A nod offset is then
 * added to the pitch on every call for that player, whether or not a pose was given.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.client.HeartTalkClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AvatarRenderer.class)
public abstract class TalkHeadMixin {

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V", at = @At("TAIL"))
    private void friendlyenderman$talkNod(Avatar entity, AvatarRenderState state, float partialTicks, CallbackInfo ci) {
        // Only the client's own player is changed; other avatars keep their vanilla state.
        if (entity != Minecraft.getInstance().player) return;
        float[] look = HeartTalkClient.lookPose();
        if (look != null) {
            state.bodyRot = look[0];
            // With head yaw zeroed, look[0] alone sets the facing and look[1] the pitch.
            state.yRot = 0.0F;
            state.xRot = look[1];
        }
        // The nod is added after any forced pitch, so it rides on top of the talk pose.
        state.xRot += HeartTalkClient.headNod(partialTicks);
    }
}
