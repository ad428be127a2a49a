// Stand-in for the game's net.minecraft.client.renderer.entity.EntityRenderDispatcher: once a frame,
// each entity of the client level goes through its renderer (createRenderState/extractRenderState,
// then submit). A type's renderer comes from Fabric's EntityRendererRegistry, else the game's own.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private final EntityRendererProvider.Context context = new EntityRendererProvider.Context();

    /**
     * Only these four types have a game renderer here, and any other type gets null and is never
     * drawn, whereas the game has a renderer for every entity type.
     */
    private static @Nullable EntityRendererProvider<?> vanilla(EntityType<?> type) {
        EntityRendererProvider<?> provider = null;
        if (type == EntityType.ENDERMAN) {
            EntityRendererProvider<EnderMan> enderman = EndermanRenderer::new;
            provider = enderman;
        } else if (type == EntityType.VILLAGER) {
            EntityRendererProvider<Villager> villager = VillagerRenderer::new;
            provider = villager;
        } else if (type == EntityType.PILLAGER) {
            EntityRendererProvider<Pillager> pillager = PillagerRenderer::new;
            provider = pillager;
        } else if (type == EntityType.PLAYER) {
            EntityRendererProvider<Avatar> avatar = AvatarRenderer::new;
            provider = avatar;
        }
        return provider;
    }

    /** The renderer for this entity's type, made on first use; null for types nothing draws. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> @Nullable EntityRenderer<? super T, ?> getRenderer(T entity) {
        EntityType<?> type = entity.getType();
        // Renderers are made lazily on first use and cached, null results included; the game
        // builds them all when resources reload.
        if (!renderers.containsKey(type)) {
            EntityRendererProvider<?> provider = EntityRendererRegistry.get(type);
            if (provider == null) {
                provider = vanilla(type);
            }
            renderers.put(type, provider == null ? null : provider.create(context));
        }
        return (EntityRenderer<? super T, ?>) renderers.get(type);
    }

    @SuppressWarnings("unchecked")
    public void submitEntities(ClientLevel level, Camera camera, float partialTicks, SubmitNodeCollector collector) {
        CameraRenderState cameraState = new CameraRenderState();
        cameraState.pos = camera.position();
        // Every entity is drawn, with no frustum or distance culling as the game applies.
        for (Entity entity : level.getAllEntities()) {
            if (entity == camera.entity() && !camera.isDetached()) {
                continue;
            }
            EntityRenderer<Entity, EntityRenderState> renderer =
                    (EntityRenderer<Entity, EntityRenderState>) getRenderer(entity);
            if (renderer == null) {
                continue;
            }
            EntityRenderState state = renderer.createRenderState(entity, partialTicks);
            PoseStack poseStack = new PoseStack();
            Vec3 at = new Vec3(state.x, state.y, state.z).subtract(cameraState.pos);
            poseStack.translate((float) at.x, (float) at.y, (float) at.z);
            renderer.submit(state, poseStack, collector, cameraState);
        }
    }
}
