/*
 * Draws extra cutout models over an adult, non-nitwit female: the hem model that matches her
 * outfit, ropes when she is captive, and a head flower. Each piece is a separate model passed in
 * by the caller and textured from the mod's enderman texture folder, and the three are submitted
 * in that order.
 */
package net.quaneria.friendlyenderman.render.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.quaneria.friendlyenderman.entity.Clothing;
import net.quaneria.friendlyenderman.render.entity.state.FEndermanRenderState;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.model.monster.enderman.EndermanModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EndermanRenderState;
import net.minecraft.resources.Identifier;

/**
 * draws the enderwoman's extra clothing parts: the hem of a worn outfit,
 * a head flower, and the ropes on a captive.
 */
@Environment(EnvType.CLIENT)
public class FEndermanClothesLayer extends RenderLayer<EndermanRenderState, EndermanModel<EndermanRenderState>> {
    private final EndermanModel<EndermanRenderState> hemShort;
    private final EndermanModel<EndermanRenderState> hemMedium;
    private final EndermanModel<EndermanRenderState> hemLong;
    private final EndermanModel<EndermanRenderState> hemMaid;
    private final EndermanModel<EndermanRenderState> flowerModel;
    private final EndermanModel<EndermanRenderState> ropesModel;

    /**
     * An empty folder adds no slash: texture("", "endy_ropes") gives
     * friendlyenderman:textures/entity/enderman/endy_ropes.png, while texture("clothes", "a")
     * gives .../clothes/a.png.
     */
    private static Identifier texture(String folder, String name) {
        return Identifier.fromNamespaceAndPath("friendlyenderman",
            "textures/entity/enderman/" + (folder.isEmpty() ? "" : folder + "/") + name + ".png");
    }

    private static final Identifier ROPES = texture("", "endy_ropes");

    public FEndermanClothesLayer(RenderLayerParent<EndermanRenderState, EndermanModel<EndermanRenderState>> renderer,
                                 EndermanModel<EndermanRenderState> hemShort, EndermanModel<EndermanRenderState> hemMedium,
                                 EndermanModel<EndermanRenderState> hemLong, EndermanModel<EndermanRenderState> hemMaid,
                                 EndermanModel<EndermanRenderState> flowerModel, EndermanModel<EndermanRenderState> ropesModel) {
        super(renderer);
        this.hemShort = hemShort;
        this.hemMedium = hemMedium;
        this.hemLong = hemLong;
        this.hemMaid = hemMaid;
        this.flowerModel = flowerModel;
        this.ropesModel = ropesModel;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light,
                       EndermanRenderState state, float yRot, float xRot) {
        // Males, babies, nitwits, invisible endermen and vanilla states wear none of these parts.
        if (!(state instanceof FEndermanRenderState s) || !s.female || s.baby || s.nitwit || state.isInvisible) {
            return;
        }

        Clothing.Outfit outfit = Clothing.outfit(s.outfit);
        // A null outfit draws no hem, but the ropes and flower below still draw.
        if (outfit != null) {
            // The switch expression must cover every hem kind; NONE maps to null, so an outfit can
            // carry a skin without a hem model.
            EndermanModel<EndermanRenderState> hem = switch (outfit.hem()) {
                case SHORT -> hemShort;
                case MEDIUM -> hemMedium;
                case LONG -> hemLong;
                case MAID -> hemMaid;
                case NONE -> null;
            };
            if (hem != null) {
                // The hem texture is the outfit's texture name plus _hem in the clothes folder;
                // the -1 colour, with all bits set, leaves the texture untinted.
                renderColoredCutoutModel(hem, texture("clothes", outfit.texture() + "_hem"), poseStack, collector, light, state, -1, 1);
            }
        }
        if (s.captive) {
            renderColoredCutoutModel(ropesModel, ROPES, poseStack, collector, light, state, -1, 1);
        }
        // A headFlower of zero or below means no flower; a positive value is turned into a texture
        // name by Clothing.flowerName.
        if (s.headFlower > 0) {
            renderColoredCutoutModel(flowerModel, texture("flowers", Clothing.flowerName(s.headFlower)), poseStack, collector, light, state, -1, 1);
        }
    }
}
