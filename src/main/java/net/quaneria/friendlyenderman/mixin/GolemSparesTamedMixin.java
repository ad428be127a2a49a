package net.quaneria.friendlyenderman.mixin;

import java.util.Set;

import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Iron golems and snow golems don't attack tamed Endy.
 *
 * The tamed case is spared at the Mob#setTarget chokepoint, which target
 * acquisition goes through (NearestAttackableTargetGoal et al.). Wild
 * Endy remains fair prey.
 */
@Mixin(Mob.class)
public abstract class GolemSparesTamedMixin {

    /**
     * Matched by registry path only, so an entity from any namespace with one of these paths
     * counts.
     */
    private static final Set<String> GOLEMS = Set.of("iron_golem", "snow_golem");

    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void friendlyenderman$spareTamed(@Nullable LivingEntity newTarget,
                                             CallbackInfo ci) {
        // The cheap instanceof and tame checks run first, so the registry lookup happens only for
        // tamed targets. A null target fails instanceof and passes through.
        if (newTarget instanceof FEnderman fe && fe.isTame()
                && GOLEMS.contains(net.minecraft.core.registries.BuiltInRegistries
                        .ENTITY_TYPE.getKey(((Mob) (Object) this).getType()).getPath())) {
            // Cancelling at HEAD leaves the mob's previous target in place.
            ci.cancel();
        }
    }
}
