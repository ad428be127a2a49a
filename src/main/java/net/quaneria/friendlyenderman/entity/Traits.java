package net.quaneria.friendlyenderman.entity;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class Traits {

    // ── Trait ids ───────────────────────────────────────────────────────────
    public static final int UNSET      = -1;
    /**
     * Ids 0..8 double as indexes into NAMES, so these constants and the names list must stay in
     * the same order. UNSET (-1) has no name, so parse() of an unknown name also gives UNSET.
     */
    public static final int NONE       = 0;
    public static final int CHEERFUL   = 1;
    public static final int GRUMPY     = 2;
    public static final int SHY        = 3;
    public static final int CURIOUS    = 4;
    public static final int BRAVE      = 5;
    public static final int LAZY       = 6;
    public static final int DRAMATIC   = 7;
    public static final int GENTLE     = 8;

    /** Lower-case trait names, indexed by trait id. */
    public static final List<String> NAMES = List.of(
            "none", "cheerful", "grumpy", "shy", "curious", "brave", "lazy", "dramatic", "gentle");

    // ── Tuning ──────────────────────────────────────────────────────────────
    private static final double SHY_RANGE = 6.0;
    private static final double CURIOUS_SEE = 16.0;
    private static final double BRAVE_RANGE = 12.0;
    /**
     * Adult reactions in adultTick only ever look at the single nearest player within this range.
     */
    private static final double NOTICE_RANGE = 10.0;

    /** Client hook for the lazy trait's puff; does nothing until replaced. */
    public static IntConsumer zPuff = id -> {};

    private Traits() {}

    // ════════════════════════════════════════════════════════════════════════
    // State
    // ════════════════════════════════════════════════════════════════════════

    /** All per-mob runtime memory for traits. */
    public static final class Mem {
        // ── shared ──
        /** World time until which the mob lies still (see LazySitGoal). */
        public long faintUntil;
        /**
         * Set through calmIn and cleared when it fires in tick, or when an anger episode ends in
         * hostilityTick.
         */
        long calmAt;                   // 0 = no calm-down scheduled

        // ── movement overrides ──
        @Nullable Entity walkTo;       // curious: walk to player; brave guard: walk to baby
        @Nullable Vec3 walkPos;        // ...or to a fixed spot between baby and threat
        double walkStop;               // distance to stop at
        long walkUntil;                // keep walking until this world time
        boolean circle;                // curious: circle instead of stopping
        boolean turnAway;              // miffed: keep looking AWAY from the player

        @Nullable Entity fleeFrom;     // shy/brave: run until far away
        long fleeUntil;

        // ── cooldowns ──
        long nextCurious;              // world time gates
        long nextIdle;
        long nextPearl;
        long nextPumpkin;
        long nextSneak;
        long nextGuard;
        long nextBaby;
        long nextSeen;                 // "noticed the angry player" reactions
        long nextDrama;

        // ── observed state ──
        long wetSince = -1L;           // rained on since
        long sunSince = -1L;           // in daylight outside since
        // dramatic: panic blinks left
        int panicLeft;
        long panicAt;

        // ── the staring contest ──
        long stareStart;               // when the current stare began
        long stareLast;                // last tick the player was seen watching (gap-based)
        boolean stareIgnore;           // lazy: lost interest this stare
        boolean stareGasp;             // dramatic: already gasped this stare

        // ── blocks placed by this mob ──
        @Nullable BlockPos placedPos;  // last block this mob placed (for the "where'd it go?" check)
        @Nullable BlockState placedState;

        // ── brave: puts taken blocks back ──
        @Nullable BlockPos putBackPos;
        @Nullable BlockState putBackState;
        long putBackAt;

        // ── softly-angry keeper ──
        @Nullable UUID angryAt;        // who we're softly angry at right now
        boolean joined;                // brave/grumpy: we already joined in this grudge
        // ── shy: blink away / stand down on repeated provocation ──
        int hits;                      // hits counted in the current episode
        /**
         * hits restarts at 1 when more than 600 ticks have passed since this time.
         */
        long hitsAt;                   // when the last hit landed

        // ── persistence-ish (short horizons only) ──
        @Nullable UUID grudge;         // grumpy/brave: turns angry again near this player
        @Nullable UUID avoid;          // shy: avoids this player
        @Nullable UUID waveTo;         // cheerful: owes this player a wave
        long grudgeUntil;
        long avoidUntil;
        double grudgeRange;
        boolean traitDamage;
    }

    /**
     * A single fixed id means the trait modifier is replaced, never stacked.
     */
    private static final Identifier DAMAGE_ID =
            Identifier.fromNamespaceAndPath("friendlyenderman", "trait_damage");

    // ── trait-driven stats shared with wild personalities ──────────────────
    /** How long anger lasts before calming down, by trait; 0 = no scheduled calm-down. */
    private static int calmTicks(int t) {
        // Values are ticks at 20 per second. A result of 0 also makes adultTick fall back to 600
        // ticks for grudges.
        return switch (t) {
            case GENTLE -> 100;       // 5s
            case CHEERFUL -> 160;     // 8s
            case GRUMPY -> 1200;      // a whole minute
            case LAZY, SHY -> 200;    // 10s
            case CURIOUS -> 400;      // 20s
            case DRAMATIC -> 120;     // 6s
            default -> 0;             // none/brave: no scheduled calm-down
        };
    }

    /** How far we chase before stopping — by trait, else default 64. */
    private static double chaseRange(int t) {
        // Compared with the distance to the target player in hostilityTick. Beyond it the mob
        // drops the target.
        return switch (t) {
            case GRUMPY -> 32.0;      // holds a grudge
            case CURIOUS -> 16.0;
            case BRAVE -> 24.0;
            case CHEERFUL -> 8.0;     // gives up quickly
            case SHY, GENTLE -> 4.0;  // barely bothers
            case LAZY -> 5.0;         // doesn't feel like trying
            case DRAMATIC -> 12.0;
            default -> 64.0;
        };
    }

    /** Flat melee-damage change: grumpy/brave +1, cheerful/lazy/gentle -2, else none. */
    private static double damageDelta(int t) {
        return switch (t) {
            case CHEERFUL, GENTLE, LAZY -> -2.0;
            case GRUMPY, BRAVE -> 1.0;
            default -> 0.0;
        };
    }

    /** Keep the trait ATTACK_DAMAGE modifier in sync with the current trait. */
    private static void updateDamage(FEnderman f) {
        // Runs every tick from tick or hostilityTick. Transient modifiers are not saved, so after
        // loading the modifier is added back on the next tick.
        AttributeInstance attack = f.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack == null) return;
        // Tame and Endy mobs get no trait bonus. Math.max turns UNSET into 0, so an unrolled mob
        // gets no change.
        double delta = (f.isTame() || f.isEndy()) ? 0.0 : damageDelta(Math.max(0, f.getTrait()));
        AttributeModifier now = attack.getModifier(DAMAGE_ID);
        // The attribute is only touched when the value differs, so calling this every tick does
        // nothing once it is in sync.
        if (delta == 0.0) {
            if (now != null) attack.removeModifier(DAMAGE_ID);
        } else if (now == null || now.amount() != delta) {
            // transient modifiers are not saved
            attack.addOrUpdateTransientModifier(new AttributeModifier(DAMAGE_ID, delta, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Tracks one anger episode at one player. It schedules the calm-down when the episode starts,
     * drops the target beyond chase range, and runs afterwards() once when the episode ends.
     */
    private static void hostilityTick(ServerLevel level, FEnderman f, long now) {
        Mem m = f.traitMem;
        int t = f.getTrait();
        updateDamage(f);
        // Tame mobs drop the episode without running afterwards().
        if (f.isTame()) { m.angryAt = null; return; }

        if (f.getTarget() instanceof Player p && !f.isBabyEnderman()) {
            // fresh is true only when the target player changes. This makes the calm time and the
            // friend reactions fire once per episode instead of every tick.
            boolean fresh = !p.getUUID().equals(m.angryAt);
            if (fresh) {
                m.angryAt = p.getUUID();
                int calm = calmTicks(t);
                // This can only bring calmAt earlier. An existing calmAt at now+20 (set by
                // gentle's afterHit) is kept against grumpy's 1200. A calmAt at now+5000 is pulled
                // in to now+1200.
                if (calm > 0 && (m.calmAt == 0 || m.calmAt > now + calm)) calmIn(f, calm);
                if (t == DRAMATIC) { scream(f); panic(f, 2); }
                // friends react ONCE per grudge episode
                if (!m.joined) friendsReact(level, f, p, now);
            }
            double chase = chaseRange(t);
            // Brave gives up below 30% health, for example under 12 when max health is 40.
            boolean tired = t == BRAVE && f.getHealth() < f.getMaxHealth() * 0.3F;
            if (f.distanceTo(p) > chase || tired) {
                f.stopBeingAngry();
                f.setTarget(null);
                if (tired) flee(f, p, 200); // runs off
            }
        } else if (m.angryAt != null) {
            Player was = level.getPlayerByUUID(m.angryAt);
            m.angryAt = null;
            m.joined = false;
            m.calmAt = 0;
            // The lingering mood only applies if the player is still in this level, the mob is not
            // calm toward them, and the mob is alive.
            if (was != null && !f.isCalmToward(was) && f.isAlive()) afterwards(f, was, now);
        }
    }

    /**
     * Lingering mood toward the player after an episode. 24000 ticks is one full in-game day, 6000
     * is a quarter of one, and 1200 is one minute.
     */
    private static void afterwards(FEnderman f, Player p, long now) {
        Mem m = f.traitMem;
        switch (f.getTrait()) {
            case CHEERFUL -> m.waveTo = p.getUUID();
            // grudgeRange is read by adultTick: grumpy re-angers within 6 blocks, brave within 4.
            case GRUMPY -> { m.grudge = p.getUUID(); m.grudgeUntil = now + 24000; m.grudgeRange = 6; }
            case SHY -> { m.avoid = p.getUUID(); m.avoidUntil = now + 24000; }
            case CURIOUS -> m.nextCurious = now + 1200;
            case BRAVE -> { m.grudge = p.getUUID(); m.grudgeUntil = now + 6000; m.grudgeRange = 4; }
            case DRAMATIC -> { f.doGesture(8); turnAway(f, p, 1200); }
            default -> {}
        }
    }

    /**
     * Only adults with a rolled trait within 16 blocks react. nextSeen is the same cooldown used
     * by stares and by onEndererHurtByPlayer, so one gate covers all three.
     */
    private static void friendsReact(ServerLevel level, FEnderman angry, Player p, long now) {
        for (FEnderman f : level.getEntitiesOfClass(FEnderman.class,
                angry.getBoundingBox().inflate(16), e -> e != angry && !e.isBabyEnderman() && e.getTrait() > 0)) {
            if (!freeAdult(f) || now < f.traitMem.nextSeen || f.isCalmToward(p)) continue;
            f.traitMem.nextSeen = now + 200;
            switch (f.getTrait()) {
                // joined makes this mob's own episode skip friendsReact. Without it, friends who
                // join in would recruit their own friends in a chain.
                case GRUMPY, BRAVE -> { f.traitMem.joined = true; f.setTarget(p); }
                case DRAMATIC -> { scream(f); f.traitTeleport(); }
                case SHY -> { f.traitTeleport(); flee(f, p, 200); }
                default -> watch(f, p, 100); // just watches
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Combat hooks
    // ════════════════════════════════════════════════════════════════════════

    /** @return false when the hit should NOT land (dramatic sometimes blinks away instead). */
    public static boolean beforeHit(ServerLevel level, FEnderman f, Entity target) {
        // One chance in two for each hit on a player.
        if (f.getTrait() == DRAMATIC && target instanceof Player && f.getRandom().nextInt(2) == 0) {
            f.traitTeleport();
            return false;
        }
        return true;
    }

    /** Reactions after this mob lands a hit on a player. */
    public static void afterHit(ServerLevel level, FEnderman f, Entity target) {
        if (!(target instanceof Player p)) return;
        // Horizontal direction from the player to this mob.
        Vec3 away = f.position().subtract(p.position()).multiply(1, 0, 1);
        // Falls back to +x when the two stand in the same column, because normalizing a near-zero
        // vector gives no usable direction.
        away = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : away.normalize();
        switch (f.getTrait()) {
            case CHEERFUL -> f.setDeltaMovement(away.x * 0.6, 0.35, away.z * 0.6); // hops back
            case SHY -> {
                f.stopBeingAngry();
                f.setTarget(null);
                f.traitTeleport();                       // escapes...
                flee(f, p, 200);                         // ...and keeps running
            }
            case GENTLE -> {
                // -away points from the mob toward the player, so the player is shoved farther
                // off.
                p.push(-away.x * 1.4, 0.45, -away.z * 1.4);
                // The player's movement is driven by its client, so the velocity change has to be
                // flagged to be sent.
                p.needsSync = true;                      // pushes the player away
                calmIn(f, 20);                           // already wants to de-escalate
            }
            // (-z, x) is away turned 90 degrees, so this step is sideways.
            case CURIOUS -> f.setDeltaMovement(-away.z * 0.5, 0.2, away.x * 0.5); // sidesteps
            default -> {}
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Events / queries
    // ════════════════════════════════════════════════════════════════════════

    public static void register() {
        // endermen hurt by players, and blocks broken by players
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damageTaken, blocked) -> {
            // Any EnderMan victim counts, not only FEnderman. Creative and spectator attackers are
            // ignored.
            if (!(entity instanceof EnderMan victim)) return;
            if (!(source.getEntity() instanceof Player player) || player.isCreative() || player.isSpectator()) return;
            if (entity.level() instanceof ServerLevel level) onEndererHurtByPlayer(level, victim, player);
        });
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            if (level instanceof ServerLevel sl && !player.isSpectator()) onBlockBroken(sl, player, pos, state);
        });
    }

    /** Trait of an entity; 0 for unset, none or anything that isn't an FEnderman. */
    public static int of(@Nullable Entity e) {
        // Math.max turns UNSET into 0.
        return e instanceof FEnderman f ? Math.max(0, f.getTrait()) : 0;
    }

    public static String name(@Nullable Entity e) {
        int t = of(e);
        // Returns an empty string for none and for unset.
        return t <= 0 ? "" : NAMES.get(t);
    }

    /**
     * Locale.ROOT keeps lowercasing the same whatever the server locale. Unknown names give -1,
     * which is UNSET.
     */
    public static int parse(String s) { return NAMES.indexOf(s.toLowerCase(Locale.ROOT)); }

    // ════════════════════════════════════════════════════════════════════════
    // Lifecycle
    // ════════════════════════════════════════════════════════════════════════

    /** Endy and nitwits never get a trait. */
    private static boolean hasNone(FEnderman f) {
        return f.isEndy() || f.isNitwit();
    }

    /** Babies take the mother's trait ~70% of the time, otherwise roll fresh. Same odds for every trait (none is never rolled). */
    private static int pick(ServerLevel level, FEnderman f) {
        // The baby inherits only if its mother is loaded in this level and has a rolled trait.
        // Even then, 30% of babies roll fresh.
        if (f.isBabyEnderman() && f.getMotherId() != null
                && level.getEntity(f.getMotherId()) instanceof FEnderman m && m.getTrait() > 0
                && f.getRandom().nextFloat() < 0.7F) {
            return m.getTrait();
        }
        // NAMES has 9 entries, so this is 1 + [0,8), which gives 1..8, each 1 in 8. NONE is never
        // picked.
        return 1 + f.getRandom().nextInt(NAMES.size() - 1);
    }

    /** Tick gate: a trait's AI only runs on free, awake, un-scripted endereven. */
    private static boolean free(FEnderman f) {
        return !f.isTame() && !f.isCaptive() && !f.inScene() && f.isAlive()
                && !f.isAsleep() && !f.isLeaving() && !WildTalkManager.busy(f)
                && !BabyPlay.busy(f) && !f.isNoAi();
    }

    private static boolean freeAdult(FEnderman f) {
        // On top of free(): not a baby, no current target, and not creepy.
        return free(f) && !f.isBabyEnderman() && f.getTarget() == null && !f.isCreepy();
    }

    private static boolean wild(FEnderman f, int trait) {
        // Does not check free(). Callers add that check themselves.
        return f.getTrait() == trait && !f.isTame();
    }

    private static @Nullable Player nearestPlayer(FEnderman f, double range) {
        Player p = f.level().getNearestPlayer(f, range);
        // Only the nearest player is considered. If that player is a spectator or dead, the result
        // is null and no farther player is tried.
        return p == null || p.isSpectator() || !p.isAlive() ? null : p;
    }

    private static boolean wearsPumpkin(Player p) {
        return p.getItemBySlot(EquipmentSlot.HEAD).is(Items.CARVED_PUMPKIN);
    }

    static @Nullable Entity entity(ServerLevel level, @Nullable UUID id) {
        // Null when the id is null or the entity is not loaded in this level.
        return id == null ? null : level.getEntity(id);
    }

    // ════════════════════════════════════════════════════════════════════════
    // Intent helpers (mem + AI goals)
    // ════════════════════════════════════════════════════════════════════════

    private static void walkTo(FEnderman f, Entity to, double stop, int ticks) {
        // Every walk call clears walkPos, circle and turnAway, so the latest call wins. circle()
        // and turnAway() set their flag after calling this.
        Mem m = f.traitMem;
        m.walkTo = to; m.walkPos = null; m.walkStop = stop;
        m.walkUntil = f.level().getGameTime() + ticks;
        m.circle = false; m.turnAway = false;
    }

    private static void walkToPos(FEnderman f, Vec3 pos, int ticks) {
        Mem m = f.traitMem;
        // Fixed positions are reached to within 0.6 blocks.
        m.walkTo = null; m.walkPos = pos; m.walkStop = 0.6;
        m.walkUntil = f.level().getGameTime() + ticks;
        m.circle = false; m.turnAway = false;
    }

    /**
     * A stop distance of 100 is beyond WalkGoal's 32-block limit, so the mob never moves and only
     * keeps looking.
     */
    private static void watch(FEnderman f, Entity e, int ticks) { walkTo(f, e, 100, ticks); }

    private static void circle(FEnderman f, Entity e, int ticks) {
        walkTo(f, e, 3, ticks);
        f.traitMem.circle = true;
    }

    private static void turnAway(FEnderman f, Entity e, int ticks) {
        walkTo(f, e, 100, ticks);
        f.traitMem.turnAway = true;
    }

    private static void flee(FEnderman f, Entity from, int ticks) {
        // Replaces any earlier flee. FleeGoal reads these two fields.
        f.traitMem.fleeFrom = from;
        f.traitMem.fleeUntil = f.level().getGameTime() + ticks;
    }

    private static void calmIn(FEnderman f, int ticks) {
        // Always overwrites calmAt, even if an earlier time was already set.
        f.traitMem.calmAt = f.level().getGameTime() + ticks;
    }

    private static void angryAt(FEnderman f, Player p, int ticks) {
        // Anger that comes with a calm time, so it fades on its own without a kill.
        f.setTarget(p);
        calmIn(f, ticks);
    }

    private static void scream(FEnderman f) {
        // Pitch varies between 1.1 and 1.3.
        f.playSound(SoundEvents.ENDERMAN_SCREAM, 1.5F, 1.1F + f.getRandom().nextFloat() * 0.2F);
    }

    private static void panic(FEnderman f, int times) {
        // panicAt = now makes the first blink happen on the next tick check.
        f.traitMem.panicLeft = times;
        f.traitMem.panicAt = f.level().getGameTime();
    }

    // ════════════════════════════════════════════════════════════════════════
    // Server tick
    // ════════════════════════════════════════════════════════════════════════

    public static void tick(ServerLevel level, FEnderman f) {
        // Endy and nitwits are forced to NONE every tick, before any roll, so they never get a
        // trait. Their nap and damage modifier are cleared as well.
        if (hasNone(f)) {
            if (f.getTrait() != NONE) f.setTrait(NONE);
            f.setLazySitUntil(0L);
            updateDamage(f);
            return;
        }
        // UNSET is resolved on the first server tick, when the level is available for the mother
        // lookup.
        if (f.getTrait() == UNSET) f.setTrait(pick(level, f));
        Mem m = f.traitMem;
        long now = level.getGameTime();

        // softly-angry: fade to calm at the chosen time, no kills needed
        if (m.calmAt > 0 && now >= m.calmAt) {
            // Cleared first so it fires only once. Only a player target is dropped; a monster
            // target picked up by brave is kept.
            m.calmAt = 0;
            if (f.getTarget() instanceof Player) { f.stopBeingAngry(); f.setTarget(null); }
        }
        // dramatic: panic blinks, one per second
        if (m.panicLeft > 0 && now >= m.panicAt) {
            // One blink per 20 ticks: panic(f, 2) blinks now and again 20 ticks later.
            m.panicLeft--;
            m.panicAt = now + 20;
            f.traitTeleport();
        }
        // brave: put the broken block back (unless the spot got filled meanwhile)
        if (m.putBackPos != null && now >= m.putBackAt) {
            if (level.getBlockState(m.putBackPos).isAir()
                    && m.putBackState != null
                    && level.getGameRules().get(GameRules.MOB_GRIEFING)
                    && f.distanceToSqr(Vec3.atCenterOf(m.putBackPos)) < 256) {
                level.setBlockAndUpdate(m.putBackPos, m.putBackState);
                // Remembered as its own block, so breaking it again triggers onBlockBroken again.
                m.placedPos = m.putBackPos;     // remember it as our own block
                m.placedState = m.putBackState;
            }
            // Cleared whether or not the block was placed, so a failed put-back is never retried.
            // 256 is 16 blocks squared.
            m.putBackPos = null;
            m.putBackState = null;
        }

        // ── observe the world ──
        boolean wet = level.isRainingAt(BlockPos.containing(f.getX(), f.getY() + f.getBbHeight(), f.getZ()));
        // wet samples rain at head height. sun needs open sky above the feet block and no rain
        // anywhere in the level.
        boolean sun = level.isBrightOutside() && !level.isRaining()
                && level.canSeeSky(f.blockPosition());
        // Reacts only on the tick wet or sun begins, while its since value is still -1. This check
        // must stay before the updates below, which would hide the start.
        if ((wet && m.wetSince < 0 || sun && m.sunSince < 0)
                && wild(f, DRAMATIC) && !f.isBabyEnderman() && free(f)) {
            panic(f, 2); // two panic blinks
            scream(f);
        }
        // Each since value keeps the first tick of the current spell and returns to -1 when it
        // ends. mayTeleport and babyTick read how long the spell has lasted.
        m.wetSince = wet ? (m.wetSince < 0 ? now : m.wetSince) : -1;
        m.sunSince = sun ? (m.sunSince < 0 ? now : m.sunSince) : -1;
        // Taken once, before the nap and brave-target changes below.
        boolean freeAdult = freeAdult(f);

        // lazy: sits down for a while; any disturbance ends it
        if (f.getLazySitUntil() > 0 && (f.getTarget() != null || f.hurtTime > 0 || f.isInWater()
                || f.isTame() || f.isCaptive() || f.inScene() || now > f.getLazySitUntil())) {
            // Any of these ends a nap at once. A nap also ends after its deadline.
            f.setLazySitUntil(0L); // a reason arrived
        } else if (f.getTrait() == LAZY && freeAdult && f.getLazySitUntil() == 0
                && !f.isSheltering() && !f.isInWater() && f.onGround()
                && f.getRandom().nextInt(90) == 0) {
            // Starts with a 1 in 90 chance per tick and lasts 400 + [0,800), which is 400..1199
            // ticks.
            f.setLazySitUntil(now + 400 + f.getRandom().nextInt(800)); // 20s–1min
        }

        // brave: goes after monsters targeting a baby
        if (f.getTrait() == BRAVE && freeAdult) {
            // Takes the first monster found that is after any baby, not only its own. Endermen are
            // left out.
            for (Mob mob : level.getEntitiesOfClass(Mob.class, f.getBoundingBox().inflate(BRAVE_RANGE),
                    x -> x instanceof Enemy && !(x instanceof EnderMan) && x.isAlive()
                            && x.getTarget() instanceof FEnderman b && b.isBabyEnderman())) {
                f.setTarget(mob);
                break;
            }
        }
        // softly-angry keeper (fades on its own)
        hostilityTick(level, f, now);

        // hostilityTick above still runs for tame mobs, which lets them drop episode state and the
        // damage modifier.
        if (f.isTame()) return; // the player owns the rest of this one's moods

        if (f.isBabyEnderman()) {
            babyTick(level, f, now);
            return;
        }
        // Adults that have a target, are busy or are creepy skip every personality reaction below.
        if (!freeAdult) return;

        adultTick(level, f, now);
    }

    private static void adultTick(ServerLevel level, FEnderman f, long now) {
        Mem m = f.traitMem;
        int t = f.getTrait();
        Player p = nearestPlayer(f, NOTICE_RANGE);

        if (p != null && !f.isCalmToward(p)) {
            double d = f.distanceTo(p);

            // ── object-driven reactions ──
            if (d < 8 && now >= m.nextPearl
                    && (p.getMainHandItem().is(Items.ENDER_PEARL) || p.getOffhandItem().is(Items.ENDER_PEARL))) {
                // The else-if chain allows only one object reaction per tick: pearl beats pumpkin,
                // which beats sneaking. Each has its own cooldown, set before acting.
                m.nextPearl = now + 600;
                switch (t) {
                    case CHEERFUL -> f.doGesture(5);                       // waves
                    case CURIOUS -> walkTo(f, p, 3, 160);                   // comes over
                    case GRUMPY -> { f.doGesture(7); flee(f, p, 100); }
                    case DRAMATIC -> { f.doGesture(8); angryAt(f, p, 120); }
                    case SHY -> flee(f, p, 160);
                    case BRAVE -> { walkTo(f, p, 2.5, 100); f.doGesture(6); }
                    case GENTLE -> f.doGesture(4);
                    default -> {}
                }
            } else if (d < 10 && now >= m.nextPumpkin && wearsPumpkin(p)) {
                m.nextPumpkin = now + 1200;
                switch (t) {
                    case CHEERFUL -> f.doGesture(10);                      // show-off spin
                    case GRUMPY -> f.doGesture(2);
                    case CURIOUS -> circle(f, p, 140);
                    case DRAMATIC -> f.doGesture(8);
                    case GENTLE -> f.doGesture(1);
                    case BRAVE -> f.doGesture(9);
                    default -> {}
                }
            } else if (d < 8 && p.isCrouching() && now >= m.nextSneak) {
                m.nextSneak = now + 400;
                switch (t) {
                    case GRUMPY -> { turnAway(f, p, 100); f.doGesture(7); }
                    case CHEERFUL -> { walkTo(f, p, 2.5, 120); f.doGesture(5); }
                    case CURIOUS -> { watch(f, p, 80); f.doGesture(4); }
                    case DRAMATIC -> f.doGesture(1);
                    default -> {}
                }
            }

            // ── standing relationships ──
            boolean avoiding = p.getUUID().equals(m.avoid) && now < m.avoidUntil;
            // Shy flees a player within 6 blocks unless that player is crouching or wears a
            // pumpkin. A player it is avoiding is fled from at any noticed distance.
            if (t == SHY && ((d < 6 && !p.isCrouching() && !wearsPumpkin(p)) || avoiding) && d < 12) {
                flee(f, p, 60);
                // cornered: nowhere left to run, so it fights back
                if (d < 2.5 && DefaultRandomPos.getPosAway(f, 8, 4, p.position()) == null) {
                    // Cornered means closer than 2.5 blocks with no spot 8 blocks away to run to.
                    // It then targets the player for 100 ticks.
                    angryAt(f, p, 100);
                }
            }
            // grudge range is set in afterwards()
            boolean grudge = p.getUUID().equals(m.grudge) && now < m.grudgeUntil && d < m.grudgeRange;
            // Grumpy takes offence within 3 blocks; a grudge applies within grudgeRange. Creative
            // players never trigger either.
            if ((t == GRUMPY && d < 3 || grudge) && !p.isCreative()) {
                // Brave's calmTicks is 0, so its grudges last 600 ticks.
                angryAt(f, p, calmTicks(t) > 0 ? calmTicks(t) : 600);
            }
            // cheerful: waves once at a player it was angry at, when they come close
            if (p.getUUID().equals(m.waveTo) && d < 8) { m.waveTo = null; f.doGesture(5); }
        }

        // ── curious: notices a player in sight ──
        Player far = nearestPlayer(f, CURIOUS_SEE);
        // Needs line of sight, a distance over 6, no walk in progress and a 1 in 30 roll. The next
        // notice then waits 2400..4799 ticks.
        if (t == CURIOUS && far != null && now >= m.nextCurious && m.walkUntil < now
                && f.distanceTo(far) > 6 && f.hasLineOfSight(far) && f.getRandom().nextInt(30) == 0) {
            m.nextCurious = now + 2400 + f.getRandom().nextInt(2400);
            walkTo(f, far, 5, 200);
        }
        // ── brave/gentle: play guard (time-gated) ──
        if ((t == BRAVE || t == GENTLE) && now >= m.nextGuard) {
            // Looks only at this mob's own babies within 10 blocks. The first baby that qualifies
            // ends the loop and sets the cooldown.
            for (FEnderman b : level.getEntitiesOfClass(FEnderman.class,
                    f.getBoundingBox().inflate(10), b -> b.isBabyEnderman() && WildTalkManager.isParentOf(f, b))) {
                if (t == GENTLE && b.hurtTime > 0) { // goes to the hurt baby
                    walkTo(f, b, 1.5, 120);
                    f.doGesture(1);
                    m.nextGuard = now + 200;
                    break;
                }
                Player near = nearestPlayer(b, 4);
                if (t == BRAVE && near != null && !f.isCalmToward(near)) {
                    // steps between the baby and the player
                    Vec3 between = b.position().add(near.position().subtract(b.position()).normalize().scale(1.5));
                    // A point 1.5 blocks from the baby toward the player. For a player 4 blocks
                    // east of the baby, that is 1.5 blocks east.
                    walkToPos(f, between, 80);
                    f.doGesture(6);
                    m.nextGuard = now + 160;
                    break;
                }
            }
        }
        // ── idle fidgets (cheap dice, slow gate) ──
        if (now >= m.nextIdle && f.getNavigation().isDone() && m.walkUntil < now
                && f.getLazySitUntil() == 0 && f.getRandom().nextInt(90) == 0) {
            // A 1 in 90 chance per idle tick, then at least 1200 ticks before the next one. Mobs
            // with no trait get gesture 0.
            m.nextIdle = now + 1200;
            int g = switch (t) {
                case CHEERFUL -> 10;
                case CURIOUS -> 4;
                case DRAMATIC -> 8;
                case GRUMPY -> 7;
                case SHY -> 3;
                case LAZY -> 11;
                case BRAVE, GENTLE -> 1;
                default -> 0;
            };
            f.doGesture(g);
        }
    }

    private static void babyTick(ServerLevel level, FEnderman f, long now) {
        if (!free(f)) return;
        Mem m = f.traitMem;
        int t = f.getTrait();
        Player p = nearestPlayer(f, 10);
        Entity mum = f.findMother();

        // shy hides behind mum when a player comes too close
        if (t == SHY && p != null && f.distanceTo(p) < 6 && mum != null && mum.distanceTo(f) < 12) {
            Vec3 away = mum.position().subtract(p.position());
            // The target is 1.2 blocks past mum on the side away from the player. It is skipped
            // when mum and the player are within about 0.1 block, where there is no direction.
            if (away.lengthSqr() > 0.01) walkToPos(f, mum.position().add(away.normalize().scale(1.2)), 60);
        }
        // ── curious/brave babies walk up to players; gentle ones to hurt siblings ──
        if (now >= m.nextBaby && m.walkUntil < now) {
            // A 1 in 40 chance per tick when the player is more than 3 blocks away. After that
            // there is a 1200-tick cooldown.
            if ((t == CURIOUS || t == BRAVE) && p != null && f.distanceTo(p) > 3 && f.getRandom().nextInt(40) == 0) {
                m.nextBaby = now + 1200;
                walkTo(f, p, 3, t == BRAVE ? 160 : 120);
            } else if (t == GENTLE) {
                // toddles over to a hurt sibling
                for (FEnderman b : level.getEntitiesOfClass(FEnderman.class,
                        f.getBoundingBox().inflate(8), b -> b != f && b.isBabyEnderman() && b.hurtTime > 0)) {
                    // The cooldown is only set when a hurt sibling is actually found.
                    m.nextBaby = now + 400;
                    walkTo(f, b, 1.5, 120);
                    break;
                }
            }
        }
        // Runs every tick, whatever nextBaby says. The baby walks to within 4 blocks of the first
        // live creeper within 10 blocks, and scares it once inside 4.5.
        if (t == BRAVE) { // brave baby: scares off a nearby creeper
            var creeper = level.getEntitiesOfClass(Creeper.class,
                    f.getBoundingBox().inflate(10), LivingEntity::isAlive).stream().findFirst().orElse(null);
            if (creeper != null) {
                if (f.distanceTo(creeper) < 4.5) {
                    f.scareBaby(creeper);
                    // walkUntil = 0 stops WalkGoal at once and lets the baby's walk checks pass
                    // again.
                    m.walkUntil = 0; // done walking once it's scared
                } else if (m.walkUntil < now) {
                    walkTo(f, creeper, 4, 80);
                }
            }
        }
        // dramatic: makes a scene when hurt or rained on
        if (t == DRAMATIC && now >= m.nextDrama) {
            // Only the first 40 ticks of a rain spell count.
            boolean wet = m.wetSince >= 0 && now - m.wetSince < 40; // just got rained on
            if (wet || f.hurtTime > 0) {
                m.nextDrama = now + 600;
                f.doGesture(8);
                WildReactManager.react(level, f, wet ? "hurt_rain" : "hurt", null);
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Hooks
    // ════════════════════════════════════════════════════════════════════════

    /** A player hit us. */
    public static void onHurtByPlayer(ServerLevel level, FEnderman f, Player p) {
        if (f.isBabyEnderman()) return;
        switch (f.getTrait()) {
            case CHEERFUL -> calmIn(f, 160);
            case GRUMPY -> calmIn(f, 1200);
            case SHY -> {
                // blinks away and keeps running — several times means STOP and stand down
                long now = level.getGameTime();
                Mem m = f.traitMem;
                // A hit within 600 ticks of the last one counts toward the same streak. Hits at 0,
                // 300 and 500 give 1, 2 and 3; on the third the mob stands its ground for 200
                // ticks instead of blinking away.
                m.hits = (now - m.hitsAt < 600) ? m.hits + 1 : 1;
                m.hitsAt = now;
                if (m.hits < 3) {
                    f.stopBeingAngry();
                    f.setTarget(null);
                    f.traitTeleport();
                    flee(f, p, 200);
                } else {
                    calmIn(f, 200);
                }
            }
            case DRAMATIC -> { panic(f, 3); scream(f); calmIn(f, 120); }
            // lazy: fighting is work
            case LAZY -> calmIn(f, 200);
            case GENTLE -> calmIn(f, 100);
            default -> {}
        }
    }

    /** Whether the trait lets this mob teleport right now. */
    public static boolean mayTeleport(ServerLevel level, FEnderman f) {
        int t = f.getTrait();
        Mem m = f.traitMem;
        long now = level.getGameTime();
        boolean wet = level.isRainingAt(BlockPos.containing(f.getX(), f.getY() + f.getBbHeight(), f.getZ()));
        // brave and lazy don't teleport out of a fight on dry ground
        if ((t == BRAVE || t == LAZY) && f.getTarget() != null && !f.isInWater() && !wet) return false;
        // When both are set, rain takes precedence over sun. Lazy puts up with the spell for 200
        // ticks and brave for 400, counted from its start.
        long since = m.wetSince >= 0 ? m.wetSince : m.sunSince;
        if (since >= 0 && f.getTarget() == null && !f.isInWater()) {
            if (t == LAZY && now - since < 200) return false; // puts up with rain/sun for a while
            if (t == BRAVE && now - since < 400) return false; // brave even longer
        }
        return true;
    }

    /** Shy only takes food from a player standing still. */
    public static boolean takesFood(FEnderman f, Player p) {
        if (f.getTrait() != SHY) return true;
        var v = p.getKnownMovement();
        // 0.0025 is 0.05 squared, meaning under 0.05 blocks per tick horizontally.
        return v.horizontalDistanceSqr() < 0.0025; // standing still, not reaching out
    }

    /** Scales taming odds by trait. */
    public static int tameOdds(FEnderman f, int odds) {
        float m = switch (f.getTrait()) {
            case GRUMPY -> 1.5F;
            case SHY -> 1.25F;
            case GENTLE -> 0.6F;
            case CURIOUS -> 0.85F;
            case CHEERFUL -> 0.75F;
            default -> 1F;
        };
        // Rounded to the nearest whole number and never below 1. For example, 3 × 0.6 = 1.8 gives
        // 2.
        return Math.max(1, Math.round(odds * m));
    }

    /** Scales calming points by trait. */
    public static int calmPoints(FEnderman f, int points) {
        float m = switch (f.getTrait()) {
            case GENTLE -> 0.5F;
            case GRUMPY -> 1.5F;
            case CURIOUS, CHEERFUL -> 0.75F;
            default -> 1F;
        };
        // Rounded up and at least 1. For example, 3 × 0.75 = 2.25 gives 3.
        return Math.max(1, (int)Math.ceil(points * m));
    }

    /** After a successful feeding: curious walks over for a good look at you; cheerful spins. */
    public static void afterFed(ServerLevel level, FEnderman f, Player p) {
        if (f.getTrait() == CURIOUS) walkTo(f, p, 2.5, 200);
        else if (f.getTrait() == CHEERFUL) f.doGesture(10); // grateful spin
    }

    /** Stare reactions by trait. Returns true once the player's stare provokes us. */
    public static boolean noticesStare(FEnderman f, Player p) {
        if (f.isAsleep()) return false; // eyes closed
        // Tame and baby mobs return here before any stare state is touched.
        if (f.isTame() || f.isBabyEnderman()) return true;
        Mem m = f.traitMem;
        long now = f.level().getGameTime();
        // A gap of more than 30 ticks since the last call starts a new stare, and the per-stare
        // flags are reset here.
        if (now - m.stareLast > 30) { // new stare (with a little gap tolerance against jitter)
            m.stareStart = now;
            m.stareIgnore = f.getTrait() == LAZY && f.getRandom().nextBoolean();
            m.stareGasp = false;
        }
        m.stareLast = now;
        long held = now - m.stareStart;
        // held is 0 only on the call that starts a stare, so first-stare gestures play once.
        boolean first = held == 0;
        switch (f.getTrait()) {
            case CHEERFUL -> { if (first) f.doGesture(5); return false; }
            case SHY -> { // blinks away
                // Shares nextSeen with the friend reactions, with at least 100 ticks between
                // blinks.
                if (now >= m.nextSeen) {
                    m.nextSeen = now + 100;
                    f.traitTeleport();
                    flee(f, p, 100);
                }
                return false;
            }
            case CURIOUS -> { // looks back; after two seconds the stare counts
                f.getLookControl().setLookAt(p, 30, 30);
                if (first) f.doGesture(4);
                return held >= 40;
            }
            case GENTLE -> { if (first) f.doGesture(3); return false; } // never provoked
            case DRAMATIC -> { // gasps once, then the stare counts after a second
                if (!m.stareGasp) { m.stareGasp = true; f.doGesture(8); }
                return held >= 20;
            }
            case LAZY -> { // sometimes can't be bothered at all
                if (m.stareIgnore && first) f.doGesture(11);
                return !m.stareIgnore && held >= 20;
            }
            default -> { return true; }
        }
    }

    // ── Blocks placed by this mob ──────────────────────────────────────────

    public static void placed(FEnderman f, BlockPos pos, BlockState state) {
        // immutable() keeps a mutable position that the caller reuses from changing the stored
        // one.
        f.traitMem.placedPos = pos.immutable();
        f.traitMem.placedState = state;
    }

    // ── Housekeeping / drama hooks (registered from register()) ────────────

    private static void onBlockBroken(ServerLevel level, Player p, BlockPos pos, BlockState state) {
        // a player broke a block this mob placed
        for (FEnderman f : level.getEntitiesOfClass(FEnderman.class, p.getBoundingBox().inflate(32),
                e -> pos.equals(e.traitMem.placedPos))) {
            // Cleared before the freeAdult check, so even a busy mob forgets the block. The search
            // is within 32 blocks of the player, not the block.
            f.traitMem.placedPos = null;
            if (!freeAdult(f)) continue;
            switch (f.getTrait()) {
                case CHEERFUL -> f.doGesture(9);
                case CURIOUS -> { watch(f, p, 100); f.doGesture(4); }
                case GRUMPY -> angryAt(f, p, 400);
                case SHY -> { f.doGesture(3); flee(f, p, 120); }
                case BRAVE -> { f.traitMem.putBackPos = pos.immutable();   // puts it back soon
                    // Prefers the state this mob placed and falls back to whatever was broken.
                    // tick puts it back 60 ticks later.
                    f.traitMem.putBackState = f.traitMem.placedState != null ? f.traitMem.placedState : state;
                    f.traitMem.putBackAt = level.getGameTime() + 60; }
                case GENTLE -> f.doGesture(11);
                case DRAMATIC -> { f.doGesture(8); angryAt(f, p, 120); }
                default -> {}
            }
        }
    }

    /**
     * The victim itself is skipped. Unlike friendsReact, mobs with trait 0 or unset are included,
     * but they only reach the default branch.
     */
    private static void onEndererHurtByPlayer(ServerLevel level, EnderMan victim, Player p) {
        long now = level.getGameTime();
        for (FEnderman f : level.getEntitiesOfClass(FEnderman.class, victim.getBoundingBox().inflate(16),
                e -> e != victim && !e.isBabyEnderman())) {
            if (!freeAdult(f) || now < f.traitMem.nextSeen) continue;
            f.traitMem.nextSeen = now + 200;
            switch (f.getTrait()) {
                case CHEERFUL -> f.doGesture(8);
                case CURIOUS -> { watch(f, victim, 100); f.doGesture(4); }
                case GRUMPY -> angryAt(f, p, 600);
                case SHY -> { f.traitTeleport(); flee(f, p, 200); }
                case BRAVE -> angryAt(f, p, 800);
                case GENTLE -> { walkTo(f, victim, 1.5, 160); f.doGesture(1); } // goes to the victim
                case DRAMATIC -> { scream(f); f.traitTeleport(); }
                default -> {}
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Per-trait block tastes
    // ════════════════════════════════════════════════════════════════════════

    /** Whether this mob likes a block, by trait. */
    public static boolean likesBlock(FEnderman f, BlockState state) {
        // picky is drawn on every call, even for traits that ignore it. Lazy draws a second roll
        // of its own.
        boolean flower = state.is(BlockTags.FLOWERS);
        boolean dirt = state.is(BlockTags.DIRT) || state.is(BlockTags.SAND) || state.is(Blocks.GRAVEL)
                || state.is(Blocks.CLAY);
        boolean picky = f.getRandom().nextInt(4) == 0;
        return switch (f.getTrait()) {
            case CHEERFUL -> flower || picky;
            case GENTLE -> flower;
            case GRUMPY -> dirt || picky;
            // Curious likes anything that is not dirt, sand, gravel or clay.
            case CURIOUS -> !dirt || picky;
            case LAZY -> f.getRandom().nextInt(4) == 0; // very picky: 1 in 4
            default -> true;
        };
    }

    // ── Follow / encounter scaling (the modest per-trait tells) ────────────

    /** Mother's distance stop is multiplied by this (lazy trails far behind; gentle stays close). */
    public static double followScale(@Nullable Entity mother) {
        // A null mother, or one that is not an FEnderman, counts as trait 0 and gives 1.0.
        return switch (of(mother)) {
            case LAZY -> 2.0;
            case GENTLE -> 0.7;
            default -> 1.0;
        };
    }

    // ── Game reactions ──────────────────────────────────────────────────────

    /** Cheerful babies have half the flower cooldown. */
    public static int flowerCooldown(FEnderman baby, int ticks) {
        // Integer halving, so 101 gives 50.
        return baby.getTrait() == CHEERFUL ? ticks / 2 : ticks;
    }

    /** Game roll odds by the parent's trait: cheerful 4 in 6, lazy 1 in 6, else 2 in 6. */
    public static boolean gameRoll(ServerLevel level, FEnderman baby) {
        // r is 0..5. A missing parent counts as trait 0, which gives 2 in 6.
        int parentTrait = of(WildReactManager.parentOf(level, baby));
        int r = baby.getRandom().nextInt(6);
        return parentTrait == CHEERFUL ? r < 4 : parentTrait == LAZY ? r < 1 : r < 2;
    }

    /** Grumpy parents tell off two times in three, others one in three. */
    public static boolean toldOffRoll(Entity parent) {
        // parent must be a LivingEntity or the cast throws.
        int r = ((LivingEntity) parent).getRandom().nextInt(3);
        return of(parent) == GRUMPY ? r != 0 : r == 0;
    }

    /** A baby grumpy losing a game cold-shoulders its friend for a few heartbeats. */
    public static void lostGame(FEnderman loser, @Nullable Entity winner) {
        if (loser.getTrait() == GRUMPY && winner != null) {
            loser.doGesture(7);
            turnAway(loser, winner, 100);
        }
    }

    /** A lazy baby mid-game sometimes falls asleep (1 in 400 per call). */
    public static boolean napsMidGame(FEnderman baby) {
        if (baby.getTrait() == LAZY && baby.getRandom().nextInt(400) == 0) {
            baby.setLazySitUntil(baby.level().getGameTime() + 400 + baby.getRandom().nextInt(400));
            return true;
        }
        return false;
    }

    // ── Interactions ────────────────────────────────────────────────────────

    /** Chat copies: base 2, +1 for each cheerful/curious party, -1 for each shy/grumpy one. */
    public static int chatCopies(EnderMan first, EnderMan second) {
        // The result ranges from 0 to 4: two cheerful give 4, shy with grumpy give 0.
        int n = 2;
        for (int t : new int[]{of(first), of(second)}) {
            if (t == CURIOUS || t == CHEERFUL) n++; else if (t == SHY || t == GRUMPY) n--;
        }
        return Math.max(0, n);
    }

    /** Hot tempers (grumpy/dramatic) squabble twice as often. */
    public static int squabbleOdds(EnderMan first, EnderMan second, int odds) {
        boolean hot = of(first) == GRUMPY || of(first) == DRAMATIC
                || of(second) == GRUMPY || of(second) == DRAMATIC;
        // Integer halving, never below 1: 5 gives 2, and 1 stays 1.
        return hot ? Math.max(1, odds / 2) : odds;
    }

    /** Courtship odds by the female's trait. */
    public static int courtshipOdds(EnderMan female, int odds) {
        return switch (of(female)) {
            case GRUMPY -> odds * 2;
            // Integer maths: 4 gives 8 / 3 = 2, and the result is at least 1.
            case GENTLE, CHEERFUL -> Math.max(1, odds * 2 / 3);
            default -> odds;
        };
    }

    // ── Client side: idle trait particles ──────────────────────────────────

    public static void clientTick(FEnderman f) {
        if (!EndrinaSettings.traitParticles()) return;
        int t = f.getTraitShown();
        if (t <= 0 || f.isTame() || f.isAsleep() || f.isInvisible()) return;
        // A 1 in 300 chance per tick, about once every 15 seconds at 20 ticks per second.
        if (f.getRandom().nextInt(300) != 0) return; // ~ once a quarter-minute
        Level level = f.level();
        double x = f.getX(), y = f.getY() + f.getBbHeight() + 0.25, z = f.getZ();
        RandomSource r = f.getRandom();
        switch (t) {
            // For note particles the first speed argument picks the colour, in 24 steps from 0 to
            // 23/24.
            case CHEERFUL -> level.addParticle(ParticleTypes.NOTE, x, y, z, r.nextInt(24) / 24.0, 0, 0);
            case GRUMPY -> level.addParticle(ParticleTypes.ANGRY_VILLAGER, x, y, z, 0, 0, 0);
            case SHY -> {
                for (int i = 0; i < 3; i++)
                    level.addParticle(new DustParticleOptions(0xFF8FB4, 0.8F),
                            x + (r.nextDouble() - 0.5) * 0.4, y - 0.4, z + (r.nextDouble() - 0.5) * 0.4, 0, 0.02, 0);
            }
            case CURIOUS -> {
                for (int i = 0; i < 4; i++)
                    level.addParticle(ParticleTypes.ENCHANT, x, y + 0.3, z, r.nextDouble() - 0.5, -0.6, r.nextDouble() - 0.5);
            }
            case BRAVE -> {
                for (int i = 0; i < 4; i++)
                    level.addParticle(ParticleTypes.CRIT, x, y - 0.2, z, (r.nextDouble() - 0.5) * 0.4, 0.2, (r.nextDouble() - 0.5) * 0.4);
            }
            // Goes through zPuff, which does nothing unless the client has replaced it.
            case LAZY -> zPuff.accept(f.getId());
            case DRAMATIC -> {
                for (int i = 0; i < 5; i++)
                    level.addParticle(ParticleTypes.SPLASH, x + (r.nextDouble() - 0.5) * 0.5, y - 0.3,
                            z + (r.nextDouble() - 0.5) * 0.5, 0, 0.1, 0);
            }
            case GENTLE -> level.addParticle(ParticleTypes.HEART, x, y, z, 0, 0, 0);
            default -> {}
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Goals
    // ════════════════════════════════════════════════════════════════════════

    /** Walks to walkTo/walkPos (stopping at walkStop), circles walkTo, or stands facing away from it. */
    public static class WalkGoal extends Goal {
        private final FEnderman mob;
        private int t;
        public WalkGoal(FEnderman mob) {
            this.mob = mob;
            // Holding MOVE and LOOK keeps other goals that use them from running while this one is
            // active.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }
        private boolean active() {
            Mem m = mob.traitMem;
            // Ends when time runs out, a target appears, the mob sleeps, or the walk target dies,
            // changes level or is beyond 32 blocks. walkPos has no distance limit.
            return m.walkUntil > mob.level().getGameTime() && mob.getTarget() == null && !mob.isAsleep()
                    && (m.walkPos != null || (m.walkTo != null && m.walkTo.isAlive() && m.walkTo.level() == mob.level()
                    && mob.distanceToSqr(m.walkTo) < 32L * 32L));
        }
        @Override public boolean canUse() { return active(); }
        @Override public boolean canContinueToUse() { return active(); }
        /**
         * Resetting t makes the first tick repath at once.
         */
        @Override public void start() { t = 0; }
        @Override public void tick() {
            Mem m = mob.traitMem;
            t++;
            // active() guarantees walkTo is set whenever walkPos is null.
            Vec3 at = m.walkPos != null ? m.walkPos : m.walkTo.position();
            if (m.turnAway) { // faces the OTHER way until the walk times out
                // The point mirrored through the mob, so it looks directly away from at.
                Vec3 away = mob.position().add(mob.position().subtract(at));
                mob.getLookControl().setLookAt(away.x, mob.getEyeY(), away.z);
                mob.getNavigation().stop();
                return;
            }
            if (m.walkTo != null) mob.getLookControl().setLookAt(m.walkTo, 30, 30);
            if (m.circle && m.walkTo != null) {
                // 0.05 radians per tick around a circle of radius 3, so one loop takes about 126
                // ticks.
                double a = t * 0.05;
                at = at.add(Math.cos(a) * 3, 0, Math.sin(a) * 3);
                // Repaths every 10 ticks, starting on the first tick (t = 1).
                if (t % 10 == 1) mob.getNavigation().moveTo(at.x, at.y, at.z, 0.9);
                return;
            }
            double d = Math.sqrt(mob.distanceToSqr(at));
            if (d > m.walkStop) {
                if (t % 10 == 1) mob.getNavigation().moveTo(at.x, at.y, at.z, 0.9);
            } else {
                mob.getNavigation().stop();
            }
        }
        @Override public void stop() { mob.getNavigation().stop(); }
    }

    /** Runs away from traitMem.fleeFrom until far enough or time's up. */
    public static class FleeGoal extends Goal {
        private final FEnderman mob;
        public FleeGoal(FEnderman mob) {
            this.mob = mob;
            // MOVE only, so looking stays free for other goals.
            this.setFlags(EnumSet.of(Flag.MOVE));
        }
        @Override public boolean canUse() {
            Mem m = mob.traitMem;
            // Only starts within 12 blocks of the threat and never while sheltering.
            if (m.fleeUntil <= mob.level().getGameTime() || m.fleeFrom == null || !m.fleeFrom.isAlive()
                    || mob.isAsleep() || mob.isSheltering() || mob.distanceToSqr(m.fleeFrom) > 12 * 12) return false;
            // A spot up to 12 blocks away horizontally and 6 vertically. It is accepted only if it
            // is farther from the threat than the mob is now and a path exists.
            Vec3 away = DefaultRandomPos.getPosAway(mob, 12, 6, m.fleeFrom.position());
            return away != null && away.distanceToSqr(m.fleeFrom.position()) > mob.distanceToSqr(m.fleeFrom)
                    && mob.getNavigation().moveTo(away.x, away.y, away.z, 1.1);
        }
        @Override public boolean canContinueToUse() {
            // Keeps running until the path ends or time is up. Distance and threat are not checked
            // again.
            return !mob.getNavigation().isDone() && mob.traitMem.fleeUntil > mob.level().getGameTime();
        }
    }

    /** Keeps the mob still while it naps or lies fainted. */
    public static class LazySitGoal extends Goal {
        private final FEnderman mob;
        public LazySitGoal(FEnderman mob) {
            this.mob = mob;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP)); // don't waddle around while supposedly seated
        }
        /**
         * Any target cancels sitting. lazySitUntil is cleared in tick, while faintUntil simply
         * expires.
         */
        @Override public boolean canUse() {
            // lazy naps and faints both mean "sitting still"
            return (mob.getLazySitUntil() > 0 || mob.traitMem.faintUntil > mob.level().getGameTime())
                    && mob.getTarget() == null;
        }
        @Override public void start() { mob.getNavigation().stop(); }
        @Override public void tick() {
            // Stopping every tick cancels any path another source sets.
            mob.getNavigation().stop();
        }
    }
}
