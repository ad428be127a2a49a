package net.quaneria.friendlyenderman.mixin;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The speech bubble shows even with the HUD off (F1): inject at the TAIL of
 * Gui extractRenderState and, only when the HUD is hidden, draw our bubble
 * layers directly.
 */
@Mixin(Gui.class)
public abstract class HudBubbleMixin {

    /**
     * TAIL runs after vanilla has extracted its own state for this frame.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void friendlyenderman$bubblesWithF1(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
                                DeltaTracker delta, CallbackInfo ci) {
        // hideGui is read every frame, so toggling F1 takes effect on the next frame. With the HUD
        // shown, nothing is drawn from here.
        if (Minecraft.getInstance().options.hideGui) {
            // Each client owns its own bubble + heart-talk.
            net.quaneria.friendlyenderman.client.BubbleClient.drawWithHudHidden(graphics, delta);
            // Calls run in order: bubble, then heart-talk, then the scene caption.
            net.quaneria.friendlyenderman.client.HeartTalkClient.drawWithHudHidden(graphics, delta);
            // Scene caption also stays visible with the HUD hidden.
            net.quaneria.friendlyenderman.client.SceneClient.captionWithHudHidden(graphics, delta);
        }
    }
}
