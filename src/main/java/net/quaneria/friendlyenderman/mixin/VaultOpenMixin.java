/*
 * Reports each vault opening to EndyEvents, passing the player and whether the key used was an
 * ominous trial key. The injection only observes and does not change which items are ejected.
 */
package net.quaneria.friendlyenderman.mixin;

import java.util.List;

import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.vault.VaultConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.world.level.block.entity.vault.VaultBlockEntity$Server")
public abstract class VaultOpenMixin {

    /**
     * HEAD runs before any loot is chosen; the callback is never cancelled, so the vanilla result
     * is returned unchanged.
     */
    @Inject(method = "resolveItemsToEject", at = @At("HEAD"))
    private static void friendlyenderman$vault(ServerLevel level, VaultConfig config, BlockPos pos,
                                     Player player, ItemInstance key, CallbackInfoReturnable<List<?>> cir) {
        EndyEvents.onVault(player, key.is(Items.OMINOUS_TRIAL_KEY));
    }
}
