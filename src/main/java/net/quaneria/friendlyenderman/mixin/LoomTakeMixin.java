package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.EndyEvents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Endy watches you at the loom. The loom menu collects its output in an inner
 * result slot; hooking that slot's onTake HEAD catches every collection.
 */
@Mixin(targets = "net.minecraft.world.inventory.LoomMenu$6")
public abstract class LoomTakeMixin {

    /**
     * Targets the loom's result slot by its inner-class name; the hook applies only while that
     * name points at the slot.
     */
    @Inject(method = "onTake", at = @At("HEAD"))
    private void friendlyenderman$take(net.minecraft.world.entity.player.Player player,
                                       net.minecraft.world.item.ItemStack result,
                                       CallbackInfo ci) {
        // No result details are passed on, only the "loom" kind.
        EndyEvents.onWorkstation(player, "loom", null);
    }
}
