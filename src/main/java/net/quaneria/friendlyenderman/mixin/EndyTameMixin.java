package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.minecraft.advancements.criterion.TameAnimalTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.equine.AbstractHorse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When a player tames an animal, the TAME_ANIMAL advancement trigger fires at
 * the taming moment. We hook its {@code trigger} HEAD to post Endy's
 * observation — "pet" for ordinary tameables, "horse" for AbstractHorse.
 */
@Mixin(TameAnimalTrigger.class)
public abstract class EndyTameMixin {

    /**
     * HEAD injection: the observation is posted before the trigger's own handling runs.
     */
    @Inject(method = "trigger", at = @At("HEAD"))
    private void friendlyenderman$endySeesPet(ServerPlayer player, Animal animal,
                                              CallbackInfo ci) {
        boolean horse = animal instanceof AbstractHorse;
        // AbstractHorse subtypes give "tame_horse" and every other tamed animal gives "tame_pet".
        // Both record the same "mem_new_pet" memory.
        EndyEvents.post(player, horse ? "tame_horse" : "tame_pet",
                0, null, "mem_new_pet", 0L);
    }
}
