/*
 * Gives zombies an extra target goal aimed at baby FEnderman entities, added after vanilla has
 * registered its goals. Zombified piglins, which are a Zombie subclass, are left out.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.monster.zombie.ZombifiedPiglin;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Zombie.class)
public abstract class ZombieTargetBabyMixin extends Monster {

    protected ZombieTargetBabyMixin(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Inject(method = "registerGoals", at = @At("TAIL"))
    private void friendlyenderman$targetBabyEnderers(CallbackInfo ci) {
        // The injected method also runs for subclasses, so this check keeps zombified piglins from
        // gaining the goal.
        if ((Object) this instanceof ZombifiedPiglin) return;
        // Priority 3 in the target selector, where lower numbers win. The true argument requires
        // line of sight, and the predicate passes only FEnderman whose isBabyEnderman is true, so
        // adults are never picked.
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, FEnderman.class, true,
                (target, level) -> target instanceof FEnderman enderer && enderer.isBabyEnderman()));
    }
}
