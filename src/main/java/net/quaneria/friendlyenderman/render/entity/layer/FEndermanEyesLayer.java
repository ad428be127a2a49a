/*
 * Replaces the vanilla enderman glow with an eyes-type overlay whose texture comes from
 * FEndermanTextures.eyes, so nitwits and enderwomen glow with their own eyes. Nothing is drawn for
 * an invisible enderman, a sleeping male, or a female whose lid is nearly shut.
 */
package net.quaneria.friendlyenderman.render.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.quaneria.friendlyenderman.render.entity.FEndermanTextures;
import net.quaneria.friendlyenderman.render.entity.state.FEndermanRenderState;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.model.monster.enderman.EndermanModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EndermanRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * the enderman eye glow, with the eye texture picked per enderman.
 **/
@Environment(EnvType.CLIENT)
public class FEndermanEyesLayer extends RenderLayer<EndermanRenderState, EndermanModel<EndermanRenderState>> {
    /**
     * One RenderType per eye texture, made on first use and never cleared, so each distinct eye
     * texture creates its type only once.
     */
    private static final java.util.Map<Identifier, RenderType> TYPES = new java.util.HashMap<>();

    public FEndermanEyesLayer(RenderLayerParent<EndermanRenderState, EndermanModel<EndermanRenderState>> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, EndermanRenderState state,
                       float yRot, float xRot) {
        if (state.isInvisible) {
            return;
        }
        // asleep: a sleeping male has his shut lids drawn elsewhere, so no glow.
        if (state instanceof FEndermanRenderState s && s.asleep && !s.female) {
            // The blush layer draws his shut lids, so the glow is left off for him.
            return;
        }
        // her eyes count as shut once the lid is past 98%.
        if (state instanceof FEndermanRenderState s && s.female && s.lid > 0.98F) {
            // With lid above 0.98, e.g. 0.99, nothing is drawn; at 0.98 or less the full glow
            // still shows.
            return;
        }
        Identifier eyes = FEndermanTextures.eyes(state);
        if (eyes == null) {
            return;
        }
        RenderType type = TYPES.computeIfAbsent(eyes, net.minecraft.client.renderer.rendertype.RenderTypes::eyes);
        collector.order(1).submitModel(
            this.getParentModel(),
            state,
            poseStack,
            type,
            light,
            OverlayTexture.NO_OVERLAY,
            state.outlineColor,
            null
        );
    }
}
