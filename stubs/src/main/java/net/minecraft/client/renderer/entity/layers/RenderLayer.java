// Stand-in for the game's net.minecraft.client.renderer.entity.layers.RenderLayer: something drawn
// over a renderer's model each frame.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

public abstract class RenderLayer<S extends EntityRenderState, M extends EntityModel<? super S>> {
    private final RenderLayerParent<S, M> renderer;

    public RenderLayer(RenderLayerParent<S, M> renderer) {
        this.renderer = renderer;
    }

    public M getParentModel() {
        return renderer.getModel();
    }

    /** Draws a model (posed from the state) with a cutout texture tinted by color, at the given order. */
    protected static <S extends LivingEntityRenderState> void renderColoredCutoutModel(
            Model<? super S> model, Identifier texture, PoseStack poseStack, SubmitNodeCollector collector,
            int light, S state, int color, int order) {
        // Uses the culled cutout type and no overlay; the game draws this with the no-cull cutout
        // type and the hurt overlay.
        collector.order(order).submitModel(model, state, poseStack, RenderTypes.entityCutout(texture), light,
                OverlayTexture.NO_OVERLAY, color, state.outlineColor, null);
    }

    public abstract void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state,
                                float yRot, float xRot);
}
