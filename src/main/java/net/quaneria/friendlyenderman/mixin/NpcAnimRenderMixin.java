/*
 * Runs at the end of IllagerRenderer's render-state extraction and passes the entity's network id,
 * the state and the partial tick to NpcAnimClient.extract. That id is the same one a server
 * NpcAnimPayload names, which is how a sent animation is matched to the illager being drawn. The
 * extraction has to happen before the model's setupAnim reads the state.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.client.NpcAnimClient;
import net.minecraft.client.renderer.entity.IllagerRenderer;
import net.minecraft.client.renderer.entity.state.IllagerRenderState;
import net.minecraft.world.entity.monster.illager.AbstractIllager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Captures a camp NPC's sleeve animation for this frame's render state; NpcAnimModelMixin applies it. */
@Mixin(IllagerRenderer.class)
public abstract class NpcAnimRenderMixin {

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/monster/illager/AbstractIllager;Lnet/minecraft/client/renderer/entity/state/IllagerRenderState;F)V", at = @At("TAIL"))
    private void friendlyenderman$npcAnim(AbstractIllager entity, IllagerRenderState state, float partialTicks, CallbackInfo ci) {
        NpcAnimClient.extract(entity.getId(), state, partialTicks);
    }
}
