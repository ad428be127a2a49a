// Stand-in for the game's net.minecraft.client.renderer.entity.EntityRenderer: makes a render state,
// fills it from an entity each frame and submits it (here: the name tag).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    private @Nullable S reusedState;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    /** The renderer's one state, filled from this entity (the state is reused for every entity it draws). */
    public final S createRenderState(T entity, float partialTicks) {
        if (reusedState == null) {
            reusedState = createRenderState();
        }
        extractRenderState(entity, reusedState, partialTicks);
        return reusedState;
    }

    /**
     * Light coordinates and outline color are never set here, so they keep the state's defaults;
     * the game works out the light from the level each frame.
     */
    public void extractRenderState(T entity, S state, float partialTicks) {
        Vec3 pos = entity.getPosition(partialTicks);
        state.entityType = entity.getType();
        state.x = pos.x;
        state.y = pos.y;
        state.z = pos.z;
        state.ageInTicks = entity.tickCount + partialTicks;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.eyeHeight = (float) (entity.getEyeY() - entity.getY());
        state.isInvisible = entity.isInvisible();
        state.nameTag = getNameTag(entity);
    }

    protected @Nullable Component getNameTag(T entity) {
        return entity.shouldShowName() ? entity.getDisplayName() : null;
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.nameTag != null) {
            poseStack.pushPose();
            poseStack.translate(0.0F, state.boundingBoxHeight + 0.5F, 0.0F);
            collector.submitNameTag(poseStack, state.nameTag, state.lightCoords);
            poseStack.popPose();
        }
    }
}
