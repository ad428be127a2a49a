/*
 * Adds two overlays to the enderman model for mod render states: shut lids on a sleeping male and,
 * on a female, one of four blush textures chosen from the state's blush value. Both are cutout
 * textures with a z-offset, submitted with the same model, pose and light as the body.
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
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/** the enderwoman's blush, and shut lids over a sleeping male's eyes.
 **/
@Environment(EnvType.CLIENT)
public class FEndermanBlushLayer extends RenderLayer<EndermanRenderState, EndermanModel<EndermanRenderState>> {
    // four fixed blush strengths; the step at or below the blush value is drawn.
    private static final RenderType[] STEPS = new RenderType[4];
    private static final RenderType EYES_CLOSED;
    private static final RenderType FEMALE_EYES_SLEEP;
    // shut lids for the male endermen.
    private static final RenderType MALE_EYES_CLOSED;

    static {
        // STEPS[i] loads enderwoman_blush_(i+1).png, so the files are numbered 1 to 4 and index 0
        // is used for the lowest blush values.
        for (int i = 0; i < STEPS.length; i++) {
            STEPS[i] = RenderTypes.entityCutoutZOffset(Identifier.fromNamespaceAndPath("friendlyenderman", "textures/entity/enderman/enderwoman_blush_" + (i + 1) + ".png"));
        }
        EYES_CLOSED = RenderTypes.entityCutoutZOffset(Identifier.fromNamespaceAndPath("friendlyenderman", "textures/entity/enderman/enderwoman_eyes_closed.png"));
        FEMALE_EYES_SLEEP = RenderTypes.entityCutoutZOffset(Identifier.fromNamespaceAndPath("friendlyenderman", "textures/entity/enderman/enderwoman_eyes_sleep.png"));
        MALE_EYES_CLOSED = RenderTypes.entityCutoutZOffset(Identifier.fromNamespaceAndPath("friendlyenderman", "textures/entity/enderman/enderman_eyes_closed.png"));
    }

    public FEndermanBlushLayer(RenderLayerParent<EndermanRenderState, EndermanModel<EndermanRenderState>> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, EndermanRenderState state, float yRot, float xRot) {
        // Invisible endermen and vanilla render states get no overlay; the pattern also binds s
        // for the checks below.
        if (state.isInvisible || !(state instanceof FEndermanRenderState s)) {
            return;
        }
        // asleep: a sleeping male gets shut lids over his eyes.
        if (s.asleep && !s.female) {
            // Drawn before the female-only return below, so a sleeping male gets his lids even
            // though he never reaches the blush step.
            collector.order(1).submitModel(
                    this.getParentModel(),
                    state,
                    poseStack,
                    s.female ? FEMALE_EYES_SLEEP : MALE_EYES_CLOSED,
                    light,
                    OverlayTexture.NO_OVERLAY,
                    state.outlineColor,
                    null
            );
        }
        if (!s.female) {
            return;
        }
        // Below 0.05 no blush is drawn at all, so a faint value doesn't show the first step.
        if (s.blush < 0.05F) {
            return;
        }

        // Blush maps to a step: 0.6 gives (int) 2.4 = 2, and 1.0 gives 4, which the min clamps to
        // the last index 3; values from 0.05 up to 0.25 use step 0.
        int step = Math.min(STEPS.length - 1, (int) (s.blush * STEPS.length));
        collector.order(1).submitModel(
            this.getParentModel(),
            state,
            poseStack,
            STEPS[step],
            light,
            OverlayTexture.NO_OVERLAY,
            state.outlineColor,
            null
        );
    }
}
