package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.minecraft.advancements.criterion.BredAnimalsTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.animal.Animal;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When a player breeds animals, the "bred animals" advancement trigger fires
 * at the breed moment, with the parents at hand — Endy notices the new life.
 */
@Mixin(BredAnimalsTrigger.class)
public abstract class EndyBreedMixin {

    /**
     * Runs at HEAD, before the trigger's own handling, so Endy hears about every call to the
     * trigger.
     */
    @Inject(method = "trigger", at = @At("HEAD"))
    private void friendlyenderman$endySeesBaby(ServerPlayer player, Animal parent1,
                                               Animal parent2,
                                               @Nullable AgeableMob baby,
                                               CallbackInfo ci) {
        // Only the player and the first parent are passed on. The second parent and the baby,
        // which may be null, are not used.
        EndyEvents.onBred(player, parent1);
    }
}
