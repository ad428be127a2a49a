/*
 * Gives illagers a target goal against Endy. After Raider's goals are registered, AbstractIllager
 * subclasses get a NearestAttackableTargetGoal for FEnderman, whose predicate accepts only an Endy
 * that is neither captive nor riding.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.PatrollingMonster;
import net.minecraft.world.entity.monster.illager.AbstractIllager;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Illagers target Endy, unless he is captive or riding something.
 */
@Mixin(Raider.class)
public abstract class IllagerTargetEndyMixin extends PatrollingMonster {

    /**
     * Needed only so the mixin can extend PatrollingMonster and reach the inherited
     * targetSelector.
     */
    protected IllagerTargetEndyMixin(EntityType<? extends PatrollingMonster> type,
                                     Level level) {
        super(type, level);
    }

    @Inject(method = "registerGoals", at = @At("TAIL"))
    private void friendlyenderman$targetEndy(CallbackInfo ci) {
        // Raider also covers non-illagers, which return here without the goal.
        if (!((Object) this instanceof AbstractIllager)) return;
        // Priority 3, with line of sight required; the predicate narrows the FEnderman class
        // filter to Endy alone.
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this,
                FEnderman.class, true, (target, level) ->
                target instanceof FEnderman fe
                        && (fe.isEndy() && !fe.isCaptive() && !fe.isPassenger())));
    }
}
