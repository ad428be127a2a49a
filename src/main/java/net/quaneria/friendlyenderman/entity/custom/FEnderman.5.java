package net.quaneria.friendlyenderman.entity.custom;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.quaneria.friendlyenderman.entity.Clothing;
import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.quaneria.friendlyenderman.entity.ModEntities;
import net.quaneria.friendlyenderman.entity.Traits;
import net.quaneria.friendlyenderman.network.TrustBarPayload;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class FEnderman extends EnderMan {

    private static final EntityDataAccessor<Boolean> DATA_SITTING =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_LEANING =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    /* Clothing (synced so everyone sees it). */
    private static final EntityDataAccessor<Integer> DATA_OUTFIT =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_HEAD_FLOWER =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    /** Captive flag (synced). */
    private static final EntityDataAccessor<Boolean> DATA_CAPTIVE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private @Nullable UUID mother;
    private boolean fleeZombie;
    private int fleeZombieTicks;
    private float slapDamage = 4.0F;
    private @Nullable LivingEntity fleeFrom;
    private int fleeTicks;
    private boolean furious;
    private int fruitPoints;
    private long lastFedTime;
    private @Nullable UUID calmPlayer;
    private long calmUntil;
    private int biteCooldown;
    private @Nullable UUID standoffPlayer;
    private int standoffTicks;
    private boolean standoffBroken;
    private @Nullable UUID slapTarget;
    private int slapTicks;
    private @Nullable UUID owner;
    private Mode mode = Mode.SIT;
    private int trust;
    private boolean leaning;
    public final FirstWordsScene.State firstWords = new FirstWordsScene.State();
    private float trustFrac;
    private long mealDay = -1L;
    private int mealsToday;
    private long sleepDay = -1L;
    private long fightDay = -1L;
    private long togetherDay = -1L;
    private int onlineTicks;
    private int nearTicks;
    private int awayTicks;
    private int aloneTicks;
    private int goodbyeTicks = -1;

    /* ── Hair physics ───────────
     * A damped spring driven by the head's angular acceleration. The strands
     * swing while her head accelerates, then ease back and settle. All in
     * degrees. */
    private float hairVel;
    private float hairRz;
    private float hairPreYaw;
    private float hairPrePitch;
    private float hairPreYawD;     // previous frame's angular change
    private float hairPrePitchD;
    private long hairLastNanos;

    private float changedFrom = Float.NaN;

    /* Who hit each monster, for shared-fight trust. */

    private static final Map<LivingEntity, Set<UUID>> HIT_BY =
            new WeakHashMap<LivingEntity, Set<UUID>>();

    /** Forces the sitting pose while set. */
    private boolean hideCrouch;

    /** The modes a Friendly Enderman can be in. */
    public enum Mode {
        SIT("sit"),
        FOLLOW("follow"),
        WANDER("wander"),
        GUARD("guard");

        public final String key;

        Mode(String key) {
            this.key = key;
        }

        /** Looks a mode up by its key; unknown keys give SIT. */
        static Mode byName(String name) {
            for (Mode mode : values()) {
                if (mode.key.equals(name)) {
                    return mode;
                }
            }
            return SIT;
        }
    }

    public boolean growEarsWith(ServerLevel level, Player player, ItemStack stack) {
        if (!isEndy() || !isOwnedBy(player) || !hasEndyHair()) return false;
        if (getHairStyle() == 10) return false; // already grown
        if (getHairStyle() != 4) {
            if (player instanceof ServerPlayer sp)
                sp.sendSystemMessage(Component.literal(
                        "Her ears only grow from long hair."), true);
            return false;
        }
        setHairStyle(10);
        stack.consume(1, player);
        playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 1.2f);
        level.sendParticles(ParticleTypes.END_ROD,
                getX(), getY()+2.9, getZ(), 10, 0.3, 0.2, 0.3, 0.01);
        hearts(level, this, 2);
        if (player instanceof ServerPlayer sp)
            awardCriterion(level, sp, "hairstylist", "ears");
        return true;
    }

    /**
     * Damped spring that keeps the same speed at any frame rate. dt is measured in 50 ms game
     * ticks, so at 60 fps a call sees dt ≈ 0.33. Returns the strand angle in degrees, and 0 on a
     * restart.
     */
    public float hairSpring(float headYaw, float headPitch) {
        long t = System.nanoTime();
        // On the first call, or after a gap over one second, she starts again from rest, so an old
        // heading can't produce a huge jump in acceleration.
        if (hairLastNanos == 0 || t - hairLastNanos > 1_000_000_000L) {
            hairLastNanos = t;
            hairPreYaw = headYaw;
            hairPrePitch = headPitch;
            hairRz = 0;
            hairVel = 0;
            hairPreYawD = hairPrePitchD = 0;
            return 0f;
        }
        // Clamped to 0.05..1.5 ticks. A 100 ms stall gives 2.0, which is capped at 1.5 to keep the
        // integration stable.
        float dt = Math.max(0.05f, Math.min(1.5f, (t - hairLastNanos) / 50_000_000f));
        hairLastNanos = t;
        // Yaw wraps, so turning from 179 to -179 counts as 2 degrees, not -358. Pitch is used as
        // is.
        float yd = Mth.wrapDegrees(headYaw - hairPreYaw);
        float pd = headPitch - hairPrePitch;
        /* Acceleration from the change of angular velocity, clamped. */
        float yAcc = Math.max(-12f, Math.min(12f, (yd - hairPreYawD) / dt));
        float pAcc = Math.max(-12f, Math.min(12f, (pd - hairPrePitchD) / dt));
        // Yaw drives the swing harder than pitch. The -0.14 per degree of displacement pulls the
        // strands back toward rest.
        hairVel += ((yAcc * 0.75f + pAcc * 0.4f) - hairRz * 0.14f) * dt;
        // Damping per tick, scaled by dt, so the decay doesn't depend on frame rate: two ticks
        // multiply by 0.86² ≈ 0.74.
        hairVel *= Math.pow(0.86, dt);
        hairRz += hairVel * dt;
        hairPreYaw = headYaw;
        hairPrePitch = headPitch;
        hairPreYawD = yd;
        hairPrePitchD = pd;
        return hairRz;
    }

    /* Dressing — players put clothes on their Endy. */

    /** True if this player may dress her. */
    public boolean canBeDressedBy(Player player) {
        return isTame() && isOwnedBy(player) && isFemale()
                && !isBabyEnderman() && !isNitwit() && !isLeaving();
    }

    /**
     * Dresses her from a clothing item. Same item ⇒ nothing changes. Returns true if handled.
     */
    public boolean dressWith(ServerLevel level, Player player, ItemStack stack) {
        int outfit = Clothing.outfitOf(stack);
        int flower = Clothing.flowerOf(stack);
        if (outfit == 0 && flower == 0) return false;
        if (!canBeDressedBy(player)) return false;

        // An item that carries an outfit is handled only as an outfit, never as a flower.
        if (outfit != 0) {
            if (outfit == getOutfit()) return true;   // the same clothes: nothing
            // The worn piece goes back to the player before it is replaced. The new item is
            // consumed only after an actual change.
            giveBack(player, Clothing.outfitItem(getOutfit()));
            entityData.set(DATA_OUTFIT, outfit);
            playSound((SoundEvent) SoundEvents.ARMOR_EQUIP_LEATHER.value(), 1f, 1f);
            awardCriterion(level, player, "fashion_week", Clothing.outfitName(outfit));
            if (isEndy() && player instanceof ServerPlayer sp) {
                award(level, sp, "dressed_to_impress");
                EndyEvents.remember(this, "mem_first_outfit");
            }
            EndyEvents.bond(this, "outfit_on");
            if (isEndy()) startExpression(Expression.BASHFUL_CLOTHES);
        } else {
            if (flower == getHeadFlower()) return true;   // the same bloom: nothing
            giveBack(player, Clothing.flowerItem(getHeadFlower()));
            entityData.set(DATA_HEAD_FLOWER, flower);
            playSound(SoundEvents.BIG_DRIPLEAF_TILT_UP, 0.8f, 1.6f);
            if (isEndy()) startExpression(Expression.BASHFUL_FLOWER);
            awardCriterion(level, player, "every_bloom", Clothing.flowerName(flower));
            if (isEndy()) EndyEvents.remember(this, "mem_first_flower");
            EndyEvents.bond(this, "gift_flower");
        }
        stack.consume(1, player);
        hearts(level, this, 3);
        playSound(SoundEvents.ENDERMAN_AMBIENT, 0.6f, 1.5f);
        return true;
    }

    /**
     * Undresses her — one item comes off, flower first. Returns true if
     * handled (so the click is consumed).
     */
    public boolean undress(Player player) {
        // One piece comes off per click, flower before outfit.
        if (!canBeDressedBy(player)) return false;
        if (getHeadFlower() != 0) {
            giveBack(player, Clothing.flowerItem(getHeadFlower()));
            entityData.set(DATA_HEAD_FLOWER, 0);
        } else if (getOutfit() != 0) {
            giveBack(player, Clothing.outfitItem(getOutfit()));
            entityData.set(DATA_OUTFIT, 0);
            playSound((SoundEvent) SoundEvents.ARMOR_EQUIP_LEATHER.value(), 1f, 0.8f);
            EndyEvents.bond(this, "outfit_off");
        } else {
            return false;   // she wears nothing — let the click do its other job
        }
        return true;
    }

    /**
     * Creative players get nothing back. When the inventory is full, the item drops at the player,
     * and only on the server.
     */
    private static void giveBack(Player player, ItemStack stack) {
        if (stack.isEmpty() || player.getAbilities().instabuild) return;
        if (!player.addItem(stack) && player.level() instanceof ServerLevel sl) {
            player.spawnAtLocation(sl, stack);
        }
    }

    /** Drops her outfit and flower and clears both. */
    private void dropClothes(ServerLevel level) {
        spawnAtLocation(level, Clothing.outfitItem(getOutfit()));
        spawnAtLocation(level, Clothing.flowerItem(getHeadFlower()));
        entityData.set(DATA_OUTFIT, 0);
        entityData.set(DATA_HEAD_FLOWER, 0);
    }

    @Override
    protected void dropFromLootTable(ServerLevel level, DamageSource damageSource, boolean playerKill) {
        if (isBabyEnderman()) return;   // a child drops no loot
        super.dropFromLootTable(level, damageSource, playerKill);
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // A slap hits for slapDamage directly and skips the standoff and trait checks.
        if (slapTarget != null && slapTarget.equals(target.getUUID())) {
            boolean hurt = target.hurtServer(level,
                    damageSources().mobAttack(this), slapDamage);
            slapTarget = null;
            stopBeingAngry();   // defuse the implanted target: no re-slap loop
            return hurt;
        }
        if (isInStandoff()) return false;
        // For an untamed one, a trait can cancel the hit.
        if (!isTame() && !Traits.beforeHit(level, this, target)) return false;
        boolean hurt = super.doHurtTarget(level, target);
        if (hurt && !isTame()) Traits.afterHit(level, this, target);   // announce only a hit that landed
        return hurt;
    }

    private void chorusTick(ServerLevel level) {
        long now = level.getGameTime();
        if (biteCooldown > 0) biteCooldown--;

        /* The fruit power fades with time. */
        if (fruitPoints > 0 && now - lastFedTime >= 1200L) fruitPoints = 0;

        /* She wakes from the calm once it runs out. */
        if (calmPlayer != null && now >= calmUntil) loseCalm();

        /* A missed slap (target gone) clears the slap target and her anger
         * instead of sticking forever. */
        if (slapTarget != null && --slapTicks <= 0) {
            slapTarget = null;
            stopBeingAngry();
        }

        /* A standoff holds only while the player she targets keeps showing
         * food. Showing nothing breaks it at once; apples alone break it after
         * 100 ticks, other food after 200. */
        if (getTarget() instanceof Player holder && !isBabyEnderman()) {
            // A new target restarts the count, so a broken standoff doesn't carry over from
            // another player.
            if (!holder.getUUID().equals(standoffPlayer)) {
                standoffPlayer = holder.getUUID();
                standoffTicks = 0;
                standoffBroken = false;
            }
            // The player she means to slap gets no standoff. Once broken, a standoff stays broken
            // until her target changes or is lost.
            if (!standoffBroken && !holder.getUUID().equals(slapTarget)) {
                if (!holdsFood(holder)) standoffBroken = true;
                else if (++standoffTicks >= (holdsOnlyApples(holder) ? 100 : 200)) standoffBroken = true;
            }
        } else {
            standoffPlayer = null;
            standoffTicks = 0;
            standoffBroken = false;
            furious = false;
        }

        /* Fleeing a zombie: keep running while it is alive and close, for at
         * most 600 ticks; then the flight runs out on its own. */
        if (fleeTicks > 0 && fleeZombie && fleeFrom != null && fleeFrom.isAlive()
                && distanceToSqr(fleeFrom) < 256.0 && ++fleeZombieTicks < 600) {
            // Raising fleeTicks to at least 2 keeps the decrement below from ending the flight
            // this tick, so this check must run before it. 256 is 16 blocks squared.
            fleeTicks = Math.max(fleeTicks, 2);
        }

        // Any flight ends when its ticks run out or its source is gone or dead, and all flee state
        // resets together.
        if (fleeTicks > 0 && (--fleeTicks == 0 || fleeFrom == null
                || !fleeFrom.isAlive())) {
            fleeTicks = 0;
            fleeFrom = null;
            fleeZombie = false;
            fleeZombieTicks = 0;
        }
    }

    public boolean isTame() {
        return owner != null;
    }

    /* ───────────────────────── Trust ───────────────────────── */

    public boolean isOwnedBy(Entity entity) {
        return owner != null && owner.equals(entity.getUUID());
    }

    public @Nullable Player getOwnerPlayer() {
        return owner == null ? null : level().getPlayerByUUID(owner);
    }

    public Mode getMode() {
        return mode;
    }

    /** Heals her fully and clears the death state. */
    public void clearDeath() {
        setHealth(getMaxHealth());
        this.deathTime = 0;
        this.hurtTime = 0;
        this.dead = false;
    }

    public void returnFromDeath(ServerLevel level, Player summoner, int stock) {
        setHealth(getMaxHealth());
        clearFire();
        removeAllEffects();
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0;
        entityData.set(DATA_CAPTIVE, false);
        // tame resets trust to 0 and mode to SIT, so the restored trust and FOLLOW must be set
        // after it. Stock is clamped to -99..100.
        tame(level, summoner);
        trust = Math.max(-99, Math.min(100, stock));
        setMode(Mode.FOLLOW);
        EndyEvents.setActive(summoner, this);
        level.sendParticles(ParticleTypes.PORTAL,
                getX(), getY() + 1.5, getZ(), 60, 0.4, 1.0, 0.4, 0.5);
        playSound(SoundEvents.ENDERMAN_TELEPORT, 1f, 1f);
    }

    /**
     * How much she trusts her owner right now, in whole points.
     */
    public int getTrust() {
        return trust;
    }

    public void setTrustForTest(int value) {
        // before is read first so trustChanged shows the jump. At 25 or more the first-words scene
        // is marked done and won't play.
        float before = trust + trustFrac;
        trust = Math.max(-100, Math.min(100, value));
        trustFrac = 0f;
        if (trust >= 25) {
            firstWords.done = true;
            firstWords.pending = false;
        }
        trustChanged(before);
    }

    public boolean isSittingPose() {
        return entityData.get(DATA_SITTING) || isCaptive()
                || hideCrouch || testPose() == 1 || testPose() == 2;
    }

    public boolean isLeaningPose() {
        return entityData.get(DATA_LEANING);
    }

    /**
     * goodbyeTicks is -1 when no goodbye is running. Leaning turns her gaze only at 25 trust or
     * more.
     */
    public boolean wantsToLookAtOwner() {
        return isTame() && !isKissing() && ((leaning && trust >= 25) || goodbyeTicks >= 0);
    }

    /** Test hook: tames her to this player without any effects. */
    public void tameForTest(Player player) {
        // Unlike tame, this skips calm, anger, particles, babies and awards.
        owner = player.getUUID();
        trust = 0;
        setPersistenceRequired();
        setMode(Mode.SIT);
    }

    private void tame(ServerLevel level, Player player) {
        owner = player.getUUID();
        trust = 0;
        loseCalm();
        stopBeingAngry();
        setPersistenceRequired();
        setMode(Mode.SIT);

        level.sendParticles(ParticleTypes.HEART, getX(), getY(0.9),
                getZ(), 7, 0.4, 0.3, 0.4, 0.0);
        /* Her untamed, unadopted babies join the same household. */
        java.util.UUID me = getUUID();
        // Only her own living babies that have no owner and aren't adopted join. Each one earns
        // the taming player two awards.
        for (FEnderman baby : level.getEntities(ModEntities.FENDERMAN,
                b -> b.isBabyEnderman() && b.isAlive() && me.equals(b.mother)
                        && !b.isTame() && !b.isAdopted())) {
            baby.owner = owner;
            baby.trust = 0;
            baby.setPersistenceRequired();
            baby.setMode(Mode.FOLLOW);
            level.sendParticles(ParticleTypes.HEART, baby.getX(), baby.getY(0.9),
                    baby.getZ(), 3, 0.2, 0.2, 0.2, 0.0);
            if (player instanceof ServerPlayer splayer) {
                award(level, splayer, "little_shadow");
                award(level, splayer, baby.isFemale() ? "mother_and_daughter" : "mother_and_son");
            }
        }
        if (player instanceof ServerPlayer sp) {
            if (!isEndy() && !isBabyEnderman())
                award(level, sp, isFemale() ? "her_trust" : "his_trust");
            checkHousehold(level, sp);
        }
    }

    /* ───────────────────────── Trust: earned over time ───────────────────────── */

    /** Day number of the overworld clock. */
    private static long trustDay(ServerLevel level) {
        // One day is 24000 ticks.
        return level.getOverworldClockTime() / 24000L;
    }

    /** Half speed from 50 trust, a third from 75. */
    private void gainTrust(float raw) {
        if (isBabyEnderman() || isQuiet() || trust >= 100) return;
        float before = shownTrust();
        // The rate comes from trust before the gain. At 60 trust a raw 3 adds 1.5: one whole point
        // now, with 0.5 carried over.
        float eff = trust >= 75 ? 1f / 3f : trust >= 50 ? 0.5f : 1f;
        trustFrac += raw * eff;
        // The 0.0001 slack absorbs float rounding, so ten gains of 0.1 make a whole point instead
        // of 0.99999994.
        int whole = (int) Math.floor(trustFrac + 0.0001f);
        if (whole > 0) {
            trustFrac -= whole;
            this.changedFrom = before;
            addTrust(whole);
        } else {
            // Not enough for a whole point — still show the partial gain.
            trustChanged(before);
        }
    }

    /** Adds a fixed amount. Unlike gainTrust this doesn't scale with the
     * current trust. */
    private void gainFixed(float amount) {
        if (isBabyEnderman() || isQuiet() || trust >= 100) return;
        float before = shownTrust();
        trustFrac += amount;
        int whole = (int) Math.floor(trustFrac + 0.0001f);
        if (whole > 0) {
            trustFrac -= whole;
            this.changedFrom = before;
            addTrust(whole);
        } else {
            trustChanged(before);
        }
    }

    /** Positive amounts gain fixed trust, negative ones lose it. */
    public void talkTrust(float amount) {
        // An amount of zero changes nothing.
        if (amount > 0) gainFixed(amount);
        else if (amount < 0) loseTrust(-amount, Loss.NORMAL);
    }

    /** Trust as the bar shows it, fraction included. */
    public float shownTrust() {
        // At 100 a leftover fraction is hidden, so the bar never reads above 100.
        return trust >= 100 ? 100f : trust + trustFrac;
    }

    /** At 100 only betrayal costs trust; from 75 accidents cost nothing. */
    public void loseTrust(float raw, Loss kind) {
        // Only a BETRAYAL gets past 100 trust, and accidents are ignored from 75 up. Zero or
        // negative amounts are dropped in loseFixed.
        if (trust >= 100 && kind != Loss.BETRAYAL) return;
        if (trust >= 75 && kind == Loss.ACCIDENT) return;
        loseFixed(raw);
    }

    /** Subtracts the amount as is, down to -100. */
    private void loseFixed(float value) {
        if (isBabyEnderman() || value <= 0) return;
        float before = shownTrust();
        float now = Math.max(-100f, before - value);
        int whole = (int) Math.floor(now + 0.0001f);
        // The floor slack can leave now a hair below whole, so the fraction is clamped at zero. At
        // -100 the fraction is always zero.
        trustFrac = Math.max(0f, now - whole);
        if (whole != trust) {
            this.changedFrom = before;
            addTrust(whole - trust);
        } else {
            trustChanged(before);
        }
    }

    /* ── The event hooks ── */

    /** How she was harmed — it decides which losses she forgives. */
    public enum Loss { ACCIDENT, NORMAL, BETRAYAL }

    /** Her two meals a day from your hands: trust for the first two only. */

    private void mealTrust(ServerLevel level, ItemStack food) {
        long now = level.getGameTime();
        // The window runs 24000 game ticks from the first meal, not by calendar day. A first meal
        // at tick 30000 reopens meals at tick 54000.
        if (mealDay < 0 || now - mealDay >= 24000L) {
            mealDay = now;
            mealsToday = 0;
        }
        // Later meals in the window are still eaten but earn no trust.
        if (mealsToday < 2) {
            mealsToday++;
            gainTrust(FoodValues.trust(food));
        }
    }

    /** Daily bookkeeping while she's with you: together time builds the bond. */
    private void trustDayTick(ServerLevel level, @Nullable Player online) {
        long day = trustDay(level);
        // The day comes from the overworld clock, so the rollover happens in any dimension. The
        // first call, with togetherDay still -1, only starts the count.
        if (togetherDay != day) {
            // A rollover grades the past day: a near-absent owner gains nothing.
            if (togetherDay >= 0 && onlineTicks >= 12000 && nearTicks >= onlineTicks * 0.6f)
                gainFixed(trust >= 75 ? 0.3f : 0.1f);
            togetherDay = day;
            onlineTicks = nearTicks = 0;
        }
        // Counters advance only while the owner is online. awayTicks and aloneTicks keep their
        // values across a logout.
        if (online == null) return;
        boolean near = online.level() == level && online.distanceTo(this) <= 32.0;
        onlineTicks++;
        if (near) { nearTicks++; awayTicks = 0; }
        else if (++awayTicks >= 72000 && (awayTicks - 72000) % 24000 == 0)
            loseTrust(1.5f, Loss.NORMAL);
        // Left alone: the owner is in another dimension, or she was told to
        // sit and the owner is not near.
        boolean alone = online.level() != level || mode == Mode.SIT && !near;
        if (!alone) aloneTicks = 0;
        else if (++aloneTicks >= 48000 && (aloneTicks - 48000) % 24000 == 0)
            loseTrust(0.5f, Loss.NORMAL);
    }

    /** Records players and Friendly Endermen that hit this monster. */
    public static void onMonsterHit(LivingEntity monster, Entity attacker) {
        // The set ignores repeated hits by the same attacker. Weak keys let the entry go once the
        // monster object is no longer referenced elsewhere.
        if (attacker instanceof Player || attacker instanceof FEnderman)
            HIT_BY.computeIfAbsent(monster, k -> new HashSet<>()).add(attacker.getUUID());
    }

    /**
     * Her owner and she both hit the same mob — a shared fight. Once a day.
     */
    public static void onMonsterDied(ServerLevel level, LivingEntity monster) {
        // remove takes the entry out, so each death is counted once and its set isn't kept.
        Set<UUID> group = HIT_BY.remove(monster);
        // A shared fight needs at least two distinct attackers.
        if (group == null || group.size() < 2) return;
        long now = trustDay(level);
        for (UUID id : group) {
            if (!(level.getEntity(id) instanceof FEnderman e)) continue;
            // She gains only when her owner also hit the mob. Other players or Endermen in the
            // group don't count for her.
            if (!e.isTame() || e.owner == null || !group.contains(e.owner)) continue;
            // fightDay limits this to one gain per overworld day.
            if (e.isBabyEnderman() || e.fightDay == now) continue;
            e.fightDay = now;
            e.gainFixed(0.2f);
        }
    }

    /* Passive trust hooks. Each gain fires at most once a day per Enderman. */

    /** The owner slept — each tame Enderman nearby with 75+ trust gains a little. */
    public static void onOwnerSleeps(ServerLevel level, Player owner) {
        long now = trustDay(level);
        for (FEnderman e : level.getEntities(ModEntities.FENDERMAN,
                owner.getBoundingBox().inflate(16.0),
                nearby -> nearby.isTame() && nearby.isOwnedBy(owner) && !nearby.isBabyEnderman()
                        && nearby.isAlive())) {
            // Needs 75 trust. sleepDay keeps it to one gain a day.
            if (e.sleepDay != now && e.trust >= 75) {
                e.sleepDay = now;
                e.gainFixed(0.3f);
            }
        }
    }

    /** The owner killed an Enderman near his Endy — she loses trust. */
    public static void onEndermanKilled(ServerLevel level, Player killer, EnderMan victim) {
        // The victim itself is excluded, since it may be an Endy of the same owner.
        for (FEnderman endy : level.getEntities(ModEntities.FENDERMAN,
                victim.getBoundingBox().inflate(16.0),
                e -> e.isEndy() && e.isTame() && e.isOwnedBy(killer) && e != victim
                        && e.isAlive())) {
            // A tame victim costs 5 if female and 15 if male, as a betrayal that even 100 trust
            // doesn't shield. A tame baby costs nothing. An untamed victim costs 1 only if it
            // wasn't targeting the killer and wasn't the mob that last hurt him.
            if (victim instanceof FEnderman fe && fe.isTame()) {
                // A tame one: a betrayal, unless it was a baby.
                if (!fe.isBabyEnderman())
                    endy.loseTrust(fe.isFemale() ? 5f : 15f, Loss.BETRAYAL);
            } else if (victim.getTarget() != killer && killer.getLastHurtByMob() != victim) {
                // An unprovoked kill of a stranger.
                endy.loseTrust(1f, Loss.NORMAL);
            }
        }
    }

    /** Shows a trust change: particles, sound and the owner's trust bar. */
    private void trustChanged(float before) {
        float after = shownTrust();
        // An unchanged value, or a client-side call, shows nothing.
        if (after == before || !(level() instanceof ServerLevel sl)) return;
        boolean gained = after > before;

        sl.sendParticles(gained ? ParticleTypes.HAPPY_VILLAGER
                        : ParticleTypes.ANGRY_VILLAGER,
                getX(), getY(0.7), getZ(), gained ? 10 : 4, 0.4, 0.6, 0.4, 0.0);

        if (gained) {
            sl.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.NEUTRAL, 0.6f,
                    0.9f + random.nextFloat() * 0.3f);
        } else {
            sl.playSound(null, getX(), getY(), getZ(),
                    (SoundEvent) SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.NEUTRAL,
                    1.0f, 0.6f);
        }
        // Send the change to the owner's trust bar.
        if (getOwnerOnline() instanceof ServerPlayer sp)
            TrustBarPayload.send(sp, before, after, true);
    }
}
