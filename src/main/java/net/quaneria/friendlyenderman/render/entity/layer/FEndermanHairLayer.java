/*
 * Draws the hair model over an adult female with one of STYLES textures, picked by the state's
 * hairStyle. The model comes from the caller and is drawn untinted.
 */
package net.quaneria.friendlyenderman.render.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;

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
 * Draws the enderwoman's hair style on the adult female body.
 */
@Environment(EnvType.CLIENT)
public class FEndermanHairLayer extends RenderLayer<EndermanRenderState, EndermanModel<EndermanRenderState>> {
    /** Hairstyle count; styles are numbered from 1. */
    public static final int STYLES = 8;
    /**
     * Sized STYLES + 1 so a style number indexes its texture directly; slot 0 stays null.
     */
    private static final Identifier[] TEXTURES = new Identifier[STYLES + 1];
    static {
        for (int i = 1; i <= STYLES; i++) {
            TEXTURES[i] = Identifier.fromNamespaceAndPath("friendlyenderman", "textures/entity/enderman/hair/hair_" + i + ".png");
        }
    }

    private final EndermanModel<EndermanRenderState> hairModel;

    public FEndermanHairLayer(RenderLayerParent<EndermanRenderState, EndermanModel<EndermanRenderState>> renderer,
                              EndermanModel<EndermanRenderState> hairModel) {
        super(renderer);
        this.hairModel = hairModel;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, EndermanRenderState state,
                       float yRot, float xRot) {
        // Values outside 1 to STYLES, such as 0, draw nothing, which also keeps the lookup off the
        // null slot 0 and inside the array.
        if (!(state instanceof FEndermanRenderState s) || !s.female || s.baby || state.isInvisible
                || s.hairStyle < 1 || s.hairStyle > STYLES) {
            return;
        }
        renderColoredCutoutModel(hairModel, TEXTURES[s.hairStyle], poseStack, collector, light, state, -1, 1);
    }
}
