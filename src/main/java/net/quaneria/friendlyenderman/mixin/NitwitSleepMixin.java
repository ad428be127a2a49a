package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.NitwitSleep;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Vanilla Enderman sleep: injecting at the TAIL of EnderMan's registerGoals
 * adds SleepGoal at priority 0.
 */
@Mixin(EnderMan.class)
public abstract class NitwitSleepMixin extends Monster {

    /**
     * Exists only so the class can extend Monster for goalSelector and getType.
     */
    protected NitwitSleepMixin(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /**
     * Subclasses that reach EnderMan.registerGoals run this too, which is why the type check below
     * follows.
     */
    @Inject(method = "registerGoals", at = @At("TAIL"))
    private void friendlyenderman$nitwitSleep(CallbackInfo ci) {
        // Only the plain vanilla Enderman type gets this goal.
        if (this.getType() != EntityType.ENDERMAN) return;
        // Priority 0 is the highest, so sleep is weighed ahead of every vanilla Enderman goal.
        this.goalSelector.addGoal(0, new NitwitSleep.SleepGoal((EnderMan) (Object) this));
    }
}
