package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.NitwitData;
import net.quaneria.friendlyenderman.entity.Traits;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnderMan.class)
public abstract class EndermanCalmMixin {

    /**
     * Cancelling at HEAD skips vanilla's check entirely, so a false result here starts no stare
     * reaction.
     */
    @Inject(method = "isBeingStaredBy", at = @At("HEAD"), cancellable = true)
    private void friendlyenderman$calmIgnoresStare(Player player, CallbackInfoReturnable<Boolean> cir) {
        // An FEnderman ignores the stare when calm toward the player, owned by them or
        // asleep; any other Enderman only while asleep.
        if (((Object) this) instanceof FEnderman enderer
                ? enderer.isCalmToward(player) || enderer.isOwnedBy(player) || enderer.isAsleep()
                : NitwitData.isAsleep((EnderMan) (Object) this)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * A trait can make an FEnderman overlook a stare that vanilla would have
     * counted.
     */
    @Inject(method = "isBeingStaredBy", at = @At("RETURN"), cancellable = true)
    private void friendlyenderman$traitStare(Player player, CallbackInfoReturnable<Boolean> cir) {
        // This sees only vanilla's own result, because a HEAD cancel returns before this hook
        // runs. It can only turn true into false.
        if (((Object) this) instanceof FEnderman enderer
                && Boolean.TRUE.equals(cir.getReturnValue())
                && !Traits.noticesStare(enderer, player)) {
            cir.setReturnValue(false);
        }
    }

}
