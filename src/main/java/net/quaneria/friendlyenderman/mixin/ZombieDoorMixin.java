/*
 * Reports zombie door attacks to EndyEvents on the server: once when the door-breaking goal
 * starts, and again just before the door block is removed. The class extends DoorInteractGoal only
 * to reach its mob and doorPos fields, and the constructor only satisfies the superclass.
 */
package net.quaneria.friendlyenderman.mixin;

import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.BreakDoorGoal;
import net.minecraft.world.entity.ai.goal.DoorInteractGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BreakDoorGoal.class)
public abstract class ZombieDoorMixin extends DoorInteractGoal {

    private ZombieDoorMixin(Mob mob) {
        super(mob);
    }

    @Inject(method = "start", at = @At("TAIL"))
    private void friendlyenderman$doorBang(CallbackInfo ci) {
        // The level check skips client-side instances, so events fire only on a ServerLevel.
        if (this.mob.level() instanceof ServerLevel world) {
            EndyEvents.onZombieDoor(world, this.mob, this.doorPos, false);
        }
    }

    /**
     * Injects right before the removeBlock call in tick, so it fires once, at the moment the door
     * breaks, with true.
     */
    @Inject(method = "tick",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/level/Level;removeBlock(Lnet/minecraft/core/BlockPos;Z)Z"))
    private void friendlyenderman$doorBroken(CallbackInfo ci) {
        if (this.mob.level() instanceof ServerLevel world) {
            EndyEvents.onZombieDoor(world, this.mob, this.doorPos, true);
        }
    }
}
