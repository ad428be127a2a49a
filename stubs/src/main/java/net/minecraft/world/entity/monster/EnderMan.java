// Stand-in for the game's net.minecraft.world.entity.monster.EnderMan: carried block, anger, the
// stare check (run by its stare target goal), random teleports (in bright sky, and when hurt by
// something that is not a living attacker) and the positional teleport they go through.
package net.minecraft.world.entity.monster;

import java.util.Comparator;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class EnderMan extends Monster implements NeutralMob {
    private @Nullable BlockState carriedBlock;
    private boolean creepy;
    private @Nullable EntityReference<LivingEntity> persistentAngerTarget;
    private int remainingPersistentAngerTime;

    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ATTACK_DAMAGE, 7.0)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, false));
        this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 1.0, 0.0F));
        this.targetSelector.addGoal(1, new LookForStaringPlayerGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        super.setTarget(target);
        this.creepy = target != null;
    }

    @Override
    public void copyServerUpdate(Entity server) {
        super.copyServerUpdate(server);
        carriedBlock = ((EnderMan) server).carriedBlock;
        creepy = ((EnderMan) server).creepy;
    }

    public boolean isCreepy() {
        return creepy;
    }

    public @Nullable BlockState getCarriedBlock() {
        return carriedBlock;
    }

    public void setCarriedBlock(@Nullable BlockState state) {
        this.carriedBlock = state;
    }

    // ---- anger ----

    @Override
    public int getRemainingPersistentAngerTime() {
        return remainingPersistentAngerTime;
    }

    @Override
    public void setRemainingPersistentAngerTime(int ticks) {
        this.remainingPersistentAngerTime = ticks;
    }

    @Override
    public void setPersistentAngerTarget(@Nullable EntityReference<LivingEntity> target) {
        this.persistentAngerTarget = target;
    }

    // ---- stare and teleport ----

    private boolean isBeingStaredBy(Player player) {
        // Unlike the game's EnderMan, a player wearing a carved pumpkin is not excluded here.
        Vec3 view = player.getViewVector(1.0F).normalize();
        Vec3 toMe = new Vec3(getX() - player.getX(), getEyeY() - player.getEyeY(), getZ() - player.getZ());
        double distance = toMe.length();
        if (distance < 1.0E-6) return false;
        double dot = view.dot(toMe.normalize());
        return dot > 1.0 - 0.025 / distance && player.hasLineOfSight(this);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        if (remainingPersistentAngerTime > 0 && --remainingPersistentAngerTime == 0) persistentAngerTarget = null;
        // Uses a fixed chance of 1.2 in 30 per step; the game's EnderMan makes it depend on the
        // light level and waits after a target change.
        if (level.isBrightOutside() && level.canSeeSky(blockPosition()) && random.nextFloat() * 30.0F < 1.2F) {
            setTarget(null);
            teleport();
        }
        super.customServerAiStep(level);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        if (hurt && isAlive() && !(source.getEntity() instanceof LivingEntity) && random.nextInt(10) != 0) {
            teleport();
        }
        return hurt;
    }

    protected boolean teleport() {
        if (level().isClientSide() || !isAlive()) return false;
        double x = getX() + (random.nextDouble() - 0.5) * 64.0;
        double y = getY() + (random.nextInt(64) - 32);
        double z = getZ() + (random.nextDouble() - 0.5) * 64.0;
        return teleport(x, y, z);
    }

    /** Succeeds when the feet and head blocks at the spot are free. */
    private boolean teleport(double x, double y, double z) {
        // The game's EnderMan also searches down for solid ground and avoids fluids before moving;
        // this stub checks only these two blocks.
        BlockPos feet = BlockPos.containing(x, y, z);
        if (!level().getBlockState(feet).isAir() || !level().getBlockState(feet.above()).isAir()) return false;
        teleportTo(x, y, z);
        getNavigation().stop();
        return true;
    }

    // ---- save / load ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Writes nothing beyond the superclass, so the carried block and anger are not saved; the
        // game's EnderMan saves both.
        super.addAdditionalSaveData(output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
    }

    /** Targets the nearest player in follow range who stares at this enderman. */
    static class LookForStaringPlayerGoal extends TargetGoal {
        private final EnderMan enderman;
        private @Nullable Player pendingTarget;

        LookForStaringPlayerGoal(EnderMan enderman) {
            super(enderman, false);
            this.enderman = enderman;
        }

        @Override
        public boolean canUse() {
            double range = getFollowDistance();
            pendingTarget = enderman.level().players().stream()
                    .filter(p -> p.isAlive() && !p.isSpectator() && !p.isCreative()
                            && p.distanceToSqr(enderman) <= range * range && enderman.isBeingStaredBy(p))
                    .min(Comparator.comparingDouble(enderman::distanceToSqr)).orElse(null);
            return pendingTarget != null;
        }

        @Override
        public void start() {
            enderman.setTarget(pendingTarget);
        }
    }
}
