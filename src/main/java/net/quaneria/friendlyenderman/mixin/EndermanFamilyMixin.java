/*
 * Gives every EnderMan a FollowMateGoal and asks FamilyManager to move its family after it
 * teleports. The class extends Monster only so its code can reach the inherited goalSelector and
 * level(). The constructor is there only because that superclass requires it.
 */
package net.quaneria.friendlyenderman.mixin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

@Mixin(net.minecraft.world.entity.monster.EnderMan.class)
public abstract class EndermanFamilyMixin extends Monster {

    protected EndermanFamilyMixin(EntityType<? extends Monster> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    // Adds the follow-mate goal at priority 6.
    @Inject(method = "registerGoals", at = @At("TAIL"))
    private void friendlyenderman$followMate(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Runs at TAIL, so vanilla's goals are already added. Priority 6 ranks this goal below any
        // conflicting goal with a smaller number.
        this.goalSelector.addGoal(
                6, new net.quaneria.friendlyenderman.entity.custom.FollowMateGoal(
                        (net.minecraft.world.entity.monster.EnderMan) (Object) this));
    }

    // After a successful teleport on the server, the family is brought along.
    @Inject(method = "teleport(DDD)Z", at = @At("RETURN"))
    private void friendlyenderman$bringFamily(double x, double y, double z,
                                              org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir) {
        // Failed attempts and client-side calls are skipped, so FamilyManager acts only after the
        // server has actually moved this enderman.
        if (cir.getReturnValueZ() && !this.level().isClientSide()) {
            net.quaneria.friendlyenderman.entity.FamilyManager.onTeleported(
                    (net.minecraft.world.entity.monster.EnderMan) (Object) this);
        }
    }
}
