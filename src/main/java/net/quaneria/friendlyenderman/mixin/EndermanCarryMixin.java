/*
 * Hooks setCarriedBlock so that WildReactManager can react when an enderman's carried block
 * changes.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.WildReactManager;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On the server, passes each carried-block change (old and new block) to
 * WildReactManager before it is applied.
 */
@Mixin(EnderMan.class)
public abstract class EndermanCarryMixin {

    @Inject(method = "setCarriedBlock", at = @At("HEAD"))
    private void friendlyenderman$carrySays(BlockState state, CallbackInfo ci) {
        EnderMan self = (EnderMan) (Object) this;
        // Calls on the client are ignored, so only the server reports changes.
        if (!self.level().isClientSide()) {
            // getCarriedBlock is read at HEAD, so it still returns the old block while state is
            // the new one; at TAIL both would be equal.
            WildReactManager.carried(self, self.getCarriedBlock(), state);
        }
    }
}
