/*
 * Sets up the vanilla enderman renderer, then swaps its eye glow: every EnderEyesLayer is removed
 * and one FEndermanEyesLayer is appended, which picks the eye texture per render state.
 */
package net.quaneria.friendlyenderman.render.entity;

import net.quaneria.friendlyenderman.render.entity.layer.FEndermanEyesLayer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.entity.EndermanRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.EnderEyesLayer;

/**
 * The enderman renderer with the vanilla eye glow swapped for the mod's eyes layer.
 */
@Environment(EnvType.CLIENT)
public class NitwitRenderer extends EndermanRenderer {
    public NitwitRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Removing first stops the vanilla glow from being drawn alongside the new layer's glow.
        this.layers.removeIf(layer -> layer instanceof EnderEyesLayer);
        this.addLayer(new FEndermanEyesLayer(this));
    }
}
