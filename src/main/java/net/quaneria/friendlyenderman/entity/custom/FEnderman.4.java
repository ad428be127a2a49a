package net.quaneria.friendlyenderman.entity.custom;
import java.util.Locale;
import java.util.UUID;
import net.quaneria.friendlyenderman.entity.BabyPlay;
import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.quaneria.friendlyenderman.entity.FamilyManager;
import net.quaneria.friendlyenderman.entity.Sleep;
import net.quaneria.friendlyenderman.entity.Traits;
import net.quaneria.friendlyenderman.entity.WildReactManager;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * A tamable, befriendable enderman variant. Server-side state is kept in fields, and the pose,
 * looks and gesture are synced to clients through the data accessors below.
 */
public class FEnderman extends EnderMan {
    private static final EntityDataAccessor<Boolean> DATA_SITTING =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> DATA_OUTFIT =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_HEAD_FLOWER =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_HAIR_STYLE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Boolean> DATA_TALKING =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> DATA_GESTURE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    public static final Identifier SWEET_TALK =
            Identifier.fromNamespaceAndPath("friendlyenderman", "sweet_talk");

    private int babyAge;
    private boolean ageLocked;
    private @Nullable UUID mother;
    private int runToMotherTicks;
    private int flowerCooldown;
    private int holdTicks;
    private boolean flowerShown;
    private boolean sheltering;
    private int flowerStage;
    private int flowerStageTicks;
    private float slapDamage = 4.0f;
    private int heartTimer;
    private int fetchTimer;
    private int orphanWait;
    private boolean furious;
    private int fruitPoints;
    private long lastFedTime;
    private @Nullable UUID calmPlayer;
    private long calmUntil;
    private int biteCooldown;
    private @Nullable UUID standoffPlayer;
    private int standoffTicks;
    private boolean standoffBroken;
    private boolean applesOnly;
    private @Nullable UUID slapTarget;
    private int slapTicks;
    private @Nullable UUID owner;
    private Mode mode = Mode.SIT;
    private @Nullable UUID strangerHitter;
    private long strangerFightUntil;
    private long fullUntil;
    private boolean returnToOwner;
    private long lazySitUntil;
    public final Traits.Mem traitMem = new Traits.Mem();
    private int gestureResetAt;
    private long lastTouchAt = -1000L;
    private int lastTeleportTick;
    private boolean hideCrouch;

    /**
     * Per-fruit values. With the base of 10 calm points, a standoff ends after 10 apples, 4 chorus
     * fruits, 2 golden apples or 1 enchanted golden apple. tameOdds is a 1-in-N chance per
     * feeding. A heal of Float.MAX_VALUE means a full heal. The hops flag means she teleports away
     * after eating.
     */
    public enum Food {
        APPLE(1, 30, 2, false),
        CHORUS_FRUIT(3, 10, 8, true),
        GOLDEN_APPLE(5, 5, 8, false),
        ENCHANTED_GOLDEN_APPLE(10, 1, Float.MAX_VALUE, false);

        public final int calmPoints;
        public final int tameOdds;
        public final float heal;
        public final boolean hops;

        Food(int calmPoints, int tameOdds, float heal, boolean hops) {
            this.calmPoints = calmPoints;
            this.tameOdds = tameOdds;
            this.heal = heal;
            this.hops = hops;
        }
    }

    public enum Mode {
        SIT("sit"), FOLLOW("follow"), WANDER("wander"), GUARD("guard");

        public final String key;

        Mode(String key) {
            this.key = key;
        }

        /**
         * Unknown or empty names fall back to SIT.
         */
        static Mode byName(String name) {
            for (Mode m : values()) if (m.key.equals(name)) return m;
            return SIT;
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (inScene() && isTame()) hideInScene(level);
        if (tickCount % 20 == 0) {
            Traits.tick(level, this);
            Sleep.tick(level, this);
        }
        if (gestureResetAt > 0 && tickCount >= gestureResetAt) {
            gestureResetAt = 0;
            if (!entityData.get(DATA_TALKING)) entityData.set(DATA_GESTURE, 0);
        }
        // Skipped while BabyPlay runs. It writes only when the value changes, unless hideCrouch
        // forces one resend to override a crouch.
        if (tickCount % 20 == 0 && !BabyPlay.playing(this)) {
            boolean sit = sheltering
                    || isTame() && mode == Mode.SIT
                    || lazySitUntil > 0
                    || isAsleep() && isBabyEnderman()
                    || traitMem.faintUntil > level.getGameTime();
            if (hideCrouch || entityData.get(DATA_SITTING) != sit) {
                hideCrouch = false;
                entityData.set(DATA_SITTING, sit);
            }
        }
        // A fight with a stranger ends on timeout, on losing the target, on switching target, or
        // when the target is more than 10 blocks away. Anger is dropped only if the hitter is
        // still the target.
        if (strangerFightUntil > 0
                && (level.getGameTime() > strangerFightUntil
                || getTarget() == null
                || !getTarget().getUUID().equals(strangerHitter)
                || distanceTo(getTarget()) > 10)) {
            strangerFightUntil = 0;
            if (getTarget() instanceof Player p && p.getUUID().equals(strangerHitter)) {
                stopBeingAngry();
                super.setTarget(null);
            }
        }
        if (runToMotherTicks > 0) runToMotherTicks--;
        if (flowerCooldown > 0) flowerCooldown--;
        if (holdTicks > 0) {
            // The hold timer is frozen while the flower scene (stages 1 to 3) plays.
            if (flowerStage < 1 || flowerStage > 3) holdTicks--;
        }
        if (isHoldingFlower()) flowerHearts(level);
        chorusTick(level);
        if (returnToOwner && tickCount % 10 == 0) goToRespawnedOwner(level);
        if (!isTame()) {
            wildRainTick(level);
            wildShadeTick(level);
        }
        if (isTame()) {
            tamedTick(level);
            if (isEndy()) {
                endyTick(level);
                hairTick(level);
            }
        }
        if (isBabyEnderman()) {
            // Counts consecutive ticks spent waiting for a mother, or a nitwit's mother being
            // unloaded. After 6000 ticks the baby gives up on her. Any tick outside that state
            // restarts the count.
            if (!isWaitingForMother() && !(isNitwit() && mother != null
                    && level.getEntity(mother) == null)) {
                orphanWait = 0;
            } else if (++orphanWait >= 6000) {
                orphanWait = 0;
                mother = null;
            }
        }
        if (canBeMother()) {
            if (++fetchTimer >= 20) {
                fetchTimer = 0;
                fetchLostBabies(level);
            }
        }
        // A grown nitwit converts to a plain enderman. Returning here keeps the ageing code below
        // from running on the converted entity.
        if (isNitwit() && !isBabyEnderman()) {
            becomeNitwitAdult();
            return;
        }
        if (isNitwit() && isBabyEnderman()) {
            if (tickCount % 20 == 0) followNitwitMother(level);
        }
        if (isBabyEnderman() && !ageLocked) {
            if (++babyAge >= 72000) {
                setBabyEnderman(false);
                if (!isTame()) WildReactManager.grewUp(level, this);
                if (isTame()) {
                    addTrust(25);
                    if (getOwnerOnline() instanceof ServerPlayer sp2) {
                        award(level, sp2, "all_grown_up");
                    }
                }
            }
        }
    }

    /**
     * Flower scene stages: 1 looks at the mother for 100 ticks. 2 waits for the owner to come
     * within 2 blocks, and gives up past 32. 3 shows the owner with hearts every 10 ticks for 100
     * ticks. 4 is done. Wild ones skip straight to 4.
     */
    private void flowerHearts(ServerLevel level) {
        if (++heartTimer >= 40) {
            heartTimer = 0;
            if (random.nextInt(3) == 0) hearts(level, this, 1);
        }
        if (!flowerShown && tickCount % 5 == 0) {
            EnderMan mum = findMother();
            // Squared distance, so 4 means within 2 blocks.
            if (mum != null && distanceToSqr(mum) <= 4) {
                flowerShown = true;
                getLookControl().setLookAt(mum);
                mum.getLookControl().setLookAt(this);
                hearts(level, this, 3);
                hearts(level, mum, 5);
                if (isTame()) {
                    flowerStage = 1;
                    flowerStageTicks = 100;
                } else {
                    flowerStage = 4;
                }
            } else if (mum == null && isTame()) {
                flowerShown = true;
                flowerStage = 2;
            }
        }
        if (isTame()) tamedFlowerTick(level);
    }

    private void tamedFlowerTick(ServerLevel level) {
        Player owner = getOwnerPlayer();
        switch (flowerStage) {
            case 1 -> {
                if (findMother() instanceof EnderMan m) {
                    getLookControl().setLookAt(m);
                }
                if (--flowerStageTicks <= 0) flowerStage = 2;
            }
            case 2 -> {
                if (owner == null || owner.isSpectator() || distanceToSqr(owner) > 32 * 32) {
                    flowerStage = 4;
                } else if (distanceToSqr(owner) <= 4) {
                    flowerStage = 3;
                    flowerStageTicks = 100;
                }
            }
            case 3 -> {
                if (owner != null) {
                    getLookControl().setLookAt(owner);
                }
                if (flowerStageTicks % 10 == 0) hearts(level, this, 2);
                if (--flowerStageTicks <= 0) flowerStage = 4;
            }
            default -> {}
        }
    }

    private static void hearts(ServerLevel level, Entity who, int count) {
        level.sendParticles(ParticleTypes.HEART, who.getX(),
                who.getY() + who.getBbHeight() + 0.3, who.getZ(),
                count, 0.3, 0.2, 0.3, 0);
    }

    private void becomeNitwitAdult() {
        boolean female = isFemale();
        convertTo(EntityType.ENDERMAN, ConversionParams.single(this, true, true),
                adult -> _lambda$becomeNitwitAdult$0(female, adult));
    }

    private void followNitwitMother(ServerLevel level) {
        if (BabyPlay.playing(this)) return;
        if (mother != null && level.getEntity(mother) instanceof EnderMan m
                && isNitwitMother(m) && m.distanceToSqr(this) > 16 * 16) {
            landNextTo(m);
        }
    }

    static public boolean isFood(ItemStack stack) {
        return foodOf(stack) != null;
    }

    public static boolean holdsFood(Player player) {
        return player.isHolding(FEnderman::isFood);
    }

    public static boolean holdsOnlyApples(Player player) {
        return player.isHolding(FEnderman::isFood)
                && !player.isHolding(stack ->
                isFood(stack) && foodOf(stack) != Food.APPLE);
    }

    public boolean isCalmToward(Entity entity) {
        return calmPlayer != null && calmPlayer.equals(entity.getUUID())
                && level().getGameTime() < calmUntil;
    }

    public boolean isCalm() {
        return calmPlayer != null && level().getGameTime() < calmUntil;
    }

    private void loseCalm() {
        calmPlayer = null;
        calmUntil = 0;
        fruitPoints = 0;
    }

    public boolean isInStandoff() {
        return !isBabyEnderman() && !furious
                && getTarget() instanceof Player player
                && !standoffBroken && !player.getUUID().equals(slapTarget)
                && holdsFood(player);
    }

    public boolean feed(ServerLevel level, Player player, ItemStack stack) {
        if (isEating()) return true;
        // A full-health tamed Endy fed by her owner sits down for a proper meal
        boolean meal = isEndy() && isTame() && isOwnedBy(player) && !isBabyEnderman()
                && getHealth() >= getMaxHealth() && getTarget() == null;
        // Copied before feeding consumes the stack, so startMeal still gets the item when the last
        // one is eaten.
        ItemStack food = stack.copyWithCount(1);
        // Refusing only applies to the sit-down meal case. Other feedings ignore fullUntil.
        if (meal && level.getGameTime() < fullUntil) {
            refuse();
            return true;
        }
        boolean eaten = feedNow(level, player, stack);
        if (eaten && meal && (foodOf(food) != null || food.has(DataComponents.FOOD))) {
            startMeal(food);
        }
        return eaten;
    }

    @Override
    public void push(Entity other) {
        super.push(other);
        touched(other);
    }

    @Override
    protected void doPush(Entity other) {
        super.doPush(other);
        touched(other);
    }

    private void touched(Entity other) {
        if (!(other instanceof ServerPlayer sp) || level().isClientSide()) return;
        if (!isEndy() || !isTame() || !isOwnedBy(sp) || sp.isSpectator()) return;
        if (isPassenger() || sp.isPassenger()) return;
        long now = level().getGameTime();
        // lastTouchAt starts at -1000, so the first touch counts. It updates on every contact,
        // even ones suppressed right after a teleport, so steady pushing never registers as a new
        // bump. Only a gap of more than 40 ticks does.
        boolean newBump = now - lastTouchAt > 40;
        lastTouchAt = now;
        if (tickCount - lastTeleportTick < 60) return;
        if (newBump) EndyEvents.onBumped(this, sp, getPose() == Pose.CROUCHING, isSittingPose());
    }

    private boolean feedNow(ServerLevel level, Player player, ItemStack held) {
        Food food = foodOf(held);
        // Items outside the Food enum are accepted only from the owner of a tamed Endy.
        if (food == null) return isEndy() && isTame() && isOwnedBy(player)
                && feedEndrina(level, player, held);
        int eb = isEndy() ? endrinaFoodBonus(held) : 0;
        String fedTag = EndyEvents.fedKey(held);
        if (isBabyEnderman()) {
            eatEffects(level, held);
            held.consume(1, player);
            healFrom(level, food);
            if (!ageLocked) {
                // Each feeding closes a tenth of the remaining gap to 72000, e.g. age 2000 gains
                // 7000 and becomes 9000. Once the gap is under 10 it adds nothing, and the tick
                // counter finishes growth. max(0) guards against an age already past the limit.
                babyAge += Math.max(0, 72000 - babyAge) / 10;
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY(0.6),
                        getZ(), 6, 0.3, 0.3, 0.3, 0);
            }
            // A mother slaps anyone but her owner who feeds her baby. Babies have no bite
            // cooldown.
            if (findMother() instanceof FEnderman m && !m.isOwnedBy(player)) {
                m.slap(player, 4f);
            }
            return true;
        }
        // Returning true still counts the interaction as handled, so nothing else reacts to the
        // click.
        if (biteCooldown > 0) return true;
        if (!isTame() && !Traits.takesFood(this, player)) return true;
        biteCooldown = 20;
        // Read before healing, so trust from the meal is only gained when she was already at full
        // health.
        boolean hurt = getHealth() < getMaxHealth();
        ItemStack eaten = held.copyWithCount(1);
        eatEffects(level, held);
        held.consume(1, player);
        awardCriterion(level, player, "fruit_basket", food.name().toLowerCase(Locale.ROOT));
        healFrom(level, food);
        lastFedTime = level.getGameTime();
        if (!isTame()) Traits.afterFed(level, this, player);
        if (isTame()) {
            if (isOwnedBy(player)) EndyEvents.bond(this, fedTag, 0);
            if (!hurt && isOwnedBy(player)) {
                mealTrust(level, eaten);
            }
            return true;
        }
        boolean provoked = getTarget() == player;
        if (!isCalm() && provoked) {
            // applesOnly stays true only if every fruit since the points were last at zero was an
            // apple. It decides the standoff award.
            if (fruitPoints == 0) applesOnly = true;
            if (food != Food.APPLE) applesOnly = false;
            fruitPoints += food.calmPoints;
            standoffTicks = 0;
            if (getTarget() == player) {
                standoffBroken = false;
                standoffPlayer = player.getUUID();
            }
            if (fruitPoints >= Traits.calmPoints(this, 10)) {
                if (applesOnly && player instanceof ServerPlayer sp2) {
                    award(level, sp2, "standoff");
                }
                becomeCalm(level, player);
            }
        } else {
            // The calm player is set only when she is not already calm, but the 2400-tick window
            // always restarts.
            if (!isCalm()) {
                calmPlayer = player.getUUID();
            }
            calmUntil = level.getGameTime() + 2400L;
            int odds = Traits.tameOdds(this, food.tameOdds);
            if (FamilyManager.partnerIsTame(level, this)) {
                // A tame partner halves the odds, e.g. 30 becomes 15. max(1) keeps nextInt's bound
                // positive.
                odds = Math.max(1, odds / 2);
            }
            if (random.nextInt(odds) == 0) {
                tame(level, player);
                // Taming returns before the hop, so a newly tamed one stays put.
                return true;
            }
            level.sendParticles(ParticleTypes.SMOKE, getX(), getY(0.8), getZ(), 7, 0.3, 0.4, 0.3, 0.02);
        }
        if (food.hops) hop();
        return true;
    }

    public static boolean isEndrinaFood(ItemStack stack) {
        return stack.has(DataComponents.FOOD);
    }

    /**
     * Tiers: 5 for golden foods, 3 for stews, soups and pie, 2 for other food with nutrition of at
     * least 6, and 0 otherwise.
     */
    public static int endrinaFoodBonus(ItemStack stack) {
        if (stack.is(Items.GOLDEN_APPLE) || stack.is(Items.ENCHANTED_GOLDEN_APPLE)
                || stack.is(Items.GOLDEN_CARROT)) return 5;
        if (stack.is(Items.MUSHROOM_STEW) || stack.is(Items.RABBIT_STEW)
                || stack.is(Items.BEETROOT_SOUP) || stack.is(Items.SUSPICIOUS_STEW)
                || stack.is(Items.PUMPKIN_PIE)) return 3;
        FoodProperties props = stack.get(DataComponents.FOOD);
        return props != null && props.nutrition() >= 6 ? 2 : 0;
    }

    private boolean feedEndrina(ServerLevel level, Player player, ItemStack stack) {
        FoodProperties props = stack.get(DataComponents.FOOD);
        if (props == null) return false;
        if (biteCooldown > 0) return true;
        biteCooldown = 20;
        boolean hurt = getHealth() < getMaxHealth();
        int bonus = endrinaFoodBonus(stack);
        String fedTag = EndyEvents.fedKey(stack);
        ItemStack eaten = stack.copyWithCount(1);
        eatEffects(level, stack);
        stack.consume(1, player);
        healBy(level, props.nutrition());
        lastFedTime = level.getGameTime();
        EndyEvents.bond(this, fedTag, 0);
        if (!hurt) {
            mealTrust(level, eaten);
        }
        return true;
    }

    private void healFrom(ServerLevel level, Food food) {
        healBy(level, food.heal == Float.MAX_VALUE ? getMaxHealth() : food.heal);
    }

    private void healBy(ServerLevel level, float amount) {
        // At full health there is no heal, no sound and no particles.
        if (getHealth() >= getMaxHealth()) return;
        heal(amount);
        double top = getY() + getBbHeight() + 0.3;
        if (getHealth() >= getMaxHealth()) {
            level.sendParticles(ParticleTypes.HEART, getX(), top, getZ(), 6, 0.4, 0.3, 0.4, 0);
            level.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 0.6f, 1.4f);
        } else {
            // Chime pitch rises with health, e.g. half health gives 0.7 + 0.5 × 0.8 = 1.1.
            float full = getHealth() / getMaxHealth();
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY(0.6), getZ(),
                    10, 0.35, 0.6, 0.35, 0);
            level.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL,
                    1.2f, 0.7f + full * 0.8f);
        }
    }

    private void becomeCalm(ServerLevel level, Player player) {
        fruitPoints = 0;
        calmPlayer = player.getUUID();
        calmUntil = level.getGameTime() + 2400L;
        standoffBroken = false;
        standoffTicks = 0;
        standoffPlayer = null;
        stopBeingAngry();
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY(0.8), getZ(), 12, 0.4, 0.5, 0.4, 0);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDERMAN_AMBIENT,
                SoundSource.NEUTRAL, 1f, 1.6f);
        if (player instanceof ServerPlayer sp) {
            AdvancementHolder a = level.getServer().getAdvancements().get(SWEET_TALK);
            if (a != null) sp.getAdvancements().award(a, "calmed");
        }
    }

    private void eatEffects(ServerLevel level, ItemStack stack) {
        level.playSound(null, getX(), getY(), getZ(),
                SoundEvents.GENERIC_EAT.value(), SoundSource.NEUTRAL,
                1f, 0.9f + random.nextFloat() * 0.2f);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, stack.getItem()),
                getX(), getEyeY() - 0.3, getZ(), 8, 0.2, 0.15, 0.2, 0.05);
    }

    /**
     * Up to 8 random tries within ±3 blocks horizontally and ±1 block vertically. It stops at the
     * first success. If all fail she stays put.
     */
    private void hop() {
        if (isEating()) return;
        for (int i = 0; i < 8; i++) {
            double x = getX() + (random.nextDouble() - 0.5) * 6;
            double y = getY() + (random.nextInt(3) - 1);
            double z = getZ() + (random.nextDouble() - 0.5) * 6;
            if (teleport(x, y, z)) {
                return;
            }
        }
    }

    private void slap(Player player, float damage) {
        // Creative and spectator players are never slapped.
        if (player.isCreative() || player.isSpectator()) return;
        slapDamage = damage;
        slapTarget = player.getUUID();
        slapTicks = 200;
        setTarget(player);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        dropClothes(level);
    }

    public int getOutfit() {
        return entityData.get(DATA_OUTFIT);
    }

    public int getHeadFlower() {
        return entityData.get(DATA_HEAD_FLOWER);
    }

    public int getHairStyle() {
        return entityData.get(DATA_HAIR_STYLE);
    }

    public void setHairStyle(int style) {
        // Clamped to 0 to 10.
        entityData.set(DATA_HAIR_STYLE, Math.max(0, Math.min(10, style)));
    }

    /**
     * Deterministic from the UUID, so the same entity always gets the same natural style. r is the
     * top 52 mixed bits scaled into [0, 1). Babies always get 1. Adults get 1 below 0.15, 10 below
     * 0.17, and otherwise 3 to 9. For example, r = 0.5 gives 3 + (int)(0.33 / 0.83 × 7) = 3 + 2 =
     * 5. r near 1 gives 7, which min caps to 6, so the result is 9.
     */
    public static int naturalHair(UUID id, boolean baby) {
        long h = id.getMostSignificantBits() * 0x9E3779B97F4A7C15L
                ^ id.getLeastSignificantBits() * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        double r = (h >>> 11 & 0xFFFFFFFFFFFFFL) / (double) (1L << 52);
        if (baby) return 1;
        if (r < 0.15) return 1;
        if (r < 0.17) return 10;
        return 3 + Math.min(6, (int) ((r - 0.17) / 0.83 * 7));
    }

    /**
     * Returns 3 to 9, the same range as the common natural adult styles, never 1 or 10.
     */
    private int regrowStyle() {
        return 3 + random.nextInt(7);
    }
}
