/*
 * Hands the frame's illager render state, together with four of the model's own parts, to
 * NpcAnimClient.pose. The parts are the model's live instances, so any rotation or visibility that
 * pose sets is what gets drawn this frame.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.client.NpcAnimClient;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.monster.illager.IllagerModel;
import net.minecraft.client.renderer.entity.state.IllagerRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** At TAIL, so a captured sleeve animation overrides the arm and head pose vanilla just set. */
@Mixin(IllagerModel.class)
public abstract class NpcAnimModelMixin {

    /**
     * The shadowed final fields bind by name to the model's private parts, so each name must match
     * the vanilla field for the mixin to apply.
     */
    @Final @Shadow private ModelPart head;
    @Final @Shadow private ModelPart arms;
    @Final @Shadow private ModelPart rightArm;
    @Final @Shadow private ModelPart leftArm;

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/IllagerRenderState;)V", at = @At("TAIL"))
    private void friendlyenderman$npcPose(IllagerRenderState state, CallbackInfo ci) {
        NpcAnimClient.pose(state, head, arms, rightArm, leftArm);
    }
}
