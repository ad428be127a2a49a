/*
 * Makes a villager named Bram look different by hooking two VillagerRenderer steps every frame.
 * BramLook.extract marks the render state from the villager after vanilla has filled it in. When
 * the renderer later asks for that state's texture, a marked state answers with BramLook.TEXTURE.
 * The texture hook only reads the state, so it relies on extraction having run first for the same
 * frame.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.client.BramLook;
import net.minecraft.client.renderer.entity.VillagerRenderer;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Flags Bram's render state each frame (BramModelMixin reads it) and gives him his own skin. */
@Mixin(VillagerRenderer.class)
public abstract class BramRenderMixin {

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/npc/villager/Villager;Lnet/minecraft/client/renderer/entity/state/VillagerRenderState;F)V", at = @At("TAIL"))
    private void friendlyenderman$bram(Villager villager, VillagerRenderState state, float partialTicks, CallbackInfo ci) {
        BramLook.extract(villager, state);
    }

    /**
     * Because the hook is cancellable at HEAD, setting the return value skips vanilla's texture
     * choice. An unmarked state falls through to vanilla unchanged.
     */
    @Inject(method = "getTextureLocation(Lnet/minecraft/client/renderer/entity/state/VillagerRenderState;)Lnet/minecraft/resources/Identifier;", at = @At("HEAD"), cancellable = true)
    private void friendlyenderman$bramSkin(VillagerRenderState state, CallbackInfoReturnable<Identifier> cir) {
        if (BramLook.isBram(state)) cir.setReturnValue(BramLook.TEXTURE);
    }
}
