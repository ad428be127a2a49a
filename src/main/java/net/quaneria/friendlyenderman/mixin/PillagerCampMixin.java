/*
 * Extends every Pillager's AI with the camp behaviours from CampGoals. After vanilla registerGoals
 * finishes, three goals go into the goal selector and one into the target selector, each given a
 * priority relative to the vanilla ones already present.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.camp.CampGoals;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.illager.AbstractIllager;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the pillager-camp goals ({@link CampGoals}) to vanilla {@link Pillager}
 * at the TAIL of {@code registerGoals}.
 */
@Mixin(Pillager.class)
public abstract class PillagerCampMixin extends AbstractIllager {

    /**
     * Exists only so the mixin can extend AbstractIllager and reach the inherited selectors.
     */
    protected PillagerCampMixin(EntityType<? extends AbstractIllager> type, Level level) {
        super(type, level);
    }

    @Inject(method = "registerGoals", at = @At("TAIL"))
    private void friendlyenderman$campGoals(CallbackInfo ci) {
        // goalSelector/targetSelector are inherited fields (Mob); unqualified.
        Pillager self = (Pillager) (Object) this;
        // Lower numbers win conflicts: Watch at 0 outranks Melee at 3, which outranks Taunt at 7.
        goalSelector.addGoal(3, new CampGoals.Melee(self));
        goalSelector.addGoal(7, new CampGoals.Taunt(self));
        goalSelector.addGoal(0, new CampGoals.Watch(self));
        // Calm sits in the target selector at priority 0, ahead of target goals with larger
        // numbers.
        targetSelector.addGoal(0, new CampGoals.Calm(self));
    }
}
