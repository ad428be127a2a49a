/*
 * Client-side entry point. It registers every body, hem, rope, flower and hair model layer, then
 * points both the mod's own entity type and vanilla Endermen at one renderer. After that it
 * registers the client handlers for scenes, talks, pronouns, textures, trust bar, bubbles and
 * animations, plus the EMF compatibility hook. When Entity Model Features is installed, it also
 * adds a built-in animation resource pack that is on by default.
 */
package net.quaneria.friendlyenderman;

import net.quaneria.friendlyenderman.client.BubbleClient;
import net.quaneria.friendlyenderman.client.HeartTalkClient;
import net.quaneria.friendlyenderman.client.NpcAnimClient;
import net.quaneria.friendlyenderman.client.PronounsClient;
import net.quaneria.friendlyenderman.client.SceneClient;
import net.quaneria.friendlyenderman.client.TrustBarClient;
import net.quaneria.friendlyenderman.entity.ModEntities;
import net.quaneria.friendlyenderman.entity.client.model.FEndermanModels;
import net.quaneria.friendlyenderman.render.compat.EmfCompat;
import net.quaneria.friendlyenderman.render.entity.FEndermanRenderer;
import net.quaneria.friendlyenderman.render.entity.FEndermanTextures;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

public class FriendlyEndermanClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Each layer key is bound to a factory that builds its mesh; the male and female bodies
        // use separate builders.
        ModelLayerRegistry.registerModelLayer(FEndermanModels.MALE, FEndermanModels::createMaleLayer);
        ModelLayerRegistry.registerModelLayer(FEndermanModels.FEMALE, FEndermanModels::createFemaleLayer);
        // hem layers: short, medium, long
        ModelLayerRegistry.registerModelLayer(FEndermanModels.HEM_SHORT, () -> FEndermanModels.createHemLayer(3, false));
        // The three plain hems differ only in the first createHemLayer argument, which rises from
        // short to long. The second argument selects the maid variant.
        ModelLayerRegistry.registerModelLayer(FEndermanModels.HEM_MEDIUM, () -> FEndermanModels.createHemLayer(5, false));
        ModelLayerRegistry.registerModelLayer(FEndermanModels.HEM_LONG, () -> FEndermanModels.createHemLayer(7, false));
        // maid hem: short length, maid variant
        ModelLayerRegistry.registerModelLayer(FEndermanModels.HEM_MAID, () -> FEndermanModels.createHemLayer(3, true));
        // Ropes, head flower and hair style are meshes separate from the body layers, each under
        // its own FEndermanModels key.
        ModelLayerRegistry.registerModelLayer(FEndermanModels.ENDY_ROPES, FEndermanModels::createEndyRopesLayer);
        ModelLayerRegistry.registerModelLayer(FEndermanModels.HEAD_FLOWER, FEndermanModels::createHeadFlowerLayer);
        ModelLayerRegistry.registerModelLayer(FEndermanModels.HAIR_STYLE, FEndermanModels::createHairStyleLayer);

        // The same renderer constructor serves FENDERMAN and, on the next registration, vanilla
        // Endermen, so any change to FEndermanRenderer reaches both.
        EntityRendererRegistry.register(ModEntities.FENDERMAN, FEndermanRenderer::new);
        // vanilla Endermen are drawn with our renderer too
        EntityRendererRegistry.register(EntityType.ENDERMAN, FEndermanRenderer::new);
        // The client halves of the scene, heart-talk, pronoun, trust-bar, bubble and animation
        // features register after the renderers.
        SceneClient.register();
        HeartTalkClient.register();
        PronounsClient.register();
        FEndermanTextures.register();
        TrustBarClient.register();
        BubbleClient.register();
        NpcAnimClient.register();
        // EmfCompat registers whether or not Entity Model Features is loaded; only the pack below
        // is conditional.
        EmfCompat.register();
        // with Entity Model Features present, bundle our animation pack, enabled by default
        if (FabricLoader.getInstance().isModLoaded("entity_model_features")) {
            // If the mod container is not found, ifPresent skips the pack silently. Otherwise the
            // pack is identified by this mod's namespace with the path fresh_animations and listed
            // under the given display name.
            FabricLoader.getInstance().getModContainer(FriendlyEnderman.MOD_ID).ifPresent(mod ->
                    ResourceLoader.registerBuiltinPack(
                            Identifier.fromNamespaceAndPath(FriendlyEnderman.MOD_ID, "fresh_animations"),
                            mod, Component.literal("Friendly Enderman Animations"),
                            PackActivationType.DEFAULT_ENABLED));
        }
    }
}
