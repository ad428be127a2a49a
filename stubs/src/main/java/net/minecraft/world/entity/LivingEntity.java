// Stand-in for the game's net.minecraft.world.entity.LivingEntity: health, attributes, effects,
// equipment, hurt/die (firing the Fabric living-entity events as Fabric's hooks do), sleeping.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Brain<?> brain = new Brain<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    protected boolean dead;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public boolean swinging;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private @Nullable LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private @Nullable LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private @Nullable Player lastHurtByPlayer;
    private @Nullable BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.JUMP_STRENGTH)
                .add(Attributes.SCALE)
                .add(Attributes.STEP_HEIGHT);
    }

    /**
     * Defines no synched values: health stays a plain field carried over by copyServerUpdate,
     * while the game syncs health through entity data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        aiStep();
    }

    @Override
    public void baseTick() {
        super.baseTick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            if (!it.next().tickDown()) it.remove();
        }
        if (isDeadOrDying() && !isRemoved()) {
            deathTime++;
            if (deathTime >= 20 && !level().isClientSide()) remove(RemovalReason.KILLED);
        }
    }

    /**
     * Only the server AI hook runs, while the game's aiStep also moves the entity by travel,
     * jumping and friction.
     */
    public void aiStep() {
        if (!level().isClientSide()) serverAiStep();
    }

    protected void serverAiStep() {
    }

    @Override
    public void copyServerUpdate(Entity server) {
        super.copyServerUpdate(server);
        LivingEntity from = (LivingEntity) server;
        attributes.assignValues(from.attributes);
        health = from.health;
        hurtTime = from.hurtTime;
        hurtDuration = from.hurtDuration;
        yBodyRot = from.yBodyRot;
        yHeadRot = from.yHeadRot;
        sleepingPos = from.sleepingPos;
        fallFlying = from.fallFlying;
        equipment.clear();
        from.equipment.forEach((slot, stack) -> equipment.put(slot, stack.copy()));
    }

    public Brain<?> getBrain() {
        return brain;
    }

    // ---- attributes and health ----

    public @Nullable AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public boolean isBaby() {
        return false;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // Sleeping scales like any other pose, while the game returns fixed 0.2 by 0.2 dimensions
        // for it.
        return getDefaultDimensions(pose).scale(getScale());
    }

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return getType().getDimensions();
    }

    public float getScale() {
        return (float) getAttributeValue(Attributes.SCALE);
    }

    // ---- damage and death ----

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || dead || isDeadOrDying()) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            attacker.lastHurtMob = this;
            attacker.lastHurtMobTimestamp = attacker.tickCount;
            if (attacker instanceof Player player) lastHurtByPlayer = player;
        }
        // The whole amount comes off health, with no armor, absorption, resistance or
        // invulnerability ticks as in the game, and AFTER_DAMAGE gets it as both dealt and taken.
        setHealth(getHealth() - amount);
        hurtTime = hurtDuration = 10;
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, amount, false);
        if (isDeadOrDying()) {
            if (ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) {
                die(source);
            } else if (getHealth() <= 0.0F) {
                setHealth(1.0F);
            }
        }
        return true;
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        dead = true;
        if (level() instanceof ServerLevel serverLevel) {
            if (source.getEntity() != null) {
                ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.invoker()
                        .afterKilledOtherEntity(serverLevel, source.getEntity(), this, source);
            }
            // Both drop hooks do nothing unless overridden, and no equipment or experience falls,
            // unlike the game.
            dropFromLootTable(serverLevel, source, source.getEntity() instanceof Player);
            dropCustomDeathLoot(serverLevel, source, lastHurtByMob != null);
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        }
        setPose(Pose.DYING);
    }

    /** A living entity is killed by a hit no health survives (so it dies, with its death events). */
    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKill) {
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    public @Nullable LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public @Nullable LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public @Nullable Player getLastHurtByPlayer() {
        return lastHurtByPlayer;
    }

    protected void doPush(Entity other) {
        other.push(this);
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        // Replaces any instance of the same effect and always returns true, with none of the
        // game's immunity check or keeping of the stronger or longer effect.
        MobEffectInstance old = activeEffects.put(effect.getEffect(), effect);
        if (old == null) onEffectAdded(effect, source);
        return true;
    }

    protected void onEffectAdded(MobEffectInstance effect, @Nullable Entity source) {
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public @Nullable MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public boolean isHolding(Predicate<ItemStack> predicate) {
        return predicate.test(getMainHandItem()) || predicate.test(getOffhandItem());
    }

    /**
     * Always right, where the game's mobs and players can be left-handed.
     */
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    /**
     * Fixed to empty and false, so item use is never tracked, unlike the game.
     */
    public ItemStack getUseItem() {
        return ItemStack.EMPTY;
    }

    public boolean isUsingItem() {
        return false;
    }

    private boolean fallFlying;

    public boolean isFallFlying() {
        return fallFlying;
    }

    public void stopFallFlying() {
        fallFlying = false;
    }

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        // Only raises the flag; nothing here clears it or sends the swing to clients as the game
        // does.
        swinging = true;
    }

    // ---- looking ----

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public boolean hasLineOfSight(Entity other) {
        // No blocks are checked, while the game also traces from eye to eye and fails on a solid
        // block.
        return other.level() == level() && distanceToSqr(other) < 128.0 * 128.0;
    }

    // ---- sleeping ----

    public Optional<BlockPos> getSleepingPos() {
        return Optional.ofNullable(sleepingPos);
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public void startSleeping(BlockPos pos) {
        if (isPassenger()) stopRiding();
        sleepingPos = pos;
        setPose(Pose.SLEEPING);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setDeltaMovement(Vec3.ZERO);
        EntitySleepEvents.START_SLEEPING.invoker().onStartSleeping(this, pos);
    }

    public void stopSleeping() {
        BlockPos pos = sleepingPos;
        sleepingPos = null;
        setPose(Pose.STANDING);
        if (pos != null) EntitySleepEvents.STOP_SLEEPING.invoker().onStopSleeping(this, pos);
    }

    // ---- save / load ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Only health and death time are saved, not the game's effects, attributes, hurt timers or
        // absorption.
        output.putFloat("Health", health);
        output.putInt("DeathTime", deathTime);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        health = input.getFloatOr("Health", getMaxHealth());
        deathTime = input.getIntOr("DeathTime", 0);
    }
}
