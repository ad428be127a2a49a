package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.client.BramLook;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.npc.VillagerModel;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * One model instance draws many villagers, so any visibility this mixin changes must be set again
 * on every frame.
 */
@Mixin(VillagerModel.class)
public abstract class BramModelMixin {

    @Final
    @Shadow
    private ModelPart head;

    /**
     * True only while this mixin is the one keeping the hat hidden.
     */
    @Unique
    private boolean friendlyenderman$hatHidden;

    /** Add a beard to the villager head model; setupAnim decides when it shows. */
    @Inject(method = "createBodyModel()Lnet/minecraft/client/model/geom/builders/MeshDefinition;", at = @At("RETURN"))
    private static void friendlyenderman$beard(CallbackInfoReturnable<MeshDefinition> cir) {
        // At RETURN the vanilla mesh and its "head" part already exist. A child of head turns with
        // the head.
        PartDefinition head = cir.getReturnValue().getRoot().getChild("head");
        // Slightly inflated cubes so the beard sits just outside the head skin.
        CubeDeformation bushy = new CubeDeformation(0.15F);
        // addOrReplaceChild replaces an existing beard on a repeat call instead of adding a second
        // one.
        head.addOrReplaceChild("friendlyenderman_beard", CubeListBuilder.create()
                // Chin: the main mass and a deeper lower block.
                .texOffs(28, 46).addBox(-4.5F, -3.0F, -5.0F, 9.0F, 6.0F, 1.0F, bushy)
                .texOffs(28, 53).addBox(-4.0F, 3.0F, -5.0F, 8.0F, 3.0F, 3.0F, bushy)
                // Mutton chops along the jaw sides.
                .texOffs(54, 46).addBox(-4.75F, -4.0F, -4.25F, 1.0F, 5.0F, 4.0F, bushy)
                .texOffs(54, 55).addBox(3.75F, -4.0F, -4.25F, 1.0F, 5.0F, 4.0F, bushy)
                // A pair of front tufts.
                .texOffs(28, 59).addBox(-4.5F, -2.5F, -5.75F, 3.0F, 2.0F, 1.0F, bushy)
                .texOffs(36, 59).addBox(1.5F, -2.5F, -5.75F, 3.0F, 2.0F, 1.0F, bushy)
                // Moustache.
                .texOffs(28, 62).addBox(-4.0F, -6.25F, -4.6F, 3.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                .texOffs(36, 62).addBox(1.0F, -6.25F, -4.6F, 3.0F, 1.0F, 1.0F, CubeDeformation.NONE),
                PartPose.ZERO);
    }

    /**
     * At TAIL, so these visibility values are the last ones set during setupAnim.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/VillagerRenderState;)V", at = @At("TAIL"))
    private void friendlyenderman$showBeard(VillagerRenderState state, CallbackInfo ci) {
        boolean bram = BramLook.isBram(state);
        // The beard shows only on Bram.
        if (this.head.hasChild("friendlyenderman_beard")) {
            this.head.getChild("friendlyenderman_beard").visible = bram;
        }
        // Bram's hat is hidden while the look is on, and shown again the first frame
        // it is off, so the hidden state doesn't carry over to other villagers.
        if (this.head.hasChild("hat")) {
            ModelPart hat = this.head.getChild("hat");
            if (bram) {
                hat.visible = false;
                this.friendlyenderman$hatHidden = true;
            } else if (this.friendlyenderman$hatHidden) {
                hat.visible = true;
                this.friendlyenderman$hatHidden = false;
            }
        }
    }
}
