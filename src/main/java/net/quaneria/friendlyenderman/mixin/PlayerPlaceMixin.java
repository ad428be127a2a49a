/*
 * Lets wild mobs react to blocks a player places. After BlockItem.placeBlock returns, a successful
 * placement made by a server-side player is passed, with the placed state, to WildReactManager.
 */
package net.quaneria.friendlyenderman.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A block the PLAYER places: hooks {@code BlockItem.placeBlock} and, when the
 * placement succeeded, lets wild mobs nearby react to it.
 */
@Mixin(BlockItem.class)
public abstract class PlayerPlaceMixin {

    /**
     * RETURN rather than HEAD, so the placement result is known.
     */
    @Inject(method = "placeBlock", at = @At("RETURN"))
    private void friendlyenderman$wildSeePlace(BlockPlaceContext context,
                                               BlockState state,
                                               CallbackInfoReturnable<Boolean> cir) {
        // Failed placements, and contexts whose player is absent or not a ServerPlayer, report
        // nothing.
        if (cir.getReturnValueZ()
                && context.getPlayer() instanceof ServerPlayer player) {
            net.quaneria.friendlyenderman.entity.WildReactManager.placed(player, state);
        }
    }
}
