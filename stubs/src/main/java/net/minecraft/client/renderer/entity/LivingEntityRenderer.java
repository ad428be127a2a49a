// Stand-in for the game's net.minecraft.client.renderer.entity.LivingEntityRenderer: a model, its
// layers, and the living entity's angles, size and held items copied into the render state.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final ItemModelResolver itemModelResolver;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.itemModelResolver = context.getItemModelResolver();
    }

    protected final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        float bodyRot = Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot);
        state.bodyRot = bodyRot;
        state.yRot = Mth.wrapDegrees(Mth.rotLerp(partialTicks, entity.yHeadRotO, entity.yHeadRot) - bodyRot);
        state.xRot = Mth.lerp(partialTicks, entity.xRotO, entity.getXRot());
        state.isBaby = entity.isBaby();
        state.ageScale = entity.isBaby() ? 0.5F : 1.0F;
        state.pose = entity.getPose();
        state.walkAnimationPos = entity.walkAnimation.position(partialTicks);
        state.walkAnimationSpeed = entity.walkAnimation.speed(partialTicks);
        if (state instanceof ArmedEntityRenderState armed) {
            armed.mainArm = entity.getMainArm();
            boolean rightMain = armed.mainArm == HumanoidArm.RIGHT;
            armed.rightHandItemStack = rightMain ? entity.getMainHandItem() : entity.getOffhandItem();
            armed.leftHandItemStack = rightMain ? entity.getOffhandItem() : entity.getMainHandItem();
            itemModelResolver.updateForLiving(armed.rightHandItemState, armed.rightHandItemStack,
                    ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, entity);
            itemModelResolver.updateForLiving(armed.leftHandItemState, armed.leftHandItemStack,
                    ItemDisplayContext.THIRD_PERSON_LEFT_HAND, entity);
        }
    }

    /**
     * The glowing flag is ignored, so a hidden body gives null; the game returns an outline type
     * for a glowing entity and an item-entity translucent type when translucent.
     */
    protected @Nullable RenderType getRenderType(S state, boolean bodyVisible, boolean translucent, boolean glowing) {
        Identifier texture = getTextureLocation(state);
        if (translucent) {
            return RenderTypes.entityTranslucent(texture);
        }
        return bodyVisible ? model.renderType(texture) : null;
    }

    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.scale(state.scale, state.scale, state.scale);
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180.0F - state.bodyRot)));
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        model.setupAnim(state);
        // Translucent and glowing are always passed false and the overlay is always none, so
        // invisible entities vanish and no hurt tint shows; the game works out all three from the
        // state.
        RenderType type = getRenderType(state, !state.isInvisible, false, false);
        if (type != null) {
            collector.submitModel(model, state, poseStack, type, state.lightCoords, OverlayTexture.NO_OVERLAY,
                    state.outlineColor, null);
        }
        for (RenderLayer<S, M> layer : layers) {
            layer.submit(poseStack, collector, state.lightCoords, state, state.yRot, state.xRot);
        }
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }
}
