// Stand-in for the game's net.minecraft.world.entity.Mob: goal and target selectors that the
// server tick runs (tick -> aiStep -> serverAiStep), navigation, look control, a target,
// persistence and no-AI flags, conversion into another type.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jspecify.annotations.Nullable;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected PathNavigation navigation;
    protected LookControl lookControl;
    private @Nullable LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private BlockPos homePosition = BlockPos.ZERO;
    private int homeRadius = -1;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
        this.lookControl = new LookControl(this);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {
    }

    @Override
    protected void serverAiStep() {
        if (noAi) return;
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep((ServerLevel) level());
        // The game's Mob also ticks sensing and its move and jump controls in this step; this stub
        // ticks only the look control after the custom step.
        lookControl.tick();
    }

    protected void customServerAiStep(ServerLevel level) {
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public int getMaxFallDistance() {
        // Fixed at 3 here; the game gives this only when there is no target, and with a target
        // lets a healthy mob drop further.
        return 3;
    }

    public boolean isSaddled() {
        return !getItemBySlot(EquipmentSlot.SADDLE).isEmpty();
    }

    public boolean isEquippableInSlot(ItemStack stack, EquipmentSlot slot) {
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        return equippable != null && equippable.slot() == slot;
    }

    public int getMaxHeadXRot() {
        return 40;
    }

    public @Nullable LivingEntity getTarget() {
        return target;
    }

    public void setTarget(@Nullable LivingEntity target) {
        this.target = target;
    }

    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Raw attack damage only; the game's Mob also applies weapon enchantments and knockback.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        return target.hurtServer(level, damageSources().mobAttack(this), damage);
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setHomeTo(BlockPos pos, int radius) {
        this.homePosition = pos;
        this.homeRadius = radius;
    }

    public boolean hasHome() {
        return homeRadius != -1;
    }

    public BlockPos getHomePosition() {
        return homePosition;
    }

    public void clearHome() {
        this.homeRadius = -1;
    }

    public boolean isLeashed() {
        // Always false in this stub; the game's Mob reports whether it really has a leash holder.
        return false;
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    public <T extends Mob> @Nullable T convertTo(EntityType<T> type, ConversionParams params,
                                                 ConversionParams.AfterConversion<T> afterConversion) {
        if (isRemoved()) return null;
        T converted = type.create(level(), EntitySpawnReason.CONVERSION);
        if (converted == null) return null;
        converted.snapTo(getX(), getY(), getZ(), getYRot(), getXRot());
        converted.yBodyRot = yBodyRot;
        converted.yHeadRot = yHeadRot;
        if (hasCustomName()) converted.setCustomName(getCustomName());
        if (persistenceRequired) converted.setPersistenceRequired();
        converted.setNoAi(noAi);
        if (params.keepEquipment()) {
            for (EquipmentSlot slot : EquipmentSlot.values()) converted.setItemSlot(slot, getItemBySlot(slot).copy());
        }
        afterConversion.finalizeConversion(converted);
        level().addFreshEntity(converted);
        discard();
        return converted;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only these two flags are saved here; the game's Mob also saves loot pickup, drop chances
        // and leash.
        output.putBoolean("PersistenceRequired", persistenceRequired);
        output.putBoolean("NoAI", noAi);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        noAi = input.getBooleanOr("NoAI", false);
    }
}
