package net.quaneria.friendlyenderman.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.custom.FirstWordsScene;
import net.quaneria.friendlyenderman.entity.speech.EnderText;
import net.quaneria.friendlyenderman.entity.speech.WildReactions;
import net.quaneria.friendlyenderman.entity.speech.WildTalk;
import net.quaneria.friendlyenderman.entity.speech.WorldWords;
import net.quaneria.friendlyenderman.mixin.EndermanAccessor;
import net.quaneria.friendlyenderman.network.BubblePayload;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Conversations between endermen near players: idle small talk picked by the
 * surroundings, talks triggered by events (weather, day clock, hurts, deaths,
 * creeper booms), tamed endermen and Endrina talking with others, and a parent
 * stepping in to stop kids squabbling.
 */
public final class WildTalkManager {
    private WildTalkManager() {}

    /**
     * 16 blocks. The other times are in ticks: idle 1200–2400, Endrina 2400–4800, event cooldown
     * 600.
     */
    public static final double HEAR_RANGE = 16.0;  // player must be within
    public static final double PAIR_RANGE = 8.0;   // endermen must be this close
    public static final int IDLE_MIN = 20 * 60, IDLE_MAX = 20 * 120;      // per player
    public static final int ENDRINA_MIN = 20 * 120, ENDRINA_MAX = 20 * 240;
    public static final int EVENT_COOLDOWN = 30 * 20;                     // per event and area
    public static final int MAX_NEAR = 2;          // talks near one player
    public static final int RECENT = 40;

    private static final int GAP = 12;
    private static final float VOLUME = 0.35f;

    enum Rel { COUPLE, PARENT_CHILD, KIDS, STRANGERS }

    /**
     * "a" leads and speaks the lines marked a; in parent-child pairs it is always the parent.
     */
    record Pair(EnderMan a, EnderMan b, Rel rel) {}

    static final class Running {
        final ServerLevel level;
        final EnderMan a, b;
        final List<WildTalk.Line> lines;
        final String id;
        int index;
        long nextAt;
        long speakingUntilA, speakingUntilB;
        boolean flee;
        boolean loose, aWasNoAi, bWasNoAi, abort;
        String player = "human";
        Pronouns.Spec pronouns = Pronouns.Spec.DEFAULT;
        boolean knowsA, knowsB;
        String parent = "Mom";
        String endrina = "Endrina";
        // A parent trying to stop a squabble: walks over, parks, talks, and
        // maybe sends the pair apart.
        @Nullable EnderMan stopper;
        /**
         * 0 means no parent stepping in, 1 means walking to the spot, 2 means parked and scolding.
         */
        int sqStage;
        long sqAt;
        boolean sqApart;
        @Nullable Vec3 sqSpot; // where the parent stands, fixed once chosen

        Running(ServerLevel level, EnderMan a, EnderMan b, List<WildTalk.Line> lines, String id, long now) {
            this.level = level; this.a = a; this.b = b; this.lines = lines; this.id = id;
            // The first line comes 10 ticks after start.
            this.nextAt = now + 10;
        }

        boolean has(Entity e) {
            return e == a || e == b;
        }
    }

    private static final List<Running> RUNNING = new ArrayList<>();
    // Per-player timers (UUID → game tick when eligible).
    private static final Map<UUID, Long> NEXT_IDLE = new HashMap<>();
    private static final Map<UUID, Long> NEXT_ENDRINA = new HashMap<>();
    private static final Map<UUID, Long> NEXT_TAMED = new HashMap<>();
    private static final Deque<String> RECENT_IDS = new ArrayDeque<>();
    private static final Map<String, Integer> LAST_VERSION = new HashMap<>();
    private static final Map<String, Long> EVENT_AT = new HashMap<>();
    private static final Map<UUID, Long> FLUENT_CHECKED = new HashMap<>();
    private static final Set<UUID> FLUENT = new HashSet<>();
    private static final Map<Level, Boolean> WAS_RAINING = new HashMap<>();
    private static final Map<Level, Boolean> WAS_THUNDER = new HashMap<>();
    private static final Map<Level, Long> LAST_CLOCK = new HashMap<>();

    public static void register() {
        PaintingLooks.register();
        ServerTickEvents.END_LEVEL_TICK.register(WildTalkManager::tick);
        ServerLivingEntityEvents.AFTER_DEATH.register(WildTalkManager::onDeath);
        // A pair that was mid-talk when it was unloaded stays frozen —
        // un-freeze any talking-tagged endermen when they load again.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // A talk still in RUNNING keeps its pair frozen; only a leftover tag with no running
            // talk is cleared.
            if (entity instanceof EnderMan e && e.entityTags().contains(FROZEN_TAG) && !busy(e)) {
                e.setNoAi(false);
                e.removeTag(FROZEN_TAG);
            }
        });
        // A real hit stops the affected pair's talk; drowning does not.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, taken, blocked) -> {
            // Zero damage is ignored, and so is a killing blow, which AFTER_DEATH handles instead.
            if (taken <= 0 || !entity.isAlive()) return;
            if (!(entity.level() instanceof ServerLevel level)) return;
            if (!source.is(DamageTypeTags.IS_DROWNING) && !source.is(DamageTypes.DROWN)) {
                for (Running r : RUNNING) {
                    if (r.has(entity)) {
                        r.abort = true;
                        // Only the hit one is unfrozen here. The partner is released by
                        // stopTalking on the next tickRunning, and the hit one's tag is already
                        // gone by then, so its unfreeze does nothing.
                        if (entity == r.a) unfreeze(r.a, r.aWasNoAi);
                        else unfreeze(r.b, r.bWasNoAi);
                    }
                }
            }
            // Runs for drowning too, but onHurt returns early on drowning itself.
            onHurt(level, entity, source);
        });
    }

    // ---- eligibility helpers ----

    /** A mob whose AI is off for some reason other than one of our talks. */
    public static boolean silenced(Entity e) {
        // Our own freeze carries FROZEN_TAG, which tells it apart from AI switched off elsewhere.
        return e instanceof Mob m && m.isNoAi()
                && !m.entityTags().contains(FROZEN_TAG);
    }

    /** A roaming, non-hostile enderman that could take part in a talk. */
    public static boolean isWild(Entity e) {
        if (!(e instanceof EnderMan en) || !en.isAlive() || en.isCreepy()
                || en.getTarget() != null || silenced(en)) return false;
        if (en instanceof FEnderman f) {
            return !f.isTame() && !f.isEndy() && !f.isCaptive() && !f.inScene() && !f.isLeaving() && !f.isAsleep();
        }
        return !NitwitData.isAsleep(en);
    }

    public static boolean asleep(EnderMan e) {
        return e instanceof FEnderman f ? f.isAsleep() : NitwitData.isAsleep(e);
    }

    static boolean isBaby(EnderMan e) {
        return e instanceof FEnderman f && f.isBabyEnderman();
    }

    /**
     * Anything that isn't an FEnderman counts as a nitwit.
     */
    static boolean isNitwit(EnderMan e) { // plain endermen count as nitwits
        return !(e instanceof FEnderman f) || f.isNitwit();
    }

    static boolean isFemale(EnderMan e) {
        return e instanceof FEnderman f ? f.isFemale() : NitwitData.isFemale(e);
    }

    static boolean isEndrina(Entity e) {
        return e instanceof FEnderman f && f.isEndy() && f.isTame();
    }

    // Voice kind: 0 male, 1 female, 2 baby, 3 nitwit, 4 Endrina.
    static int kind(EnderMan e) {
        if (isEndrina(e)) return BubblePayload.ENDRINA;
        if (isBaby(e)) return BubblePayload.KID;
        if (isNitwit(e)) return BubblePayload.NITWIT;
        return isFemale(e) ? BubblePayload.FEMALE : BubblePayload.MALE;
    }

    /**
     * Checks x's recorded mate only, not y's.
     */
    static boolean isMates(EnderMan x, EnderMan y) {
        UUID m = MateData.getMate(x);
        return m != null && m.equals(y.getUUID());
    }

    public static boolean isParentOf(EnderMan parent, EnderMan kid) {
        return kid instanceof FEnderman k
                && (parent.getUUID().equals(k.getMotherId()) || parent.getUUID().equals(k.getFatherId()));
    }

    /** Relation and roles for two nearby wild endermen, or null. */
    static @Nullable Pair pair(EnderMan x, EnderMan y, RandomSource random) {
        boolean bx = isBaby(x), by = isBaby(y);
        if (bx && by) {
            // Kids only talk to kids; a nitwit kid is always "a".
            if (isNitwit(x) != isNitwit(y)) {
                return isNitwit(x) ? new Pair(x, y, Rel.KIDS) : new Pair(y, x, Rel.KIDS);
            }
            return random.nextBoolean() ? new Pair(x, y, Rel.KIDS) : new Pair(y, x, Rel.KIDS);
        }
        if (!bx && !by) {
            if (isMates(x, y)) {
                return random.nextBoolean() ? new Pair(x, y, Rel.COUPLE) : new Pair(y, x, Rel.COUPLE);
            }
            // Strangers: a nitwit approaches an intelligent enderman, not the
            // other way around.
            if (isNitwit(y) && !isNitwit(x)) return new Pair(y, x, Rel.STRANGERS);
            // Reached only when y is not a nitwit or both are. A nitwit x always leads, so two
            // nitwits keep x as "a"; only two non-nitwits are ordered at random.
            return (random.nextBoolean() || isNitwit(x))
                    ? new Pair(x, y, Rel.STRANGERS) : new Pair(y, x, Rel.STRANGERS);
        }
        // Parent-child only when it actually is that pair.
        EnderMan kid = bx ? x : y, parent = bx ? y : x;
        return isParentOf(parent, kid) ? new Pair(parent, kid, Rel.PARENT_CHILD) : null;
    }

    /** First pair found whose relation fits `who`. */
    public static EnderMan @Nullable [] fittingPair(List<EnderMan> nearestFirst, String who, RandomSource random) {
        // At most the 16 nearest wild ones, so at most 120 pairs are tried.
        List<EnderMan> wild = nearestFirst.stream().filter(WildTalkManager::isWild).limit(16).toList();
        for (int i = 0; i < wild.size(); i++) {
            for (int j = i + 1; j < wild.size(); j++) {
                Pair p = pair(wild.get(i), wild.get(j), random);
                if (p != null && fits(who, p)) return new EnderMan[] { p.a(), p.b() };
            }
        }
        return null;
    }

    static boolean fits(String who, Pair p) {
        return switch (who) {
            case "couple" -> p.rel() == Rel.COUPLE;
            case "parent_child" -> p.rel() == Rel.PARENT_CHILD;
            case "kids" -> p.rel() == Rel.KIDS;
            case "nitwit_kid" -> p.rel() == Rel.KIDS && isNitwit(p.a());
            case "strangers" -> p.rel() == Rel.STRANGERS;
            // A nitwit pair needs the nitwit in role "a", which pair() arranges whenever exactly
            // one of them is a nitwit.
            case "nitwit" -> (p.rel() == Rel.STRANGERS || p.rel() == Rel.COUPLE) && isNitwit(p.a());
            case "any" -> p.rel() == Rel.STRANGERS || p.rel() == Rel.COUPLE;
            default -> false;
        };
    }

    // ---- scheduler ----

    private static boolean taken(Entity e) {
        return busy(e) || BabyPlay.busy(e) || BabyPlay.nearStory(e) || inTimeOut(e);
    }

    /** Whether this enderman is already part of a running talk. */
    static boolean busy(Entity e) {
        for (Running r : RUNNING) if (r.has(e)) return true;
        return false;
    }

    private static void tick(ServerLevel level) {
        long now = level.getGameTime();
        tickRunning(level, now);
        if (!SLIDES.isEmpty() || !TIMEOUTS.isEmpty()) tickSlides(level, now);
        if (!LATER.isEmpty()) tickLater(level, now);
        // Talks, slides and delayed events advance every tick; scheduling and world events run
        // once a second, so every timer below fires on a 20-tick boundary.
        if (now % 20 != 0) return;

        // Talks already running finish even when the setting is off.
        if (!EndrinaSettings.wildTalk()) return; // the switch stops new talks
        worldEvents(level, now);
        float pace = EndrinaSettings.wildPaceFactor();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            // First chance comes 200–1399 ticks after a player is first seen.
            long next = NEXT_IDLE.computeIfAbsent(player.getUUID(),
                    k -> now + 200 + level.getRandom().nextInt(1200));
            if (now >= next) {
                // Did we start one? Then reset with `pace`; otherwise retry soon.
                if (startIdle(level, player)) NEXT_IDLE.put(player.getUUID(),
                        now + (long) ((IDLE_MIN + level.getRandom().nextInt(IDLE_MAX - IDLE_MIN)) * pace));
                else NEXT_IDLE.put(player.getUUID(), now + 200);
            }
            // First chance comes after 1200–3599 ticks; a success waits 2400–4799 ticks times
            // pace.
            long nextT = NEXT_TAMED.computeIfAbsent(player.getUUID(),
                    k -> now + 1200 + level.getRandom().nextInt(2400));
            if (now >= nextT) {
                NEXT_TAMED.put(player.getUUID(), now
                        + (startTamed(level, player) ? (long) ((2400 + level.getRandom().nextInt(2400)) * pace) : 200));
            }
            // Always 1200 ticks for Endrina's first try, with no random spread.
            long nextE = NEXT_ENDRINA.computeIfAbsent(player.getUUID(), k -> now + 1200);
            if (now >= nextE) {
                if (startEndrina(level, player, null)) NEXT_ENDRINA.put(player.getUUID(),
                        now + (long) ((ENDRINA_MIN + level.getRandom().nextInt(ENDRINA_MAX - ENDRINA_MIN)) * pace));
                else NEXT_ENDRINA.put(player.getUUID(), now + 200);
            }
        }
    }

    /** Talks running within 32 blocks of this entity. */
    static int runningNear(Entity e) {
        // 1024 is 32 squared; measured from the leading enderman only.
        int n = 0;
        for (Running r : RUNNING) if (r.level == e.level() && r.a.distanceToSqr(e) < 1024) n++;
        return n;
    }

    static List<EnderMan> wildNear(ServerLevel level, Vec3 at, double range) {
        // The AABB is a cube with half-side `range`, not a sphere, so corners reach further than
        // `range`.
        return level.getEntitiesOfClass(EnderMan.class, new AABB(at, at).inflate(range),
                e -> isWild(e) && !taken(e));
    }

    /** Wild pairs near a spot, shuffled. */
    private static List<Pair> pairsNear(ServerLevel level, Vec3 at, double range) {
        List<EnderMan> near = wildNear(level, at, range);
        List<Pair> pairs = new ArrayList<>();
        for (int i = 0; i < near.size(); i++) {
            for (int j = i + 1; j < near.size(); j++) {
                EnderMan x = near.get(i), y = near.get(j);
                // Pair distance is a true 8-block sphere, unlike the box search above.
                if (x.distanceToSqr(y) > PAIR_RANGE * PAIR_RANGE) continue;
                Pair p = pair(x, y, level.getRandom());
                if (p == null) continue;
                // Traits decide how many copies a pair gets, so chatty pairs
                // are picked more often.
                for (int k = Traits.chatCopies(x, y); k > 0; k--) pairs.add(p);
            }
        }
        // Seeded from the level's random, so shuffling draws from the same source as the rest of
        // the talk.
        Collections.shuffle(pairs, new Random(level.getRandom().nextLong()));
        return pairs;
    }

    private static boolean startIdle(ServerLevel level, ServerPlayer player) {
        if (runningNear(player) >= MAX_NEAR) return false;
        // Pairs are tried in shuffled order; the first with a fitting conversation starts and the
        // search stops.
        for (Pair p : pairsNear(level, player.position(), HEAR_RANGE)) {
            Set<String> whens = contexts(level, p);
            WildTalk.Conversation c = choose(level.getRandom(), p, whens, false);
            if (c != null) {
                start(level, p.a(), p.b(), c);
                return true;
            }
        }
        return false;
    }

    /** Contexts that fit the pair's surroundings right now. */
    static Set<String> contexts(ServerLevel level, Pair p) {
        Set<String> s = new HashSet<>();
        // "idle" is always present, so idle conversations can fit any pair.
        s.add("idle");
        EnderMan a = p.a();
        BlockPos pos = a.blockPosition();
        if (level.dimension() == Level.END) s.add("the_end");
        // Overworld-only weather.
        if (level.isRaining() && WorldWords.overworld(level)) {
            s.add("rain");
            // Snow is only added when it is raining as well.
            if (level.getBiome(pos).value().coldEnoughToSnow(pos, level.getSeaLevel())) s.add("snow");
        }
        if (level.isThundering() && WorldWords.overworld(level)) s.add("thunder");
        if (level.isDarkOutside() && level.dimension() == Level.OVERWORLD) s.add("night");
        familyContexts(level, p, s);
        if (a.getCarriedBlock() != null && !isBaby(a)) s.add("carrying");
        // Terrain within 5 blocks around, 2 up and down.
        boolean water = false, flower = false, fire = false;
        // 11 × 5 × 11 = 605 positions scanned on each call.
        for (BlockPos b : BlockPos.betweenClosed(pos.offset(-5, -2, -5), pos.offset(5, 2, 5))) {
            if (!water && level.getFluidState(b).is(FluidTags.WATER)) water = true;
            if (!flower && level.getBlockState(b).is(BlockTags.FLOWERS)) flower = true;
            if (!fire && level.getBlockState(b).is(BlockTags.FIRE)) fire = true;
        }
        if (water) s.add("water");
        if (flower) s.add("flower");
        if (fire) s.add("fire");
        if (!level.getEntitiesOfClass(Villager.class, a.getBoundingBox().inflate(32)).isEmpty()) s.add("village");
        if (level.getRaidAt(pos) != null) s.add("raid");
        if (!level.getEntitiesOfClass(Monster.class, a.getBoundingBox().inflate(12),
                m -> !(m instanceof EnderMan) && m.isAlive()).isEmpty()) s.add("monster");
        Player player = level.getNearestPlayer(a, 12);
        if (player != null && !player.isSpectator()) {
            s.add("player");
            if (player.getItemBySlot(EquipmentSlot.HEAD).is(Items.CARVED_PUMPKIN)) s.add("player_pumpkin");
            ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
            if (chest.is(Items.DIAMOND_CHESTPLATE) || chest.is(Items.NETHERITE_CHESTPLATE)) s.add("player_armor");
            if (player.getMainHandItem().is(Items.ENDER_PEARL) || player.getOffhandItem().is(Items.ENDER_PEARL)) s.add("player_pearl");
            // The player's Endrina is nearby.
            if (!level.getEntitiesOfClass(FEnderman.class, player.getBoundingBox().inflate(16),
                    f -> isEndrina(f) && f.isOwnedBy(player)).isEmpty()) s.add("player_endrina");
        }
        return s;
    }

    /** Family-specific contexts: firsts, nightmares, missing dad, squabbles. */
    private static void familyContexts(ServerLevel level, Pair p, Set<String> s) {
        RandomSource r = level.getRandom();
        if (p.rel() == Rel.PARENT_CHILD && p.b() instanceof FEnderman kid) {
            boolean night = level.isDarkOutside() && level.dimension() == Level.OVERWORLD;
            if (level.isRaining() && WorldWords.overworld(level) && s.contains("snow")
                    && !kid.entityTags().contains("fe_first_snow")) s.add("first_snow");
            if (night && !kid.entityTags().contains("fe_first_night")) s.add("first_night");
            if (level.dimension() == Level.END && !kid.entityTags().contains("fe_first_end")) s.add("first_end");
            if (level.dimension() == Level.NETHER && !kid.entityTags().contains("fe_first_nether")) s.add("first_nether");
            // Drawn fresh on each call, so the same pair may or may not get a nightmare context
            // next time.
            if (night && r.nextInt(4) == 0) s.add("nightmare");
            // A mother may talk about a father who isn't around.
            if (isFemale(p.a()) && r.nextInt(3) == 0) {
                UUID dad = kid.getFatherId();
                Entity d = dad != null ? level.getEntity(dad) : null;
                // Counts as missing when there is no father id, he isn't loaded, is dead, or is 64
                // or more blocks from the mother.
                if (!(d instanceof EnderMan m) || !m.isAlive() || m.distanceToSqr(p.a()) >= 64 * 64) {
                    s.add("missing_dad");
                }
            }
        }
        if (p.rel() == Rel.KIDS) {
            // Squabbles between kids, more or less likely by their traits.
            if (r.nextInt(Traits.squabbleOdds(p.a(), p.b(), 4)) == 0) s.add("squabble");
            if (p.a() instanceof FEnderman k1 && p.b() instanceof FEnderman k2
                    && k1.getMotherId() != null && k1.getMotherId().equals(k2.getMotherId())
                    && r.nextInt(3) == 0) s.add("squabble_siblings");
        }
        // Family sheltering from the rain together.
        if ((p.rel() == Rel.KIDS || p.rel() == Rel.PARENT_CHILD)
                && level.isRaining() && WorldWords.overworld(level)
                && p.a() instanceof FEnderman fa && fa.isSheltering()) s.add("rain_shelter");
    }

    /**
     * Contexts whose subject is present by design; for the rest, a version
     * only fits if all its lines' placeholders fit the world.
     */
    private static final Set<String> PRESENT = Set.of("water", "flower", "fire",
            "village", "the_end", "first_end", "first_nether");

    static List<Integer> fittingVersions(@Nullable ServerLevel level, WildTalk.Conversation c) {
        List<Integer> ok = new ArrayList<>();
        for (int i = 0; i < c.versions().size(); i++) {
            // With no server level, every version counts as fitting.
            if (level == null || PRESENT.contains(c.when())
                    || c.versions().get(i).stream().allMatch(l -> WorldWords.fits(level, l.text()))) ok.add(i);
        }
        return ok;
    }

    static WildTalk.@Nullable Conversation choose(RandomSource random, Pair p, Set<String> whens, boolean eventOnly) {
        List<WildTalk.Conversation> options = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        // The first pass skips recently used ids. The second allows them, but only runs when the
        // first found nothing.
        for (boolean allowRecent : new boolean[] { false, true }) {
            for (WildTalk.Conversation c : WildTalk.all().values()) {
                if (!whens.contains(c.when()) || !fits(c.who(), p)
                        || !allowRecent && RECENT_IDS.contains(c.id())
                        || eventOnly && c.when().equals("idle")) continue;
                // Use only conversations with a version whose placeholders
                // will fill (start() picks among the same set). Trait-gated
                // conversations need a pair matching the traits, either way round.
                if (fittingVersions(p.a().level() instanceof ServerLevel sl ? sl : null, c).isEmpty()) continue;
                if (!c.hasTraits() || traitsFit(c, p.a(), p.b())
                        || (traitsFit(c, p.b(), p.a()) && fits(c.who(), new Pair(p.b(), p.a(), p.rel())))) {
                    options.add(c);
                    // Contextual beats idle; trait-gated beats generic.
                    weights.add(c.weight() * (c.when().equals("idle") ? 1.0 : 3.0)
                            * (c.hasTraits() ? 4.0 : 1.0));
                }
            }
            if (!options.isEmpty()) break;
        }
        if (options.isEmpty()) return null;
        double total = weights.stream().mapToDouble(Double::doubleValue).sum();
        double roll = random.nextDouble() * total;
        for (int i = 0; i < options.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0) return options.get(i);
        }
        // Reached only if rounding leaves the roll at or just above zero after the last weight.
        return options.get(options.size() - 1);
    }

    /** Whether the conversation's trait clauses fit (a, b). */
    static boolean traitsFit(WildTalk.Conversation c, EnderMan a, EnderMan b) {
        // An empty trait clause matches any enderman.
        return (c.ta().isEmpty() || c.ta().equals(Traits.name(a)))
                && (c.tb().isEmpty() || c.tb().equals(Traits.name(b)));
    }

    /**
     * Start a talk. With no explicit version, pick one that fits (its
     * placeholders must fill) and isn't the one used last time.
     */
    public static void start(ServerLevel level, EnderMan a, EnderMan b, WildTalk.Conversation c) {
        start(level, a, b, c, -1);
    }

    public static void start(ServerLevel level, EnderMan a, EnderMan b, WildTalk.Conversation c, int version) {
        start(level, a, b, c, version, false);
    }

    /** Start a talk; a loose one doesn't freeze the pair. */
    public static void start(ServerLevel level, EnderMan a, EnderMan b, WildTalk.Conversation c,
            int version, boolean loose) {
        // Swap roles when the traits only fit the other way round.
        if (c.hasTraits() && !traitsFit(c, a, b) && traitsFit(c, b, a)) {
            EnderMan t = a; a = b; b = t;
        }
        int n = c.versions().size();
        int v = version;
        // Any version outside 0..n-1, including -1, means pick one.
        if (v < 0 || v >= n) {
            List<Integer> ok = fittingVersions(level, c);
            // If no version has fillable placeholders, all are allowed, so a talk may start with
            // unfilled ones.
            if (ok.isEmpty()) ok = IntStream.range(0, n).boxed().toList();
            // Don't repeat the last version
            Integer last = LAST_VERSION.get(c.id());
            List<Integer> fresh = ok.stream().filter(i -> !i.equals(last)).toList();
            // A conversation with only one version may repeat it.
            List<Integer> from = fresh.isEmpty() ? ok : fresh;
            v = from.get(level.getRandom().nextInt(from.size()));
        }
        LAST_VERSION.put(c.id(), v);
        RECENT_IDS.remove(c.id());
        RECENT_IDS.addLast(c.id());
        // Keeps the newest ids. The cap is min(40, max(1, total / 3)): 90 conversations remember
        // 30, 200 remember 40, 2 remember 1.
        while (RECENT_IDS.size() > Math.min(RECENT, Math.max(1, WildTalk.all().size() / 3))) {
            RECENT_IDS.removeFirst();
        }
        Running r = new Running(level, a, b, c.versions().get(v), c.id(), level.getGameTime());
        // Endrina's online owner, else the nearest player, fills {player}.
        Player near = isEndrina(a) && ((FEnderman) a).getOwnerOnline() != null
                ? ((FEnderman) a).getOwnerOnline()
                : level.getNearestPlayer(a, 32);
        if (near != null) {
            r.player = EnderText.mark(Pronouns.nick(near));
            r.pronouns = Pronouns.of(near);
            // Whether each speaker knows the human by name.
            r.knowsA = Pronouns.knows(level, a, near);
            r.knowsB = Pronouns.knows(level, b, near);
        }
        // A father is Dad, otherwise Mom.
        r.parent = c.who().endsWith("parent_child") && !isFemale(a) ? "Dad" : "Mom";
        // Mark the "first" right away so it doesn't repeat.
        if (c.when().startsWith("first_")) b.addTag("fe_" + c.when());
        // {endrina} is her custom name, if she's the speaker or within 48 blocks.
        FEnderman endy = isEndrina(a) ? (FEnderman) a
                : level.getEntitiesOfClass(FEnderman.class,
                a.getBoundingBox().inflate(48), WildTalkManager::isEndrina).stream().findFirst().orElse(null);
        if (endy != null && endy.getCustomName() != null) {
            r.endrina = endy.getCustomName().getString();
        }
        // Talks that end in fleeing, or asked to be loose, don't freeze the pair.
        r.loose = loose || r.lines.stream().anyMatch(l -> l.action().equals("flee"));
        if (!r.loose) { // freeze the pair for the talk
            // The previous AI state is kept so ending the talk restores it and does not wake a mob
            // that was already still.
            r.aWasNoAi = freeze(a);
            r.bWasNoAi = freeze(b);
        }
        if (c.when().startsWith("squabble")) {
            // Either kid's parent may come to break it up.
            EnderMan parent = WildReactManager.parentOf(level, a);
            // Falls back to b's parent when a has none, or a's parent is not wild or is busy.
            if (parent == null || !isWild(parent) || taken(parent)) parent = WildReactManager.parentOf(level, b);
            if (parent != null && parent.isAlive() && isWild(parent)
                    && !taken(parent) && parent.distanceToSqr(a) < 24 * 24) r.stopper = parent;
            // A push opens the gap.
            Vec3 dir = b.position().subtract(a.position()).multiply(1, 0, 1);
            // Only when they stand more than 1.6 blocks apart; b then slides over 14 ticks to 1.3
            // blocks from a along the line between them.
            if (dir.lengthSqr() > 1.6 * 1.6) {
                slide(b, a.position().add(dir.normalize().scale(1.3)), 14);
            }
        }
        // Added only after every field is set, since tickRunning reads them from the next tick on.
        RUNNING.add(r);
        EndrinaSettings.debug("Wild talk: {} ({} v{}) between {} and {}",
                c.id(), c.who(), v + 1, a.getName().getString(), b.getName().getString());
    }

    /** The player's Endrina starts a talk with someone near her, or with `other`. */
    public static boolean startEndrina(ServerLevel level, ServerPlayer player, @Nullable EnderMan other) {
        List<FEnderman> mine = level.getEntitiesOfClass(FEnderman.class,
                player.getBoundingBox().inflate(16), f -> isEndrina(f) && f.isOwnedBy(player)
                        && f.isAlive() && !f.inScene() && !f.isHushed() && !f.firstWordsSilence() && !f.isLeaving()
                        && !taken(f) && f.getSubtitle() == null);
        if (mine.isEmpty()) return false;
        // Only the first matching Endrina found is used.
        FEnderman endy = mine.get(0);
        List<EnderMan> partners = new ArrayList<>();
        // A given partner is used as-is, without wild or busy checks.
        if (other != null) partners.add(other);
        else {
            partners.addAll(wildNear(level, endy.position(), PAIR_RANGE));
            // Tamed endermen talk with her too.
            partners.addAll(tamedNear(level, player, endy.position(), PAIR_RANGE));
            partners.addAll(tamedKidsNear(level, player, endy.position(), PAIR_RANGE));
            partners.addAll(othersTamedNear(level, player, endy.position(), PAIR_RANGE));
            // Her own box search can include her, so she is removed.
            partners.remove(endy);
        }
        Collections.shuffle(partners, new Random(level.getRandom().nextLong()));
        for (EnderMan partner : partners) {
            Set<String> whens = new HashSet<>();
            boolean friend = false;
            String who;
            if (partner instanceof FEnderman f && f.isTame()) {
                who = f.isBabyEnderman() ? "endrina_tamed_kid" : "endrina_tamed";
                whens.add("idle");
            } else if (isBaby(partner)) {
                who = "endrina_kid";
                whens.add("idle");
            } else {
                who = "endrina";
                whens.addAll(List.of("about_you", "her_life"));
                if (endy.getOutfit() != 0) whens.add("outfit");
                if (endy.getHeadFlower() != 0) whens.add("flower_head");
                // A stable minority are old friends.
                friend = isOldFriend(partner);
                if (friend) whens.add("old_friend");
            }
            // An old friend's "old_friend" talks get three draw slots, the others one.
            WildTalk.Conversation c = pick(level.getRandom(), who, whens, friend ? "old_friend" : null);
            if (c != null) {
                start(level, endy, partner, c);
                return true;
            }
        }
        return false;
    }

    private static List<EnderMan> tamedNear(ServerLevel level, Player owner, Vec3 at, double range) {
        return new ArrayList<>(level.getEntitiesOfClass(FEnderman.class, new AABB(at, at).inflate(range),
                f -> f.isAlive() && f.isTame() && !f.isEndy() && !f.isBabyEnderman()
                        && f.isOwnedBy(owner) && !f.isLeaving() && !taken(f)));
    }

    /** Grown tamed endermen belonging to other players. */
    private static List<EnderMan> othersTamedNear(ServerLevel level, Player owner, Vec3 at, double range) {
        return new ArrayList<>(level.getEntitiesOfClass(FEnderman.class, new AABB(at, at).inflate(range),
                f -> f.isAlive() && f.isTame() && !f.isBabyEnderman() && !f.isOwnedBy(owner)
                        && !f.isLeaving() && !taken(f) && !f.inScene()
                        && (!f.isEndy() || (!f.isHushed() && !f.firstWordsSilence()))));
    }

    /** Tamed kids belonging to this owner. */
    private static List<EnderMan> tamedKidsNear(ServerLevel level, Player owner, Vec3 at, double range) {
        return new ArrayList<>(level.getEntitiesOfClass(FEnderman.class, new AABB(at, at).inflate(range),
                f -> f.isAlive() && f.isTame() && f.isBabyEnderman() && f.isOwnedBy(owner)
                        && !f.isLeaving() && !taken(f) && !f.inScene() && !silenced(f)));
    }

    private record TPair(EnderMan a, EnderMan b, String who) {}

    /**
     * Tamed pairs: two adults, two kids, or a parent with its kid.
     */
    private static @Nullable TPair tamedPair(EnderMan x, EnderMan y, RandomSource random) {
        boolean bx = isBaby(x), by = isBaby(y);
        // Any two tamed adults may talk; mates are not checked here.
        if (!bx && !by) return new TPair(x, y, "tamed");
        if (bx && by) {
            return random.nextBoolean() ? new TPair(x, y, "tamed_kids") : new TPair(y, x, "tamed_kids");
        }
        EnderMan kid = bx ? x : y, grown = bx ? y : x;
        return isParentOf(grown, kid) ? new TPair(grown, kid, "tamed_parent_child") : null;
    }

    private static boolean startTamed(ServerLevel level, ServerPlayer player) {
        // Searches 16 blocks around the player, but pairs must still be within 8 blocks of each
        // other.
        List<EnderMan> mine = tamedNear(level, player, player.position(), PAIR_RANGE * 2);
        List<EnderMan> kids = tamedKidsNear(level, player, player.position(), PAIR_RANGE * 2);
        mine.addAll(kids);
        List<TPair> options = new ArrayList<>();
        for (int i = 0; i < mine.size(); i++) {
            for (int j = i + 1; j < mine.size(); j++) {
                if (mine.get(i).distanceToSqr(mine.get(j)) <= PAIR_RANGE * PAIR_RANGE) {
                    TPair t = tamedPair(mine.get(i), mine.get(j), level.getRandom());
                    if (t != null) options.add(t);
                }
            }
        }
        // Tamed kids also talk with wild kids nearby.
        for (EnderMan kid : kids) {
            for (EnderMan w : wildNear(level, kid.position(), PAIR_RANGE)) {
                if (isBaby(w) && w != kid) options.add(new TPair(kid, w, "tamed_wild_kids"));
            }
        }
        Collections.shuffle(options, new Random(level.getRandom().nextLong()));
        for (TPair t : options) {
            WildTalk.Conversation c = pick(level.getRandom(), t.who(), Set.of("idle"), null);
            if (c != null) {
                start(level, t.a(), t.b(), c);
                return true;
            }
        }
        return false;
    }

    private static WildTalk.@Nullable Conversation pick(RandomSource random, String who, Set<String> whens,
            @Nullable String favour) {
        List<WildTalk.Conversation> options = new ArrayList<>();
        for (boolean allowRecent : new boolean[] { false, true }) {
            for (WildTalk.Conversation c : WildTalk.all().values()) {
                if (!c.who().equals(who) || !whens.contains(c.when())
                        // trait-gated conversations belong to wild pairs
                        || c.hasTraits() || !allowRecent && RECENT_IDS.contains(c.id())) continue;
                int copies = c.when().equals(favour) ? 3 : 1;
                for (int k = 0; k < copies; k++) options.add(c);
            }
            if (!options.isEmpty()) break;
        }
        return options.isEmpty() ? null : options.get(random.nextInt(options.size()));
    }

    /**
     * Endrina reacts to a moment with another enderman, if both are free.
     */
    public static void endrinaReacts(ServerLevel level, FEnderman endy, EnderMan other, String when) {
        if (taken(endy) || taken(other) || endy.inScene() || endy.firstWordsSilence()) return;
        WildTalk.Conversation c = pick(level.getRandom(), "endrina", Set.of(when), null);
        // Loose, so neither enderman is frozen for a reaction.
        if (c != null) start(level, endy, other, c, -1, true);
    }

    /** Stably about 1 in 4 non-nitwits, by UUID. */
    public static boolean isOldFriend(EnderMan e) {
        // Bits 7 and 8 of the UUID's low half pick a stable one in four; the UUID is saved with
        // the entity, so the same enderman stays an old friend across reloads. floorMod keeps
        // negative values in 0..3.
        return !isNitwit(e) && Math.floorMod(e.getUUID().getLeastSignificantBits() >> 7, 4) == 0;
    }

    // ---- events ----

    /** Whether the day clock passed `mark` going from `from` to `to`, wrapping at the day's end. */
    private static boolean crossed(long from, long to, long mark) {
        // A day that wrapped (from > to) crosses the mark if either end passes it. For example,
        // going from 23100 to 60 crosses 23200, while going from 23900 to 100 does not. A start
        // exactly on the mark does not count again.
        return from <= to
                ? (from < mark && to >= mark)
                : (from < mark || to >= mark);
    }

    /** At most one burst per event per 64-block area within EVENT_COOLDOWN ticks. */
    private static boolean eventReady(ServerLevel level, String when, Vec3 at) {
        // One key per dimension, event and 64×64 column cell; x 130, z -70 gives cell "1,-2". The
        // time is recorded before any talk is tried, so a burst that finds no pair still uses up
        // the cooldown.
        String key = level.dimension().identifier() + "|" + when + "|"
                + ((int) at.x >> 6) + "," + ((int) at.z >> 6);
        long now = level.getGameTime();
        Long last = EVENT_AT.get(key);
        if (last != null && now - last < EVENT_COOLDOWN) return false;
        EVENT_AT.put(key, now);
        return true;
    }

    public static boolean event(ServerLevel level, String when, Vec3 at, double range) {
        // A player must be within HEAR_RANGE plus the search range of the spot.
        if (!EndrinaSettings.wildTalk() || level.getNearestPlayer(at.x, at.y, at.z, HEAR_RANGE + range, false) == null) return false;
        if (!eventReady(level, when, at)) return false;
        for (Pair p : pairsNear(level, at, range)) {
            WildTalk.Conversation c = choose(level.getRandom(), p, Set.of(when), true);
            if (c != null) {
                start(level, p.a(), p.b(), c);
                return true;
            }
        }
        return false;
    }

    /**
     * An event talk for a specific pair, delivered some ticks later if the pair
     * is still close and free.
     */
    private record Later(ServerLevel level, String when, UUID a, UUID b, long at) {}

    private static final List<Later> LATER = new ArrayList<>();

    public static void later(ServerLevel level, String when, EnderMan a, EnderMan b, int ticks) {
        if (!EndrinaSettings.wildTalk()) return;
        LATER.add(new Later(level, when, a.getUUID(), b.getUUID(), level.getGameTime() + ticks));
    }

    private static void tickLater(ServerLevel level, long now) {
        Iterator<Later> it = LATER.iterator();
        while (it.hasNext()) {
            Later l = it.next();
            // Entries for other levels, or ones not due yet, stay queued.
            if (l.level() != level || now < l.at()) continue;
            it.remove();
            // Too late: drop it rather than deliver it.
            if (now - l.at() > 200) continue;
            if (!(level.getEntity(l.a()) instanceof EnderMan a)
                    || !(level.getEntity(l.b()) instanceof EnderMan b)
                    || !a.isAlive() || !b.isAlive()
                    || a.distanceToSqr(b) > 16 * 16
                    || BabyPlay.playing(a) || BabyPlay.playing(b)
                    || silenced(a) || silenced(b)) continue;
            // If no talk starts, give back their play return times.
            Long ra = BabyPlay.endReturn(a), rb = BabyPlay.endReturn(b);
            if (!eventPair(level, l.when(), a, b)) {
                BabyPlay.restoreReturn(a, ra);
                BabyPlay.restoreReturn(b, rb);
            }
        }
    }

    /**
     * Start an event talk for one specific pair, with x leading. Returns
     * whether a conversation started.
     */
    static boolean eventPair(ServerLevel level, String when, EnderMan x, EnderMan y) {
        // A player must be within 24 blocks of the one who reacts.
        if (taken(x) || taken(y) || level.getNearestPlayer(x, 24) == null) return false;
        Pair p = pair(x, y, level.getRandom());
        if (p == null) return false;
        // A parent always leads its kid; a hurt event for parent and kid
        // needs the parent to be the one reacting.
        if (p.rel() == Rel.PARENT_CHILD) {
            // pair() always makes the parent "a". A kid cannot react to its parent's hurt, so that
            // case is refused; every other relation is reordered so x leads.
            if (p.a() != x && when.equals("hurt")) return false;
        } else if (p.a() != x) p = new Pair(x, y, p.rel());
        WildTalk.Conversation c = choose(level.getRandom(), p, Set.of(when), true);
        if (c == null) return false;
        start(level, p.a(), p.b(), c);
        return true;
    }

    public static void creeperBoom(Creeper creeper) {
        if (creeper.level() instanceof ServerLevel level) event(level, "creeper_boom", creeper.position(), 20);
    }

    private static void worldEvents(ServerLevel level, long now) {
        boolean raining = level.isRaining(), thunder = level.isThundering();
        // put returns the previous sample, so the first tick after load sees null and fires
        // nothing. The real weather is stored before it is masked below.
        Boolean wasR = WAS_RAINING.put(level, raining), wasT = WAS_THUNDER.put(level, thunder);
        long clock = level.getOverworldClockTime() % 24000;
        Long lastClock = LAST_CLOCK.put(level, clock);
        // Samples are stored even with no players, so a change that happened while the level was
        // empty is not reported later.
        if (level.players().isEmpty()) return;
        // Weather events only where there is weather.
        List<String> happened = new ArrayList<>();
        // Masked only after storing, so dimensions without weather never report rain or thunder.
        if (!WorldWords.overworld(level)) { thunder = false; raining = false; }
        if (wasR != null && !wasR && raining) happened.add("rain_start");
        if (wasT != null && !wasT && thunder) happened.add("thunder");
        if (lastClock != null && level.dimension() == Level.OVERWORLD) {
            if (crossed(lastClock, clock, 23200)) happened.add("sunrise");
            if (crossed(lastClock, clock, 12800)) happened.add("nightfall");
        }
        for (String when : happened) {
            // Players in the same 64-block cell share one cooldown key, so a group standing
            // together gets a single burst.
            for (ServerPlayer player : level.players()) event(level, when, player.position(), 16);
        }
    }

    // ---- hurt and death observation ----

    private static void onHurt(ServerLevel level, LivingEntity entity, DamageSource source) {
        // Tamed endermen and Endrina stay out of wild events.
        if (!(entity instanceof EnderMan victim)
                || victim instanceof FEnderman f && (f.isTame() || f.isEndy())) return;
        // Drowning doesn't count.
        if (source.is(DamageTypes.DROWN) || source.is(DamageTypeTags.IS_DROWNING)) return;
        // The key includes the victim's UUID, so each victim can trigger at most one hurt reaction
        // per 30 seconds in an area.
        if (!eventReady(level, "hurt:" + victim.getUUID(), victim.position())) return;
        // A nearby relative reacts first.
        EnderMan family = relativeNear(level, victim, 16);
        if (family != null && eventPair(level, "hurt", family, victim)) return;
        // A hurt kid: another kid nearby reacts.
        if (isBaby(victim)) {
            for (EnderMan friend : wildNear(level, victim.position(), PAIR_RANGE)) {
                if (friend != victim && isBaby(friend) && eventPair(level, "hurt", friend, victim)) return;
            }
        }
        // Only reached when no relative or kid reacted.
        if (source.getEntity() instanceof Player) event(level, "player_hit", victim.position(), 16);
    }

    /** A living wild relative (mate, parent, kid) within range. */
    private static @Nullable EnderMan relativeNear(ServerLevel level, EnderMan who, double range) {
        for (EnderMan e : level.getEntitiesOfClass(EnderMan.class, who.getBoundingBox().inflate(range),
                e -> e != who && e.isAlive() && !taken(e)
                        && !(e instanceof FEnderman f && (f.isTame() || f.isEndy())))) {
            // The first match in the box wins, not the nearest.
            if (isMates(who, e) || isParentOf(who, e) || isParentOf(e, who)) return e;
        }
        return null;
    }

    private static void onDeath(LivingEntity entity, DamageSource source) {
        if (!(entity instanceof EnderMan dead) || !(entity.level() instanceof ServerLevel level)) return;
        // Tamed endermen and Endrina are left out.
        if (dead instanceof FEnderman f && (f.isTame() || f.isEndy())) return;
        // A relative of the dead talks with someone close, its own kids
        // first; otherwise bystanders react.
        EnderMan family = relativeNear(level, dead, 24);
        if (family != null) {
            List<EnderMan> near = wildNear(level, family.position(), PAIR_RANGE);
            near.remove(family);
            // The relative's own kids come first; List.sort is stable, so the rest keep their
            // order.
            near.sort(Comparator.comparingInt(e -> isParentOf(family, e) ? 0 : 1));
            for (EnderMan other : near) if (eventPair(level, "died_family", family, other)) return;
        }
        event(level, source.getEntity() instanceof Player ? "player_killed" : "died", dead.position(), 24);
    }

    // ---- running talks ----

    private static void tickRunning(ServerLevel level, long now) {
        Iterator<Running> it = RUNNING.iterator();
        while (it.hasNext()) {
            Running r = it.next();
            if (r.level != level) continue;
            // Any talk that was aborted or fails ok() is ended and dropped before anything else
            // happens.
            if (r.abort || !ok(r)) {
                stopTalking(r);
                it.remove();
                continue;
            }
            if (r.sqStage > 0) { // a parent is stepping in
                int done = stepStop(level, r, now);
                // 0 keeps the parent stepping in. 1 means sqStage is back to 0 and the lines
                // resume next tick. On 2, stepStop has already called stopTalking, and afterTalk
                // does not run.
                if (done == 2) it.remove(); // the talk is over
                continue;
            }
            if (r.loose) { // loose talk: just keep them looking at each other
                face(r.a, r.b);
                face(r.b, r.a);
            } else { // frozen pair: slow, clamped turns
                turnTo(r.a, r.b);
                turnTo(r.b, r.a);
            }
            if (r.speakingUntilA > 0 && now >= r.speakingUntilA) {
                quiet(r.a);
                r.speakingUntilA = 0;
            }
            if (r.speakingUntilB > 0 && now >= r.speakingUntilB) {
                quiet(r.b);
                r.speakingUntilB = 0;
            }
            if (now < r.nextAt) continue;
            if (r.index >= r.lines.size()) {
                stopTalking(r);
                afterTalk(level, r);
                // Sometimes tell Endrina's owner after she talked with an untamed enderman.
                if (isEndrina(r.a) && !(r.b instanceof FEnderman fb && fb.isTame())
                        && r.a.getRandom().nextInt(3) == 0
                        && ((FEnderman) r.a).getOwnerOnline() instanceof Player owner) {
                    EndyEvents.post(owner, "ender_about_you", 20 * 120);
                }
                if (r.flee) { // scatter
                    teleportAway(r.a, 16);
                    teleportAway(r.b, 16);
                }
                it.remove();
                continue;
            }
            WildTalk.Line line = r.lines.get(r.index++);
            // A "parent" line is never spoken. Without a parent within 32 blocks of "a", it is
            // skipped after 10 ticks.
            if (line.action().equals("parent")) {
                // The parent steps in if it's close enough
                if (r.stopper != null && r.stopper.isAlive()
                        && !r.stopper.isRemoved() && r.stopper.distanceToSqr(r.a) < 32 * 32) {
                    r.sqStage = 1; r.sqAt = now;
                }
                r.nextAt = now + 10;
                continue;
            }
            EnderMan speaker = line.a() ? r.a : r.b;
            // Fill the placeholders; a speaker who knows the human uses their name.
            String text = line.text().replace("{player}", r.player).replace("{parent}", r.parent)
                    .replace("{endrina}", r.endrina);
            text = (line.a() ? r.knowsA : r.knowsB) ? Pronouns.nameTheHuman(text, r.player) : text;
            text = Pronouns.fill(text, r.pronouns);
            int ticks = say(level, speaker, line, text);
            // The speaking pose ends a second before the reading time does.
            if (line.a()) r.speakingUntilA = now + Math.max(20, ticks - 20);
            else r.speakingUntilB = now + Math.max(20, ticks - 20);
            // Actions
            switch (line.action()) {
                case "tp" -> teleportAway(speaker, 6);
                case "flee" -> r.flee = true;
                default -> {}
            }
            // For example, a 100-tick line brings the next one 88 ticks later; never sooner than
            // 30.
            r.nextAt = now + Math.max(30, ticks - 12); // slight overlap
        }
    }

    /** A kid sitting out a squabble next to its parent, until `until` or until hurt. */
    private record TimeOut(EnderMan kid, EnderMan other, long until, boolean wasNoAi) {}

    private static final List<TimeOut> TIMEOUTS = new ArrayList<>();

    public static final String FROZEN_TAG = "friendlyenderman.talking";
    /**
     * 200 ticks.
     */
    public static final int TELEPORT_HOLD = 200; // 10s grace
    /**
     * 12 degrees per tick turns 180 degrees in 15 ticks.
     */
    private static final float TURN_SPEED = 12; // degrees per tick

    private static final List<Slide> SLIDES = new ArrayList<>();
    private record Slide(EnderMan e, Vec3 from, Vec3 to, long start, int ticks) {}

    /**
     * Height stays at the current Y. The target box must be free and the box 0.3 below must not
     * be, so there is ground under it. A new slide replaces any slide already running for the same
     * entity.
     */
    private static void slide(EnderMan e, Vec3 to, int ticks) {
        // Only slide to a free spot with ground right under it.
        Vec3 target = new Vec3(to.x, e.getY(), to.z);
        AABB box = e.getBoundingBox().move(target.subtract(e.position()));
        if (!e.level().noCollision(e, box) || e.level().noCollision(e, box.move(0, -0.3, 0))) return;
        SLIDES.removeIf(s -> s.e() == e);
        SLIDES.add(new Slide(e, e.position(), target, e.level().getGameTime(), ticks));
    }

    private static void tickSlides(ServerLevel level, long now) {
        Iterator<Slide> it = SLIDES.iterator();
        while (it.hasNext()) {
            Slide s = it.next();
            if (s.e().level() != level) continue;
            double k = Math.min(1, (double) (now - s.start()) / s.ticks());
            // Smoothstep: linear k 0.25 becomes 0.15625, 0.5 stays 0.5, and 1 stays 1.
            k = k * k * (3 - 2 * k); // ease in and out
            if (!s.e().isAlive()) { it.remove(); continue; }
            s.e().setPos(s.from().x + (s.to().x - s.from().x) * k,
                    s.to().y,
                    s.from().z + (s.to().z - s.from().z) * k);
            if (k >= 1) it.remove();
        }
        // Time-outs end when the kid dies, the time is up or it gets hurt.
        Iterator<TimeOut> it1 = TIMEOUTS.iterator();
        while (it1.hasNext()) {
            TimeOut t = it1.next();
            // Kept while in another level, or while alive, not yet due and unhurt.
            if (t.kid().level() != level || t.kid().isAlive()
                    && now < t.until() && t.kid().hurtTime <= 0) continue;
            it1.remove();
            if (t.kid() instanceof FEnderman f) f.setHideCrouch(false);
            unfreeze(t.kid(), t.wasNoAi());
            // Afterwards the kid says sorry to the other
            if (t.kid().isAlive() && t.other().isAlive()) {
                WildReactManager.later(level, t.kid(), "kid_squabble_sorry",
                        10 + level.getRandom().nextInt(40), t.other());
            }
        }
    }

    static boolean inTimeOut(Entity e) {
        for (TimeOut t : TIMEOUTS) if (t.kid() == e) return true;
        return false;
    }

    /** A parent says a random line for the trigger; a gesture >= 0 overrides the line's. */
    private static void parentSays(ServerLevel level, EnderMan parent, String trigger, int gesture) {
        List<WildReactions.Reaction> rs = WildReactions.forTrigger(trigger);
        if (rs.isEmpty()) return;
        WildReactions.Reaction r = rs.get(level.getRandom().nextInt(rs.size()));
        // Both the reaction list and its variants must be non-empty for nextInt; only the first
        // part of the variant is spoken.
        List<WildReactions.Part> v = r.variants().get(level.getRandom().nextInt(r.variants().size()));
        WildReactions.Part part = v.get(0);
        int ticks = speak(level, parent, part.text(), part.emote(),
                gesture >= 0 ? gesture : part.gesture());
        WildReactManager.speaking(parent, level.getGameTime() + ticks);
    }

    /**
     * One step of a parent stopping a squabble. Returns 0 to keep stepping,
     * 1 to go back to the kids' talk, 2 when the talk is over.
     */
    private static int stepStop(ServerLevel level, Running r, long now) {
        EnderMan p = r.stopper;
        if (p == null || !p.isAlive() || p.isRemoved()) {
            r.sqStage = 0;
            return 1; // parent's part is over; the kids carry on
        }
        Vec3 mid = r.a.position().add(r.b.position()).scale(0.5);
        // Computed once per talk. It stays set after ending 0, so a later "parent" line sends the
        // parent to the same spot.
        if (r.sqSpot == null) { // park beside the pair, stable across the scene
            Vec3 axis = r.b.position().subtract(r.a.position()).multiply(1, 0, 1);
            // (-z, x) is the horizontal perpendicular. When the pair stand within 0.1 blocks of
            // each other, +z is used; the side is flipped toward where the parent stands, 0.7
            // blocks from the midpoint.
            Vec3 perp = axis.lengthSqr() < 0.01 ? new Vec3(0, 0, 1) : new Vec3(-axis.z, 0, axis.x).normalize();
            if (p.position().subtract(mid).dot(perp) < 0) perp = perp.scale(-1);
            r.sqSpot = mid.add(perp.scale(0.7));
        }
        Vec3 spot = r.sqSpot;
        if (r.sqStage == 1) {
            turnTo(r.a, r.b); turnTo(r.b, r.a);
            // Re-path every half second
            if ((now - r.sqAt) % 10 == 0) p.getNavigation().moveTo(spot.x, spot.y, spot.z, 1.2);
            // 0.2025 is 0.45 squared, compared in the horizontal plane at the parent's own height.
            boolean there = p.distanceToSqr(spot.x, p.getY(), spot.z) < 0.2025;
            if (there || now - r.sqAt > 160) { // or give up walking after 8 seconds
                p.getNavigation().stop();
                // A parent that didn't arrive within 160 ticks slides the rest of the way if the
                // spot is free.
                if (!there) slide(p, spot, 8);
                quiet(r.a); quiet(r.b);
                r.sqStage = 2; r.sqAt = now;
                p.getLookControl().setLookAt(mid.x, mid.y + 0.4, mid.z, 30, 30);
                parentSays(level, p, "parent_squabble", 13);
            }
            return 0;
        }
        // stage 2: the parent is there; scold, then one of three endings
        turnTo(r.a, p); turnTo(r.b, p); // keep facing the parent during the scolding
        p.getNavigation().stop(); // stay put
        {
            // Minecraft yaw 0 faces +z. atan2 measures from +x, so 90 degrees is subtracted: a
            // target due +z gives atan2 = 90 and yaw 0.
            float yaw = (float) Math.toDegrees(Math.atan2(mid.z - p.getZ(), mid.x - p.getX())) - 90f;
            p.setYRot(yaw); p.yBodyRot = yaw; p.yHeadRot = yaw;
        }
        p.getLookControl().setLookAt(mid.x, mid.y + 0.4, mid.z, 30, 30);
        long t = now - r.sqAt;
        // t grows by one each tick, so the push happens once, a block each way over 14 ticks.
        if (t == 20) {
            Vec3 dir = r.b.position().subtract(r.a.position()).multiply(1, 0, 1);
            if (dir.lengthSqr() < 0.01) dir = new Vec3(1, 0, 0);
            dir = dir.normalize();
            slide(r.a, r.a.position().subtract(dir), 14); // push them a block apart
            slide(r.b, r.b.position().add(dir), 14);
        }
        // The scolding lasts until 75 ticks after arriving.
        if (t < 75) return 0;
        int ending = level.getRandom().nextInt(3); // even three ways out
        if (ending == 0) {
            r.sqStage = 0;
            // Ending 0 keeps the stopper set and resumes the kids' remaining lines.
            r.nextAt = now + 10; // the kids make up between themselves
            return 1;
        }
        stopTalking(r); // the kids' talk ends here
        if (ending == 1) {
            parentSays(level, p, "parent_squabble_apart", -1);
            // Send the pair away from each other along their axis
            Vec3 dir = r.b.position().subtract(r.a.position()).multiply(1, 0, 1);
            dir = dir.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : dir.normalize();
            // Each kid walks 7 blocks away along their shared line.
            Vec3 ga = r.a.position().subtract(dir.scale(7));
            Vec3 gb = r.b.position().add(dir.scale(7));
            r.a.getNavigation().moveTo(ga.x, ga.y, ga.z, 1.0);
            r.b.getNavigation().moveTo(gb.x, gb.y, gb.z, 1.0);
            // Each sulks a little later
            WildReactManager.later(level, r.a, "kid_squabble_sulk", 120 + level.getRandom().nextInt(40), null);
            WildReactManager.later(level, r.b, "kid_squabble_sulk", 180 + level.getRandom().nextInt(60), null);
        } else {
            parentSays(level, p, "parent_squabble_timeout", -1);
            // Both sit out beside the parent, one on each side.
            Vec3 side = new Vec3(-(p.getZ() - mid.z), 0, p.getX() - mid.x);
            side = side.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : side.normalize();
            // 400–599 ticks.
            long until = now + 400 + level.getRandom().nextInt(200);
            for (EnderMan kid : new EnderMan[] { r.a, r.b }) {
                // stopTalking just unfroze them, so the AI state saved here is the state to
                // restore when the time-out ends.
                boolean was = freeze(kid);
                slide(kid, p.position().add(side.scale(kid == r.a ? 1.1 : -1.1)), 16);
                if (kid instanceof FEnderman f) f.setHideCrouch(true); // sullen, head down
                TIMEOUTS.add(new TimeOut(kid, kid == r.a ? r.b : r.a, until, was));
            }
        }
        return 2;
    }

    /** Some conversations get a follow-up from a parent, partner or owner. */
    private static void afterTalk(ServerLevel level, Running r) {
        WildTalk.Conversation c = WildTalk.get(r.id);
        // Only half of finished talks get a follow-up.
        if (c == null || level.getRandom().nextInt(2) != 0) return;
        String when = c.when(), who = c.who();
        // Tamed kids' talks notify the owner.
        if (who.equals("tamed_kids") || who.equals("tamed_parent_child") || who.equals("tamed_wild_kids")) {
            if (r.a instanceof FEnderman f && f.getOwnerOnline() instanceof Player owner) {
                EndyEvents.post(owner, who.equals("tamed_wild_kids")
                        ? "endy_tamed_wild_kids" : "endy_tamed_kids", 20 * 300);
            }
            // The wild kid's parent may react
            if (who.equals("tamed_wild_kids")) {
                EnderMan wildParent = WildReactManager.parentOf(level, r.b);
                if (wildParent != null && wildParent.distanceToSqr(r.b) < 24 * 24) {
                    WildReactManager.later(level, wildParent, "parent_tamed_wild", 40, r.b);
                }
            }
            return;
        }
        EnderMan reacting = null, about = null;
        String trigger = null;
        if (when.startsWith("after_")) {
            // A parent comments on the game
            reacting = WildReactManager.parentOf(level, level.getRandom().nextBoolean() ? r.a : r.b);
            about = r.a;
            trigger = "parent_after_game";
        } else if (when.startsWith("first_") || when.equals("told_off")) {
            reacting = FamilyManager.partner(level, r.a); // partner overhears
            about = r.b;
            trigger = when.equals("told_off") ? "parent_told_off_partner" : "parent_first";
        }
        if (reacting != null && trigger != null && reacting.isAlive()
                && reacting.distanceToSqr(r.a) < 16 * 16 && !busy(reacting)) {
            WildReactManager.later(level, reacting, trigger, 40, about);
        }
    }

    /**
     * A talk goes on while both live and stay within 24 blocks; a tamed one's
     * owner must be near, unhurt and not targeted by a mob.
     */
    private static boolean ok(Running r) {
        // 24 blocks apart, three times PAIR_RANGE, ends the talk.
        if (!r.a.isAlive() || !r.b.isAlive() || r.a.isRemoved() || r.b.isRemoved()
                || r.a.distanceToSqr(r.b) >= (PAIR_RANGE * 3) * (PAIR_RANGE * 3)) return false;
        for (EnderMan e : new EnderMan[] { r.a, r.b }) {
            if (e instanceof FEnderman f && f.isTame()) {
                Player owner = f.getOwnerOnline();
                // A scene, an absent owner or a fight ends the tamed talk.
                if (f.inScene() || owner == null || owner.level() != f.level()
                        || owner.distanceToSqr(f) > HEAR_RANGE * HEAR_RANGE
                        || owner.hurtTime > 0
                        || !r.level.getEntitiesOfClass(Mob.class, owner.getBoundingBox().inflate(16),
                                m -> m.getTarget() == owner && m.isAlive()).isEmpty()) return false;
            }
        }
        return true;
    }

    // ---- frame helpers ----

    private static void face(EnderMan who, EnderMan other) {
        if (who instanceof FEnderman f && f.isTame()) {
            who.getLookControl().setLookAt(other, 30, 30);
            return;
        }
        // Wild ones stop walking unless they have a target; tamed ones keep their navigation.
        if (who.getTarget() == null) who.getNavigation().stop();
        who.getLookControl().setLookAt(other, 30, 30);
    }

    static void quiet(EnderMan e) {
        if (e instanceof FEnderman f) f.setSpeaking(false, -1, 0);
    }

    private static void stopTalking(Running r) {
        quiet(r.a);
        quiet(r.b);
        // Loose talks never froze the pair, so there is nothing to restore and no teleport hold.
        if (!r.loose) {
            unfreeze(r.a, r.aWasNoAi);
            unfreeze(r.b, r.bWasNoAi);
            // Hold off their teleports for a short while after the talk
            long until = r.level.getGameTime() + TELEPORT_HOLD;
            TELEPORT_UNTIL.put(r.a.getUUID(), until);
            TELEPORT_UNTIL.put(r.b.getUUID(), until);
        }
    }

    private static final Map<UUID, Long> TELEPORT_UNTIL = new HashMap<>();

    /** Set while our own {@code teleportAway} runs, so it isn't held. */
    private static boolean ownTeleport;

    /**
     * Returns whether AI was already off. Such a mob is neither tagged nor changed, so unfreeze
     * later leaves it as it was.
     */
    private static boolean freeze(EnderMan e) {
        boolean was = e.isNoAi();
        if (!was) {
            e.getNavigation().stop();
            e.setDeltaMovement(0, e.getDeltaMovement().y, 0); // stop sliding out from under the lines
            e.setNoAi(true);
            e.addTag(FROZEN_TAG); // saved with the entity, so a reload can unfreeze it
        }
        return was;
    }

    private static void unfreeze(EnderMan e, boolean wasNoAi) {
        // The tag check keeps a mob whose AI was switched off by something else from being woken;
        // the tag is removed either way.
        if (!wasNoAi && e.entityTags().contains(FROZEN_TAG)) {
            e.setNoAi(false);
        }
        e.removeTag(FROZEN_TAG);
    }

    private static void turnTo(EnderMan who, EnderMan other) {
        // Slow, clamped turns of body, head and pitch.
        double dx = other.getX() - who.getX(), dz = other.getZ() - who.getZ();
        double dy = other.getEyeY() - who.getEyeY();
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
        // Negative pitch looks up, matching Minecraft's pitch sign.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        float body = approach(who.yBodyRot, yaw);
        who.setYRot(body);
        who.setYBodyRot(body);
        who.setYHeadRot(approach(who.getYHeadRot(), yaw));
        // Pitch is not wrapped; it only moves at most 12 degrees toward the target per tick.
        who.setXRot(who.getXRot() + Math.max(-TURN_SPEED, Math.min(TURN_SPEED, pitch - who.getXRot())));
    }

    private static float approach(float from, float to) {
        // wrapDegrees picks the short way round: from 170 to -170 turns +20, not -340.
        float d = Mth.wrapDegrees(to - from);
        return from + Math.max(-TURN_SPEED, Math.min(TURN_SPEED, d));
    }

    /** Whether this enderman's teleports are held: during a talk and shortly after. */
    public static boolean teleportHeld(EnderMan e) {
        // Our own teleportAway is never held.
        if (ownTeleport) return false;
        // A frozen, talking enderman stays put.
        if (e.entityTags().contains(FROZEN_TAG)) return true;
        // One that wants cover may always teleport.
        if (e instanceof FEnderman f && f.wantsCover()) return false;
        Long until = TELEPORT_UNTIL.get(e.getUUID());
        if (until == null) {
            return false;
        }
        // Hold only inside the hold window; otherwise drop the stale entry.
        if (e.level().getGameTime() < until && e.level().getGameTime() >= until - TELEPORT_HOLD - 20) {
            return true;
        }
        TELEPORT_UNTIL.remove(e.getUUID());
        return false;
    }

    // ---- speech ----

    /** Reading time so lines don't blur into one another. */
    public static int readTicks(String text) {
        // 40 ticks plus 2 per character, kept within 50..160: 30 characters give 100 ticks, 5 give
        // 50, and 60 or more give 160.
        return Math.max(50, Math.min(160, 40 + text.length() * 2));
    }

    private static int say(ServerLevel level, EnderMan speaker, WildTalk.Line line, String text) {
        int ticks = speak(level, speaker, text, line.emote(), line.gesture());
        if (line.action().equals("look")) {
            Player near = level.getNearestPlayer(speaker, 16);
            if (near != null) speaker.getLookControl().setLookAt(near, 30, 30);
        }
        return ticks;
    }

    /**
     * Send a speech bubble to players within 24 blocks, with a voice sound,
     * speaking pose and emote particles. Returns how long the line takes.
     */
    static int speak(ServerLevel level, EnderMan speaker, String text, String emote, int gesture) {
        // A silenced speaker still returns 20 ticks, so the talk advances without a bubble or
        // sound.
        if (asleep(speaker)) return 20;
        if (speaker instanceof FEnderman f && f.firstWordsSilence()) return 20;
        // No talk near a player in a heart talk or the first-words scene.
        for (ServerPlayer p : level.players()) {
            // Any player in a heart talk or first-words scene within 24 blocks mutes every speaker
            // near them.
            if ((HeartTalks.busy(p) || FirstWordsScene.isLocked(p))
                    && p.distanceToSqr(speaker) <= 24 * 24) return 20;
        }

        int ticks = readTicks(text);
        // Endrina is readable by everyone; others only by fluent players.
        int kind = kind(speaker);
        boolean endy = kind == BubblePayload.ENDRINA;
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(speaker) <= 24 * 24) {
                BubblePayload.send(p, speaker.getId(), text, endy || fluent(level, p), kind, ticks);
            }
        }
        EndrinaSettings.debug("{} (wild talk): {}", speaker.getName().getString(), text);

        float pitch = switch (kind) {
            case BubblePayload.FEMALE -> 1.2f; // adult female
            case BubblePayload.KID -> 1.7f; // baby
            case BubblePayload.NITWIT -> 0.75f; // nitwit
            case BubblePayload.ENDRINA -> 1.5f; // endrina
            default -> 0.95f; // adult male
        };
        level.playSound(null, speaker.getX(), speaker.getEyeY(), speaker.getZ(),
                SoundEvents.ENDERMAN_AMBIENT, SoundSource.NEUTRAL, VOLUME,
                pitch + (level.getRandom().nextFloat() - 0.5f) * 0.15f);

        // Adult nitwits never gesture.
        if (speaker instanceof FEnderman f) f.setSpeaking(true, 0, isNitwit(speaker) && !isBaby(speaker) ? 0 : gesture);
        // Emotes as particles
        ParticleOptions particle = switch (emote) {
            case "happy" -> ParticleTypes.HAPPY_VILLAGER;
            case "sad" -> ParticleTypes.DRIPPING_OBSIDIAN_TEAR;
            case "angry" -> ParticleTypes.ANGRY_VILLAGER;
            case "shock" -> ParticleTypes.CRIT;
            case "note" -> ParticleTypes.NOTE;
            case "heart" -> ParticleTypes.HEART;
            default -> null;
        };
        if (particle != null) {
            level.sendParticles(particle, speaker.getX(), speaker.getEyeY() + 0.5, speaker.getZ(),
                    particle == ParticleTypes.CRIT ? 8 : 3, 0.3, 0.2, 0.3, 0.02);
        }
        return ticks;
    }

    /** Teleport to a random spot within `radius`, up to 16 tries. */
    private static void teleportAway(EnderMan e, int radius) {
        // Wild talk never moves Endrina.
        if (isEndrina(e)) return;
        // Sheltering endermen stay put.
        if (e instanceof FEnderman f && f.isSheltering()) return;
        RandomSource random = e.getRandom();
        for (int i = 0; i < 16; i++) {
            // Offsets fall within ±radius horizontally and -4..+4 vertically.
            double x = e.getX() + (random.nextDouble() - 0.5) * 2 * radius;
            double y = e.getY() + random.nextInt(9) - 4;
            double z = e.getZ() + (random.nextDouble() - 0.5) * 2 * radius;
            ownTeleport = true;
            boolean moved;
            try {
                moved = ((EndermanAccessor) e).friendlyenderman$teleport(x, y, z);
            } finally {
                ownTeleport = false;
            }
            if (moved) return;
        }
    }

    // ---- fluency ----

    /**
     * Whether the player has the fluent_in_ender advancement; rechecked at
     * most every 100 ticks.
     */
    public static boolean fluent(ServerLevel level, ServerPlayer player) {
        long now = level.getGameTime();
        Long at = FLUENT_CHECKED.get(player.getUUID());
        // Rechecks when unseen, stale by more than 100 ticks, or stamped in the future.
        if (at == null || now - at > 100 || now < at) {
            FLUENT_CHECKED.put(player.getUUID(), now);
            var adv = level.getServer().getAdvancements()
                    .get(Identifier.fromNamespaceAndPath("friendlyenderman", "fluent_in_ender"));
            // Without that advancement loaded, nobody is fluent.
            if (adv != null && player.getAdvancements().getOrStartProgress(adv).isDone()) {
                FLUENT.add(player.getUUID());
            } else {
                FLUENT.remove(player.getUUID());
            }
        }
        return FLUENT.contains(player.getUUID());
    }

    // ---- command helpers ----

    /** The relation of a pair (couple / parent_child / kids / strangers), or null. */
    public static @Nullable String relation(EnderMan x, EnderMan y, RandomSource random) {
        Pair p = pair(x, y, random);
        return p == null ? null : p.rel().name().toLowerCase();
    }

    /**
     * Test-start a conversation between two endermen: end any talk either is in,
     * then run it pinned to {@code version} with fitting roles. Always returns true.
     */
    public static boolean test(ServerLevel level, EnderMan x, EnderMan y, WildTalk.Conversation c, int version) {
        // Iterates a copy because matching talks are removed from RUNNING inside the loop.
        for (Running r : new ArrayList<>(RUNNING)) {
            if (!r.has(x) && !r.has(y)) continue;
            stopTalking(r);
            RUNNING.remove(r);
        }
        // Endrina leads her talks, a parent leads its kid, a tamed kid leads a
        // wild one, and wild pairs take their own roles; otherwise x leads.
        EnderMan a = x, b = y;
        if (c.who().startsWith("endrina") || c.who().equals("tamed") || c.who().equals("tamed_kids")) {
            if (isEndrina(y)) { a = y; b = x; }
        } else if (c.who().equals("tamed_parent_child")) {
            if (isParentOf(y, x)) { a = y; b = x; }
        } else if (c.who().equals("tamed_wild_kids")) {
            // The tamed kid leads.
            if (y instanceof FEnderman fy && fy.isTame()
                    && !(x instanceof FEnderman fx && fx.isTame())) { a = y; b = x; }
        } else {
            Pair p = pair(x, y, level.getRandom());
            // Strangers with a non-nitwit "a" were ordered at random, so x keeps the lead.
            if (p != null && (p.rel() != Rel.STRANGERS || isNitwit(p.a()))) { a = p.a(); b = p.b(); }
        }
        // start() may still swap the roles to fit the conversation's traits.
        start(level, a, b, c, version);
        return true;
    }

    /** Number of running talks. */
    public static int running() {
        // Counts talks in all levels.
        return RUNNING.size();
    }
}
