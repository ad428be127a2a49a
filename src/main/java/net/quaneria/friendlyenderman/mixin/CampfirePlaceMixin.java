/*
 * Reports food that a player successfully places on a campfire to EndyEvents.onCampfire. The HEAD
 * hook stores a one-item copy of the offered stack in a per-thread slot. The RETURN hook reads and
 * clears that slot, and it reports only when placeFood returned true and the cook is a
 * ServerPlayer.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CampfireBlockEntity.class)
public abstract class CampfirePlaceMixin {

    /**
     * Per-thread hand-off from the HEAD hook to the RETURN hook of the same call; remove() after
     * each read keeps an old stack from reaching a later call.
     */
    private static final ThreadLocal<ItemStack> PLACING = new ThreadLocal<>();

    // A copy, not a reference: placeFood may consume the passed stack in place.
    @Inject(method = "placeFood", at = @At("HEAD"))
    private void friendlyenderman$campfireTry(ServerLevel level, LivingEntity cook, ItemStack stack,
                                              CallbackInfoReturnable<Boolean> cir) {
        // The stored stack always has a count of 1 whatever the input size: offering 16 beef
        // records 1 beef. An empty input is stored as EMPTY and is skipped later.
        PLACING.set(stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
    }

    @Inject(method = "placeFood", at = @At("RETURN"))
    private void friendlyenderman$campfire(ServerLevel level, LivingEntity cook, ItemStack stack,
                                           CallbackInfoReturnable<Boolean> cir) {
        ItemStack food = PLACING.get();
        // The slot is cleared before the checks, so it is emptied even when nothing gets reported.
        PLACING.remove();
        // Only food a player placed counts.
        if (cir.getReturnValueZ() && cook instanceof ServerPlayer player && food != null && !food.isEmpty()) {
            EndyEvents.onCampfire(player, food);
        }
    }
}
