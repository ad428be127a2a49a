/*
 * Appends an OakGolemGoal to each iron golem once vanilla registerGoals finishes, so the patrol
 * competes with vanilla goals by priority.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.npc.OakGolemGoal;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.golem.AbstractGolem;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds the Oak Park patrol goal to iron golems. */
@Mixin(IronGolem.class)
public abstract class IronGolemPatrolMixin extends AbstractGolem {
    /**
     * Present only so the mixin can extend AbstractGolem and use the inherited goalSelector.
     */
    protected IronGolemPatrolMixin(EntityType<? extends AbstractGolem> type, Level level) {
        super(type, level);
    }

    @Inject(method = "registerGoals", at = @At("TAIL"))
    private void friendlyenderman$patrol(CallbackInfo ci) {
        // Priority 1 ranks ahead of any goal with a larger priority number.
        this.goalSelector.addGoal(1, new OakGolemGoal((IronGolem) (Object) this));
    }
}
