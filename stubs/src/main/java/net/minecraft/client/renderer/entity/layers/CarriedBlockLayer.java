// Stand-in for the game's net.minecraft.client.renderer.entity.layers.CarriedBlockLayer: the block an
// enderman holds, in front of its body.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.monster.enderman.EndermanModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.EndermanRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

public class CarriedBlockLayer extends RenderLayer<EndermanRenderState, EndermanModel<EndermanRenderState>> {
    public CarriedBlockLayer(RenderLayerParent<EndermanRenderState, EndermanModel<EndermanRenderState>> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, EndermanRenderState state,
                       float yRot, float xRot) {
        if (state.carriedBlock.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(0.0F, 0.6875F, -0.75F);
        // The game also tilts and turns the block between these translations; this stub skips
        // those rotations.
        poseStack.translate(0.25F, 0.1875F, 0.25F);
        poseStack.scale(-0.5F, -0.5F, 0.5F);
        collector.submitBlock(state.carriedBlock.blockState, poseStack, light, OverlayTexture.NO_OVERLAY,
                state.outlineColor);
        poseStack.popPose();
    }
}
