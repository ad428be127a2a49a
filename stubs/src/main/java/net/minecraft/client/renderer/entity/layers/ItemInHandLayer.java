// Stand-in for the game's net.minecraft.client.renderer.entity.layers.ItemInHandLayer: each hand's
// item, moved to the hand by the model.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;

public class ItemInHandLayer<S extends ArmedEntityRenderState, M extends EntityModel<S> & ArmedModel<S>>
        extends RenderLayer<S, M> {
    public ItemInHandLayer(RenderLayerParent<S, M> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        submitArmWithItem(state, state.rightHandItemState, HumanoidArm.RIGHT, poseStack, collector, light);
        submitArmWithItem(state, state.leftHandItemState, HumanoidArm.LEFT, poseStack, collector, light);
    }

    protected void submitArmWithItem(S state, ItemStackRenderState item, HumanoidArm arm, PoseStack poseStack,
                                     SubmitNodeCollector collector, int light) {
        if (item.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        getParentModel().translateToHand(state, arm, poseStack);
        // The game rotates the item and nudges it forward from the hand first; this stub submits
        // it at the hand's pose.
        item.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
        poseStack.popPose();
    }
}
