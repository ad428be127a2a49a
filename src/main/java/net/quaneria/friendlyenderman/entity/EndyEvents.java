/*
 * Turns what an Endy's owner does, meets and suffers into queued lines, then speaks those lines
 * one at a time with subtitles, voice blips and sometimes chat. Game hooks such as onStat, onKill
 * and onAdvancement, and the once-a-second watchers started from tick, all call post. Post
 * resolves the situation key, applies her quiet time and trust-scaled cooldowns per cooldown
 * group, and adds a Pending to the per-Endy State queue, which post caps at eight. Tick then
 * drains that queue by priority: pain first, danger cutting into a running line, danger, urgent,
 * then serious lines before light ones, and finally the language course and idle talk. Say picks
 * and fills the text, speakLine starts it, and blipTick plays it out each tick. The ACTIVE and
 * JOINED maps, keyed by owner UUID, tie players to their Endy and mark fresh logins; of State,
 * only said lines, memories, the last event tick and the mute switch are saved.
 */
package net.quaneria.friendlyenderman.entity;

import com.mojang.serialization.Codec;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Shearable;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.happyghast.HappyGhast;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FlowerBedBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.TallFlowerBlock;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import net.quaneria.friendlyenderman.FriendlyEnderman;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.camp.CampManager;
import net.quaneria.friendlyenderman.entity.custom.Expression;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.speech.EnderText;
import net.quaneria.friendlyenderman.entity.speech.Phrasebook;
import net.quaneria.friendlyenderman.entity.speech.SecretBook;
import net.quaneria.friendlyenderman.entity.speech.Situations;
import net.quaneria.friendlyenderman.entity.speech.SpeechTiming;

import org.jspecify.annotations.Nullable;

/**
 * "Quiet bonding": while her owner is playing, Endrina says small things
 * about what is happening. Each event type has a cooldown so she doesn't spam.
 *
 * <p>This class handles the actual posting and cooldown bookkeeping.
 *
 * <p>
 * Situations Endy comments on around her owner.
 *
 * <p>
 * Endy's observations: what she sees the player do, world happenings she witnesses, and the
 * player's plight (hurt / dying). Each produces a situation key fed to {@link #post}.
 *
 * <p>
 * Endy's speech. Lines that want to be said join a per-owner queue; the
 * owner's tick loop speaks one line at a time.
 *
 * <p>
 * Static helpers that choose, fill in and speak this enderman's lines, and watch her state and the
 * owner's stare for things worth saying.
 *
 * <p>
 * Watches what happens around an Endy's owner (rides, raids, conditions, dangers, places)
 * and posts the matching lines.
 */
public final class EndyEvents {
    /**
     * Tick returns early unless the Endy's tickCount is a multiple of this, so every watcher runs
     * once per 20 ticks and counters such as scopeSeconds, sprintChecks, rideSeconds and
     * stareSeconds count these checks as seconds.
     */
    public static final int CHECK_EVERY_TICKS = 20;

    /** Bounds of the quiet gap between her lines, in ticks. */
    public static final long GAP_MIN_TICKS = 20L;
    /**
     * SpeakLine draws State.gap uniformly from GAP_MIN_TICKS to this value inclusive, through
     * nextInt(40 - 20 + 1), which gives 0 to 20 added to 20.
     */
    public static final long GAP_MAX_TICKS = 40L;

    /** When idle-talking: how long silence before she speaks up on her own. */
    public static final long IDLE_TICKS = 600L;

    /**
     * Multiplier on State.gap while the owner rides. With a gap of 30, tick waits max(60, 30 * 2)
     * = 60 ticks, plus RIDING_PAUSE, after busyUntil.
     */
    public static final long RIDING_TALK = 2L;
    /**
     * Extra ticks added to the pause between lines while the owner is a passenger, on top of the
     * doubled gap.
     */
    public static final long RIDING_PAUSE = 200L;
    /**
     * Delay before the first guaranteed idle slot. Tick sets lastIdleAt to now - IDLE_SLOT +
     * IDLE_FIRST, so the slot condition now - lastIdleAt >= 3600 is first met 1200 ticks later.
     */
    public static final long IDLE_FIRST = 1200L;
    /**
     * Game ticks since the last idle line after which idleTalk is tried without the random roll,
     * provided she is not busy.
     */
    public static final long IDLE_SLOT = 3600L;
    /**
     * Overworld clock ticks that must pass after a memory was stored before idleTalk may bring it
     * up.
     */
    public static final long MEMORY_AFTER = 24000L;
    /** How near Endy has to be to her owner to hear what happens. */
    public static final double HEAR_RANGE = 16.0;
    /**
     * Tick speaks only while the owner is in the same level and within this many blocks; beyond it
     * lines stay queued until they expire.
     */
    public static final double OWNER_RANGE = 32.0;
    /**
     * Blocks within which another enderman counts as near enough to talk with.
     */
    public static final double ENDERER_TALK_RANGE = 8.0;

    /** Her spoken lines - violet. */
    public static final int EVENT_COLOR = 0xAA55FF;
    /**
     * Color of reply situations, spoken by another enderman; every other line uses EVENT_COLOR.
     */
    public static final int REPLY_COLOR = 0xB58BD9;

    /** Volume of her speech blips. */
    public static final float BLIP_VOLUME = 0.45F;

    /** The speech-blip voices she picks from. */
    public static final List<String> VOICES = EndyDialogue.VOICES;

    /**
     * Events that matter enough to skip the usual cooldown and stay queued longer.
     */
    private static final Set<String> URGENT = Set.of(
            "death", "respawn", "diamonds", "ancient_debris",
            "enter_nether", "enter_end", "enter_overworld",
            "death_again", "hit_by_you", "totem_used", "endy_hurt",
            "meet_rescue", "trust_25", "trust_100",
            "kill_ender_dragon", "kill_wither", "kill_warden", "kill_elder_guardian",
            "raid_start", "raid_won", "raid_lost",
            "dragon_fight", "wither_fight", "warden_near",
            "creeper_close");

    /** Situations that are never turned into Ender speech. */
    /** Lines that are always spoken in English. */
    private static final Set<String> IN_ENGLISH = Set.of(
            "trust_25", "first_words_after",
            "course_intro", "course_explain", "course_refuse");

    /** Keys of the language course lines. */
    public static final String COURSE = "language_lesson";
    /**
     * Situation key of the first course line; teachCourse says it once, while courseSpecial is 0.
     */
    public static final String COURSE_INTRO = "course_intro";
    public static final String COURSE_EXPLAIN = "course_explain";
    public static final String COURSE_REFUSE = "course_refuse";
    /** Delay before the course is first brought up (5 minutes). */
    public static final long COURSE_FIRST_DELAY = 6000L;
    /**
     * Lesson count after which course_explain is said, once, while courseSpecial is still 1.
     */
    public static final int COURSE_EXPLAIN_AFTER = 5;

    /** Situations whose detail holds '|'-separated course fields. */
    private static final Set<String> COURSE_KEYS = Set.of(
            COURSE, COURSE_INTRO, COURSE_EXPLAIN, COURSE_REFUSE);

    /**
     * One-shot flag that sends the next started line to chat as well. TeachCourse and
     * requestCourse set it just before say, speakLine reads and clears it, and the callers clear
     * it themselves when say fails so it cannot land on a later, unrelated line. It is static, so
     * it is shared by every Endy.
     */
    private static boolean chatNext;

    /** Rescue lines, which still get through while she is quiet. */
    private static final Set<String> RESCUE = Set.of("meet_rescue", "rescue_again");
    /**
     * Keys that tick speaks before anything else and that get through her quiet time after a
     * login.
     */
    private static final Set<String> PAIN = Set.of("endy_hurt", "hit_by_you");

    /** Keys that count as danger: they get through her quiet time. */
    private static final Set<String> DANGER = Set.of(
            "creeper_close", "creeper_boom", "raid_start", "raid_wave", "warden_near",
            "dragon_fight", "wither_fight", "low_health", "hurt", "on_fire", "in_lava",
            "drowning", "fall_far", "starving", "poisoned", "withered", "freezing",
            "totem_used", "death", "death_again", "hit_in_fight", "door_bang", "door_broken",
            "danger_eat", "danger_eat_golden");

    /**
     * Owner health at or below this, three hearts, counts as danger in inDanger.
     */
    public static final float DANGER_HEALTH = 6.0F;
    /**
     * After the last check that found danger, light lines keep waiting for this many more ticks.
     */
    public static final long DANGER_HOLD = 200L;
    /**
     * A hit from a mob within this many of the owner's own ticks still counts as danger.
     */
    public static final long DANGER_HURT = 100L;
    /**
     * Radius around the owner in which a hostile mob targeting him counts as danger.
     */
    public static final double DANGER_RANGE = 16.0;

    /** Sections whose lines give way first when the queue is full. */
    private static final Set<String> LIGHT_SECTIONS = Set.of(
            "Biomes", "Dimensions and structures", "World and time", "Idle talk", "Placing blocks", "Your actions", "Music",
            "Memories", "Statistics", "Breeding", "Riding", "Advancements", "Other players",
            "Your pets", "Paintings");

    /**
     * Urgent keys keep only the given minimal gap as cooldown, skip the trust and riding scaling,
     * live 1200 ticks in the queue and are spoken before ordinary lines. Besides the listed set,
     * any death_, endy_hurt_ or pet_death prefix counts.
     */
    static boolean isUrgent(String key) {
        return URGENT.contains(key) || key.startsWith("death_") || key.startsWith("endy_hurt_")
                || key.startsWith("pet_death") || key.startsWith("hurt_by_") && URGENT.contains("hurt");
    }

    /**
     * Pain keys: her own hurt lines and being hit by her owner, including cause-specific
     * endy_hurt_ variants.
     */
    static boolean isPain(String key) {
        return PAIN.contains(key) || key.startsWith("endy_hurt_");
    }

    /**
     * Danger keys cut into a running line and get through her quiet time; any death_ or hurt_by_
     * key counts too.
     */
    static boolean isDanger(String key) {
        return DANGER.contains(key) || key.startsWith("death_") || key.startsWith("hurt_by_");
    }

    /**
     * Trust from which quietness drops to 1 and enderChance to its lowest bands.
     */
    public static final int QUIET_TRUST = 50;
    /**
     * Below this trust she is four times quieter, speaks only Ender through enderChance, and
     * teachCourse gives no lessons.
     */
    public static final int LESSON_TRUST = 25;
    public static final int LESSON_ODDS = 6;
    public static final int ASIDE_TRUST = 25;
    /**
     * Probability that an Ender line below ASIDE_TRUST is replaced by an ender_aside line.
     */
    public static final float ASIDE_CHANCE = 0.70F;
    public static final String ASIDE = "ender_aside";
    public static final String SECRET = "ender_secret";
    /**
     * Lesson number whose delivery awards the advancement named rickrolled; as a step it is 1000 +
     * 67 - 1 = 1066.
     */
    private static final int RICKROLL_COURSE = 67;

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private EndyEvents() {}

    /**
     * Base silence before idle talk, 600 ticks, scaled by the player's settings.
     */
    public static long idleTicks() {
        return EndrinaSettings.scaleIdle(IDLE_TICKS);
    }

    /** How often she may talk, scaled by trust: chatty when close, very quiet when not. */
    public static float quietness(int trust) {
        // Multiplier on cooldowns and idle waits. Trust below 0 gives 8, below 25 gives 4, below
        // 50 gives 2, below 75 gives 1, otherwise 0.8; a 1200-tick cooldown at trust 30 becomes
        // 2400.
        return trust < 0 ? 8F : trust < LESSON_TRUST ? 4F : trust < QUIET_TRUST ? 2F : trust < 75 ? 1F : 0.8F;
    }

    public static long idleTicks(FEnderman endy) {
        // Idle wait scaled by her trust: if the settings leave 600 unchanged, trust 10 gives 600 *
        // 4 = 2400 ticks.
        return (long) (idleTicks() * quietness(endy.getTrust()));
    }

    /** Calendar lines once a real day, and milestones of days spent together since she was freed. */
    private static void dates(ServerLevel level, State s, Player owner, long freedAt) {
        // While she keeps quiet after a login nothing is flagged, as post would drop the line.
        if (level.getGameTime() < s.quietUntil) return;
        // Overworld clock time, which milestones compare with freedAt; the calendar check below
        // uses the real date instead.
        long now = level.getOverworldClockTime();
        LocalDate date = LocalDate.now();
        // The flag carries the real date, so each calendar line is said at most once per real day;
        // it lives in said and is therefore saved.
        String today = "flag:date:" + date;
        // The flag is stored before posting, so a line dropped by a cooldown or the mute switch is
        // not tried again that day.
        if (!s.said.containsKey(today)) {
            s.said.put(today, level.getOverworldClockTime());
            int m = date.getMonthValue();
            int d = date.getDayOfMonth();
            DayOfWeek dow = date.getDayOfWeek();
            // Fixed holidays are checked first, then Friday the 13th, then the weekday kind; an
            // ordinary Wednesday gives date_new_day and a Saturday date_weekend.
            String key = m == 1 && d == 1 ? "date_new_year"
                    : m == 2 && d == 14 ? "date_valentine"
                    : m == 4 && d == 1 ? "date_april_fools"
                    : m == 5 && d == 17 ? "date_mc_birthday"
                    : m == 10 && d == 31 ? "date_halloween"
                    : m == 12 && d == 24 ? "date_christmas_eve"
                    : m == 12 && d == 25 ? "date_christmas"
                    : m == 12 && d == 31 ? "date_new_years_eve"
                    : d == 13 && dow == DayOfWeek.FRIDAY ? "date_friday_13"
                    : dow == DayOfWeek.MONDAY ? "date_monday"
                    : dow == DayOfWeek.FRIDAY ? "date_friday"
                    : dow != DayOfWeek.SATURDAY && dow != DayOfWeek.SUNDAY ? "date_new_day" : "date_weekend";
            // A minimal gap of 1 turns the cooldown off, so the once-a-day flag alone limits the
            // line.
            post(owner, key, 1L);
        }
        // A freedAt of 0 or less means she was never freed, and a clock behind it gives no count.
        if (freedAt > 0L && now > freedAt) {
            // Whole clock days since she was freed; 750000 ticks since freedAt give 31 days.
            long days = (now - freedAt) / 24000L;
            // Milestones are tried from the largest down and each is flagged the first time it is
            // reached.
            for (int n : new int[]{365, 100, 30, 7}) {
                if (days >= n && !s.said.containsKey("flag:together_" + n)) {
                    s.said.put("flag:together_" + n, level.getOverworldClockTime());
                    // only said if the milestone was reached recently
                    if (days < n + 3) {
                        post(owner, "together_" + n, 1L);
                    }
                    // Only one milestone is handled per call, so older ones are flagged over later
                    // checks.
                    return;
                }
            }
        }
    }

    /**
     * Hands the player a secret book built from his Endy's said map, titled with her custom name
     * or Endrina, and returns how many secrets it holds; -1 means he has no live tamed Endy.
     */
    public static int giveSecretBook(ServerPlayer player) {
        FEnderman endy = endyOf(player);
        if (endy == null) {
            return -1;
        }
        Map<String, Long> said = endy.getEndyEvents().said;
        SecretBook.give(player, said, endy.getCustomName() != null ? endy.getCustomName().getString() : "Endrina");
        return SecretBook.count(said);
    }

    /** The secret a situation unlocks, or null. */
    static @Nullable String linkedSecret(String id) {
        // Every fed_ key shares one secret, and so does every hurt_by_ key; say uses the result
        // when an Ender line is swapped for a secret.
        if (id.startsWith("fed_")) {
            return "secret_fed";
        }
        if (id.startsWith("hurt_by_")) {
            return "secret_you_hurt";
        }
        return switch (id) {
            case "stare_face", "stare_legs", "stare_blush", "stare_chest_ok" -> "secret_stare";
            case "endy_hurt" -> "secret_hurt";
            case "hurt", "low_health" -> "secret_you_hurt";
            case "pet", "pet_long" -> "secret_pet";
            case "gift_flower", "outfit_on" -> "secret_gift";
            default -> null;
        };
    }

    /** The live Endy of each owner, by the owner's UUID. */
    /** The Endy each owner is bonding with, by owner UUID. */
    private static final Map<UUID, FEnderman> ACTIVE = new HashMap<>();

    /**
     * Looks the player's registered Endy up and treats her as absent when she is removed, dead,
     * not an Endy, not tame, captive or owned by someone else; the stale entry itself stays in the
     * map.
     */
    public static @Nullable FEnderman endyOf(Player player) {
        FEnderman endy = ACTIVE.get(player.getUUID());
        if (endy == null || endy.isRemoved() || !endy.isAlive() || !endy.isEndy() || !endy.isTame() || endy.isCaptive()
                || !endy.isOwnedBy(player)) {
            return null;
        }
        return endy;
    }

    /**
     * Registers this Endy as the one that speaks to the owner.
     */
    public static void setActive(Player owner, FEnderman endy) {
        ACTIVE.put(owner.getUUID(), endy);
        // A login from before she was his is not a return to her: her first lines stay queued.
        JOINED.remove(owner.getUUID());
    }

    /**
     * Whether Endy is close enough to hear, used for proximity-based memories.
     */
    private static boolean near(FEnderman endy, Player player) {
        // Same level and within HEAR_RANGE, 16 blocks.
        return endy.level() == player.level() && endy.distanceTo(player) <= HEAR_RANGE;
    }

    /** Queue a quiet event line. */
    public static void post(Player player, String key) {
        // Minimal gap 0, so the situation's own cooldown applies, or none for urgent and unknown
        // keys.
        post(player, key, 0, null, null, 0L);
    }

    /** Queue a line through its per-event cooldown. */
    public static void post(Player player, String key, long minGap) {
        // A minimal gap of 1 means no cooldown at all; larger values raise the situation's
        // cooldown to at least that gap.
        post(player, key, 0, null, null, minGap);
    }

    /** Post a line plus optional journal memory. */
    public static void post(Player player, String key, int step, @Nullable String detail, @Nullable String memory,
                            long minGap) {
        // Subject -1 and no place: she looks at her owner while saying it.
        post(player, key, step, detail, memory, minGap, -1, null);
    }

    /** Post a line about an entity she can look at. */
    public static void postAbout(Player player, String key, Entity subject, long minGap) {
        // The subject's entity id makes her look at it while speaking and fills the subject for
        // Ender lines.
        post(player, key, 0, null, null, minGap, subject.getId(), null);
    }

    /** Post a line about a place she can look at. */
    public static void postAt(Player player, String key, @Nullable String detail, Vec3 at, long minGap) {
        // The point is kept as subjectPos and she looks there while speaking, since no entity is
        // given.
        post(player, key, 0, detail, null, minGap, -1, at);
    }

    /**
     * The real entry point: queues a line for the owner's Endy, after her quiet
     * time and cooldowns. A newer post replaces a queued one of the same situation.
     */
    private static void post(Player player, String rawKey, int step, @Nullable String detail, @Nullable String memory,
                             long minGap, int subject, @Nullable Vec3 at) {
        // Nothing happens without a live tamed Endy or on a client level.
        FEnderman endy = endyOf(player);
        if (endy == null || !(endy.level() instanceof ServerLevel level)) return;
        // The raw key may be an alias; the resolved key is used for the cooldown, the queue and
        // the danger checks.
        String key = Situations.resolve(rawKey);
        Situations.Situation situation = Situations.get(key);
        State s = endy.getEndyEvents();
        // Cooldowns and expiry use game time, which keeps running when the overworld clock is
        // changed or skipped by sleep.
        long now = level.getGameTime();

        // while she keeps quiet only the welcome back, pain and danger get through
        if (now < s.quietUntil && !key.equals("welcome_back") && !isPain(key) && !isDanger(key)) return;

        // Cooldown after gap rules: 0 disables it entirely.
        long gap = cooldown(situation, key, minGap);
        if (gap > 0 && !isUrgent(key)) {
            // Only non-urgent keys are scaled: a 1200-tick gap at trust 10 becomes 4800, and 9600
            // while the owner rides.
            gap = (long) (gap * quietness(endy.getTrust()));
            // slower while the owner is riding
            if (player.isPassenger()) gap *= 2;
        }
        // Related keys share one timer, so eat_bread right after eat_apple is still dropped.
        String gapKey = cooldownKey(key);
        Long last = s.lastPosted.get(gapKey);
        // Within the gap the post is dropped. The now >= last test ignores a stamp from the future
        // after a clock rollback instead of blocking the key; for example last 10000, now 10500
        // and gap 1200 drop it.
        if (gap > 0 && last != null && now - last < gap && now >= last) return;
        // The stamp is written before the mute and situation checks, so a muted or unknown post
        // still starts the cooldown.
        s.lastPosted.put(gapKey, now);

        // a memory made near her is kept at once, muted or not
        if (memory != null && near(endy, player)) {
            remember(endy, memory);
            // Cleared so say does not store the same memory again when the line is spoken.
            memory = null;
        }

        // Muted or without a situation nothing is queued, though the cooldown stamp and any memory
        // are already recorded.
        if (s.isMuted() || situation == null) return;
        boolean urgent = isUrgent(key);
        String section = situation.section();
        // Place lines describe where the owner is and get the longer queue life.
        boolean place = section.equals("Biomes") || section.equals("Dimensions and structures") || section.equals("World and time");
        // Queue life: 2400 ticks for respawn, 1200 for urgent and place lines, 600 for everything
        // else.
        long ttl = key.equals("respawn") ? 2400L : (urgent || place) ? 1200L : 600L;
        // a newer post replaces a queued line of the same situation
        s.pending.removeIf(p -> Situations.resolve(p.key()).equals(key));
        // The queue holds at most eight lines after this post.
        if (s.pending.size() >= 8) {
            // full: drop the oldest light line, or else the oldest line
            int drop = 0;
            // Drop stays 0 when no light line is found, so the oldest queued line goes.
            for (int i = 0; i < s.pending.size(); i++) if (s.pending.get(i).light()) { drop = i; break; }
            s.pending.remove(drop);
        }
        // Speaker -1 means she says it herself, and force false lets her sleep and silence rules
        // apply.
        s.pending.add(new Pending(key, step, detail, memory,
                now + ttl, subject, at, -1, false));
    }

    /**
     * The cooldown a key plays under: none for a minimal gap of 1 or for chain
     * steps; urgent and unknown keys keep only the given gap.
     */
    private static long cooldown(Situations.@Nullable Situation situation, String key, long minGap) {
        // MinGap 1 and chain situations have no cooldown; urgent or unknown keys use minGap; the
        // rest use the larger of minGap and the situation cooldown. MinGap 0 with a situation
        // cooldown of 600 gives 600 before the settings scale it.
        long gap = (minGap == 1L || (situation != null && situation.chain())) ? 0L
                : isUrgent(key) || situation == null ? minGap : Math.max(minGap, situation.cooldown());
        // A gap of 0 stays 0 and is not passed to the settings.
        return gap > 0 ? EndrinaSettings.scaleCooldown(gap) : 0L;
    }

    /** Groups related keys so they share one cooldown. */
    private static String cooldownKey(String key) {
        // Eating lines share the eat_food timer, except eat_watched, which is about her, and
        // eat_cake.
        if (key.startsWith("eat_") && !key.equals("eat_watched") && !key.equals("eat_cake")) return "eat_food";
        // The four spyglass keys share one timer so looking around with it gives one line.
        if (key.equals("spyglass_use") || key.equals("spyglass_mob")
                || key.equals("spyglass_moon") || key.equals("spyglass_sun")) return "spyglass";
        // Every armor key shares one timer, whatever piece or material triggered it.
        if (key.startsWith("armor_")) return "armor";
        // The four ride milestones share one timer; ride_off and the mount lines keep their own.
        if (key.equals("ride_long") || key.equals("ride_far") || key.equals("ride_fast") || key.equals("ride_jump")) return "ride";
        if (key.startsWith("run_")) return "run";
        if (key.startsWith("bump")) return "bump";
        if (key.startsWith("village_")) {
            // Village keys split into door, chest and food timers, each shared by its raid and
            // hero variants.
            return key.startsWith("village_door") ? "village_door" : key.startsWith("village_chest") ? "village_chest" : "village_food";
        }
        // Every fuel line shares one timer, so a stream of different fuels gets one line.
        if (key.startsWith("fuel_")) return "fuel_any";
        if (key.startsWith("fed_")) return "fed_food";
        return key;
    }

    /** True while the key's topic is still on cooldown. */
    public static boolean isCoolingDown(FEnderman endy, String rawKey) {
        // Resolved as in post, so aliases find the same timer.
        String key = Situations.resolve(rawKey);
        // Uses minGap 0 and no trust or riding scaling, so it reports the situation's own
        // cooldown.
        long gap = cooldown(Situations.get(key), key, 0L);
        Long last = endy.getEndyEvents().lastPosted.get(cooldownKey(key));
        long now = endy.level().getGameTime();
        // Same window test as post: a stamp from the future does not count as cooling.
        return gap > 0 && last != null && now - last < gap && now >= last;
    }

    /**
     * Posts a line to this Endy's owner.
     */
    public static void bond(FEnderman endy, String key) {
        // Minimal gap 0: the situation's own cooldown applies.
        bond(endy, key, 0L);
    }

    /** As above, but only for keys that have a situation. */
    public static void bondIfKnown(FEnderman endy, String key) {
        // Keys without a situation are skipped here instead of being stamped with a cooldown by
        // post.
        if (Situations.has(key)) bond(endy, key, 0L);
    }

    /** As above, with a minimal gap. */
    public static void bond(FEnderman endy, String key, long minGap) {
        // Only a tame, free Endy speaks; ownership is not tested here.
        if (!endy.isEndy() || !endy.isTame() || endy.isCaptive()) return;
        Player owner = endy.getOwnerPlayer();
        if (owner != null) {
            // Registered before posting so post, through endyOf, finds this Endy rather than a
            // stale entry.
            ACTIVE.put(owner.getUUID(), endy);
            post(owner, key, minGap);
        }
    }

    /**
     * Per-Endy event state. Said lines, memories, the last event tick and the
     * mute switch are saved; the rest lives only while loaded.
     */
    public static final class State implements Situations.Memory {
        /**
         * Saved map of said lines and flags. It also holds flag:, count: and mp_ entries; values
         * are overworld clock ticks except the count: and mp_time: counters.
         */
        final Map<String, Long> said = new HashMap<>();
        /**
         * Item id last seen in the open furnace's fuel slot, or null when none is open.
         */
        @Nullable String lastFuel;
        /**
         * Game tick of the previous bump, compared with BUMP_AGAIN.
         */
        long lastBumpAt;
        /** Sprint tracking. */
        int sprintChecks;
        /**
         * Checks in a row without sprinting; RUN_STOP_SECONDS of them end the streak.
         */
        int notSprinting;
        /**
         * Sprint jumps, counted by onStat from the jump statistic.
         */
        int sprintJumps;
        /**
         * Horizontal blocks covered while sprinting in the current streak.
         */
        double sprintDistance;
        /**
         * Owner position at the previous check, for the running distance.
         */
        @Nullable Vec3 lastOwnerPos;
        /**
         * Each stage of a sprint streak is said once until the streak ends.
         */
        boolean saidSprint;
        boolean saidJumps;
        boolean saidFar;
        /**
         * Checks spent scoping; watchSpyglass fires when it reaches SPYGLASS_SECONDS.
         */
        int scopeSeconds;
        /**
         * Armor item paths per slot at the previous check; null until the first snapshot.
         */
        @Nullable String[] lastArmor;
        /**
         * Armor item path to the game tick it was last commented on.
         */
        final Map<String, Long> armorSeen = new HashMap<>();
        /**
         * Game tick of the last idle line; 0 means not yet set.
         */
        long lastIdleAt;
        /** Speaking is suspended until this tick, except for pain and danger. */
        long quietUntil;
        /**
         * Whether the boat near the current pillager camp has been mentioned.
         */
        boolean campBoatSaid;
        /**
         * Set by watchStare when the owner scopes at her, so watchSpyglass keeps out of it.
         */
        boolean scopedOnHer;
        /** Memory keys -> tick remembered. */
        final Map<String, Long> memories = new HashMap<>();
        /** Per-topic recent picks for the random pools. */
        final Map<String, Deque<Integer>> recent = new HashMap<>();
        /**
         * Game tick of the last spoken line; saved.
         */
        long lastEventAt;
        /** Endy has been muted. Saved. */
        boolean muted;
        /** Game tick of the last line she spoke. */
        long lastSpokeAt;
        /** Tick until which Endy is busy talking. */
        long busyUntil;
        /**
         * Pause after busyUntil before the next queued line, redrawn for each line.
         */
        long gap = GAP_MIN_TICKS;
        /** The timetable of the current line, else null. */
        SpeechTiming.@Nullable Schedule schedule;
        /**
         * Game tick the current line started; blipTick measures parts and blips from it.
         */
        long speechStart;
        /**
         * Index of the next blip to play in the schedule.
         */
        int nextBlip;
        /**
         * Index of the next subtitle part to show.
         */
        int nextPart;
        /**
         * True until the schedule end, while she gazes and her speaking pose is on.
         */
        boolean talking;
        /**
         * Entity id of another speaker, or -1 when she speaks herself.
         */
        int speakerId = -1;
        /**
         * Entity she looks at while speaking, or -1.
         */
        int subjectId = -1;
        /**
         * Place she looks at when there is no subject entity.
         */
        @Nullable Vec3 subjectPos;
        /**
         * Voice name that sets the blip pitch.
         */
        String speechVoice = "mix";
        /**
         * Color of her subtitles.
         */
        int speechColor = EVENT_COLOR;
        /**
         * Whether the current text is shown as Ender speech.
         */
        boolean speechEnder;
        /**
         * Lessons held back for crediting when the line ends; 0 when none.
         */
        int courseAwardAfter;
        /**
         * Entity id that should answer once the current line clears, or -1.
         */
        int replyTo = -1;
        /**
         * Entity id of the current Ender partner, used for pronouns; -1 when none.
         */
        int enderPartner = -1;
        /**
         * Whether the last line was a reply, which may lead to an ender_about_you line.
         */
        boolean replyDone;
        /**
         * Whether a blip sound may still be sounding and needs stopping.
         */
        boolean blipPlaying;
        /** Queued lines. */
        final List<Pending> pending = new ArrayList<>();
        /** Situation key of the line being spoken. */
        String speakingKey = "";
        /**
         * Game tick until which danger is considered to hold.
         */
        long dangerUntil;
        /**
         * Game tick at which the current danger started, or -1 when there is none.
         */
        long dangerSince = -1L;
        /** Per cooldown group: the tick last posted. */
        final Map<String, Long> lastPosted = new HashMap<>();
        /** Per-topic chain position. */
        final Map<String, Integer> chainCount = new HashMap<>();
        /** Per-topic tick of the last chain step. */
        final Map<String, Long> chainLast = new HashMap<>();
        /**
         * Overworld day number at the previous check; -1 until the first one.
         */
        long lastDay = -1L;
        /**
         * Time of day at the previous check, for the sunset and midnight crossings.
         */
        long lastTimeOfDay = -1L;
        /**
         * Overworld clock at the previous check, for jump detection; -1 outside the overworld.
         */
        long lastClock = -1L;
        /**
         * Game tick of the last waking up; -1000 lets the first jump check run.
         */
        long wokeAt = -1000L;
        /**
         * Difficulty id at the previous check; -1 until the first reading.
         */
        int lastDifficulty = -1;
        /** Last-seen weather state. */
        boolean wasRaining;
        boolean wasThundering;
        /**
         * False until the first overworld reading, so a reload is not taken for a change in the
         * weather.
         */
        boolean weatherKnown;
        /**
         * Starts true so the first day change after loading says sunrise, not no_sleep.
         */
        boolean sleptTonight = true;
        /**
         * Day on which the moon line was said.
         */
        long moonSeenDay = -1L;
        /**
         * Not saved, so first_snow can come again after a reload.
         */
        boolean snowSeen;
        /**
         * Game tick of the last catch; -1000 keeps pickups at the start from counting as a catch.
         */
        long fishedAt = -1000L;
        /**
         * Main hand item path at the previous check.
         */
        String lastHeld = "";
        /**
         * Player to the game tick of the last greeting.
         */
        final Map<UUID, Long> peopleGreeted = new HashMap<>();
        /**
         * Other players within PEOPLE_RANGE at the previous check.
         */
        final Set<UUID> peopleNear = new HashSet<>();
        /**
         * Overworld clock when the owner lay down; -1 while awake.
         */
        long sleepStartClock = -1L;
        /**
         * Biome key of the previous place check.
         */
        String lastBiome = "";
        String lastStructure = "";
        /**
         * Place key to the game tick it was last noted, for seenLongAgo.
         */
        final Map<String, Long> placeSeen = new HashMap<>();
        /** Edge state for elytra and pumpkin events. */
        boolean wasFlying;
        /**
         * Whether a carved pumpkin was worn at the previous check.
         */
        boolean wasPumpkin;
        /** Riding state. */
        String lastRide = "";
        /**
         * Entity id of the vehicle being ridden, or -1.
         */
        int lastVehicleId = -1;
        /**
         * Whether that vehicle was living, so a vanished mount counts as died.
         */
        boolean lastVehicleLiving;
        /**
         * Mount health at the previous check; 0 means no snapshot yet.
         */
        float lastMountHealth;
        /**
         * Checks spent on the current vehicle.
         */
        int rideSeconds;
        /**
         * Consecutive checks covering at least RIDE_FAST blocks.
         */
        int rideFastSeconds;
        int rideJumps;
        /**
         * Horizontal blocks ridden on this vehicle.
         */
        double rideDistance;
        @Nullable Vec3 lastRidePos;
        /**
         * Each ride milestone is said once per vehicle.
         */
        boolean saidRideLong;
        boolean saidRideFar;
        boolean saidRideFast;
        boolean saidRideJump;
        /** Raid state. */
        @Nullable Raid raid;
        /**
         * Groups spawned at the previous check.
         */
        int raidWaves;
        /**
         * Set once the raid is over, so the relief is scheduled once.
         */
        boolean raidDone;
        /**
         * Game tick at which relief_raid is due; -1 when none.
         */
        long reliefRaidAt = -1L;
        /**
         * Experience level at the previous check; -1 until the first one.
         */
        int lastLevel = -1;
        /** Edge state for health and hazard events. */
        boolean wasStarving;
        boolean wasFrozen;
        boolean wasLowHealth;
        boolean wasOnFire;
        boolean wasInLava;
        boolean wasDrowning;
        boolean creeperNear;
        /**
         * Game tick of the last creeper explosion near the owner; far in the past at start.
         */
        long lastCreeperBoom = -10000L;
        /**
         * Whether a warden was within 24 blocks, for warden_near and relief_warden.
         */
        boolean wardenNear;
        /**
         * Set below a quarter of her health, cleared above half.
         */
        boolean endyLow;
        boolean wasSheltering;
        /**
         * Owner within 16 blocks at the previous check.
         */
        boolean ownerNear;
        /**
         * Game tick the owner left her range; 0 before the first departure.
         */
        long awaySince;
        /**
         * Game tick of the first check; idle_hungry measures from it when she was never fed.
         */
        long firstSeenAt = -1L;
        /**
         * Effect line keys currently active on the owner.
         */
        final Set<String> effects = new HashSet<>();
        /** Last seen position and look of her owner, for idle checks. */
        @Nullable Vec3 afkPos;
        /**
         * Yaw and pitch at the last movement, for idleness.
         */
        float afkYaw;
        float afkPitch;
        /**
         * Game tick of the owner's last movement.
         */
        long afkSince;
        /**
         * Whether afk was already posted for this standstill.
         */
        boolean afkSaid;
        /**
         * Whether the inventory was full at the previous place check.
         */
        boolean wasFull;
        /**
         * Highest lost_far step said since the owner was last within 500 blocks of home.
         */
        int lostStep;
        /**
         * Blocks placed in the current building streak.
         */
        int placed;
        /**
         * Game tick of the last placed block.
         */
        long lastPlaceAt;
        /**
         * Creepers already announced as swelling at the owner.
         */
        final Set<UUID> creepersSeen = new HashSet<>();
        /**
         * Wild endermen noticed; only cleared once it holds more than 128.
         */
        final Set<UUID> enderersSeen = new HashSet<>();
        /**
         * Wild endermen currently targeting the owner; each gets one reaction.
         */
        final Set<UUID> enderersAngry = new HashSet<>();
        /**
         * Logs chopped in the current breaking session.
         */
        int logsChopped;
        /**
         * Blocks mined with pickaxe or shovel in the current session.
         */
        int blocksDug;
        /**
         * Game tick of the last broken block.
         */
        long lastBreakAt;
        /**
         * Milestone key to its last summed value.
         */
        final Map<String, Long> statSeen = new HashMap<>();
        /**
         * Creative flag at the previous check; null until the first.
         */
        @Nullable Boolean wasCreative;
        /**
         * Body zone stared at: 0 none, 1 legs, 2 chest, 3 face.
         */
        int stareZone;
        /**
         * Seconds the same zone has been stared at.
         */
        int stareSeconds;

        /**
         * Only these four entries survive a save; everything else starts fresh after loading.
         */
        public void save(ValueOutput output) {
            output.store("EventLines", EndyEvents.LONG_MAP, said);
            output.store("Memories", EndyEvents.LONG_MAP, memories);
            output.putLong("LastEventAt", lastEventAt);
            output.putBoolean("DialogueMuted", muted);
        }

        /**
         * Maps are cleared first so a load replaces rather than merges; missing entries fall back
         * to empty, 0 and false.
         */
        public void load(ValueInput input) {
            said.clear();
            said.putAll(input.read("EventLines", EndyEvents.LONG_MAP).orElse(Map.of()));
            memories.clear();
            memories.putAll(input.read("Memories", EndyEvents.LONG_MAP).orElse(Map.of()));
            lastEventAt = input.getLongOr("LastEventAt", 0L);
            muted = input.getBooleanOr("DialogueMuted", false);
        }

        @Override
        public Map<String, Long> said() {
            // Situations uses this map through the Memory interface when it picks lines and marks
            // them said.
            return said;
        }

        @Override
        public Map<String, Deque<Integer>> recent() {
            // Recent picks per topic, so the random pools avoid repeating; not saved.
            return recent;
        }

        /** Muted by her own switch or by the settings. */
        public boolean isMuted() {
            // The global talk setting mutes her as well, without changing her own switch.
            return muted || !EndrinaSettings.talks();
        }

        /** Nothing on the timetable, not busy, and quiet for at least {@code idle} ticks. */
        public boolean isIdle(long now, long idle) {
            // A clock behind lastSpokeAt counts as idle. With lastSpokeAt 1000 and idle 2400, tick
            // 3000 is not idle and 3400 is.
            return schedule == null && now >= busyUntil
                    && (lastSpokeAt == 0L || now < lastSpokeAt || now - lastSpokeAt >= idle);
        }

        public long lastEventAt() {
            return lastEventAt;
        }
    }

    /**
     * A line waiting to be said, with where it is aimed - at an entity, or at a place.
     */
    record Pending(String key, int step, @Nullable String detail,
                   @Nullable String memory, long expires,
                   int subject, @Nullable Vec3 at, int speaker, boolean force) {
        /** A line with no subject. */
        Pending(String key, int step, @Nullable String detail, @Nullable String memory, long expires) {
            // Subject and speaker -1, no place and no force: she speaks to her owner.
            this(key, step, detail, memory, expires, -1, null, -1, false);
        }

        boolean urgent() {
            // Resolved first so aliases share the urgent rules of their target key.
            return EndyEvents.isUrgent(Situations.resolve(key));
        }

        boolean danger() {
            // Danger as in isDanger, after resolving the key.
            return EndyEvents.isDanger(Situations.resolve(key));
        }

        /** A line from a light section that is not a danger. */
        boolean light() {
            Situations.Situation sit = Situations.get(Situations.resolve(key));
            // An unknown situation is never light, so it is not the first to be dropped.
            return sit != null && LIGHT_SECTIONS.contains(sit.section()) && !danger();
        }

        Pending withExpires(long expires) {
            // Records are immutable, so a new one is built; tick uses it to extend light lines
            // after danger.
            return new Pending(key, step, detail, memory, expires, subject, at, speaker, force);
        }
    }

    /** A chance that falls as trust grows. */
    public static float enderChance(int trust, boolean idle) {
        // Trust below 25 always gives Ender, below 50 ten percent, below 75 ten percent for idle
        // talk only, and otherwise never; trust 60 outside idle talk gives 0.
        return trust < LESSON_TRUST ? 1.0F : trust < QUIET_TRUST ? 0.10F : trust < 75 && idle ? 0.10F : 0.0F;
    }

    /**
     * Codec for the saved said and memory maps, string keys to long values.
     */
    private static final Codec<Map<String, Long>> LONG_MAP = Codec.unboundedMap(Codec.STRING, Codec.LONG);
    private static final long MIN = 1200L;

    /** "What's that?" — answer on the spot with what the player is looking at. */
    public static void whatsThat(FEnderman endy, ServerPlayer owner) {
        // Both the entity and block tests use a 16-block ray from the owner's eyes.
        Vec3 from = owner.getEyePosition();
        Vec3 to = from.add(owner.getViewVector(1.0f).scale(16.0));
        Entity seen = null;
        double best = Double.MAX_VALUE;
        // Living entities in the box swept along the ray, the owner excluded.
        for (Entity e : owner.level().getEntities(owner,
                owner.getBoundingBox().expandTowards(to.subtract(from)).inflate(1.0),
                e -> e instanceof LivingEntity && e.isAlive())) {
            // A 0.3 margin makes small mobs easier to hit; clip gives the first point where the
            // ray enters the box.
            Optional<Vec3> hit = e.getBoundingBox().inflate(0.3).clip(from, to);
            if (hit.isPresent() && from.distanceToSqr(hit.get()) < best) {
                best = from.distanceToSqr(hit.get());
                seen = e;
            }
        }
        // Block hit under the same 16-block reach, ignoring fluids.
        HitResult block = owner.pick(16.0, 1.0f, false);
        boolean blockHit = block instanceof BlockHitResult b && block.getType() != HitResult.Type.MISS;
        // The creature wins unless a block is nearer; both distances are squared, so they compare
        // directly.
        if (seen != null && (!blockHit || best <= from.distanceToSqr(block.getLocation()))) {
            // A question about herself gets its own line.
            if (seen == endy) {
                bond(endy, "chat_what_me", 1L);
                return;
            }
            // Per-type key from the entity type path.
            String key = "see_" + BuiltInRegistries.ENTITY_TYPE.getKey(seen.getType()).getPath();
            // the exact one if we know it, else a general one for creatures
            bond(endy, Situations.has(key) ? key : "chat_what_creature", 1L);
        } else if (blockHit) {
            BlockPos pos = ((BlockHitResult) block).getBlockPos();
            Block hitBlock = owner.level().getBlockState(pos).getBlock();
            // a block with a line of its own
            String key = placeKey(BuiltInRegistries.BLOCK.getKey(hitBlock).getPath(), hitBlock);
            if (key != null && Situations.has(key)) {
                bond(endy, key, 1L);
            } else {
                // now and then, a word about the biome there
                String biome = owner.level().getBiome(pos).unwrapKey()
                        .map(k -> "biome_" + k.identifier().getPath())
                        .orElse("");
                // One time in three she talks about the biome when it has lines.
                bond(endy, Situations.has(biome) && endy.getRandom().nextInt(3) == 0
                        ? biome : "chat_what_block", 1L);
            }
        } else {
            // Nothing within 16 blocks: she talks about the sky.
            bond(endy, "chat_what_sky", 1L);
        }
    }

    /** Stores a memory once, if its situation exists. */
    public static void remember(FEnderman endy, String memory) {
        // A memory may carry a detail after '|'; only the part before it must be a known
        // situation.
        if (endy.level() instanceof ServerLevel level && Situations.has(memory.split("\\|", 2)[0])) {
            // PutIfAbsent keeps the first time a memory was made; the value is an overworld clock
            // tick.
            endy.getEndyEvents().memories.putIfAbsent(memory, level.getOverworldClockTime());
        }
    }

    /** Remembers only what happened near him. */
    public static void witness(Player player, String memory) {
        // The memory counts only when she was within hearing range.
        FEnderman endy = endyOf(player);
        if (endy != null && near(endy, player)) remember(endy, memory);
    }

    /** Counts repeats of the same chain inside the window. */
    private static int count(State s, String chain, long now, long window) {
        Long last = s.chainLast.get(chain);
        // A repeat inside the window continues the chain; a longer pause or a clock rollback
        // restarts at 1. With a 6000-tick window, a step at 1000 followed by one at 4000
        // continues, one at 8000 restarts.
        int n = last != null && now - last <= window && now >= last
                ? s.chainCount.getOrDefault(chain, 0) + 1 : 1;
        s.chainCount.put(chain, n);
        s.chainLast.put(chain, now);
        return n;
    }

    /** Posts the event for the first repeats, then the chain line, stepping up with each repeat. */
    public static void postRepeatable(Player player, String event, String chain, int before, long window, long minGap,
                                      @Nullable String memory) {
        // Nothing for a player without a live Endy.
        FEnderman endy = endyOf(player);
        if (endy == null) return;
        State s = endy.getEndyEvents();
        long now = endy.level().getGameTime();
        // `before` is the number of repeats that still use the event itself
        Long last = s.lastPosted.get(event + "|count");
        // A minGap shorter than the time since the last counted repeat skips this one entirely,
        // without counting it.
        if (minGap > 0L && last != null && now - last < minGap && now >= last) return;
        // The counting timer has its own key so it does not clash with post's stamps.
        s.lastPosted.put(event + "|count", now);
        int n = count(s, chain, now, window);
        // With before 2, repeats 1 and 2 post the event, repeat 3 posts the chain at step 0,
        // repeat 4 at step 1, capped at step 4.
        if (n <= before) post(player, event, 0, null, memory, 0L);
        else post(player, chain, Math.min(n - before - 1, 4), null, memory, 0L);
    }

    /** Number of language lessons. */
    public static int courseCount() {
        // One lesson per line of the language_lesson situation; 0 when it is missing.
        Situations.Situation s = Situations.get("language_lesson");
        return s == null ? 0 : s.lines().size();
    }

    /**
     * The language course: an intro, an explanation after the fifth lesson, and one
     * lesson every {@code EndrinaSettings.courseEveryTicks()} ticks.
     */
    private static boolean teachCourse(ServerLevel level, FEnderman endy, State s, Player owner, int trust, long now) {
        // No course without lessons, below LESSON_TRUST, before her first words are done, during a
        // heart talk's afterglow, or right after her first words end.
        int total = courseCount();
        if (total == 0 || trust < LESSON_TRUST
                || !endy.firstWords.done || HeartTalks.afterglow(owner)
                || endy.firstWords.justEnded(level.getGameTime())) return false;
        // the very first start waits a while before the intro
        if (endy.courseSpecial == 0 && endy.nextCourseAt == 0L) {
            // The first call only sets the due time, so the intro comes COURSE_FIRST_DELAY ticks
            // later.
            endy.nextCourseAt = now + COURSE_FIRST_DELAY;
            return false;
        }
        // not yet due; a due time more than one interval ahead is ignored
        if (endy.nextCourseAt > 0L && now < endy.nextCourseAt
                && now >= endy.nextCourseAt - EndrinaSettings.courseEveryTicks()) return false;
        int step = 0;
        // One-based number of the next lesson.
        int next = endy.courseProgress + 1;
        String key;
        // CourseSpecial 0 means intro pending, 1 explanation pending, 2 both done.
        if (endy.courseSpecial == 0) {
            key = "course_intro";
        } else if (endy.courseProgress == COURSE_EXPLAIN_AFTER && endy.courseSpecial == 1) {
            key = "course_explain";
        } else if (next <= total) {
            // Each lesson has its own minimum trust; below it nothing is taught yet.
            if (trust < Situations.get("language_lesson").lines().get(next - 1).minTrust()) return false;
            key = "language_lesson";
            // Steps from 1000 up carry the zero-based lesson index, so lesson 1 is step 1000.
            step = 1000 + next - 1;
        } else {
            // all lessons done: repeat a random one
            key = "language_lesson";
            // After the last lesson a random one is repeated.
            step = 1000 + endy.getRandom().nextInt(total);
        }
        // lessons carry their number
        String number = key.equals("language_lesson") ? "#" + (step - 1000 + 1) : null;
        chatNext = true;
        // Forced, so sleep and first-words silence do not stop it; it expires after 100 ticks.
        if (!say(level, endy, s, owner, new Pending(key, step, number, null, now + 100L, -1, null, -1, true), 0L,
                trust)) {
            chatNext = false;
            return false;
        }
        // Next lesson one interval after this one.
        endy.nextCourseAt = now + EndrinaSettings.courseEveryTicks();
        // lesson #67 is the hidden rickroll
        if (owner instanceof ServerPlayer sp && key.equals("language_lesson") && step == 1000 + RICKROLL_COURSE - 1)
            FEnderman.award(level, sp, "rickrolled");
        // Every course line said awards this advancement.
        if (owner instanceof ServerPlayer friend) FEnderman.award(level, friend, "stranger_to_friend");

        if (key.equals("course_intro")) {
            endy.courseSpecial = 1;
            // Due at once, so the first lesson follows as soon as she is free after the intro.
            endy.nextCourseAt = now;
        } else if (key.equals("course_explain")) {
            endy.courseSpecial = 2;
        } else if (next <= total) {
            // Progress advances only when a lesson is actually spoken.
            endy.courseProgress = next;
            if (owner instanceof ServerPlayer learner) {
                if (next >= total) FEnderman.awardCriterion(level, learner, "endys_everything", "courses");
                // the last lesson is credited later by finishCourses
                if (next < total) FEnderman.awardCourses(level, learner, next);
                else {
                    FEnderman.awardCourses(level, learner, total - 1);
                    s.courseAwardAfter = total;
                }
            }
        }
        return true;
    }

    /** Credits the held-back lessons; after the whole course, hands over the books. */
    private static void finishCourses(ServerLevel level, State s, ServerPlayer sp) {
        // Cleared before crediting, so the credit runs once even though stopSpeech and blipTick
        // both call this.
        int done = s.courseAwardAfter;
        s.courseAwardAfter = 0;
        FEnderman.awardCourses(level, sp, done);
        // Only after the whole course do the books come.
        if (done >= courseCount()) {
            Phrasebook.give(sp);
            // The fluent secret book is given once, and only if she has revealed secrets.
            if (SecretBook.count(s.said) > 0 && !s.said.containsKey("flag:secret_book_fluent")) {
                s.said.put("flag:secret_book_fluent", level.getOverworldClockTime());
                SecretBook.give(sp, s.said, "Endrina");
                post(sp, "secret_book", 1L);
            }
        }
    }

    /** The player asked for a lesson by number: repeat it if learned, otherwise refuse. */
    public static void requestCourse(ServerLevel level, FEnderman endy, int number) {
        Player owner = endy.getOwnerPlayer();
        if (owner == null || courseCount() == 0) return;
        State s = endy.getEndyEvents();
        long now = level.getGameTime();
        Pending p;
        // Only learned lessons can be repeated; number 0, negatives and later lessons are refused.
        if (number >= 1 && number <= endy.courseProgress) {
            p = new Pending("language_lesson", 1000 + number - 1, "#" + number, null, now + 100L, -1, null, -1,
                    true);
            // lesson #67 is the hidden rickroll
            if (number == RICKROLL_COURSE && owner instanceof ServerPlayer sp)
                FEnderman.award(level, sp, "rickrolled");
        } else {
            // Describes her progress for the refusal line.
            String current = endy.courseProgress == 0 ? "the very first one"
                    : "course " + endy.courseProgress;
            // The detail "course 12|course 5" fills {asked} and {current} in say.
            p = new Pending("course_refuse", 0, "course " + number + "|" + current, null, now + 100L, -1, null, -1,
                    true);
        }
        chatNext = true;
        // On failure the chat flag is cleared so it does not carry over to another line.
        if (!say(level, endy, s, owner, p, 0L, endy.getTrust())) chatNext = false;
    }

    /** Speaks a specific line right now; returns whether it was said. */
    public static boolean sayNow(ServerLevel level, FEnderman endy, String key, int step) {
        Player owner = endy.getOwnerPlayer();
        // Unknown keys are not spoken.
        if (owner == null || !Situations.has(key)) return false;
        State s = endy.getEndyEvents();
        // what the line can aim at, if anything
        Situations.Situation situation = Situations.get(key);
        int speaker = -1;   // reply lines are spoken by the other enderman
        int subject = -1;
        // Ender and reply lines need another enderman: the nearest visible wild one within 16
        // blocks.
        if (situation != null && (situation.ender() || situation.reply())) {
            Entity other = nearestEnderer(level, endy, 16.0);
            if (other != null) {
                subject = other.getId();
                // Reply lines are spoken by the other enderman, who becomes both subject and
                // speaker.
                speaker = situation.reply() ? other.getId() : -1;
            } else if (situation.reply()) {
                return false;   // no one to answer
            }
        }
        // Forced and spoken at once, bypassing the queue; it expires after 100 ticks.
        return say(level, endy, s, owner,
                new Pending(key, step, null, null, level.getGameTime() + 100L, subject, null, speaker, true),
                0L, endy.getTrust());
    }

    /** Stats → events, each tied to a line or a memory. */
    public static void onStat(ServerPlayer player, Stat<?> stat) {
        // Wild endermen react to every player's statistics, owner or not.
        WildReactManager.onStat(player, stat);
        // the rest only for a player who has an enderman
        if (endyOf(player) == null) return;
        // Item use covers eating, placing and special items.
        if (stat.getType() == Stats.ITEM_USED && stat.getValue() instanceof Item item) {
            if (item == Items.CHORUS_FRUIT) {
                post(player, "chorus_teleport", 1200L);
            } else if (item == Items.BONE_MEAL) {
                post(player, "farm_bone_meal", 3600L);
            } else if (item == Items.EGG || item == Items.BLUE_EGG || item == Items.BROWN_EGG) {
                post(player, "farm_egg", 3600L);
            } else if (item == Items.MAP) {
                post(player, "explore_map", 6000L);
            } else if (item == Items.ENDER_PEARL) {
                post(player, "ender_pearl", 2400L);
            } else if (item == Items.TOTEM_OF_UNDYING) {
                post(player, "totem_used", 0, null, "mem_totem", 0L);
            } else if (item == Items.WATER_BUCKET) {
                // water is not placed in the Nether
                if (player.level().dimension() != Level.NETHER) onPlace(player, "place_water", "Water");
            } else if (item == Items.LAVA_BUCKET) {
                onPlace(player, "place_lava", "Lava");
            } else if (item instanceof BlockItem blockItem) {
                onBlockPlaced(player);
                Block block = blockItem.getBlock();
                String key = placeKey(BuiltInRegistries.BLOCK.getKey(block).getPath(), block);
                if (key != null) onPlace(player, key, block.getName().getString());
            } else if (new ItemStack(item).has(DataComponents.FOOD)) {
                // eating while in danger gets its own line
                if (player.level() instanceof ServerLevel sl && inDanger(sl, player)) {
                    boolean golden = item == Items.GOLDEN_APPLE || item == Items.ENCHANTED_GOLDEN_APPLE;
                    post(player, golden ? "danger_eat_golden" : "danger_eat", 200L);
                } else {
                    // A 20-tick minimal gap, with all eating lines sharing the eat_food timer.
                    post(player, eatKey(item), 20L);
                }
            }
        } else if (stat.getType() == Stats.ITEM_PICKED_UP && stat.getValue() instanceof Item pickedItem) {
            onPickedUp(player, pickedItem);
        } else if (stat.getType() == Stats.ITEM_CRAFTED && stat.getValue() instanceof Item craftedItem) {
            onCraft(player, craftedItem);
        } else if (stat.getType() == Stats.ITEM_BROKEN && stat.getValue() instanceof Item brokenItem) {
            // The broken item's name fills {item}.
            post(player, "item_broken", 0, new ItemStack(brokenItem).getHoverName().getString(), null, 0L);
        } else if (stat.getType() == Stats.CUSTOM && stat.getValue() instanceof Identifier id) {
            if (id.equals(Stats.RAID_TRIGGER)) {
                // The first raid is remembered if she is near.
                post(player, "raid_start", 0, null, "mem_first_raid", 1200L);
            } else if (id.equals(Stats.RAID_WIN)) {
                post(player, "raid_won", 0, null, null, 1200L);
            } else if (id.equals(Stats.BELL_RING)) {
                post(player, "bell_ring", 1200L);
            } else if (id.equals(Stats.PLAY_NOTEBLOCK) || id.equals(Stats.TUNE_NOTEBLOCK)) {
                post(player, "note_block", 1200L);
            } else if (id.equals(Stats.DAMAGE_BLOCKED_BY_SHIELD)) {
                post(player, "shield_block", 1200L);
            } else if (id.equals(Stats.PLAY_RECORD)) {
                onMusic(player);
            } else if (id.equals(Stats.ENCHANT_ITEM)) {
                post(player, "enchant", 0, null, "mem_first_enchant", 1200L);
            } else if (id.equals(Stats.TRADED_WITH_VILLAGER)) {
                post(player, "trade", 0, null, "mem_first_trade", 2400L);
            } else if (id.equals(Stats.FISH_CAUGHT)) {
                // Stamps the catch; an item picked up within 100 ticks counts as what was caught.
                endyOf(player).getEndyEvents().fishedAt = player.level().getGameTime();
            } else if (id.equals(Stats.INTERACT_WITH_BREWINGSTAND)) {
                post(player, "brew", 6000L);
            } else if (id.equals(Stats.JUMP) && player.isSprinting()) {
                // Sprint jumps feed watchRunning's jump stage.
                endyOf(player).getEndyEvents().sprintJumps++;
            } else if (id.equals(Stats.EAT_CAKE_SLICE)) {
                post(player, "eat_cake", 1200L);
            }
        }
    }

    /** Advancements that have a line of their own. */
    private static final Map<String, String> FAMOUS_ADVANCEMENTS = Map.ofEntries(
        Map.entry("story/mine_diamond",       "adv_diamonds"),
        Map.entry("story/enter_the_nether",   "adv_nether_portal"),
        Map.entry("story/enter_the_end",      "adv_end_portal"),
        Map.entry("story/cure_zombie_villager","adv_cure_zombie"),
        Map.entry("story/lava_bucket",        "adv_hot_stuff"),
        Map.entry("adventure/kill_a_mob",     "adv_monster_hunter"),
        Map.entry("adventure/sniper_duel",    "adv_sniper"),
        Map.entry("adventure/totem_of_undying","adv_totem"),
        Map.entry("adventure/adventuring_time","adv_adventuring_time"),
        Map.entry("end/elytra",               "adv_elytra"),
        Map.entry("nether/create_beacon",     "adv_beacon"),
        Map.entry("nether/netherite_armor",    "adv_netherite"),
        Map.entry("nether/summon_wither",     "adv_wither"),
        Map.entry("husbandry/balanced_diet",  "adv_balanced_diet"),
        Map.entry("husbandry/bred_all_animals","adv_two_by_two"));
    /**
     * Chance that an item's own food line is preferred over its group line.
     */
    private static final float OWN_FOOD_LINES = 0.6f;
    /**
     * Kill lines for bosses keep at least this gap.
     */
    private static final long BOSS_GAP = 1200L;
    /**
     * Gap between armor lines, on the shared armor timer.
     */
    public static final long ARMOR_GAP = 600L;
    /**
     * The same armor item put on again within this many ticks is passed over.
     */
    public static final long ARMOR_SAME_ITEM = 12000L;
    /**
     * Ray length for spotting her through a spyglass.
     */
    public static final double SPYGLASS_RANGE = 64.0;
    /**
     * Beyond this distance a spyglass look at her gets the far line.
     */
    public static final double SPYGLASS_FAR = 20.0;
    /**
     * Checks of scoping before watchSpyglass comments.
     */
    public static final int SPYGLASS_SECONDS = 2;
    /**
     * Gap between spyglass lines.
     */
    public static final long SPYGLASS_GAP = 1200L;
    /**
     * Sprinting checks before run_sprint.
     */
    public static final int SPRINT_SECONDS = 4;
    /**
     * Sprint jumps before run_sprint_jump.
     */
    public static final int SPRINT_JUMPS = 5;
    /**
     * Blocks of sprinting in one streak before run_far.
     */
    public static final double RUN_FAR = 300.0;
    /**
     * Checks without sprinting that end a streak.
     */
    public static final int RUN_STOP_SECONDS = 4;
    /**
     * Gap for each running line.
     */
    public static final long RUN_GAP = 2400L;
    private static final String CATCH_UP_KEY = "count:catch_up";
    /**
     * Gap between bump lines.
     */
    private static final long BUMP_GAP = 400L;
    /**
     * A bump within this many ticks of the last counts as bump_again.
     */
    private static final long BUMP_AGAIN = 800L;
    /**
     * One timer shared by every place line, scaled by the settings.
     */
    private static final long PLACE_ANY_GAP = 400L;
    /**
     * Gap for the broad placement families, which would otherwise come up constantly.
     */
    private static final long PLACE_FAMILY_GAP = 6000L;
    /**
     * Seconds of staring before the first stare line.
     */
    public static final int STARE_SECONDS = 3;
    /**
     * Seconds of a chest stare below trust 75 before she slaps.
     */
    public static final int SLAP_AFTER_SECONDS = 8;
    /**
     * Trust from which a chest stare is fine.
     */
    public static final int STARE_OK_TRUST = 75;
    /**
     * Seconds of staring at her face before she blushes or complains.
     */
    public static final int BLUSH_SECONDS = 8;
    /**
     * Trust needed for the blush rather than the complaint.
     */
    public static final int BLUSH_TRUST = 25;
    /**
     * Seconds of face staring after which averting turns embarrassed.
     */
    public static final int EMBARRASSED_SECONDS = 15;
    /**
     * Seconds of a face stare while she eats before she blushes.
     */
    public static final int EAT_WATCHED_SECONDS = 2;
    private static final long EXTRA_GAP = 3600L;
    /**
     * Checks spent near the owner before a stranger becomes a friend; one per 20 ticks, so 48000
     * game ticks.
     */
    public static final int FRIEND_SECONDS = 2400;
    /**
     * Range around her in which other players are noticed.
     */
    public static final double PEOPLE_RANGE = 16.0;
    /**
     * A non-friend this close makes her shy.
     */
    public static final double SHY_RANGE = 12.0;
    /**
     * A player is greeted again only after this many ticks.
     */
    private static final long PEOPLE_GAP = 12000L;
    /**
     * Prefix of the per-player time counters kept in said.
     */
    private static final String TIME = "mp_time:";
    /**
     * Prefix of the friend flags in said.
     */
    private static final String FRIEND = "mp_friend:";
    /**
     * Prefix of the dislike flags in said.
     */
    private static final String DISLIKE = "mp_dislike:";
    /**
     * Ticks after a login during which only welcome_back, pain and danger get through.
     */
    private static final long JOIN_QUIET = 400L;
    /**
     * Least pause after busyUntil before the next queued line.
     */
    private static final long MIN_GAP = 60L;
    /**
     * A place is announced again only after this many ticks.
     */
    private static final long PLACE_AGAIN_TICKS = 24000L;
    /**
     * Checks on one vehicle before ride_long.
     */
    public static final int RIDE_LONG_SECONDS = 120;
    /**
     * Blocks ridden on one vehicle before ride_far.
     */
    public static final double RIDE_FAR = 300.0;
    /**
     * Blocks per check that count as a fast ride.
     */
    public static final double RIDE_FAST = 9.0;
    /**
     * Ride jumps before ride_jump.
     */
    public static final int RIDE_JUMPS = 3;
    /**
     * Gap for the ride milestones, on the shared ride timer.
     */
    public static final long RIDE_GAP = 2400L;
    /** Two minutes, in ticks. */
    public static final long AFK_TICKS = 2400L;

    /**
     * Item path to food group name.
     */
    private static final Map<String, String> FOOD_GROUPS = new HashMap<>();
    static {
        // In each row the first entry names the group and the rest are item paths.
        String[][] groups = {
                {"meat", "cooked_beef", "cooked_porkchop", "cooked_chicken", "cooked_mutton", "cooked_rabbit"},
                {"raw_meat", "beef", "porkchop", "chicken", "mutton", "rabbit"},
                {"fish", "cod", "salmon", "cooked_cod", "cooked_salmon", "tropical_fish"},
                {"baked", "bread", "baked_potato"},
                {"sweets", "cookie", "pumpkin_pie", "cake"},
                {"fruit", "apple", "sweet_berries", "glow_berries", "melon_slice"},
                {"veg", "carrot", "potato", "beetroot"},
                {"stew", "mushroom_stew", "rabbit_stew", "beetroot_soup", "suspicious_stew"},
                {"golden", "golden_apple", "enchanted_golden_apple", "golden_carrot"},
                {"weird", "spider_eye", "poisonous_potato", "pufferfish", "rotten_flesh"},
                {"honey", "honey_bottle"},
                {"kelp", "dried_kelp"}
        };
        // Starts at index 1 so the group name itself is not mapped.
        for (String[] g : groups) for (int i = 1; i < g.length; i++) FOOD_GROUPS.put(g[i], g[0]);
    }

    @Nullable public static String foodGroup(Item item) {
        // Only the path is looked up, so the namespace is ignored.
        return FOOD_GROUPS.get(BuiltInRegistries.ITEM.getKey(item).getPath());
    }

    /** A stat milestone with its steps. */
    /** A statistic milestone: the statistics summed up, the thresholds she comments on and the unit of the detail. */
    /** [statKey, stat ids, step thresholds, unit word] */
    private record Milestone(String key, String[] stats, long[] steps, String unit) {}

    /** The statistic milestones she watches. */
    private static final Milestone[] MILESTONES = {
            new Milestone("stat_walk", new String[]{"walk_one_cm", "sprint_one_cm"}, new long[]{100_000, 1_000_000, 10_000_000}, "km"),
            new Milestone("stat_swim", new String[]{"swim_one_cm"}, new long[]{100_000, 1_000_000}, "km"),
            new Milestone("stat_fly", new String[]{"aviate_one_cm"}, new long[]{100_000, 1_000_000, 10_000_000}, "km"),
            new Milestone("stat_ride", new String[]{"boat_one_cm", "horse_one_cm"}, new long[]{100_000, 1_000_000}, "km"),
            new Milestone("stat_play_time", new String[]{"play_time"}, new long[]{720_000, 3_600_000, 7_200_000}, "hours"),
            new Milestone("stat_sleep", new String[]{"sleep_in_bed"}, new long[]{10, 50, 100}, ""),
            new Milestone("stat_days_alive", new String[]{"time_since_death"}, new long[]{168_000, 720_000}, "days"),
            new Milestone("stat_mob_kills", new String[]{"mob_kills"}, new long[]{100, 500, 1000}, ""),
            new Milestone("stat_damage", new String[]{"damage_taken"}, new long[]{2000, 10000, 20000}, "hearts"),
            new Milestone("stat_deaths", new String[]{"deaths"}, new long[]{10, 50, 100}, ""),
            new Milestone("stat_jumps", new String[]{"jump"}, new long[]{1000, 10000, 100000}, ""),
            new Milestone("stat_sneak", new String[]{"sneak_time"}, new long[]{72_000, 720_000}, "hours"),
            new Milestone("stat_chests", new String[]{"open_chest"}, new long[]{100, 1000}, ""),
            new Milestone("stat_drops", new String[]{"drop"}, new long[]{500, 5000}, "")
    };

    /** Custom statistics looked up so far; a null value marks one missing in this version. */
    private static final Map<String, Stat<Identifier>> CUSTOM_STATS = new HashMap<>();

    /** Kill keys that get a longer gap between their lines. */
    private static final Set<String> BOSSES = Set.of(
            "ender_dragon", "wither", "warden", "elder_guardian");

    /**
     * Last words of item ids that count as gear for the crafting lines.
     */
    private static final Set<String> GEAR = Set.of(
            "sword", "pickaxe", "axe", "shovel", "hoe", "spear",
            "helmet", "chestplate", "leggings", "boots");

    /**
     * Crafted item path to its crafting line key.
     */
    private static final Map<String, String> CRAFTS = new HashMap<>();
    static {
        String[][] map = {
                {"bow", "craft_bow"}, {"crossbow", "craft_bow"}, {"arrow", "craft_bow"}, {"spectral_arrow", "craft_bow"},
                {"shield", "craft_shield"}, {"mace", "craft_mace"},
                {"ender_chest", "craft_ender_chest"}, {"beacon", "craft_beacon"}, {"ender_eye", "craft_ender_eye"},
                {"golden_apple", "craft_golden_apple"}, {"golden_carrot", "craft_golden_apple"},
                {"cake", "craft_cake"}, {"cookie", "craft_cake"}, {"pumpkin_pie", "craft_cake"},
                {"firework_rocket", "craft_firework"}, {"firework_star", "craft_firework"},
                {"map", "craft_map"}, {"compass", "craft_map"}, {"clock", "craft_map"},
                {"spyglass", "craft_map"}, {"recovery_compass", "craft_map"}, {"decorated_pot", "craft_decorated_pot"}
        };
        // Each pair maps an item path to its key.
        for (String[] m : map) CRAFTS.put(m[0], m[1]);
    }

    /** Game time at which each player last took from a furnace. */
    private static final Map<UUID, Long> TAKING_FROM_FURNACE = new HashMap<>();

    /** The armor slots she watches; index i matches the per-slot arrays in watchArmor. */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /** The catch-up counts she announces. */
    private static final long[] CATCH_UP_COUNTS = {
            10, 20, 30, 40, 50, 75, 100, 150, 200, 250, 300, 400, 500, 600, 750,
            900, 999, 1000, 1250, 1500, 2000, 2500, 3000, 4000, 5000, 6000, 7500,
            9000, 9999, 10000, 12500, 15000, 20000, 25000, 30000, 40000, 50000,
            60000, 75000, 90000, 99999, 100000
    };

    /**
     * Broad placement families that get PLACE_FAMILY_GAP.
     */
    private static final Set<String> PLACE_FAMILIES = Set.of(
            "place_stairs_slabs", "place_stone", "place_copper", "place_colored",
            "place_wood", "place_fences", "place_coral", "place_banner",
            "place_leaves", "place_ore");

    /// Exact-item placement reactions, checked before the suffix/keyword rules. A value of `""`
    /// marks the item as deliberately not reacted to; an absent entry means no exact override.
    private static final Map<String, String> PLACE_EXACT = new HashMap<>();
    static {
        // Workstations and special blocks each get a place line named after the block.
        for (String k : new String[]{"crafting_table", "furnace", "smoker", "blast_furnace",
                "enchanting_table", "brewing_stand", "stonecutter", "loom", "smithing_table",
                "grindstone", "cartography_table", "fletching_table", "composter", "lectern",
                "crafter", "beacon", "conduit", "respawn_anchor", "lodestone", "bell", "jukebox",
                "note_block", "barrel", "ender_chest", "hopper", "tnt", "dragon_egg"})
            PLACE_EXACT.put(k, "place_" + k);
        for (String k : new String[]{"anvil", "chipped_anvil", "damaged_anvil"}) PLACE_EXACT.put(k, "place_anvil");
        for (String k : new String[]{"piston", "sticky_piston"}) PLACE_EXACT.put(k, "place_piston");
        for (String k : new String[]{"redstone_wire", "lever", "repeater", "comparator", "redstone_torch",
                "observer", "dispenser", "dropper", "daylight_detector", "target",
                "redstone_block", "tripwire_hook", "tripwire"}) PLACE_EXACT.put(k, "place_redstone");
        for (String k : new String[]{"torch", "soul_torch", "copper_torch"}) PLACE_EXACT.put(k, "place_torch");
        for (String k : new String[]{"glowstone", "sea_lantern", "shroomlight", "jack_o_lantern",
                "end_rod", "redstone_lamp"}) PLACE_EXACT.put(k, "place_light_block");
        for (String k : new String[]{"campfire", "soul_campfire"}) PLACE_EXACT.put(k, "place_campfire");
        for (String k : new String[]{"beehive", "bee_nest"}) PLACE_EXACT.put(k, "place_beehive");
        for (String k : new String[]{"iron_block", "gold_block", "emerald_block", "diamond_block", "netherite_block"})
            PLACE_EXACT.put(k, "place_precious_block");
        for (String k : new String[]{"mangrove_propagule", "azalea", "flowering_azalea"}) PLACE_EXACT.put(k, "place_sapling");
        for (String k : new String[]{"sweet_berry_bush", "nether_wart", "cocoa", "sugar_cane", "bamboo_sapling", "pitcher_crop"})
            PLACE_EXACT.put(k, "place_crops");
        PLACE_EXACT.put("bamboo_block", "place_wood");
        PLACE_EXACT.put("ancient_debris", "place_ore");
        // An empty value stops mushroom_stem from reaching the _stem rule and being taken for
        // wood.
        PLACE_EXACT.put("mushroom_stem", "");
    }

    /// Keywords that mean "stone/rock" for `place_stone`.
    private static final String[] STONE_WORDS = {
            "stone", "brick", "deepslate", "cobble", "andesite", "diorite", "granite", "tuff",
            "blackstone", "basalt", "calcite", "prismarine", "quartz", "obsidian", "smooth_",
            "polished_", "chiseled_", "cut_", "dripstone", "mud", "resin"
    };

    /** Topic situations for idle talk; one of them is offered per idle beat. */
    private static final String[] IDLE_TOPICS = {"idle_past", "idle_us", "idle_joke", "idle_thought", "idle_wonder"};

    /** Item ids that count as a proper fish catch. */
    private static final Set<String> FISH_ITEMS = Set.of("cod", "salmon", "pufferfish", "tropical_fish");
    /** Item ids that count as a treasure catch. */
    private static final Set<String> FISH_TREASURE = Set.of(
            "bow", "enchanted_book", "fishing_rod", "name_tag", "nautilus_shell", "saddle");

    /** Game tick of each player's last smithing table action. */
    private static final Map<UUID, Long> TAKING_FROM_SMITHING = new HashMap<>();

    /**
     * Concurrent, as joins may be reported off the server thread; presence alone marks a login not
     * yet handled by tick, the value is unused.
     */
    private static final Map<UUID, Long> JOINED = new ConcurrentHashMap<>();

    /** Moon line keys, indexed by day % 8. */
    private static final String[] MOON = {
            "full_moon", "moon_waning_gibbous", "moon_last_quarter", "moon_waning_crescent",
            "moon_new", "moon_waxing_crescent", "moon_first_quarter", "moon_waxing_gibbous"
    };

    /** Biome id to situation key. */
    static final Map<String, String> BIOMES = new HashMap<>();
    static {
        // Biome path to situation suffix; related biomes share one.
        String[][] map = {
                {"plains", "plains"}, {"sunflower_plains", "plains"},
                {"forest", "forest"}, {"flower_forest", "forest"},
                {"birch_forest", "birch_forest"}, {"old_growth_birch_forest", "birch_forest"},
                {"dark_forest", "dark_forest"},
                {"jungle", "jungle"}, {"sparse_jungle", "jungle"}, {"bamboo_jungle", "jungle"},
                {"taiga", "taiga"}, {"old_growth_pine_taiga", "taiga"}, {"old_growth_spruce_taiga", "taiga"},
                {"snowy_taiga", "taiga"}, {"snowy_plains", "snowy_plains"}, {"ice_spikes", "ice_spikes"},
                {"desert", "desert"},
                {"savanna", "savanna"}, {"savanna_plateau", "savanna"}, {"windswept_savanna", "savanna"},
                {"badlands", "badlands"}, {"eroded_badlands", "badlands"}, {"wooded_badlands", "badlands"},
                {"swamp", "swamp"}, {"mangrove_swamp", "mangrove_swamp"}, {"mushroom_fields", "mushroom_fields"},
                {"ocean", "ocean"}, {"deep_ocean", "ocean"}, {"warm_ocean", "ocean"}, {"lukewarm_ocean", "ocean"},
                {"deep_lukewarm_ocean", "ocean"}, {"cold_ocean", "ocean"}, {"deep_cold_ocean", "ocean"},
                {"frozen_ocean", "ocean"}, {"deep_frozen_ocean", "ocean"},
                {"beach", "beach"}, {"snowy_beach", "beach"}, {"stony_shore", "stony_shore"},
                {"jagged_peaks", "mountains"}, {"frozen_peaks", "mountains"}, {"stony_peaks", "mountains"},
                {"snowy_slopes", "mountains"}, {"grove", "mountains"}, {"windswept_hills", "mountains"},
                {"windswept_gravelly_hills", "mountains"}, {"windswept_forest", "mountains"},
                {"meadow", "meadow"}, {"cherry_grove", "cherry_grove"}, {"pale_garden", "pale_garden"},
                {"dappled_forest", "dappled_forest"}, {"lush_caves", "lush_caves"}, {"deep_dark", "deep_dark"},
                {"dripstone_caves", "dripstone_caves"}, {"sulfur_caves", "sulfur_caves"},
                {"river", "river"}, {"frozen_river", "river"},
                {"nether_wastes", "nether_wastes"}, {"crimson_forest", "crimson_forest"},
                {"warped_forest", "warped_forest"}, {"soul_sand_valley", "soul_sand_valley"},
                {"basalt_deltas", "basalt_deltas"}, {"the_end", "the_end"}, {"end_highlands", "end_highlands"},
                {"end_midlands", "end_midlands"}, {"small_end_islands", "small_end_islands"},
                {"end_barrens", "end_barrens"}
        };
        // Keys carry the full biome id and values the biome_ prefix.
        for (String[] m : map) BIOMES.put("minecraft:" + m[0], "biome_" + m[1]);
    }

    /** Each entry: the line key posted when the effect is gained, and the mob effect id. */
    private static final String[][] EFFECTS = {
            {"poisoned", "poison"}, {"withered", "wither"},
            {"effect_night_vision", "night_vision"}, {"effect_invisibility", "invisibility"},
            {"effect_fire_resistance", "fire_resistance"}, {"effect_water_breathing", "water_breathing"},
            {"effect_slow_falling", "slow_falling"}, {"effect_nausea", "nausea"},
            {"effect_hunger", "hunger"}, {"effect_regeneration", "regeneration"},
            {"effect_absorption", "absorption"}, {"effect_speed", "speed"},
            {"effect_strength", "strength"}, {"effect_haste", "haste"},
            {"effect_jump_boost", "jump_boost"}, {"effect_resistance", "resistance"},
            {"effect_weakness", "weakness"}, {"effect_slowness", "slowness"},
            {"effect_mining_fatigue", "mining_fatigue"}, {"effect_blindness", "blindness"},
            {"effect_darkness", "darkness"}, {"effect_levitation", "levitation"},
            {"effect_glowing", "glowing"}, {"effect_luck", "luck"}, {"effect_unluck", "unluck"},
            {"effect_conduit_power", "conduit_power"}, {"effect_dolphins_grace", "dolphins_grace"},
            {"effect_health_boost", "health_boost"},
            {"effect_bad_omen", "bad_omen"}, {"effect_hero_of_the_village", "hero_of_the_village"},
            {"effect_raid_omen", "raid_omen"}, {"effect_trial_omen", "trial_omen"},
            {"effect_wind_charged", "wind_charged"}, {"effect_weaving", "weaving"},
            {"effect_oozing", "oozing"}, {"effect_infested", "infested"},
            {"effect_ender_tongue", "friendlyenderman:ender_tongue"}
    };

    /** Entity type paths that watchDanger looks for around the owner. */
    private static final Set<String> BOSS_IDS = Set.of("warden", "wither", "ender_dragon");

    /**
     * Resource key of the abandoned camp structure, compared in structureAt.
     */
    private static final ResourceKey<Structure> ABANDONED_CAMP =
            ResourceKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace("abandoned_camp"));

    static {
        // Warns once at class load when no situations are loaded, since every line would then be
        // dropped.
        if (Situations.all().isEmpty())
            FriendlyEnderman.LOGGER.warn("Endrina has no lines: is endrina_situations.json in data/friendlyenderman?");
    }

    public static String fedKey(ItemStack stack) {
        // Chorus fruit has its own fed line before the general food rules.
        if (stack.is(Items.CHORUS_FRUIT)) return "fed_chorus";
        return foodKey("fed_", stack.getItem(), "fed_other");
    }

    private static String foodKey(String prefix, Item item, @Nullable String fallback) {
        // The item's own key, e.g. fed_cooked_beef.
        String own = prefix + BuiltInRegistries.ITEM.getKey(item).getPath();
        String group = foodGroup(item);
        // The group key if its situation exists, else the fallback.
        String groupKey = group != null && Situations.has(prefix + group) ? prefix + group : fallback;
        // Only vanilla items may use their own key.
        boolean hasOwn = BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("minecraft")
                && Situations.has(own);
        // Bread with fed_bread known but fed_baked missing gives fed_bread 60 percent of the time
        // and the fallback fed_other otherwise.
        if (hasOwn && (groupKey == null || ThreadLocalRandom.current().nextFloat() < OWN_FOOD_LINES)) return own;
        // Without an own line the group key wins, or the own key if there is no fallback.
        return groupKey != null ? groupKey : own;
    }

    private static @Nullable String foodGroupKey(String id) {
        // Only fed_ and eat_ keys have a food group fallback.
        String prefix = id.startsWith("fed_") ? "fed_" : id.startsWith("eat_") ? "eat_" : null;
        // These eating keys are deliberately left without a group fallback.
        if (prefix == null || id.equals("eat_golden_apple") || id.equals("eat_enchanted_golden_apple")
                || id.equals("eat_rotten_flesh")) return null;
        // Both prefixes are four characters, so substring(4) leaves the item path; eat_cooked_beef
        // gives cooked_beef, then eat_meat.
        Item item = BuiltInRegistries.ITEM.getValue(
                Identifier.withDefaultNamespace(id.substring(4)));
        // Paths that name no item give no fallback.
        if (item == null || item == Items.AIR) return null;
        String group = foodGroup(item);
        // Without a group, fed_ falls back to fed_other and eat_ to eat.
        String key = group != null ? prefix + group : prefix.equals("fed_") ? "fed_other" : "eat";
        // Null when the fallback is the key itself or has no lines.
        return !key.equals(id) && Situations.has(key) ? key : null;
    }

    private static String eatKey(Item item) {
        // Golden apple and rotten flesh always keep their own keys.
        if (item == Items.GOLDEN_APPLE || item == Items.ROTTEN_FLESH)
            return item == Items.GOLDEN_APPLE ? "eat_golden_apple" : "eat_rotten_flesh";
        if (item == Items.ENCHANTED_GOLDEN_APPLE)
            return Situations.has("eat_enchanted_golden_apple") ? "eat_enchanted_golden_apple" : "eat_golden_apple";
        // Everything else goes through the food and group rules, with eat as the fallback.
        return foodKey("eat_", item, "eat");
    }

    public static void onAdvancement(ServerPlayer player, AdvancementHolder advancement) {
        // Wild endermen react to announced vanilla advancements of any player.
        if (advancement.id().getNamespace().equals("minecraft")
                && advancement.value().display().map(d -> d.shouldAnnounceChat()).orElse(false))
            WildReactManager.advancement(player, advancement.id().getPath());
        if (endyOf(player) == null) return;
        final String id = advancement.id().getPath();
        // The dragon kill is handled before the display checks and remembered if she is near.
        if (advancement.id().toString().equals("minecraft:end/kill_dragon")) {
            witness(player, "mem_dragon");
            post(player, "kill_ender_dragon", 0, null, null, 1200);
            return;
        }
        // Only vanilla advancements count, and recipe unlocks never.
        if (!advancement.id().getNamespace().equals("minecraft") || id.startsWith("recipes/")) return;
        advancement.value().display().ifPresent(display -> {
            // Advancements not announced in chat are passed over.
            if (!display.shouldAnnounceChat()) return;
            String title = display.getTitle().getString();
            String famous = FAMOUS_ADVANCEMENTS.get(id);
            if (famous != null) {
                // Famous ones have their own key and no cooldown; the title fills {advancement}.
                post(player, famous, 0, title, null, 1);
            } else if (id.contains("/")) {
                // The rest use their category, e.g. husbandry/plant_seed gives adv_husbandry.
                post(player, "adv_" + id.substring(0, id.indexOf('/')), 0, title, null, 0);
            }
        });
    }

    public static void onBlockBroken(Player player, BlockState state) {
        FEnderman endy = endyOf(player);
        if (endy == null) return;
        State s = endy.getEndyEvents();
        long now = endy.level().getGameTime();
        // Counters reset after a long pause in breaking blocks (or a clock jump backwards)
        if (now - s.lastBreakAt > 6000L || now < s.lastBreakAt) {
            s.logsChopped = 0;
            s.blocksDug = 0;
        }
        s.lastBreakAt = now;

        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        if (state.is(BlockTags.LOGS)) {
            // Logs with poplar in the id get an extra line.
            if (id.contains("poplar")) post(player, "chop_poplar");
            s.logsChopped++;
            // She speaks only at 16, 64 and 256 logs in one session.
            if (s.logsChopped == 16 || s.logsChopped == 64 || s.logsChopped == 256)
                post(player, "chop_wood", 1);
        } else if (state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)) {
            post(player, "harvest");
        } else if (state.is(BlockTags.MINEABLE_WITH_PICKAXE) || state.is(BlockTags.MINEABLE_WITH_SHOVEL)) {
            s.blocksDug++;
            // She speaks only at 64, 256 and 1024 mined blocks in one session.
            if (s.blocksDug == 64 || s.blocksDug == 256 || s.blocksDug == 1024) post(player, "dig_deep", 1);
        }
    }

    @Nullable
    private static Stat<Identifier> customStat(String id) {
        // ContainsKey rather than get, as a missing statistic is cached as null and must not be
        // looked up again.
        if (!CUSTOM_STATS.containsKey(id)) {
            net.minecraft.stats.Stat<net.minecraft.resources.Identifier> stat =
                    net.minecraft.core.registries.BuiltInRegistries.CUSTOM_STAT
                            .get(net.minecraft.resources.Identifier.withDefaultNamespace(id))
                            .map(holder -> net.minecraft.stats.Stats.CUSTOM.get(holder.value()))
                            .orElse(null);
            // Missing in this version: warned about once, then skipped.
            if (stat == null) FriendlyEnderman.LOGGER
                    .warn("No statistic called minecraft:{} in this version: Endrina skips it", id);
            // Null is cached too, so the warning appears once per id.
            CUSTOM_STATS.put(id, stat);
        }
        return CUSTOM_STATS.get(id);
    }

    /** Comments on a smelted recipe. Where Endy has a line for the furnace type
     * ({@code smelt_by_<furnace>}), she says that a third of the time instead;
     * a recipe without a line of its own falls back to {@code smelt_any}. */
    public static void onSmelted(ServerPlayer player, String recipe, String furnace) {
        // No line without a live Endy.
        FEnderman endy = endyOf(player);
        if (endy == null) return;
        String key = smeltKey(recipe);
        String typed = "smelt_by_" + furnace;
        // A smoker or blast furnace line replaces the recipe line one time in three, when one
        // exists.
        if (!furnace.equals("furnace") && Situations.has(typed) && player.getRandom().nextInt(3) == 0) key = typed;
        // Unknown recipe keys fall back to smelt_any, or to nothing.
        if (key == null || !Situations.has(key)) key = Situations.has("smelt_any") ? "smelt_any" : null;
        if (key != null) post(player, key, 0, null, null, 0);
    }

    /** Marks that the player takes from a furnace in this tick. */
    public static void takingFromFurnace(Player player) {
        // Stamped with game time; onCraft compares it within the same tick.
        TAKING_FROM_FURNACE.put(player.getUUID(), player.level().getGameTime());
    }

    private static boolean isTakingFromFurnace(Player player) {
        Long at = TAKING_FROM_FURNACE.get(player.getUUID());
        // True only for the tick of the stamp.
        return at != null && at == player.level().getGameTime();
    }

    /** Maps a furnace recipe id to Endy's situation key, or null when there is none. */
    @Nullable
    static String smeltKey(String recipe) {
        // Recipe ids name the result and, after _from_smelting_ or _from_blasting_, the
        // ingredient.
        String r = recipe;
        for (String how : new String[] { "_from_smelting_", "_from_blasting_" }) {
            int at = r.indexOf(how);
            if (at >= 0) {
                // Iron_ingot_from_smelting_deepslate_iron_ore gives iron_ore, so smelt_iron_ore.
                String in = r.substring(at + how.length()).replace("deepslate_", "");
                return "smelt_" + in; // keyed by the ingredient, deepslate ores as the plain ones
            }
        }
        // Ids without an ingredient suffix keep only the result name.
        r = r.replace("_from_smoking", "").replace("_from_campfire_cooking", "")
                .replace("_from_blasting", "").replace("_from_smelting", "");
        // nuggets come from smelting down gear
        if (r.endsWith("_nugget")) return "smelt_" + r.substring(0, r.length() - "_nugget".length()) + "_gear";
        if (r.endsWith("_glazed_terracotta")) return "smelt_glazed_terracotta";
        if (r.startsWith("cracked_")) return "smelt_cracked_bricks";
        // Cooked_beef gives smelt_beef, keyed by the raw food.
        if (r.startsWith("cooked_")) return "smelt_" + r.substring("cooked_".length());
        // The remaining results map back to their ingredient.
        return switch (r) {
            case "baked_potato" -> "smelt_potato";
            case "dried_kelp" -> "smelt_kelp";
            case "netherite_scrap" -> "smelt_ancient_debris";
            case "quartz" -> "smelt_nether_quartz_ore";
            case "charcoal" -> "smelt_logs";
            case "leaf_litter" -> "smelt_leaves";
            case "green_dye" -> "smelt_cactus";
            case "lime_dye" -> "smelt_sea_pickle";
            case "sponge" -> "smelt_wet_sponge";
            case "popped_chorus_fruit" -> "smelt_chorus_fruit";
            case "stone" -> "smelt_cobblestone";
            case "smooth_stone" -> "smelt_stone";
            case "deepslate" -> "smelt_cobbled_deepslate";
            case "glass" -> "smelt_sand";
            case "smooth_sandstone" -> "smelt_sandstone";
            case "smooth_red_sandstone" -> "smelt_red_sandstone";
            case "terracotta" -> "smelt_clay";
            case "brick" -> "smelt_clay_ball";
            case "nether_brick" -> "smelt_netherrack";
            case "resin_brick" -> "smelt_resin_clump";
            case "smooth_basalt" -> "smelt_basalt";
            case "smooth_quartz" -> "smelt_quartz_block";
            default -> null;
        };
    }

    // =====================================================================
    //  ARMOR
    // =====================================================================

    /** The material of an armor piece ("gold" for golden ones), "turtle" or "elytra"; null for anything else. */
    @Nullable
    private static String armorMaterial(ItemStack stack) {
        // Empty slots have no material.
        if (stack.isEmpty()) return null;
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        if (id.equals("turtle_helmet")) return "turtle";
        if (id.equals("elytra")) return "elytra";
        // Only the four armor suffixes count.
        if (!id.endsWith("_helmet") && !id.endsWith("_chestplate") && !id.endsWith("_leggings")
                && !id.endsWith("_boots")) return null;
        // Everything before the last underscore: golden_boots gives golden, which becomes gold.
        String m = id.substring(0, id.lastIndexOf('_'));
        return switch (m) {
            case "leather", "copper", "chainmail", "iron", "diamond", "netherite" -> m;
            case "golden" -> "gold";
            default -> null;
        };
    }

    /** How good an armor material is, for upgrade and downgrade lines; 0 when unknown. */
    private static int armorRank(@Nullable String m) {
        // Unknown and elytra rank 0.
        if (m == null) return 0;
        return switch (m) {
            case "leather" -> 1;
            case "copper", "gold" -> 2;
            case "chainmail" -> 3;
            case "iron", "turtle" -> 4;
            case "diamond" -> 5;
            case "netherite" -> 6;
            default -> 0;
        };
    }

    /** The name of the dye color nearest to an RGB value. */
    private static String dyeName(int rgb) {
        // White wins when nothing is nearer.
        DyeColor best = DyeColor.WHITE;
        long bestD = Long.MAX_VALUE;
        for (DyeColor c : DyeColor.values()) {
            int o = c.getTextureDiffuseColor();
            // Squared distance over the three color channels; ties keep the earlier dye.
            long dr = (o >> 16 & 0xff) - (rgb >> 16 & 0xff);
            long dg = (o >> 8 & 0xff) - (rgb >> 8 & 0xff);
            long db = (o & 0xff) - (rgb & 0xff);
            long d = dr * dr + dg * dg + db * db;
            if (d < bestD) {
                bestD = d;
                best = c;
            }
        }
        // Light_blue becomes light blue for the text.
        return best.getName().replace('_', ' ');
    }

    private static void watchArmor(ServerLevel level, FEnderman endy, State s, ServerPlayer owner) {
        String[] now = new String[4];
        String[] mats = new String[4];
        for (int i = 0; i < 4; i++) {
            ItemStack st = owner.getItemBySlot(ARMOR_SLOTS[i]);
            // Empty slots become "", so later comparisons need no null checks.
            now[i] = st.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(st.getItem()).getPath();
            mats[i] = armorMaterial(st);
        }
        String[] before = s.lastArmor;
        s.lastArmor = now;
        // the first look only takes the snapshot; nothing is said in creative
        if (before == null || owner.isCreative()) return;
        long t = level.getGameTime();
        int pieces = 0;
        int piecesBefore = 0;
        for (int i = 0; i < 4; i++) {
            // Pieces counts known armor materials now, elytra excluded; piecesBefore counts any
            // item worn before.
            if (mats[i] != null && !"elytra".equals(mats[i])) pieces++;
            if (!before[i].isEmpty()) piecesBefore++;
        }
        // From at least two pieces to nothing at all.
        if (pieces == 0 && piecesBefore >= 2 && now[0].isEmpty() && now[1].isEmpty() && now[2].isEmpty()
                && now[3].isEmpty()) {
            post(owner, "armor_off_all", 0, null, null, ARMOR_GAP);
            return;
        }
        for (int i = 0; i < 4; i++) {
            // Unchanged slots and non-armor items are skipped.
            if (now[i].equals(before[i]) || mats[i] == null) continue;
            ItemStack st = owner.getItemBySlot(ARMOR_SLOTS[i]);
            Long seen = s.armorSeen.get(now[i]);
            // the same item put on again within 12000 ticks is not commented on
            if (seen != null && t - seen < ARMOR_SAME_ITEM && t >= seen) continue;
            // Stamped before posting, so a dropped line still blocks the same item for a while.
            s.armorSeen.put(now[i], t);
            String detail = null;
            String mat = mats[i];
            // Pieces 4 means every slot has a known material, so the equality chain meets no
            // nulls.
            boolean full = pieces == 4 && mats[0].equals(mats[1]) && mats[1].equals(mats[2])
                    && mats[2].equals(mats[3]);
            // The previous material comes from the stored path, looked up in the default
            // namespace.
            String prev = before[i].isEmpty() ? null
                    : armorMaterial(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(before[i]))));
            String key;
            // Order of priority: elytra, a full set, a mixed full set, upgrade, downgrade, then
            // trim, dye or enchantment by chance, else the material.
            if (mat.equals("elytra")) {
                key = "armor_elytra";
            } else if (full) {
                key = "armor_full_" + mat;
            } else if (pieces == 4) {
                key = "armor_mixed";
            } else if (prev != null && !prev.equals("elytra") && armorRank(mat) > armorRank(prev)) {
                key = "armor_upgrade";
            } else if (prev != null && !prev.equals("elytra") && armorRank(mat) < armorRank(prev)) {
                key = "armor_downgrade";
            } else if (st.get(DataComponents.TRIM) != null && endy.getRandom().nextBoolean()) {
                key = "armor_trim";
                ArmorTrim trim = st.get(DataComponents.TRIM);
                // The pattern name with spaces fills the detail, or "new".
                detail = trim.pattern().unwrapKey()
                        .map(k -> k.identifier().getPath().replace('_', ' ')).orElse("new");
            } else if (mat.equals("leather") && st.get(DataComponents.DYED_COLOR) != null
                    && endy.getRandom().nextBoolean()) {
                key = "armor_dyed";
                // The nearest dye color's name fills the detail.
                detail = dyeName(st.get(DataComponents.DYED_COLOR).rgb());
            } else if (st.isEnchanted() && endy.getRandom().nextInt(3) == 0) {
                key = "armor_enchanted";
            } else {
                key = "armor_on_" + mat;
            }
            // A key without lines falls back to the material line.
            if (!Situations.has(key)) key = "armor_on_" + mat;
            post(owner, key, 0, detail, null, ARMOR_GAP);
            // At most one armor line per check.
            return;
        }
    }

    // =====================================================================
    //  SPYGLASS
    // =====================================================================

    /** After two seconds of scoping she comments on what her owner looks at: a mob, the sun or moon, or anything. */
    private static void watchSpyglass(ServerLevel level, FEnderman endy, State s, ServerPlayer owner) {
        // A spyglass on her is handled by watchStare, which ran earlier in tick and set
        // scopedOnHer.
        if (owner.isScoping() && !s.scopedOnHer) {
            // The count passes 2 exactly once per scoping, so one line per look; she must be
            // within 16 blocks.
            if (++s.scopeSeconds == SPYGLASS_SECONDS && owner.distanceTo(endy) <= 16.0F) {
                Vec3 eye = owner.getEyePosition();
                Vec3 end = eye.add(owner.getViewVector(1.0F).scale(128.0));
                // Living entities along a 128-block ray, her excluded.
                EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, owner, eye, end,
                        owner.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0),
                        e -> e instanceof LivingEntity && e != endy && e.isAlive(), 0.3F);
                String key;
                if (hit != null) {
                    key = "spyglass_mob";
                } else if (owner.getXRot() < -35.0F && level.dimension() == Level.OVERWORLD
                        && level.canSeeSky(owner.blockPosition().above())) {
                    // The moon at night, the sun by day.
                    key = level.isDarkOutside() ? "spyglass_moon" : "spyglass_sun";
                } else {
                    key = "spyglass_use";
                }
                post(owner, key, 0, null, null, SPYGLASS_GAP);
            }
            // Scoping at her neither counts up nor resets the count.
            return;
        }
        // Putting the spyglass down resets the count.
        if (!owner.isScoping()) s.scopeSeconds = 0;
    }

    // =====================================================================
    //  RUNNING
    // =====================================================================

    /** Counts a sprint streak; each stage is said once per streak, and four checks without sprinting end it. */
    private static void watchRunning(FEnderman endy, State s, ServerPlayer owner) {
        Vec3 pos = owner.position();
        // Horizontal distance since the previous check; 0 on the first.
        double moved = s.lastOwnerPos == null ? 0
                : Math.sqrt(Math.pow(pos.x - s.lastOwnerPos.x, 2) + Math.pow(pos.z - s.lastOwnerPos.z, 2));
        s.lastOwnerPos = pos;
        // a jump of 40 blocks or more is a teleport, not running
        if (owner.isSprinting() && !owner.isPassenger() && !owner.isFallFlying() && moved < 40) {
            s.sprintChecks++;
            s.notSprinting = 0;
            s.sprintDistance += moved;
        } else if (++s.notSprinting >= RUN_STOP_SECONDS) {
            s.sprintChecks = 0;
            s.sprintJumps = 0;
            s.sprintDistance = 0;
            s.saidFar = false;
            s.saidJumps = false;
            s.saidSprint = false;
            return;
        }
        // Only while she follows does she comment on running.
        if (endy.getMode() != FEnderman.Mode.FOLLOW) return;
        // One line per check, far first, then jumps, then plain sprinting; four sprinting checks
        // in a row give run_sprint.
        if (!s.saidFar && s.sprintDistance >= RUN_FAR) {
            s.saidFar = true;
            post(owner, "run_far", 0, null, null, RUN_GAP);
        } else if (!s.saidJumps && s.sprintJumps >= SPRINT_JUMPS) {
            s.saidJumps = true;
            post(owner, "run_sprint_jump", 0, null, null, RUN_GAP);
        } else if (!s.saidSprint && s.sprintChecks >= SPRINT_SECONDS) {
            s.saidSprint = true;
            post(owner, "run_sprint", 0, null, null, RUN_GAP);
        }
    }

    // =====================================================================
    //  CATCHING UP
    // =====================================================================

    /** She caught up with her owner: counts it, announces the listed counts, otherwise sometimes comments. */
    public static void onCatchUp(FEnderman endy, Player owner) {
        State s = endy.getEndyEvents();
        // The count lives in said, so it is saved and keeps growing across sessions.
        long n = s.said.merge("count:catch_up", 1L, Long::sum);
        for (long c : CATCH_UP_COUNTS) {
            if (n != c) continue;
            // 999, 9999 and 99999 get the almost line, the round thousands the big line, and the
            // 10th catch-up its first line.
            String key = c == 999 || c == 9999 || c == 99999 ? "catch_up_count_almost"
                    : c == 1000 || c == 10000 || c == 100000 ? "catch_up_count_big"
                    : c == 10 ? "catch_up_count_first" : "catch_up_count";
            // The count with grouping separators, e.g. "1,000", fills the detail; no cooldown.
            post(owner, Situations.has(key) ? key : "catch_up_count", 0,
                    String.format(Locale.ROOT, "%,d", c), null, 1);
            return;
        }
        // Catching up while he rides something other than an enderman gets the ride line.
        if (owner.isPassenger() && owner.getVehicle() != null && !(owner.getVehicle() instanceof FEnderman)) {
            post(owner, "ride_catch_up", 0, null, null, 1800);
        } else if (endy.getRandom().nextInt(3) == 0) {
            post(owner, "catch_up", 0, null, null, 1800);
        }
    }

    // =====================================================================
    //  STATISTICS
    // =====================================================================

    private static void watchStats(State s, ServerPlayer owner) {
        for (Milestone m : MILESTONES) {
            // Sum of the milestone's statistics; ones missing in this version are skipped.
            long v = 0;
            for (String stat : m.stats()) {
                // Missing statistics contribute nothing.
                net.minecraft.stats.Stat<net.minecraft.resources.Identifier> counted = customStat(stat);
                if (counted != null) v += owner.getStats().getValue(counted);
            }
            // The previous value is replaced and returned.
            Long before = s.statSeen.put(m.key(), v);
            // The first reading only sets the baseline; a falling value is ignored.
            if (before == null || v <= before) continue; // the first reading is not commented on
            for (long step : m.steps()) {
                // Each threshold crossed since the last check is posted; stat_walk going from
                // 95,000 to 101,000 posts "1 km".
                if (before < step && v >= step) {
                    post(owner, m.key(), 0, readable(step, m.unit()), null, 1);
                }
            }
        }
    }

    /** A statistic threshold as readable text, e.g. "10 km". */
    private static String readable(long raw, String unit) {
        return switch (unit) {
            // Centimetres to kilometres: 1,000,000 gives "10 km".
            case "km" -> raw / 100_000 + " km";
            // Ticks to hours: 72,000 gives "1 hour" and 720,000 "10 hours".
            case "hours" -> (raw / 72_000) + ((raw / 72_000) == 1 ? " hour" : " hours");
            // Ticks to days: 168,000 gives "7 days".
            case "days" -> (raw / 24_000) + " days";
            // Raw divided by 20: 2000 gives "100 hearts".
            case "hearts" -> (raw / 20) + " hearts";
            default -> Long.toString(raw);
        };
    }

    // =====================================================================
    //  ZOMBIE AT THE DOOR
    // =====================================================================

    /** A mob at a door; a zombie banging on or breaking it is told to owners within 32 blocks. */
    public static void onZombieDoor(ServerLevel level, net.minecraft.world.entity.Mob mob,
                                     BlockPos door, boolean broken) {
        // Wild endermen react to any mob at a door.
        WildReactManager.zombieDoor(level, mob, door, broken);
        // Only zombies draw her lines.
        if (!(mob instanceof net.minecraft.world.entity.monster.zombie.Zombie)) return;
        net.minecraft.world.phys.Vec3 at = net.minecraft.world.phys.Vec3.atCenterOf(door);
        for (Player player : level.players()) {
            // Players beyond 32 blocks are skipped; the distance is squared.
            if (player.distanceToSqr(at) > 32 * 32) continue;
            if (endyOf(player) == null) continue;
            // Broken doors keep 400 ticks between lines, banging 600; she looks at the door.
            postAt(player, broken ? "door_broken" : "door_bang", null, at, broken ? 400 : 600);
        }
    }

    // =====================================================================
    //  KILLS AND BREEDING
    // =====================================================================

    /** Her owner killed something other than her or a player. */
    public static void onKill(ServerPlayer player, LivingEntity victim) {
        FEnderman endy = endyOf(player);
        if (endy == null
                || victim == endy
                || victim instanceof Player) return;
        String mob;
        // A tame enderman gets its own line unless it is an Endy, which gets none.
        if (victim instanceof FEnderman other && other.isTame()) {
            // another tame one: nothing for an Endy, a line of its own for the rest
            mob = other.isEndy() ? null : "enderer_owned";
        } else {
            // Other victims are keyed by EndyDialogue, which may give none.
            mob = EndyDialogue.keyFor(endy, victim);
        }
        if (mob == null) return;
        // She looks at the victim's middle.
        net.minecraft.world.phys.Vec3 at = victim.position()
                .add(0, victim.getBbHeight() * 0.5, 0);
        // Boss kills keep BOSS_GAP between lines.
        postAt(player, "kill_" + mob, null, at, BOSSES.contains(mob) ? BOSS_GAP : 0);
    }

    /** Her owner bred two animals; trader llamas count as llamas. */
    public static void onBred(ServerPlayer player, LivingEntity parent) {
        // Wild endermen react to any breeding.
        WildReactManager.bred(player, parent);
        if (endyOf(player) == null) return;
        String animal = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getKey(parent.getType()).getPath();
        // Trader llamas share the llama line.
        if (animal.equals("trader_llama")) animal = "llama";
        postAbout(player, "breed_" + animal, parent, 0);
    }

    // =====================================================================
    //  VILLAGE: DOORS, CHESTS, RAIDS, FOOD, HERO OF THE VILLAGE
    // =====================================================================

    public static boolean inVillage(ServerLevel level, BlockPos pos) {
        // True when a village structure piece covers the position.
        return level.structureManager()
                .getStructureWithPieceAt(pos, net.minecraft.tags.StructureTags.VILLAGE)
                .isValid();
    }

    /** Her owner opened a door in a village: during a raid, at night or in rain, or else. */
    public static void onVillageDoor(ServerPlayer player, BlockPos pos) {
        if (endyOf(player) == null
                || !(player.level() instanceof ServerLevel level)
                || !inVillage(level, pos)) return;
        // A raid wins over rain or night, which win over the plain door line.
        String key = level.getRaidAt(pos) != null ? "village_door_raid"
                : level.isRaining() || level.isDarkOutside() ? "village_door_shelter"
                : "village_door";
        post(player, key, 0, null, null, 2400);
    }

    /** Her owner opened a chest in a village; returns whether she commented. */
    public static boolean onVillageChest(ServerPlayer player, BlockPos pos) {
        if (endyOf(player) == null
                || !(player.level() instanceof ServerLevel level)
                || !inVillage(level, pos)) return false;
        // The raid variant when a raid covers the chest.
        post(player, level.getRaidAt(pos) != null ? "village_chest_raid" : "village_chest",
                0, null, null, 2400);
        // True even when the post is dropped by a cooldown.
        return true;
    }

    /** Her owner took crops or hay in a village; returns whether she commented. */
    public static boolean onVillageFood(Player player, BlockPos pos, BlockState state) {
        if (endyOf(player) == null
                || !(player.level() instanceof ServerLevel level)
                || !(state.getBlock() instanceof net.minecraft.world.level.block.CropBlock
                    || state.is(net.minecraft.world.level.block.Blocks.HAY_BLOCK))
                || !inVillage(level, pos)) return false;
        // the Hero of the Village gets another line
        boolean hero = player.hasEffect(net.minecraft.world.effect.MobEffects.HERO_OF_THE_VILLAGE);
        post(player, hero ? "village_food_hero" : "village_food",
                0, null, null, 2400);
        return true;
    }

    /**
     * Her owner bumped into her, while sitting, ducking, or again within 800 ticks
     * of the last bump; keys without lines fall back to {@code bump}.
     */
    public static void onBumped(FEnderman endy, ServerPlayer owner, boolean ducking, boolean sitting) {
        State s = endy.getEndyEvents();
        long now = endy.level().getGameTime();
        // A second bump counts as again only within BUMP_AGAIN of a previous one.
        boolean again = s.lastBumpAt > 0 && now - s.lastBumpAt < BUMP_AGAIN && now >= s.lastBumpAt;
        s.lastBumpAt = now;
        // Sitting wins over ducking, which wins over again.
        String key = sitting ? "bump_sitting" : ducking ? "bump_ducking"
                : again ? "bump_again" : "bump";
        // Keys without lines fall back to bump.
        if (!Situations.has(key)) key = "bump";
        post(owner, key, 0, null, null, BUMP_GAP);
    }

    /** Her owner put food on a campfire; foods without a line of their own use {@code campfire_any}. */
    public static void onCampfire(ServerPlayer player, ItemStack food) {
        if (endyOf(player) == null) return;
        // Per-food key from the item path.
        String key = "campfire_" + net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getKey(food.getItem()).getPath();
        post(player, Situations.has(key) ? key : "campfire_any", 0, null, null, 0);
    }

    /// The situation key for a mined ore, treating the deepslate variant like the plain one.
    public static @Nullable String mineKey(String block) {
        // Deepslate_iron_ore is treated as iron_ore.
        String ore = block.startsWith("deepslate_") ? block.substring("deepslate_".length()) : block;
        return switch (ore) {
            case "coal_ore" -> "mine_coal";
            case "iron_ore" -> "mine_iron";
            case "copper_ore" -> "mine_copper";
            case "gold_ore" -> "mine_gold";
            case "redstone_ore" -> "mine_redstone";
            case "lapis_ore" -> "mine_lapis";
            case "nether_gold_ore" -> "mine_nether_gold";
            case "nether_quartz_ore" -> "mine_quartz";
            default -> null;
        };
    }

    /// Endy got hurt: a cause-specific line when one exists, the generic `endy_hurt` otherwise.
    public static void onEndyHurt(FEnderman endy, DamageSource source) {
        Player owner = endy.getOwnerPlayer();
        if (owner == null) return;
        // Cause-specific key when it has lines, else endy_hurt.
        String cause = endyHurtCause(source);
        String key = cause != null && Situations.has("endy_hurt_" + cause) ? "endy_hurt_" + cause : "endy_hurt";
        // At least 200 ticks between hurt lines.
        post(owner, key, 200L);
    }

    /// What hurt Endy, when she can tell. Null defers to the generic `endy_hurt` line in
    /// [#onEndyHurt].
    static @Nullable String endyHurtCause(DamageSource source) {
        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();
        // Order matters: players first, and skeletons before the arrow test so their arrows count
        // as skeleton.
        if (attacker instanceof net.minecraft.world.entity.player.Player) return "player";
        if (attacker instanceof net.minecraft.world.entity.monster.Creeper) return "creeper";
        if (attacker instanceof AbstractSkeleton) return "skeleton";
        // Arrows from illagers count as illager, other arrows as arrow.
        if (direct instanceof AbstractArrow || source.is(DamageTypes.ARROW))
            return attacker instanceof Raider ? "illager" : "arrow";
        if (attacker instanceof Raider) return "illager";
        if (attacker instanceof Zombie) return "zombie";
        if (attacker instanceof Spider) return "spider";
        // Without a recognised attacker the damage type decides.
        return damageCause(source, true);
    }

    static @Nullable String damageCause(DamageSource src, boolean her) {
        // Flying into a wall counts as a fall.
        if (src.is(DamageTypes.FALL) || src.is(DamageTypes.FLY_INTO_WALL)) return "fall";
        if (src.is(DamageTypes.LAVA)) return "lava";
        if (src.is(DamageTypes.IN_FIRE) || src.is(DamageTypes.ON_FIRE)
                || src.is(DamageTypes.HOT_FLOOR) || src.is(DamageTypes.CAMPFIRE)) return "fire";
        // Drowning reads water for her and drowning for the owner.
        if (src.is(DamageTypes.DROWN)) return her ? "water" : "drowning";
        if (src.is(DamageTypes.EXPLOSION) || src.is(DamageTypes.PLAYER_EXPLOSION)) return "explosion";
        if (src.is(DamageTypes.LIGHTNING_BOLT)) return "lightning";
        if (src.is(DamageTypes.STARVE)) return "starving";
        if (src.is(DamageTypes.FELL_OUT_OF_WORLD)) return "void";
        if (src.is(DamageTypes.IN_WALL) || src.is(DamageTypes.CRAMMING)) return "suffocating";
        if (src.is(DamageTypes.FREEZE)) return "freezing";
        if (src.is(DamageTypes.MAGIC) || src.is(DamageTypes.INDIRECT_MAGIC)
                || src.is(DamageTypes.WITHER) || src.is(DamageTypes.DRAGON_BREATH)) return "magic";
        // Unrecognised damage gives null and the generic line.
        return null;
    }

    public static void onEndyKill(FEnderman endy, LivingEntity victim) {
        Player owner = endy.getOwnerPlayer();
        // Nothing when she kills her own owner.
        if (owner == null || victim == owner) return;
        String entityId = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).getPath();
        String kind;
        // Order matters: bosses, then a kill the owner started, then endermen, raiders, someone's
        // pet, monsters, and animals.
        if (BOSSES.contains(entityId)) kind = "her_kill_boss";
        else if (victim.getLastHurtByPlayer() == owner) kind = "her_kill_stolen";
        else if (victim instanceof EnderMan) kind = "her_kill_enderer";
        else if (victim instanceof Raider) kind = "her_kill_raider";
        else if (victim instanceof OwnableEntity owned && owned.getOwner() != null) kind = "her_kill_pet";
        else if (victim instanceof Enemy) kind = "her_kill_monster";
        else kind = "her_kill_animal";
        // She looks at the victim's middle.
        postAt(owner, kind, null, victim.position().add(0, victim.getBbHeight() * 0.5, 0), 0L);
    }

    public static void onPetDied(ServerPlayer owner, LivingEntity pet, DamageSource source) {
        // Wild endermen react to pet deaths other than endermen.
        if (!(pet instanceof EnderMan)) WildReactManager.petDied(owner, pet);

        FEnderman endy = endyOf(owner);
        // Endermen and she herself get no pet lines.
        if (endy == null || pet == endy || pet instanceof EnderMan) return;
        // Only pets within 32 blocks of her.
        if (endy.distanceTo(pet) > 32) return;
        // The more specific types are tested before AbstractHorse so they keep their own name.
        String species = pet instanceof Wolf ? "wolf" : pet instanceof Cat ? "cat"
                : pet instanceof Parrot ? "parrot" : pet instanceof Llama ? "llama"
                : pet instanceof net.minecraft.world.entity.animal.camel.Camel ? "camel"
                : pet instanceof net.minecraft.world.entity.animal.happyghast.HappyGhast ? "happy_ghast"
                : pet instanceof AbstractHorse ? "horse" : "other";
        // A custom name, or "the" and the type in lower case.
        String who = pet.hasCustomName() && pet.getCustomName() != null
                ? pet.getCustomName().getString()
                : "the " + pet.getType().getDescription().getString().toLowerCase(Locale.ROOT);
        // Did *you* do it, or did something else?
        boolean byYou = source.getEntity() == owner;
        String key = byYou ? "pet_death_by_you"
                : Situations.has("pet_death_" + species) ? "pet_death_" + species : "pet_death_other";
        // The name fills {pet}; the memory carries it after '|', so idleTalk says it once and
        // removes it.
        post(owner, key, 0, who, "mem_pet_lost|" + who, 0L);
    }

    public static void onOwnerHit(FEnderman endy, Player owner) {
        State s = endy.getEndyEvents();
        // Hits within 6000 ticks of the last one step up the chain.
        int n = count(s, "hit_by_you", endy.level().getGameTime(), 6000L);
        // Step is the repeat count minus one, capped at 4; no cooldown.
        post(owner, "hit_by_you", Math.min(n - 1, 4), null, null, 0L);
    }

    /// The situation key for an item put into a furnace as fuel.
    static String fuelKey(String id) {
        // Exact ids first, then suffixes in an order where _hanging_sign comes before _sign.
        if (id.equals("lava_bucket")) return "fuel_lava";
        if (id.equals("coal_block")) return "fuel_coal_block";
        if (id.equals("dried_kelp_block")) return "fuel_kelp_block";
        if (id.equals("blaze_rod")) return "fuel_blaze_rod";
        if (id.equals("coal")) return "fuel_coal";
        if (id.equals("charcoal")) return "fuel_charcoal";
        if (id.endsWith("_boat") || id.endsWith("_raft")) return "fuel_boat";
        if (id.endsWith("_hanging_sign")) return "fuel_hanging_sign";
        if (id.endsWith("_wool")) return "fuel_wool";
        if (id.endsWith("_carpet")) return "fuel_carpet";
        if (id.equals("bamboo") || id.equals("scaffolding")) return "fuel_bamboo";
        if (id.equals("dead_bush") || id.endsWith("dry_grass")) return "fuel_dry_plants";
        if (id.equals("stick") || id.endsWith("_sapling") || id.equals("bowl")
                || id.endsWith("_button") || id.endsWith("_propagule")) return "fuel_sticks";
        if (id.startsWith("wooden_") || id.equals("bow") || id.equals("crossbow")
                || id.equals("fishing_rod") || id.endsWith("_sign") || id.endsWith("_door"))
            return "fuel_wooden_items";
        if (id.endsWith("_log") || id.endsWith("_wood") || id.endsWith("_stem")
                || id.endsWith("_hyphae") || id.endsWith("_planks") || id.equals("bamboo_block")
                || id.equals("mangrove_roots"))
            return "fuel_logs";
        // Any other fuel is taken as a wooden block.
        return "fuel_wood_blocks";
    }

    /// A reaction for fuel newly placed in the fuel slot of an open furnace-type screen (furnace,
    /// smoker, blast furnace).
    private static void watchFuel(ServerPlayer player, State s) {
        // Only furnace-type screens have a fuel slot here.
        if (player.containerMenu instanceof AbstractFurnaceMenu furnace) {
            // Slot 1 of these menus is the fuel slot.
            ItemStack fuel = furnace.getSlot(1).getItem();
            String id = fuel.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(fuel.getItem()).getPath();
            // She reacts only when the fuel item changes while the screen stays open.
            if (id != null && !id.equals(s.lastFuel)) {
                String key = fuelKey(id);
                if (Situations.has(key)) post(player, key, 0, null, null, 0L);
            }
            s.lastFuel = id;
        } else {
            // Closing the screen clears it, so reopening with the same fuel gets a line again.
            s.lastFuel = null;
        }
    }

    private static void onCraft(ServerPlayer player, Item item) {
        // Taking results out of a furnace or smithing table isn't crafting.
        if (isTakingFromFurnace(player) || isTakingFromSmithing(player)) return;
        String id = BuiltInRegistries.ITEM.getKey(item).getPath();
        String key = CRAFTS.get(id);
        // Last word of the id: stone_pickaxe gives pickaxe.
        int cut = id.lastIndexOf('_');
        String last = cut < 0 ? id : id.substring(cut + 1);
        // Every bundle, dyed or not, shares one line.
        if (key == null && id.endsWith("bundle")) key = "craft_bundle";
        // Gear: netherite, diamond and iron have their own lines, other armor gets craft_armor,
        // and other tools fall through to craft_generic.
        if (key == null && GEAR.contains(last)) {
            key = id.startsWith("netherite_") ? "craft_netherite_gear"
                    : id.startsWith("diamond_") ? "craft_diamond_gear"
                    : id.startsWith("iron_") ? "craft_iron_gear"
                    : Set.of("helmet", "chestplate", "leggings", "boots").contains(last) ? "craft_armor" : null;
        }
        String name = new ItemStack(item).getHoverName().getString();
        // The item name fills {item}.
        post(player, key != null ? key : "craft_generic", 0, name, null, 0L);
    }

    private static void onMusic(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        BlockPos at = player.blockPosition();
        JukeboxBlockEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // Searches a 13 by 13 by 13 cube around the player for the nearest jukebox with a disc.
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-6, -6, -6), at.offset(6, 6, 6))) {
            if (level.getBlockEntity(p) instanceof JukeboxBlockEntity box && !box.getTheItem().isEmpty()) {
                double d = p.distSqr(at);
                if (d < bestDist) { best = box; bestDist = d; }
            }
        }
        if (best == null) return;
        String disc = BuiltInRegistries.ITEM.getKey(best.getTheItem().getItem()).getPath();
        // Only music discs get a music line.
        if (!disc.startsWith("music_disc_")) return;
        witness(player, "mem_first_music");
        // Music_disc_cat gives music_cat; she looks at the jukebox.
        postAt(player, "music_" + disc.substring("music_disc_".length()), null, Vec3.atCenterOf(best.getBlockPos()), 0L);
    }

    public static void onLightning(ServerLevel level, LightningBolt bolt) {
        // Every player within 16 blocks is tried; post drops those without an Endy.
        for (ServerPlayer p : level.players())
            if (p.distanceTo(bolt) <= 16) postAt(p, "lightning", null, bolt.position(), 1200L);
    }

    public static void onEndyEffect(FEnderman endy, MobEffectInstance effect) {
        Player owner = endy.getOwnerPlayer();
        if (owner == null) return;
        // Only these harmful effects get a line; blindness and darkness share one.
        String key = effect.is(MobEffects.HUNGER) ? "endy_effect_hunger"
                : effect.is(MobEffects.POISON) ? "endy_effect_poison"
                : effect.is(MobEffects.WITHER) ? "endy_effect_wither"
                : effect.is(MobEffects.SLOWNESS) ? "endy_effect_slowness"
                : effect.is(MobEffects.WEAKNESS) ? "endy_effect_weakness"
                : effect.is(MobEffects.LEVITATION) ? "endy_effect_levitation"
                : effect.is(MobEffects.BLINDNESS) || effect.is(MobEffects.DARKNESS) ? "endy_effect_blind" : null;
        // At least 600 ticks between her effect lines.
        if (key != null) post(owner, key, 600L);
    }

    public static @Nullable String youHurtKey(DamageSource src) {
        // Only mobs count, and creepers are left to their own lines.
        if (!(src.getEntity() instanceof Mob mob) || mob instanceof Creeper) return null;
        // A tamed Endy isn't an enemy, so she draws no "hurt by" line.
        if (mob instanceof FEnderman other && other.isTame()) return null;
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath();
        // Mob types are grouped into a few kinds by entity path.
        String kind = switch (id) {
            case "zombie", "husk", "drowned", "zombie_villager", "zombie_horse" -> "zombie";
            case "skeleton", "stray", "bogged", "wither_skeleton", "parched", "skeleton_horse" -> "skeleton";
            case "spider", "cave_spider" -> "spider";
            case "pillager", "vindicator", "evoker", "ravager", "vex", "illusioner", "witch" -> "illager";
            case "piglin", "piglin_brute", "zombified_piglin", "hoglin", "zoglin" -> "piglin";
            case "phantom" -> "phantom";
            case "slime", "magma_cube" -> "slime";
            case "warden" -> "warden";
            case "wolf", "bee", "goat", "polar_bear", "llama", "trader_llama", "panda", "dolphin",
                 "iron_golem", "fox", "axolotl", "pufferfish", "camel", "horse", "donkey", "mule" -> "animal";
            // Endermen outside the list get their own kind; everything else is mob.
            default -> mob instanceof EnderMan ? "enderman" : "mob";
        };
        String key = "hurt_by_" + kind;
        // Null when the kind has no lines.
        return Situations.has(key) ? key : null;
    }

    public static String deathKey(DamageSource src) {
        String cause;
        Entity attacker = src.getEntity();
        // Sonic booms count as the warden even without an attacker.
        if (attacker instanceof Warden || src.is(DamageTypes.SONIC_BOOM)) cause = "warden";
        else if (attacker instanceof Creeper) cause = "creeper";
        else if (attacker instanceof Player) cause = "player";
        else if (src.getDirectEntity() instanceof AbstractArrow) cause = "arrow";
        else if (attacker instanceof Mob) cause = "mob";
        else cause = damageCause(src, false);
        // A cause without lines falls back to death.
        return cause != null && Situations.has("death_" + cause) ? "death_" + cause : "death";
    }

    static @Nullable String placeKey(String id, Block block) {
        // Exact entries come first; an empty value means no line at all.
        String ex = PLACE_EXACT.get(id);
        if (ex != null) return ex.isEmpty() ? null : ex;

        // Suffixes and keywords are tried in order, so _trapdoor comes before _door and
        // potent_sulfur before sulfur.
        if (id.endsWith("shulker_box")) return "place_shulker_box";
        if (id.endsWith("chest")) return "place_chest";
        if (id.endsWith("_button") || id.endsWith("_pressure_plate")) return "place_redstone";
        if (id.endsWith("_lantern")) return "place_lantern";
        if (id.equals("lantern")) return "place_lantern";
        if (id.endsWith("froglight")) return "place_light_block";
        if (id.endsWith("candle")) return "place_candle";
        if (id.endsWith("_bed")) return "place_bed";
        if (id.endsWith("_trapdoor")) return "place_trapdoor";
        if (id.endsWith("_door")) return "place_door";
        if (id.endsWith("_sign")) return "place_sign";
        if (id.endsWith("_banner")) return "place_banner";
        // Flowers and saplings are recognised by block class, not by name.
        if (block instanceof FlowerBlock || block instanceof TallFlowerBlock || block instanceof FlowerBedBlock)
            return "place_flower";
        if (block instanceof SaplingBlock) return "place_sapling";
        if (block instanceof CropBlock || block instanceof StemBlock) return "place_crops";
        if (id.contains("potent_sulfur")) return "place_potent_sulfur";
        if (id.contains("sulfur") || id.contains("cinnabar")) return "place_sulfur";
        if (id.equals("red_shrub")) return "place_red_shrub";
        if (id.startsWith("purple_") || id.startsWith("purpur") || id.startsWith("amethyst"))
            return "place_purple_block";
        if (id.endsWith("glass") || id.endsWith("glass_pane")) return "place_glass";
        // Stairs and slabs are caught before the material rules, so oak_stairs is not taken for
        // wood.
        if (id.endsWith("_stairs") || id.endsWith("_slab")) return "place_stairs_slabs";
        if (id.endsWith("_fence") || id.endsWith("_fence_gate") || id.endsWith("_wall")) return "place_fences";
        if (id.contains("coral")) return "place_coral";
        if (id.endsWith("_leaves")) return "place_leaves";
        // Ores come before copper, so copper_ore is an ore.
        if (id.endsWith("_ore")) return "place_ore";
        if (id.contains("copper")) return "place_copper";
        if (id.endsWith("_wool") || id.endsWith("_carpet") || id.endsWith("_concrete")
                || id.endsWith("_concrete_powder") || id.endsWith("terracotta")) return "place_colored";
        if (id.endsWith("_log") || id.endsWith("_wood") || id.endsWith("_planks")
                || id.endsWith("_stem") || id.endsWith("_hyphae")) return "place_wood";
        // Stone words come last: stone_bricks gives place_stone.
        for (String w : STONE_WORDS) if (id.contains(w)) return "place_stone";
        return null;
    }

    private static void onPlace(Player player, String key, String blockName) {
        FEnderman endy = endyOf(player);
        if (endy == null) {
            return;
        }
        State state = endy.getEndyEvents();
        long now = endy.level().getGameTime();
        // one shared timer across every place line
        Long any = state.lastPosted.get("place|any");
        long anyGap = net.quaneria.friendlyenderman.config.EndrinaSettings.scaleCooldown(PLACE_ANY_GAP);
        if (any != null && now - any < anyGap && now >= any) {
            return;
        }
        // Families keep a 6000-tick gap in post; other keys pass 0.
        long gap = PLACE_FAMILIES.contains(key) ? PLACE_FAMILY_GAP : 0L;
        Long last = state.lastPosted.get(key);
        // Each place key also waits at least 3000 ticks, scaled, reading the stamp post writes
        // under the same key.
        if (last != null && now - last < net.quaneria.friendlyenderman.config.EndrinaSettings.scaleCooldown(Math.max(gap, 3000L))
                && now >= last) {
            return;
        }
        // The shared timer starts even if post later drops the line.
        state.lastPosted.put("place|any", now);
        // She looks three blocks ahead of the owner's eyes.
        net.minecraft.world.phys.Vec3 look = player.getEyePosition().add(
                player.getLookAngle().scale(3.0));
        postAt(player, key, blockName, look, gap);
    }

    /** A building streak - counted from the player's own place events. */
    public static void onBlockPlaced(Player player) {
        FEnderman endy = endyOf(player);
        if (endy == null) {
            return;
        }
        State state = endy.getEndyEvents();
        long now = endy.level().getGameTime();
        // a streak is one sitting: five quiet minutes close it
        if (now - state.lastPlaceAt > 6000L || now < state.lastPlaceAt) {
            state.placed = 0;
        }
        state.lastPlaceAt = now;
        state.placed++;
        // she speaks only at milestone counts
        if (state.placed == 64 || state.placed == 256 || state.placed == 1024 || state.placed == 4096) {
            post(player, "building", 1L);
        }
    }

    public static void onStartSleeping(Player player) {
        // No bed position, so the straw bed line cannot fire.
        onStartSleeping(player, null);
    }

    /** Bed entry. A straw bed gets its own line. */
    public static void onStartSleeping(Player player, @Nullable BlockPos bed) {
        FEnderman endy = endyOf(player);
        if (endy == null || !(endy.level() instanceof net.minecraft.server.level.ServerLevel level)) {
            return;
        }
        // A straw bed, by its block path, gets its own line.
        if (bed != null && net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(
                level.getBlockState(bed).getBlock()).getPath().equals("straw_bed")) {
            State state = endy.getEndyEvents();
            // Either way the night counts as slept for watchWorld.
            state.sleptTonight = true;
            state.sleepStartClock = level.getOverworldClockTime();
            post(player, "sleep_straw_bed", 0, null, "mem_first_night", 1200L);
            return;
        }
        State state = endy.getEndyEvents();
        state.sleptTonight = true;
        state.sleepStartClock = level.getOverworldClockTime();
        // a night's sleep ends the no-sleep chain
        state.chainCount.remove("no_sleep");
        post(player, "sleep", 0, null, "mem_first_night", 1200L);
    }

    /** Situation ids that count as serious talk. */
    static boolean seriousName(String id) {
        // Serious situations use the owner's name in {name}; the rest use the nickname.
        return id.startsWith("hurt")
                || id.startsWith("death")
                || id.startsWith("trust_")
                || id.startsWith("relief_")
                || id.startsWith("mem_first")
                || id.equals("low_health")
                || id.equals("on_fire")
                || id.equals("in_lava")
                || id.equals("drowning")
                || id.equals("fall_far")
                || id.equals("starving")
                || id.equals("poisoned")
                || id.equals("creeper_close")
                || id.equals("totem_used")
                || id.equals("hit_by_you")
                || id.equals("chat_how_hurt");
    }

    /** Waking up. A night actually skipped gets a line, shared if she slept too. */
    public static void onStopSleeping(Player player) {
        FEnderman endy = endyOf(player);
        if (endy == null || !(endy.level() instanceof ServerLevel level)) {
            return;
        }
        State state = endy.getEndyEvents();
        long clock = level.getOverworldClockTime();
        // More than 2000 clock ticks in bed means the night was skipped.
        if (state.sleepStartClock >= 0L && clock - state.sleepStartClock > 2000L) {
            // The stored day is moved to the new one so watchWorld does not also call the skip a
            // sunrise.
            state.lastDay = clock / 24000L;
            state.lastTimeOfDay = clock % 24000L;
            // She slept too if asleep now or within the last 200 ticks.
            boolean together = endy.sleepMem.sleeping
                    || endy.isSleeping()
                    || endy.sleepMem.lastAsleep >= 0L && level.getGameTime() - endy.sleepMem.lastAsleep < 200L;
            post(player, together ? "skip_night_together" : "skip_night");
        }
        state.lastClock = clock;
        // WokeAt keeps watchWorld from reading the skip as a time jump for 100 ticks.
        state.wokeAt = level.getGameTime();
        // -1 means awake again.
        state.sleepStartClock = -1L;
    }

    public static void toggleMute(ServerLevel level, FEnderman endy, Player player) {
        State state = endy.getEndyEvents();
        // Toggled and the queue emptied, so nothing queued before is said.
        state.muted = !state.muted;
        state.pending.clear();
        String reply = state.muted ? "\u2026Fine. I'll be quiet." : "Hm. I can talk again?";
        String voice = state.muted ? "guard" : "playful";
        // Speak bypasses the mute checks, so she answers even as she falls quiet.
        speak(level, endy, player, reply, voice, true);
    }

    /** Base blip pitch for each voice. */
    private static float pitch(String voice) {
        // Higher for the shy and playful voices, lower for guard; 1.5 for unknown ones.
        return switch (voice) {
            case "shy" -> 1.9F;
            case "playful" -> 1.75F;
            case "curious" -> 1.7F;
            case "personal" -> 1.55F;
            case "facts" -> 1.45F;
            case "legend" -> 1.3F;
            case "guard" -> 1.2F;
            default -> 1.5F;
        };
    }

    public static void speak(ServerLevel level, FEnderman endy, @Nullable Player owner, String text, String voice,
                             boolean event) {
        // Unknown voices fall back to the first mood.
        int mood = Math.max(0, VOICES.indexOf(voice));
        Situations.Line line = new Situations.Line(text, 10, mood, 0);
        int subject = owner == null ? -1 : owner.getId();
        // She looks at her owner while saying it.
        speakLine(level, endy, owner, endy, text, line, false, EVENT_COLOR, subject, null);
    }

    /** Starts a line: schedules blips and subtitles, and sends it to chat when asked. */
    private static void speakLine(ServerLevel level, FEnderman endy, @Nullable Player owner, Entity speaker,
                                  String text, Situations.Line line, boolean ender, int color, int subject,
                                  @Nullable Vec3 at) {
        State state = endy.getEndyEvents();
        // Any line still running is cut first, which also credits held-back lessons.
        stopSpeech(level, endy, state);
        long now = level.getGameTime();
        // Timing of parts, blips and end comes from the text.
        SpeechTiming.Schedule schedule = SpeechTiming.of(text);
        state.schedule = schedule;
        state.speechStart = now;
        state.nextBlip = 0;
        state.nextPart = 0;
        state.talking = true;
        // -1 means she speaks herself.
        state.speakerId = speaker == endy ? -1 : speaker.getId();
        state.subjectId = subject;
        state.subjectPos = at;
        state.speechVoice = line.moodName();
        state.speechColor = color;
        state.speechEnder = ender;
        state.lastSpokeAt = now;
        // Busy until 10 ticks after the schedule ends.
        state.busyUntil = now + schedule.end() + 10L;
        // A new pause of 20 to 40 ticks for after this line.
        state.gap = GAP_MIN_TICKS + endy.getRandom().nextInt((int) (GAP_MAX_TICKS - GAP_MIN_TICKS) + 1);
        if (speaker instanceof FEnderman talker) {
            talker.setSpeaking(true, line.mood(), line.gesture());
        }
        Component name = speaker.getDisplayName();
        // Without a custom name she is called Endrina.
        if (speaker == endy && endy.getCustomName() == null) {
            name = Component.literal("Endrina");
        }
        MutableComponent body = EnderText.mixed(text, ender);
        Component message = Component.empty()
                .append(name.copy())
                .append(": ")
                .append(body)
                .withColor(color);
        // Players within 16 blocks of the speaker hear it.
        Set<ServerPlayer> listeners = new HashSet<>();
        for (ServerPlayer nearby : level.players()) {
            if (nearby.distanceTo(speaker) <= 16.0) {
                listeners.add(nearby);
            }
        }
        // The owner hears from up to 32 blocks, in the same level.
        if (owner instanceof ServerPlayer serverOwner
                && serverOwner.level() == level && serverOwner.distanceTo(speaker) <= 32.0) {
            listeners.add(serverOwner);
        }
        // Chat only when flagged or when the text holds a lesson; otherwise only subtitles and
        // blips.
        boolean toChat = chatNext || EnderText.hasLesson(text);
        chatNext = false;
        if (toChat) {
            for (ServerPlayer listener : listeners) {
                listener.sendSystemMessage(message);
            }
        }
    }

    /** Speaks a scene line in the shy voice; returns how long she will be busy with it. */
    public static long sayScene(ServerLevel level, FEnderman endy, Player owner, String text) {
        State state = endy.getEndyEvents();
        // The shy voice, or the first one when missing.
        int shy = Math.max(0, EndyDialogue.VOICES.indexOf("shy"));
        Situations.Line line = new Situations.Line(text, 10, shy, 0);
        speakLine(level, endy, owner, endy, text, line, false, EVENT_COLOR, owner.getId(), null);
        // Schedule end plus 10 ticks.
        return state.busyUntil - level.getGameTime();
    }

    public static void stopSpeaking(ServerLevel level, FEnderman endy) {
        stopSpeech(level, endy, endy.getEndyEvents());
        // Stops the line and empties the queue.
        endy.getEndyEvents().pending.clear();
    }

    private static @Nullable Entity speaker(ServerLevel level, FEnderman endy, State state) {
        // -1 means she speaks herself; otherwise the other entity is looked up and may be gone.
        if (state.speakerId < 0) {
            return endy;
        }
        return level.getEntity(state.speakerId);
    }

    private static void stopSpeech(ServerLevel level, FEnderman endy, State state) {
        // Runs even with no line, so held-back lessons are always credited.
        if (state.courseAwardAfter > 0 && endy.getOwnerOnline() instanceof ServerPlayer sp) {
            finishCourses(level, state, sp);
        }
        if (state.schedule == null) {
            return;
        }
        Entity speaker = speaker(level, endy, state);
        // Another enderman speaking has its pose and subtitle cleared too.
        if (speaker instanceof FEnderman talker) {
            talker.setSpeaking(false, -1, 0);
            talker.setSubtitle(Component.empty());
        }
        if (state.blipPlaying) {
            // The blip is stopped at the speaker, or at her when the speaker is gone.
            stopBlip(level, speaker != null ? speaker : endy, state);
        }
        state.schedule = null;
        state.talking = false;
        // The pending reply is dropped; blipTick reads it before calling this.
        state.replyTo = -1;
        state.replyDone = false;
    }

    /** Advances the line being spoken: gaze, subtitles, voice blips, and the end of the line. */
    public static void blipTick(ServerLevel level, FEnderman endy) {
        State state = endy.getEndyEvents();
        SpeechTiming.Schedule schedule = state.schedule;
        if (schedule == null) {
            return;
        }
        Entity speaker = speaker(level, endy, state);
        // A vanished or dead speaker ends the line.
        if (speaker == null || !speaker.isAlive()) {
            stopSpeech(level, endy, state);
            return;
        }
        long t = level.getGameTime() - state.speechStart;
        // A clock behind the start ends the line.
        if (t < 0L) {
            stopSpeech(level, endy, state);
            return;
        }
        if (state.talking) {
            // In a conversation both look at each other.
            if (speaker != endy) {
                endy.getLookControl().setLookAt(speaker, 30.0F, 30.0F);
                if (speaker instanceof Mob mob) {
                    mob.getLookControl().setLookAt(endy, 30.0F, 30.0F);
                }
            } else if (lookTarget(level, state.subjectId) != null) {
                endy.getLookControl().setLookAt(lookTarget(level, state.subjectId), 30.0F, 30.0F);
            } else if (state.subjectPos != null) {
                endy.getLookControl().setLookAt(state.subjectPos.x, state.subjectPos.y, state.subjectPos.z);
            }
        }
        // All parts due by now are shown, so a late tick catches up.
        while (state.nextPart < schedule.parts().size()
                && schedule.parts().get(state.nextPart).start() <= t) {
            String part = schedule.parts().get(state.nextPart).text();
            EndrinaSettings.debug("{} says{}: {}", speaker.getName().getString(),
                    state.speechEnder ? " (in Ender)" : "", part);
            if (speaker instanceof FEnderman talker) {
                MutableComponent subtitle = EnderText.mixed(part, state.speechEnder);
                talker.setSubtitle(subtitle.withColor(state.speechColor));
            }
            state.nextPart++;
        }
        while (state.nextBlip < schedule.blips().length && schedule.blips()[state.nextBlip] <= t) {
            // A new blip cuts the previous one.
            if (state.blipPlaying) {
                stopBlip(level, speaker, state);
            }
            // other speakers get a lower, fixed base pitch
            float base = state.speakerId < 0 ? pitch(state.speechVoice) : 0.9F;
            // Jitter of up to 0.125 either way, then clamped: shy 1.9 plus 0.12 becomes 2.0.
            float jitter = (endy.getRandom().nextFloat() - 0.5F) * 0.25F;
            float blipPitch = Math.max(0.5F, Math.min(2.0F, base + jitter));
            level.playSound(null, speaker.getX(), speaker.getEyeY(), speaker.getZ(), SoundEvents.ENDERMAN_AMBIENT,
                    SoundSource.VOICE, BLIP_VOLUME, blipPitch);
            state.blipPlaying = true;
            state.nextBlip++;
        }
        // At the schedule end her pose ends, while the subtitle stays until clearAt.
        if (state.talking && t >= schedule.end()) {
            state.talking = false;
            if (speaker instanceof FEnderman talker) {
                talker.setSpeaking(false, -1, 0);
            }
            if (state.courseAwardAfter > 0 && endy.getOwnerOnline() instanceof ServerPlayer sp) {
                finishCourses(level, state, sp);
            }
        }
        // At clearAt the line ends and a follow-up may be queued.
        if (t >= schedule.clearAt()) {
            // Read before stopSpeech resets them.
            int replyTo = state.replyTo;
            boolean replyDone = state.replyDone;
            stopSpeech(level, endy, state);
            Player owner = endy.getOwnerPlayer();
            long now = level.getGameTime();
            Entity other = lookTarget(level, replyTo);
            // a conversation partner answers next; otherwise she sometimes remarks about you
            if (owner != null && other != null) {
                // The other enderman answers her: it is queued as speaker with her as subject.
                state.pending.add(new Pending("ender_reply", 0, null, null, now + 200L, endy.getId(), null,
                        other.getId(), false));
            } else if (owner != null && replyDone && endy.getRandom().nextInt(3) == 0) {
                state.pending.add(new Pending("ender_about_you", 0, null, null, now + 200L, owner.getId(), null,
                        -1, false));
            }
        }
    }

    private static @Nullable Entity lookTarget(ServerLevel level, int id) {
        // -1 means none; dead entities are not looked at.
        if (id < 0) {
            return null;
        }
        Entity target = level.getEntity(id);
        if (target == null || !target.isAlive()) {
            return null;
        }
        return target;
    }

    private static void stopBlip(ServerLevel level, Entity speaker, State state) {
        state.blipPlaying = false;
        // The packet stops enderman ambient sounds in the voice category, which cuts the current
        // blip.
        ClientboundStopSoundPacket packet = new ClientboundStopSoundPacket(SoundEvents.ENDERMAN_AMBIENT.location(),
                SoundSource.VOICE);
        for (ServerPlayer listener : level.players()) {
            // Sent to players within 32 blocks of the speaker, twice the hearing range.
            if (listener.distanceTo(speaker) <= 32.0) {
                listener.connection.send(packet);
            }
        }
    }

    /** Once a second: watches, queues and speaks. Returns true when a line was started. */
    public static boolean tick(ServerLevel level, FEnderman endy, long freedAt, int trust, long mobLineAt) {
        // Runs when this Endy's tickCount is a multiple of 20.
        if (endy.tickCount % CHECK_EVERY_TICKS != 0) {
            return false;
        }
        Player owner = endy.getOwnerPlayer();
        if (owner == null) {
            return false;
        }
        // Refreshed each check so hooks find her.
        ACTIVE.put(owner.getUUID(), endy);
        State s = endy.getEndyEvents();
        long now = level.getGameTime();
        // after a login: queued thoughts are dropped and she keeps quiet for a moment
        if (JOINED.remove(owner.getUUID()) != null) {
            s.pending.clear();
            s.quietUntil = now + JOIN_QUIET;
            s.lastIdleAt = now;
            // Welcome back only when he is close.
            if (owner.level() == level && owner.distanceTo(endy) <= 16.0) {
                postAbout(owner, "welcome_back", owner, 0L);
            }
        }
        if (s.firstSeenAt < 0L) {
            // Starts the clock for idle_hungry.
            s.firstSeenAt = now;
        }
        // full trust: the secret book, once, while she is close
        if (trust >= 100
                && owner instanceof ServerPlayer sp
                && near(endy, owner) && !s.isMuted()
                && !s.said.containsKey("flag:secret_book_100")
                && SecretBook.count(s.said) > 0) {
            s.said.put("flag:secret_book_100", level.getOverworldClockTime());
            SecretBook.give(sp, s.said, endy.getCustomName() != null
                    ? endy.getCustomName().getString() : "Endrina");
            post(owner, "secret_book", 1L);
        }
        // Calendar lines only when near and not muted.
        if (owner instanceof ServerPlayer && near(endy, owner) && !s.isMuted()) {
            dates(level, s, owner, freedAt);
        }
        if (owner instanceof ServerPlayer serverOwner && !owner.isSpectator()) {
            watchWorld(level, endy, s, serverOwner);
            watchEndy(level, endy, s, serverOwner, now);
            // Owner watchers need him in her level.
            if (owner.level() == level) {
                watchOwner(level, endy, s, serverOwner);
            }
        }
        // Danger found: hold for DANGER_HOLD more ticks and note when it began.
        if (inDanger(level, owner)) {
            s.dangerUntil = now + DANGER_HOLD;
            if (s.dangerSince < 0L) {
                s.dangerSince = now;
            }
        } else if (s.dangerSince >= 0L && now >= s.dangerUntil) {
            // the danger is over: small talk gets back the time it spent waiting
            long held = Math.min(now - s.dangerSince, 1200L);
            for (int i = 0; i < s.pending.size(); i++) {
                Pending p = s.pending.get(i);
                // Only light lines waited, so only they get the time back.
                if (p.light()) {
                    s.pending.set(i, p.withExpires(p.expires() + held));
                }
            }
            s.dangerSince = -1L;
        }
        // while danger holds, light lines wait instead of expiring
        boolean hold = now < s.dangerUntil && now >= s.dangerUntil - DANGER_HOLD - 72000L;
        // Expired lines go, except light ones during a hold.
        s.pending.removeIf(p -> now > p.expires() && (!hold || !p.light()));
        // No speech while muted, captive, kissing, spectating or in a heart talk; the watchers
        // above still posted.
        if (s.isMuted() || endy.isCaptive() || endy.isKissing() || owner.isSpectator() || HeartTalks.busy(owner)) {
            return false;
        }
        // Owner in the same level and within 32 blocks.
        boolean ownerHere = owner.level() == level && owner.distanceTo(endy) <= OWNER_RANGE;
        if (!ownerHere) {
            return false;
        }
        // pain lines go first, whatever else is happening
        Iterator<Pending> painIt = s.pending.iterator();
        while (painIt.hasNext()) {
            Pending p = painIt.next();
            if (isPain(Situations.resolve(p.key()))) {
                painIt.remove();
                if (say(level, endy, s, owner, p, freedAt, trust)) {
                    return true;
                }
            }
        }
        // Busy while a schedule runs, or before busyUntil unless the clock went back.
        boolean busy = s.schedule != null || now < s.busyUntil && now >= s.lastSpokeAt;
        // Danger lines cut in, but not over another danger or pain line.
        if (busy && !isDanger(s.speakingKey) && !isPain(s.speakingKey)) {
            Iterator<Pending> cutIn = s.pending.iterator();
            while (cutIn.hasNext()) {
                Pending p = cutIn.next();
                if (p.danger()) {
                    cutIn.remove();
                    if (say(level, endy, s, owner, p, freedAt, trust)) {
                        return true;
                    }
                }
            }
        }
        // A busy Endy says nothing else.
        if (busy) {
            return false;
        }
        // Free now: danger lines first.
        Iterator<Pending> dangerIt = s.pending.iterator();
        while (dangerIt.hasNext()) {
            Pending p = dangerIt.next();
            if (p.danger()) {
                dangerIt.remove();
                if (say(level, endy, s, owner, p, freedAt, trust)) {
                    return true;
                }
            }
        }
        // Then urgent lines.
        Iterator<Pending> urgentIt = s.pending.iterator();
        while (urgentIt.hasNext()) {
            Pending p = urgentIt.next();
            if (p.urgent()) {
                urgentIt.remove();
                if (say(level, endy, s, owner, p, freedAt, trust)) {
                    return true;
                }
            }
        }
        // riding stretches the pause between lines
        long readyAt = s.busyUntil + Math.max(MIN_GAP, s.gap * (owner.isPassenger() ? RIDING_TALK : 1L))
                + (owner.isPassenger() ? RIDING_PAUSE : 0L);
        // A clock behind lastSpokeAt counts as ready.
        boolean ready = s.lastSpokeAt == 0L || now >= readyAt || now < s.lastSpokeAt;
        if (!ready) {
            return false;
        }
        // serious lines before small talk; in each, lines about to expire first, then newest first
        for (int tier = 0; tier < 2; tier++) {
            boolean lightTier = tier == 1;
            // Light lines wait while danger holds.
            if (lightTier && hold) {
                break;
            }
            Iterator<Pending> soonIt = s.pending.iterator();
            while (soonIt.hasNext()) {
                Pending p = soonIt.next();
                // Lines expiring within 200 ticks first.
                if (p.light() == lightTier && p.expires() - now <= 200L) {
                    soonIt.remove();
                    if (say(level, endy, s, owner, p, freedAt, trust)) {
                        return true;
                    }
                }
            }
            // Then newest first, from the end of the queue.
            for (int i = s.pending.size() - 1; i >= 0; i--) {
                Pending p = s.pending.get(i);
                if (p.light() == lightTier) {
                    s.pending.remove(i);
                    if (say(level, endy, s, owner, p, freedAt, trust)) {
                        return true;
                    }
                    // Clamps the index in case say changed the queue.
                    i = Math.min(i, s.pending.size());
                }
            }
        }
        // No course or idle talk during a hold, near an upset wild enderman, or in quiet time.
        if (hold || WildReactManager.upsetNear(level, endy) || now < s.quietUntil) {
            return false;
        }
        if (teachCourse(level, endy, s, owner, trust, now)) {
            return true;
        }
        // LastIdleAt is set, or reset after a rollback, so the first slot comes IDLE_FIRST ticks
        // later.
        if (s.lastIdleAt == 0L || now < s.lastIdleAt) {
            s.lastIdleAt = now - IDLE_SLOT + IDLE_FIRST;
        }
        // a guaranteed idle slot after a long silence, otherwise a quietness-scaled roll
        boolean slot = now - s.lastIdleAt >= IDLE_SLOT && now >= s.busyUntil && s.schedule == null;
        // Otherwise idle and a roll of 1 in round(8 * quietness): 1 in 8 at trust 60, 1 in 32 at
        // trust 10.
        if (!slot && (!s.isIdle(now, idleTicks(endy))
                || endy.getRandom().nextInt(Math.max(1, Math.round(8.0F * quietness(trust)))) != 0)) {
            return false;
        }
        if (idleTalk(level, endy, s, owner, freedAt, trust, now)) {
            // The slot timer restarts only when she actually spoke.
            s.lastIdleAt = now;
            return true;
        }
        return false;
    }

    /** Picks and speaks an unprompted idle line. */
    private static boolean idleTalk(ServerLevel level, FEnderman endy, State s,
                                    Player owner, long freedAt, int trust, long now) {
        long clock = level.getOverworldClockTime();

        // One in four beats tries a memory that was not brought up within the last day.
        if (endy.getRandom().nextInt(4) == 0) {
            List<String> ready = new ArrayList<>();
            for (var m : s.memories.entrySet()) {
                // Memories stored less than a day ago wait.
                if (clock - m.getValue() < MEMORY_AFTER && clock >= m.getValue()) continue;
                ready.add(m.getKey());
            }
            if (!ready.isEmpty()) {
                String key = ready.get(endy.getRandom().nextInt(ready.size()));
                // A memory's detail follows '|'.
                String[] parts = key.split("\\|", 2);
                // She looks at her owner and the detail fills the line.
                if (say(level, endy, s, owner, new Pending(parts[0], 0,
                                parts.length > 1 ? parts[1] : null, null, now + 100L,
                                owner.getId(), null, -1, false), freedAt, trust)) {
                    if (parts.length > 1) s.memories.remove(key); // memories with a detail are said once
                    return true;
                }
            }
        }

        List<String> options = new ArrayList<>();
        // Plain idle is always an option.
        options.add("idle");

        // Options depend on the dimension and the owner's surroundings.
        BlockPos at = owner.blockPosition();
        if (level.dimension() == Level.END) {
            options.add("idle_end");
        } else if (level.dimension() == Level.NETHER) {
            options.add("idle_nether");
        } else {
            // More than 10 blocks below sea level without sky counts as a cave.
            if (at.getY() < level.getSeaLevel() - 10 && !level.canSeeSky(at)) {
                options.add("idle_cave");
            } else {
                long tod = clock % 24000L;
                // Clock times from 13000 up to 23000 are night.
                options.add(tod >= 13000L && tod < 23000L ? "idle_night" : "idle_day");
            }
            // Rain counts when she shelters or has no sky above her.
            if (level.isRaining() && (endy.isSheltering() || !level.canSeeSky(endy.blockPosition()))) {
                options.add("idle_rain");
            }
            ServerPlayer.RespawnConfig respawn = owner instanceof ServerPlayer sp ? sp.getRespawnConfig() : null;
            // Near his respawn point in this dimension.
            if (respawn != null && respawn.respawnData().dimension() == level.dimension()
                    && respawn.respawnData().pos().closerThan(endy.blockPosition(), 16.0)) {
                options.add("idle_home");
            }
        }
        if (endy.getMode() == FEnderman.Mode.SIT) options.add("idle_sitting");

        // Place and topic lines are added twice, so they weigh double.
        List<String> places = new ArrayList<>();
        if (level.dimension() == Level.OVERWORLD) {
            long tod = clock % 24000L;
            boolean night = tod >= 13000L && tod < 23000L;
            // Bedtime needs night and home.
            if (night && options.contains("idle_home")) places.add("idle_bedtime");
            if (nearLitCampfire(level, endy.blockPosition())) places.add("idle_campfire");
            Holder<Biome> biome = level.getBiome(at);
            if (biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_BEACH)) places.add("idle_sea");
            if (inVillage(level, at)) places.add("idle_village");
        }
        if (endy.isRidingWithOwner()) places.add("idle_riding");

        for (String place : places) {
            if (Situations.has(place)) {
                options.add(place);
                options.add(place);
            }
        }

        // One random topic per beat.
        String topic = IDLE_TOPICS[endy.getRandom().nextInt(IDLE_TOPICS.length)];
        if (Situations.has(topic)) {
            options.add(topic);
            options.add(topic);
        }

        // One in four beats may add a line for the real-world weekday.
        String weekday = "idle_" + LocalDate.now().getDayOfWeek().name().toLowerCase(Locale.ROOT);
        // The real weekday, one beat in four.
        if (endy.getRandom().nextInt(4) == 0 && Situations.has(weekday)) options.add(weekday);

        // A day without being fed adds a hunger line.
        if (now - Math.max(endy.getLastFedTime(), s.firstSeenAt) >= 24000L) options.add("idle_hungry");

        // Uniform over the list, so doubled entries weigh double: idle, idle_day and a doubled
        // topic give the topic 2 in 4.
        String key = options.get(endy.getRandom().nextInt(options.size()));
        return say(level, endy, s, owner, new Pending(key, 0, null, null, now + 100L), freedAt, trust);
    }

    /** A lit campfire within 5 blocks sideways and 2 blocks up or down. */
    private static boolean nearLitCampfire(ServerLevel level, BlockPos pos) {
        // An 11 by 5 by 11 box around her.
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-5, -2, -5), pos.offset(5, 2, 5))) {
            BlockState state = level.getBlockState(p);
            if (state.is(BlockTags.CAMPFIRES) && state.hasProperty(CampfireBlock.LIT)
                    && state.getValue(CampfireBlock.LIT)) return true;
        }
        return false;
    }

    /** Nearest visible wild enderman within range, if any. */
    private static @Nullable Entity nearestEnderer(ServerLevel level, FEnderman endy, double range) {
        Entity best = null;
        double bestDist = Double.MAX_VALUE;
        // Wild means a plain enderman, or one of these that is neither an Endy nor captive.
        for (EnderMan e : level.getEntitiesOfClass(EnderMan.class,
                endy.getBoundingBox().inflate(range),
                candidate -> candidate != endy && candidate.isAlive()
                        && (!(candidate instanceof FEnderman fe) || (!fe.isEndy() && !fe.isCaptive())))) {
            double d = e.distanceToSqr(endy);
            // Only endermen she can see.
            if (d < bestDist && endy.hasLineOfSight(e)) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    /** Owner at low health, burning, drowning, recently hurt, hunted by a hostile mob or in a raid. */
    static boolean inDanger(ServerLevel level, Player owner) {
        // Creative and spectator players are never in danger.
        if (owner.isCreative() || owner.isSpectator()) return false;
        if (owner.getHealth() <= DANGER_HEALTH || owner.isOnFire() || owner.isInLava()) return true;
        // Under water with less than a third of his air.
        if (owner.isUnderWater() && owner.getAirSupply() < owner.getMaxAirSupply() / 3) return true;
        // A mob hit within DANGER_HURT of the owner's own ticks.
        if (owner.getLastHurtByMob() != null
                && owner.tickCount - owner.getLastHurtByMobTimestamp() < DANGER_HURT) return true;
        // A hostile mob within 16 blocks targeting him.
        if (!level.getEntitiesOfClass(Mob.class, owner.getBoundingBox().inflate(DANGER_RANGE),
                m -> m.isAlive() && m.getTarget() == owner && m instanceof Enemy).isEmpty()) return true;
        Raid raid = level.getRaidAt(owner.blockPosition());
        // An active raid at his position.
        return raid != null && raid.isActive();
    }

    /**
     * Picks, fills in and speaks the line for a pending situation.
     * Returns true if a line was spoken.
     */
    private static boolean say(ServerLevel level, FEnderman endy, State s, Player owner,
                               Pending p, long freedAt, int trust) {
        // An unknown key gives false; the caller has already removed the line.
        Situations.Situation situation = Situations.get(p.key());
        if (situation == null) return false;

        // Hushed she says nothing, forced or not.
        if (endy.isHushed()) return false;
        // Asleep she speaks only forced lines.
        if (endy.isAsleep() && !p.force()) return false;
        // While quiet, only rescue lines get through.
        if (endy.isQuiet() && !RESCUE.contains(situation.id())) return false;
        // During the first words only forced lines and first_words_after.
        if (endy.firstWordsSilence() && !p.force()
                && !situation.id().equals("first_words_after")) return false;

        long clock = level.getOverworldClockTime();
        // The subject may be gone, giving null.
        Entity subject = p.subject() >= 0 ? level.getEntity(p.subject()) : null;
        // A missing or dead speaker drops the line.
        Entity speaker = p.speaker() >= 0 ? level.getEntity(p.speaker()) : endy;
        if (speaker == null || !speaker.isAlive()) return false;

        // Ender and reply lines need a subject.
        if ((situation.ender() || situation.reply()) && subject == null) return false;
        // Replies leave the voice to the situation; other lines get a voice from her mood toward
        // the subject.
        String mood = situation.reply() ? null : EndyDialogue.chooseVoice(endy,
                subject instanceof LivingEntity le ? le : null, owner, clock - freedAt, trust);
        // Situations picks a line by step, voice and clock, avoiding recent picks.
        Situations.Choice choice = Situations.pick(endy.getRandom(), s, situation.id(), p.step(), mood, clock, p.force(), trust, p.force());
        if (choice == null) {
            // Fall back to the lines of the food group.
            String group = foodGroupKey(situation.id());
            if (group != null) {
                situation = Situations.get(group);
                choice = Situations.pick(endy.getRandom(), s, group, p.step(), mood, clock, p.force(), trust, p.force());
            }
        }
        if (choice == null) return false;

        // After the first words, language counts as at least trust 25.
        int langTrust = endy.firstWords.done ? Math.max(trust, 25) : trust;
        // A situation marked ender always is; her own other lines go to Ender by chance unless
        // they hold a lesson or must stay English. At trust 10 the chance is 1, at trust 30 it is
        // 0.10.
        boolean ender = situation.ender() || (!situation.reply() && speaker == endy
                && !EnderText.hasLesson(choice.line().text())
                && !IN_ENGLISH.contains(situation.id())
                && endy.getRandom().nextFloat()
                        < enderChance(langTrust, situation.section().equals("Idle talk")));
        // Below trust 25 an Ender line is usually swapped for an aside.
        if (ender && !situation.ender() && !p.force()
                && !RESCUE.contains(situation.id())
                && langTrust < ASIDE_TRUST && Situations.has("ender_aside")
                && !situation.section().equals("Bond")
                && endy.getRandom().nextFloat() < ASIDE_CHANCE) {
            // The aside replaces the line only if one can be picked.
            Situations.Choice simple = Situations.pick(endy.getRandom(), s, "ender_aside", 0, mood, clock, false, trust, false);
            if (simple != null) {
                choice = simple;
            }
        }
        // From trust 25 on, a Bond line in Ender uses its linked secret, or is spoken plainly.
        final String linked = linkedSecret(situation.id());
        boolean bondLine = situation.section().equals("Bond");
        // From trust 25, her non-forced Ender lines change.
        if (ender && !situation.ender() && !p.force() && langTrust >= 25) {
            if (bondLine) {
                // A Bond line uses its linked secret, else it is spoken plainly.
                Situations.Choice own = linked != null && Situations.has(linked)
                        ? Situations.pick(endy.getRandom(), s, linked, 0, mood, clock, false, trust, false)
                        : null;
                if (own != null) choice = own;
                else ender = false;
            }
        }
        // Other Ender lines become a linked or a generic secret, or are spoken plainly.
        if (ender && !bondLine && !situation.ender() && !p.force() && !RESCUE.contains(situation.id()) && langTrust >= 25) {
            // Half of the time the linked secret, otherwise a generic one.
            Situations.Choice secret = linked != null && Situations.has(linked)
                    && endy.getRandom().nextBoolean()
                    ? Situations.pick(endy.getRandom(), s, linked, 0, mood, clock, false, trust, false)
                    : null;
            if (secret == null && Situations.has("ender_secret")) {
                secret = Situations.pick(endy.getRandom(), s, "ender_secret", 0, mood, clock, false, trust, false);
            }
            // Without any secret the line is spoken plainly.
            if (secret != null) choice = secret;
            else ender = false;
        }

        String detail = p.detail();
        // An Ender line's subject, or a reply's speaker, becomes the partner for pronouns.
        if (situation.ender() && subject != null) s.enderPartner = subject.getId();
        else if (situation.reply()) s.enderPartner = speaker.getId();
        Entity partner = s.enderPartner >= 0 ? level.getEntity(s.enderPartner) : null;
        // Pronouns follow the partner's sex.
        boolean female = partner instanceof EnderMan e && FamilyManager.isFemale(e);
        // The -1 limit keeps empty fields, so "course 12|" still gives two.
        String[] course = (detail != null && COURSE_KEYS.contains(situation.id()))
                ? detail.split("\\|", -1) : new String[0];

        // Course fields, then the partner's pronouns.
        String text = choice.line().text()
                .replace("{asked}", course.length > 0 ? course[0] : "")
                .replace("{current}", course.length > 1 ? course[1] : "")
                .replace("{total}", String.valueOf(courseCount()))
                // Pronouns follow the current Ender partner.
                .replace("{They}", partner == null ? "They" : female ? "She" : "He")
                .replace("{they}", partner == null ? "they" : female ? "she" : "he")
                .replace("{them}", partner == null ? "them" : female ? "her" : "him")
                .replace("{sibling}", female ? "sister" : "brother")
                // Serious situations use the owner's name, others the nickname; marked once first words are done.
                .replace("{name}", endy.firstWords.done
                        ? EnderText.mark(seriousName(situation.id()) ? Pronouns.name(owner) : Pronouns.nick(owner))
                        : (seriousName(situation.id()) ? Pronouns.name(owner) : Pronouns.nick(owner)))
                .replace("{advancement}", detail == null ? "That" : detail)
                .replace("{block}", detail == null ? "That" : detail)
                .replace("{item}", detail == null ? "That" : detail)
                .replace("{level}", detail == null ? "" : detail)
                .replace("{Pet}", detail == null ? "That" : Character.toUpperCase(detail.charAt(0)) + detail.substring(1))
                .replace("{pet}", detail == null ? "that" : detail)
                .replace("{who}", detail == null ? "someone" : detail)
                .replace("{tag}", detail == null ? "that" : detail);

        // Remaining owner pronouns are filled last.
        text = Pronouns.fill(text, owner);
        // Lessons get a prefix: "#12" gives "Course 12: ".
        if (situation.id().equals("language_lesson") && detail != null && detail.startsWith("#"))
            text = "Course " + detail.substring(1) + ": " + text;

        // Recorded as said with the clock, for the recent picks and secrets.
        Situations.markSaid(s, choice, clock);
        // Saved, for lastEventAt.
        s.lastEventAt = level.getGameTime();
        // A memory is stored now, if post did not store it already.
        if (p.memory() != null) remember(endy, p.memory());

        // Replies in their own color.
        int color = situation.reply() ? REPLY_COLOR : EVENT_COLOR;

        // The subject, else the owner unless the line is aimed at a place.
        int lookAt = subject != null ? subject.getId() : (p.at() == null ? owner.getId() : -1);
        // The key of the line actually picked, which may be an aside or a secret.
        s.speakingKey = choice.situation().id();
        // The line starts here and blipTick plays it out.
        speakLine(level, endy, owner, speaker, text, choice.line(), ender, color, lookAt, p.at());
        // A reply from an enderman the owner owns earns an advancement.
        if (situation.reply() && speaker instanceof FEnderman other
                && other.isOwnedBy(owner) && owner instanceof ServerPlayer sp) {
            // Only an enderman owned by the same owner earns it.
            FEnderman.award(level, sp, "ender_chatter");
        }
        if (situation.ender() && subject != null) s.replyTo = subject.getId(); // the subject answers next
        // Remembered for the possible ender_about_you after it ends.
        s.replyDone = situation.reply();
        return true;
    }

    // ---- State watchers ----

    private static void watchEndy(ServerLevel level, FEnderman endy, State s,
                                  ServerPlayer owner, long now) {
        // Health thresholds with hysteresis.
        float health = endy.getHealth() / endy.getMaxHealth();
        // Low below a quarter, well again only above half, so the lines do not flicker.
        if (!s.endyLow && health < 0.25f) {
            s.endyLow = true;
            post(owner, "endy_low");
        } else if (s.endyLow && health > 0.5f) {
            s.endyLow = false;
            post(owner, "endy_healed");
        }

        // Shelter transitions.
        boolean sheltering = endy.isSheltering();
        // Starting to shelter.
        if (sheltering && !s.wasSheltering) {
            post(owner, "rain_on_her");
            s.lastPosted.put("shelter_wait", now); // delays the first shelter_wait
        } else if (sheltering) {
            // Still sheltering, every 3000 ticks at most.
            post(owner, "shelter_wait", 0, null, null, 3000L);
        } else if (s.wasSheltering) {
            // Shelter over.
            post(owner, "rain_over_her");
        }
        s.wasSheltering = sheltering;

        // The first follow is said only once.
        if (endy.getMode() == FEnderman.Mode.FOLLOW && owner.level() == level
                && owner.distanceTo(endy) <= 16.0 && !s.said.containsKey("flag:first_follow")) {
            s.said.put("flag:first_follow", level.getOverworldClockTime());
            post(owner, "first_follow");
        }

        // Owner coming back after a long absence, or leaving while she is not following.
        boolean ownerNear = owner.level() == level && owner.distanceTo(endy) <= 16.0;
        if (ownerNear && !s.ownerNear) {
            // Coming back after 12000 ticks away.
            if (s.awaySince > 0L && now - s.awaySince >= 12000L) {
                postAbout(owner, "welcome_back", owner, 0L);
            }
        } else if (!ownerNear && s.ownerNear) {
            // The time away starts now.
            s.awaySince = now;
            // Goodbye only when he is still within 32 and she is not following.
            if (owner.level() == level && owner.distanceTo(endy) <= 32.0
                    && endy.getMode() != FEnderman.Mode.FOLLOW) {
                postAbout(owner, "goodbye", owner, 0L);
            }
        }
        s.ownerNear = ownerNear;

        // Wild endermen that newly target the owner get a reaction.
        for (EnderMan e : level.getEntitiesOfClass(EnderMan.class,
                endy.getBoundingBox().inflate(16.0),
                en -> en != endy && en.isAlive()
                        && (!(en instanceof FEnderman fe) || (!fe.isEndy() && !fe.isCaptive())))) {
            // Angry means targeting her owner and not tame.
            boolean angry = e.getTarget() == owner && !(e instanceof FEnderman f && f.isTame());
            // Add returns true once per target, so she reacts once.
            if (angry && s.enderersAngry.add(e.getUUID())) {
                // A creepy enderman is stared at, others are defended against.
                WildTalkManager.endrinaReacts(level, endy, e, e.isCreepy() ? "staring" : "defend");
            } else if (!angry) {
                // Forgotten when it stops, so a new target gets a new reaction.
                s.enderersAngry.remove(e.getUUID());
            }
        }
        // Cleared wholesale above 128 entries.
        if (s.enderersSeen.size() > 128) s.enderersSeen.clear();

        watchStare(level, endy, s, owner);
    }

    private static void watchStare(ServerLevel level, FEnderman endy, State s, ServerPlayer owner) {
        boolean scope = owner.isScoping();
        // 64 blocks with a spyglass, otherwise 6.
        double range = scope ? SPYGLASS_RANGE : 6.0;
        // Zone looked at: 0 none, 1 legs, 2 chest, 3 face. A heart talk holds his view, so it
        // counts as none.
        int zone = (owner.level() == level && owner.distanceTo(endy) <= range && !HeartTalks.busy(owner)
                && !endy.isSittingPose() && !endy.isPhotoMode() && endy.getDance() == 0)
                ? endy.lookedAtPart(owner, range) : 0;
        // Used by watchSpyglass.
        s.scopedOnHer = scope && zone != 0;

        // While embarrassed, staring is ignored until the owner looks away.
        if (endy.getExpression() == Expression.EMBARRASSED) {
            // Looking away ends it.
            if (zone == 0) endy.releaseExpression(Expression.EMBARRASSED);
            s.stareZone = 0;
            s.stareSeconds = 0;
            return;
        }

        // The same zone counts up.
        if (zone != 0 && zone == s.stareZone) {
            s.stareSeconds++;
            if (endy.isEating()) {
                // Being watched while eating: only a face stare makes her blush.
                if (zone == 3 && s.stareSeconds == EAT_WATCHED_SECONDS) {
                    endy.startBlush();
                    postAbout(owner, "eat_watched", owner, 0L);
                }
                return;
            }
            // At eight seconds of face staring: a blush at trust 25 or more, otherwise a
            // complaint.
            if (zone == 3 && s.stareSeconds == BLUSH_SECONDS) {
                if (endy.getTrust() >= BLUSH_TRUST) {
                    endy.holdExpression(Expression.AVERTING);
                    postAbout(owner, "stare_blush", owner, 0L);
                } else {
                    postAbout(owner, "stare_too_long", owner, 0L);
                }
                return;
            }
            // At fifteen seconds averting turns into embarrassment.
            if (zone == 3 && s.stareSeconds == EMBARRASSED_SECONDS && endy.getExpression() == Expression.AVERTING) {
                endy.startExpression(Expression.EMBARRASSED);
                return;
            }
            // Below trust 75, a chest stare gets a warning and then a slap.
            boolean trusted = endy.getTrust() >= STARE_OK_TRUST;
            // At three seconds below trust 75 she turns curt.
            if (zone == 2 && !trusted && s.stareSeconds == STARE_SECONDS) {
                endy.holdExpression(Expression.CURT);
            }
            if (s.stareSeconds == STARE_SECONDS) {
                // At three seconds the stare line: face, legs, or chest fine or not.
                String key = zone == 3
                        ? "stare_face"
                        : (zone == 1 ? "stare_legs" : (trusted ? "stare_chest_ok" : "stare_chest"));
                // Spyglass variants; her own line beyond 20 blocks is the far one.
                if (scope) key = zone == 3 ? "spyglass_face"
                        : (zone == 2 && !trusted ? "spyglass_chest"
                        : (owner.distanceTo(endy) > SPYGLASS_FAR ? "spyglass_her_far" : "spyglass_her_close"));
                postAbout(owner, key, owner, 0L);
            } else if (zone == 2 && !trusted && s.stareSeconds == SLAP_AFTER_SECONDS) {
                // Beyond 4 blocks with a spyglass gets the spyglass slap line.
                boolean far = owner.distanceTo(endy) > 4.0;
                endy.slapForStaring(level, owner);
                post(owner, (scope && far) ? "spyglass_chest_hit" : "stare_chest_hit", 1L);
                s.stareSeconds = 0; // a new stare has to earn the warning again
            }
        } else {
            // The stare moved or ended: drop the expression it caused.
            if (s.stareZone == 3) {
                endy.releaseExpression(Expression.AVERTING);
                endy.releaseExpression(Expression.EMBARRASSED);
            } else if (s.stareZone == 2) {
                endy.releaseExpression(Expression.CURT);
            }
            // A new zone starts at 1, none at 0.
            s.stareZone = zone;
            s.stareSeconds = zone == 0 ? 0 : 1;
        }
    }

    /** Difficulty, weather and the clock. */
    private static void watchWorld(ServerLevel level, FEnderman endy, State s, ServerPlayer owner) {
        Difficulty difficulty = level.getDifficulty();
        // After the first reading: peaceful and a rise get lines, a fall does not.
        if (s.lastDifficulty >= 0 && difficulty.getId() != s.lastDifficulty) {
            if (difficulty == Difficulty.PEACEFUL) post(owner, "difficulty_peaceful");
            else if (difficulty.getId() > s.lastDifficulty) post(owner, "difficulty_up");
        }
        s.lastDifficulty = difficulty.getId();
        if (level.dimension() != Level.OVERWORLD) {      // weather and the clock only count in the overworld
            s.weatherKnown = false;
            s.lastClock = -1;
            return;
        }
        boolean raining = level.isRaining();
        boolean thundering = level.isThundering();
        BlockPos pos = owner.blockPosition();
        // the first transition from a known state counts; a reload does not
        if (s.weatherKnown && owner.level() == level) {
            Holder<Biome> biome = level.getBiome(pos);
            // One line per check: thunder, then rain starting, stopping or going on, only where it
            // rains.
            if (thundering && !s.wasThundering) {
                // the first storm is also remembered
                post(owner, "thunder", 0, null, "mem_first_storm", 0);
            } else if (raining && !s.wasRaining && biome.value().hasPrecipitation()) {
                // Snow where it is cold enough.
                post(owner, biome.value().coldEnoughToSnow(pos, level.getSeaLevel()) ? "snow" : "rain_start");
            } else if (!raining && s.wasRaining && biome.value().hasPrecipitation()) {
                post(owner, "rain_stop");
            } else if (raining && s.wasRaining && biome.value().hasPrecipitation()) {
                // ongoing rain, with a long gap between lines
                post(owner, "rain_ongoing", 0, null, null, 3000);
            }
        }
        // First snow needs rain, open sky and a cold enough biome; it is not saved.
        if (!s.snowSeen && raining && owner.level() == level && level.canSeeSky(owner.blockPosition().above())
                && level.getBiome(owner.blockPosition()).value().coldEnoughToSnow(owner.blockPosition(), level.getSeaLevel())) {
            s.snowSeen = true;
            post(owner, "first_snow");
        }
        s.wasRaining = raining;
        s.wasThundering = thundering;
        s.weatherKnown = true;

        long clock = level.getOverworldClockTime();
        // Day number and time within it.
        long day = clock / 24000, timeOfDay = clock % 24000;
        // the clock normally moves 20 ticks between checks; a much larger change that is not
        // explained by sleeping or waking up means the time was changed
        boolean jumped = s.lastClock >= 0 && Math.abs(clock - s.lastClock - 20) > 600
                && s.sleepStartClock < 0 && level.getGameTime() - s.wokeAt > 100;
        if (jumped && owner.level() == level) {
            post(owner, timeOfDay < 12000 ? "time_jump_day" : "time_jump_night");
            s.lastDay = day;        // the jump is not a dawn
            s.lastTimeOfDay = timeOfDay;
        }
        s.lastClock = clock;
        if (s.lastDay >= 0 && owner.level() == level) {
            // A day change: no_sleep if he did not sleep, otherwise sunrise.
            if (day != s.lastDay) {         // a new day
                if (!s.sleptTonight) {
                    // the night passed without sleep
                    int n = count(s, "no_sleep", 0, Long.MAX_VALUE);
                    post(owner, "no_sleep", Math.min(n - 1, 4), null, null, 0);
                } else post(owner, "sunrise");
                s.sleptTonight = false;
            } else if (s.lastTimeOfDay < 12000 && timeOfDay >= 12000) post(owner, "sunset");
            else if (s.lastTimeOfDay < 18000 && timeOfDay >= 18000 && !owner.isSleeping()) post(owner, "midnight");
            // the moon line, once per day, only when the owner looks at the moon under a clear sky
            if (timeOfDay >= 12500 && timeOfDay <= 23500 && lookingAtMoon(owner, timeOfDay)
                    && !level.isRaining() && level.canSeeSky(owner.blockPosition().above())
                    && s.moonSeenDay != day && near(endy, owner)) {
                // Said once per day.
                s.moonSeenDay = day;
                // The phase from the day number modulo 8.
                post(owner, MOON[(int) (day % 8)]);
            }
        }
        s.lastDay = day;
        s.lastTimeOfDay = timeOfDay;
    }

    public static void onUseEntity(ServerPlayer player, Entity target, ItemStack stack) {
        FEnderman endy = endyOf(player);
        if (endy == null || target instanceof FEnderman || target instanceof Player) return;
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).getPath();
        // Milking a cow, mooshroom or goat that is not a baby.
        if (stack.is(Items.BUCKET) && (type.equals("cow") || type.equals("mooshroom") || type.equals("goat"))
                && !(target instanceof LivingEntity le && le.isBaby())) {
            post(player, "farm_milk", 3600);
        } else if (stack.is(Items.SHEARS) && target instanceof Shearable sh && sh.readyForShearing()) {
            post(player, "farm_shear", 3600);
        } else if (stack.is(Items.LEAD) && target instanceof Mob mob && !mob.isLeashed()) {
            post(player, "farm_lead", 3600);
        } else if (stack.is(Items.NAME_TAG) && stack.has(DataComponents.CUSTOM_NAME)
                && target instanceof LivingEntity) {
            post(player, "farm_name_tag", 0, stack.getHoverName().getString(), null, 0);
        }
    }

    /** Right-click on a block with an item. */
    public static void onUseBlock(ServerPlayer player, BlockState state, ItemStack stack) {
        if (endyOf(player) == null) return;
        // Composting an item the composter accepts.
        if (state.is(Blocks.COMPOSTER) && ComposterBlock.COMPOSTABLES.containsKey(stack.getItem())) {
            post(player, "farm_compost", 3600);
        } else if (stack.is(Items.BRUSH) && (state.is(Blocks.SUSPICIOUS_SAND) || state.is(Blocks.SUSPICIOUS_GRAVEL))) {
            post(player, "explore_brush", 3600);
        } else if (stack.is(Items.COMPASS) && state.is(Blocks.LODESTONE)) {
            post(player, "explore_lodestone", 3600);
        }
    }

    /** The vault line for the player. */
    public static void onVault(Player player, boolean ominous) {
        if (!(player instanceof ServerPlayer sp) || endyOf(sp) == null) return;
        // The ominous vault has its own line.
        post(sp, ominous ? "explore_vault_ominous" : "explore_vault", 1200);
    }

    private static void onPickedUp(ServerPlayer player, Item item) {
        // OnStat has checked the Endy already, so it is present here.
        State s = endyOf(player).getEndyEvents();
        String id = BuiltInRegistries.ITEM.getKey(item).getPath();
        // an item picked up shortly after fishing counts as the catch
        if (player.level().getGameTime() - s.fishedAt <= 100) {
            s.fishedAt = -1000;     // one catch — one line
            // Fish, treasure or junk by item path.
            post(player, FISH_ITEMS.contains(id) ? "fish"
                    : FISH_TREASURE.contains(id) ? "fish_treasure" : "fish_junk", 2400L);
        } else if (new ItemStack(item).is(ItemTags.DECORATED_POT_SHERDS)) {
            post(player, "explore_sherd", 0, new ItemStack(item).getHoverName().getString(), null, 1200);
        }
    }

    /** Notices when the owner takes a compass in hand. */
    private static void watchHeld(State s, ServerPlayer owner) {
        String held = BuiltInRegistries.ITEM.getKey(owner.getMainHandItem().getItem()).getPath();
        // Only a change of held item counts.
        if (!held.equals(s.lastHeld)) {
            // Each compass at most every 12000 ticks.
            if (held.equals("compass")) post(owner, "explore_compass", 12000L);
            else if (held.equals("recovery_compass")) post(owner, "explore_recovery_compass", 12000L);
        }
        s.lastHeld = held;
    }

    /** Edges of the world: the nether roof, the end void, the build limit and bedrock. */
    private static void watchHeights(ServerLevel level, ServerPlayer owner) {
        if (owner.level() != level || owner.isSpectator()) return;
        BlockPos pos = owner.blockPosition();
        // A day between height lines.
        long gap = 24000L;
        if (level.dimension() == Level.NETHER) {
            // here's the roof
            if (pos.getY() >= 128) post(owner, "height_nether_roof", gap);
        } else if (level.dimension() == Level.END) {
            // On ground in the End, above the bottom.
            if (owner.onGround() && pos.getY() > level.getMinY() + 10) {
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    BlockPos ahead = pos.relative(d, 2);
                    // No motion-blocking block two steps ahead in any direction means the void.
                    if (level.getHeight(Heightmap.Types.MOTION_BLOCKING, ahead.getX(), ahead.getZ()) <= level.getMinY()) {
                        post(owner, "height_end_void", gap);           // the edge is here
                        break;
                    }
                }
            }
        } else {
            // Within 3 of the build limit, or standing on bedrock near the bottom.
            if (pos.getY() >= level.getMaxY() - 3) post(owner, "height_build_limit", gap);
            else if (pos.getY() <= level.getMinY() + 6 && level.getBlockState(pos.below())
                    .is(Blocks.BEDROCK)) post(owner, "height_bedrock", gap);
        }
    }

    /** Whether the player did a smithing table action in this very tick. */
    private static boolean isTakingFromSmithing(Player player) {
        Long at = TAKING_FROM_SMITHING.get(player.getUUID());
        // True only in the tick of the smithing action.
        return at != null && at == player.level().getGameTime();
    }

    /** The player used a workstation. */
    public static void onWorkstation(Player player, String kind, @Nullable String detail) {
        if (!(player instanceof ServerPlayer sp) || endyOf(sp) == null) return;
        // Smithing actions are stamped so onCraft ignores the result.
        if (kind.startsWith("smith_")) TAKING_FROM_SMITHING.put(sp.getUUID(), sp.level().getGameTime());
        if (kind.equals("anvil_rename")) {
            // The detail is the new name.
            post(sp, "work_anvil_rename", 0, detail, null, 0L);   // detail — the new name
        } else post(sp, "work_" + kind, 3600);
    }

    static boolean isFriend(State s, UUID id) {
        // A friend flag in said for this player.
        return s.said.containsKey("mp_friend:" + id);
    }

    static boolean isDisliked(State s, UUID id) {
        // A dislike flag in said for this player.
        return s.said.containsKey("mp_dislike:" + id);
    }

    // Other players near Endy: friends, disliked players and strangers.
    // Greetings on entering the area come at most every 12000 ticks per player.
    private static void watchPeople(ServerLevel level, FEnderman endy, State s,
                                    ServerPlayer owner) {
        long now = level.getGameTime();
        boolean shy = false;
        Set<UUID> near = new HashSet<>();
        for (ServerPlayer p : level.players()) {
            // The owner, spectators and anyone beyond 16 blocks of her are skipped.
            if (p == owner || p.isSpectator() || p.distanceTo(endy) > PEOPLE_RANGE) continue;
            UUID id = p.getUUID();
            near.add(id);
            boolean friend = isFriend(s, id), disliked = isDisliked(s, id);
            // Any non-friend within 12 blocks makes her shy, disliked players included.
            if (!friend && p.distanceTo(endy) <= SHY_RANGE) shy = true;
            String name = Pronouns.name(p);
            // entering the area, with a cooldown
            if (!s.peopleNear.contains(id)
                    && now - s.peopleGreeted.getOrDefault(id, -PEOPLE_GAP) >= PEOPLE_GAP) {
                s.peopleGreeted.put(id, now);
                post(owner, disliked ? "mp_disliked_near"
                        : friend ? "mp_friend_near" : "mp_stranger_near", 0, name, null, 0);
            }
            // time spent near the owner turns a stranger into a friend
            if (!friend && !disliked && owner.level() == level && p.distanceTo(owner) <= 16
                    && s.said.merge("mp_time:" + id, 1L, Long::sum) >= FRIEND_SECONDS) {
                // The friend flag is stored; the time counter stays.
                s.said.put("mp_friend:" + id, level.getOverworldClockTime());
                post(owner, "mp_new_friend", 0, name, null, 0);
            }
        }
        // This check's set replaces the last one.
        s.peopleNear.clear();
        s.peopleNear.addAll(near);
        // Read by FEnderman for her shy behaviour.
        endy.shyNearStranger = shy;
    }


    /** Another player hit the enderman: no longer a friend, now disliked. */
    public static void onStrangerHit(FEnderman endy, Player other) {
        State s = endy.getEndyEvents();
        // A hit drops friendship and the time counted toward it.
        s.said.remove("mp_friend:" + other.getUUID());       // hit — not a friend
        s.said.remove("mp_time:" + other.getUUID());
        // Dislike is stored with game time.
        s.said.put("mp_dislike:" + other.getUUID(), endy.level().getGameTime());
    }


    public static void onOtherPet(FEnderman endy, ServerPlayer other) {
        if (!(endy.getOwnerPlayer() instanceof ServerPlayer owner)) return;
        State s = endy.getEndyEvents();
        // Dislike first, then friend, then stranger.
        String key = isDisliked(s, other.getUUID()) ? "mp_disliked_near"
                : isFriend(s, other.getUUID()) ? "mp_pet_friend" : "mp_pet_stranger";
        // At most every 600 ticks.
        post(owner, key, 0, Pronouns.name(other), null, 600L);
    }

    /** Another player fed the enderman. */
    public static void onOtherFeed(FEnderman endy, ServerPlayer other) {
        if (!(endy.getOwnerPlayer() instanceof ServerPlayer owner)) return;
        // At most every 400 ticks.
        post(owner, "mp_feed_other", 0, Pronouns.name(other), null, 400L);
    }

    /** Whether the enderman is still in its quiet period. */
    public static boolean justJoined(FEnderman endy) {
        // True during the quiet time after a login.
        return endy.level().getGameTime() < endy.getEndyEvents().quietUntil;
    }

    public static void onPlayerJoinOrLeave(MinecraftServer server, ServerPlayer who, boolean joined) {
    	if (joined) {
            // Presence marks the login for the next tick.
            JOINED.put(who.getUUID(), 0L);
            // Per-player story and sleep state is forgotten on joining.
            EndyStories.forget(who.getUUID());
            Sleep.forget(who.getUUID());
        }
        
        // owners nearby whose enderman counts this player as a friend hear about the join or leave
        for (ServerPlayer owner : server.getPlayerList().getPlayers()) {
            if (owner == who) continue;
            FEnderman endy = endyOf(owner);
            if (endy == null || endy.level() != owner.level() || endy.distanceTo(owner) > 16
                    || !isFriend(endy.getEndyEvents(), who.getUUID())) continue;
            // The player's name fills the detail; at most every 1200 ticks.
            post(owner, joined ? "mp_friend_join" : "mp_friend_leave",
                    0, Pronouns.name(who), null, 1200);
        }
    }

    /** Whether the player looks roughly towards the moon. */
    static boolean lookingAtMoon(Player owner, long timeOfDay) {
        // direction of the moon for this time of day
        double d = timeOfDay / 24000.0 - 0.25;
        // Fraction of the day, shifted a quarter and wrapped to 0..1.
        d -= Math.floor(d);
        // Eased angle: at time 18000, d is 0.5 and e is 0.5.
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        // At 18000 the angle is pi, putting the moon straight up.
        double angle = (d * 2.0 + e) / 3.0 * 2.0 * Math.PI;
        // The moon direction opposite the sun's.
        Vec3 moon = new Vec3(Math.sin(angle), -Math.cos(angle), 0.0);
        if (moon.y < 0.05) return false;        // the moon is below the horizon
        // A dot product above 0.94 is within about 20 degrees.
        return owner.getViewVector(1f).dot(moon) > 0.94;
    }

    /** Runs all the watchers on the owner. */
    private static void watchOwner(ServerLevel level, FEnderman endy, State s, ServerPlayer owner) {
        long now = level.getGameTime();

        // Cheap watchers every check.
        watchFuel(owner, s);
        watchRunning(endy, s, owner);
        watchSpyglass(level, endy, s, owner);
        watchArmor(level, endy, s, owner);
        watchHeld(s, owner);
        watchPeople(level, endy, s, owner);

        // Every fifth check, 100 ticks.
        if (endy.tickCount % 100 == 0) watchHeights(level, owner);

        if (endy.tickCount % 100 == 0) {
            // a biome key of its own for vanilla biomes, otherwise from the biome table
            BlockPos pos = owner.blockPosition();
            // Full biome id, or "" when unkeyed.
            String biome = level.getBiome(pos).unwrapKey().map(ResourceKey::identifier).map(Object::toString).orElse("");
            // "minecraft:" is 10 characters, so the vanilla path follows.
            String own = biome.startsWith("minecraft:") ? "biome_" + biome.substring(10) : "";
            // The vanilla key, else the table, else none.
            String key = Situations.has(own) ? own : BIOMES.getOrDefault(biome, "");
            // Only on a change, and not within a day of the last time.
            if (!key.isEmpty() && !key.equals(s.lastBiome) && seenLongAgo(s, key, now)) post(owner, key);
            s.lastBiome = key;
            // Structure key at his position, or "".
            String structure = structureAt(level, pos);
            if (structure.equals("pillager_camp")) {    // the camp Endy was freed from is not news
                BlockPos freed = endy.getFreedPos();
                // Within 96 blocks of where she was freed.
                if (freed != null && freed.closerThan(pos, 96)) structure = "";
            }
            if (!structure.isEmpty() && !structure.equals(s.lastStructure) && seenLongAgo(s, structure, now)) {
                String placeKey = structure;    // the very first camp gets its own line
                // The first camp ever, by a saved flag.
                if (placeKey.equals("pillager_camp") && !s.said.containsKey("flag:pillager_camp_first")) {
                    s.said.put("flag:pillager_camp_first", level.getOverworldClockTime());
                    placeKey = "pillager_camp_first";
                }
                // The first village is remembered.
                post(owner, placeKey, 0, null, structure.equals("village") ? "mem_first_village" : null, 0);
                // The next camp may mention a boat again.
                s.campBoatSaid = false; // look for a boat again at the next camp
            }
            // a boat near a pillager camp
            if (structure.equals("pillager_camp") && !s.campBoatSaid
                    && !level.getEntitiesOfClass(VehicleEntity.class, owner.getBoundingBox().inflate(16),
                    v -> BuiltInRegistries.ENTITY_TYPE.getKey(v.getType()).getPath().endsWith("_boat")).isEmpty()) {
                s.campBoatSaid = true;
                post(owner, "pillager_camp_boat", 0, null, null, 0);
            }
            s.lastStructure = structure;
            // distance from home: the owner's overworld respawn point, otherwise the world spawn
            if (level.dimension() == Level.OVERWORLD) {
                // World spawn, unless his overworld respawn point is set.
                BlockPos home = level.getRespawnData().pos();
                ServerPlayer.RespawnConfig respawn = owner.getRespawnConfig();
                if (respawn != null && respawn.respawnData().dimension() == Level.OVERWORLD)
                    home = respawn.respawnData().pos();
                double dx = pos.getX() - home.getX(), dz = pos.getZ() - home.getZ();
                double dist = Math.sqrt(dx * dx + dz * dz);
                // One step per 1000 blocks, up to 5: 2300 blocks gives step 2 and lost_far at step
                // 1.
                int step = (int) Math.min(5, dist / 1000);
                // Within 500 blocks it resets.
                if (dist < 500) s.lostStep = 0;     // back near home
                else if (step > s.lostStep) {
                    s.lostStep = step;
                    post(owner, "lost_far", step - 1, null, null, 0);
                }
            }
            watchStats(s, owner);
            // Built features near him, each at most once a day.
            String nearby = blockFeatureNear(level, pos);
            if (!nearby.isEmpty() && seenLongAgo(s, nearby, now)) post(owner, nearby);

            // the inventory just became full
            boolean full = owner.getInventory().getFreeSlot() == -1;
            if (full && !s.wasFull) {
                int n = count(s, "full_inventory", now, 24000);
                post(owner, "full_inventory", Math.min(n - 1, 4), null, null, 0);
            }
            s.wasFull = full;
        }

        // game mode switch between creative and the rest
        boolean creative = owner.isCreative();
        // A switch between creative and the rest; the first reading is the baseline.
        if (s.wasCreative != null && creative != s.wasCreative)
            post(owner, creative ? "gamemode_creative" : "gamemode_survival", 1L);
        s.wasCreative = creative;

        double upward = owner.getDeltaMovement().y;
        // Launched upward above 0.8 with potent sulfur within 4 blocks.
        if (upward > 0.8 && !owner.isFallFlying()
                && blockBelow(level, owner.blockPosition(), 4, "potent_sulfur")) {
            post(owner, "sulfur_geyser", 0, null, null, 600);
        } else if (upward > 0.3 && blockBelow(level, owner.blockPosition(), 2, "shelf_mushroom")) {
            post(owner, "shelf_mushroom", 0, null, null, 600);
        }
        boolean flying = owner.isFallFlying();
        // Elytra start, at most every 6000 ticks.
        if (flying && !s.wasFlying) post(owner, "elytra", 6000);
        s.wasFlying = flying;

        boolean pumpkin = owner.getItemBySlot(EquipmentSlot.HEAD).is(Items.CARVED_PUMPKIN);
        // Pumpkin on, at most every 6000 ticks.
        if (pumpkin && !s.wasPumpkin) post(owner, "wear_pumpkin", 6000);
        s.wasPumpkin = pumpkin;

        String ride = owner.getVehicle() == null ? "" : rideKey(owner.getVehicle());
        // A new ride key, at most every 12000; she looks at the vehicle.
        if (!ride.isEmpty() && !ride.equals(s.lastRide)) postAbout(owner, ride, owner.getVehicle(), 12000L);
        // Called before lastRide changes, so it still sees the previous ride.
        watchRide(level, s, owner, ride);
        s.lastRide = ride;

        watchCondition(level, s, owner, now);
        watchDanger(level, endy, s, owner, now);
    }

    /**
     * Derives ride lines (jump, fast, far, long, mount hurt/died, dismount) from the owner's
     * current vehicle; a cushion or an unknown vehicle counts as not riding.
     */
    private static void watchRide(ServerLevel level, State s, ServerPlayer owner, String ride) {
        Entity vehicle = owner.getVehicle();
        // Not riding, or on a cushion or an unknown vehicle.
        if (vehicle == null || ride.isEmpty() || ride.equals("sit_cushion")) {
            // A dismount after a real ride.
            if (s.lastVehicleId >= 0 && !s.lastRide.isEmpty() && !s.lastRide.equals("sit_cushion")) {
                Entity was = level.getEntity(s.lastVehicleId);
                // A living mount gone or dead counts as died.
                boolean died = s.lastVehicleLiving && (was == null || !was.isAlive());
                // A death line with no cooldown, ride_off at most every 2400.
                post(owner, died ? "ride_mount_died" : "ride_off", 0, null, null, died ? 1L : 2400L);
            }
            s.lastVehicleId = -1;
            s.rideJumps = 0;
            s.rideFastSeconds = 0;
            s.rideSeconds = 0;
            s.rideDistance = 0;
            s.lastRidePos = null;
            s.saidRideJump = false;
            s.saidRideFast = false;
            s.saidRideFar = false;
            s.saidRideLong = false;
            return;
        }
        // A different vehicle resets the ride counters.
        if (vehicle.getId() != s.lastVehicleId) {
            s.lastVehicleId = vehicle.getId();
            s.lastVehicleLiving = vehicle instanceof LivingEntity;
            s.lastMountHealth = 0;
            s.rideJumps = 0;
            s.rideFastSeconds = 0;
            s.rideSeconds = 0;
            s.rideDistance = 0;
            s.lastRidePos = null;
            s.saidRideJump = false;
            s.saidRideFast = false;
            s.saidRideFar = false;
            s.saidRideLong = false;
        }
        Vec3 pos = vehicle.position();
        // Horizontal distance since the last check.
        double moved = s.lastRidePos == null ? 0
                : Math.sqrt(Math.pow(pos.x - s.lastRidePos.x, 2) + Math.pow(pos.z - s.lastRidePos.z, 2));
        s.lastRidePos = pos;
        // Big jumps (teleports, portals) are not counted as ridden distance.
        if (moved < 60.0) {
            s.rideDistance += moved;
            // Three checks in a row of 9 or more blocks make a fast ride.
            s.rideFastSeconds = moved >= RIDE_FAST ? s.rideFastSeconds + 1 : 0;
        }
        s.rideSeconds++;
        if (vehicle instanceof LivingEntity mount) {
            // No health snapshot yet on first boarding, so the first check cannot fire.
            if (s.lastMountHealth > 0 && mount.getHealth() < s.lastMountHealth - 0.5F
                    && mount.isAlive()) {
                post(owner, "ride_mount_hurt", 0, null, null, 600L);
            }
            s.lastMountHealth = mount.getHealth();
        }
        // At most one of these lines per check, each once per ride.
        if (!s.saidRideJump && s.rideJumps >= RIDE_JUMPS) {
            s.saidRideJump = true;
            post(owner, "ride_jump", 0, null, null, RIDE_GAP);
        } else if (!s.saidRideFast && s.rideFastSeconds >= 3 && vehicle instanceof LivingEntity) {
            s.saidRideFast = true;
            post(owner, "ride_fast", 0, null, null, RIDE_GAP);
        } else if (!s.saidRideFar && s.rideDistance >= RIDE_FAR) {
            s.saidRideFar = true;
            post(owner, "ride_far", 0, null, null, RIDE_GAP);
        } else if (!s.saidRideLong && s.rideSeconds >= RIDE_LONG_SECONDS) {
            s.saidRideLong = true;
            post(owner, "ride_long", 0, null, null, RIDE_GAP);
        }
    }

    /** Counts a jump made by the owner while riding. */
    public static void onRideJump(ServerPlayer player) {
        // Reads ACTIVE directly, checking only life and ownership.
        FEnderman endy = ACTIVE.get(player.getUUID());
        if (endy != null && endy.isAlive() && endy.getOwnerPlayer() == player) {
            endy.getEndyEvents().rideJumps++;
        }
    }

    /** Posts the first-time line once, then the regular line afterwards. */
    public static void onRideBehind(FEnderman endy, Player owner) {
        State s = endy.getEndyEvents();
        // The first time by a saved flag.
        if (s.said.containsKey("flag:ride_behind_first")) {
            post(owner, "ride_behind", 0, null, null, 6000L);
        } else {
            s.said.put("flag:ride_behind_first", endy.level() instanceof ServerLevel l
                    ? l.getOverworldClockTime() : 0L);
            post(owner, "ride_behind_first", 0, null, null, 1L);
        }
    }

    public static void onSaddle(ServerPlayer player) {
        // Minimal gap 0, so the situation cooldown applies.
        post(player, "saddle_on", 0, null, null, 0L);
    }

    /** Maps a vehicle's entity type to its ride line key; {@code ""} when it has none. */
    private static String rideKey(Entity vehicle) {
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType()).getPath();
        // Boats and rafts share one line, as do minecarts.
        if (id.endsWith("_boat") || id.endsWith("_raft")) return "ride_boat";
        if (id.contains("minecart")) return "ride_minecart";
        return switch (id) {
            case "horse", "skeleton_horse", "zombie_horse" -> "ride_horse";
            case "donkey", "mule" -> "ride_donkey";
            case "pig" -> "ride_pig";
            case "strider" -> "ride_strider";
            case "camel", "camel_husk" -> "ride_camel";
            case "llama", "trader_llama" -> "ride_llama";
            case "happy_ghast" -> "ride_happy_ghast";
            case "nautilus", "zombie_nautilus" -> "ride_nautilus";
            // The cushion is a seat, not a ride.
            case "cushion" -> "sit_cushion";
            default -> "";
        };
    }

    /** Watches raids, levels, hunger, effects, hazards and idleness of the owner. */
    private static void watchCondition(ServerLevel level, State s, ServerPlayer owner, long now) {
        // — raids —
        Raid raid = level.getRaidAt(owner.blockPosition());
        if (raid != null) {
            // A new raid, by identity, takes the current waves as a baseline.
            if (raid != s.raid) {
                s.raid = raid;
                s.raidWaves = raid.getGroupsSpawned();
                s.raidDone = false;
            }
            int waves = raid.getGroupsSpawned();
            if (waves > s.raidWaves) {
                // The first wave is the raid itself; only later waves earn a line.
                if (waves > 1) post(owner, "raid_wave", 1L);
                s.raidWaves = waves;
            }
            // The loss repeats each check while not done; its 1200-tick gap limits it.
            if (!s.raidDone && raid.isLoss()) post(owner, "raid_lost", 0, null, null, 1200L);
            // The relief line comes a while after the raid ends.
            if (!s.raidDone && raid.isOver()) {
                s.raidDone = true;
                s.reliefRaidAt = now + 1200L;
            }
        }
        // Due even after he has left the raid area.
        if (s.reliefRaidAt > 0 && now >= s.reliefRaidAt) {
            s.reliefRaidAt = -1L;
            post(owner, "relief_raid");
        }
        // — a level milestone every five levels —
        int xp = owner.experienceLevel;
        // Crossing a multiple of five: from 9 to 11 gives "10".
        if (s.lastLevel >= 0 && xp >= 5 && xp / 5 > s.lastLevel / 5) {
            post(owner, "level_up", 0, String.valueOf(xp - xp % 5), null, 1L);
        }
        s.lastLevel = xp;
        // — hunger —
        boolean starving = owner.getFoodData().getFoodLevel() == 0;
        if (starving && !s.wasStarving) post(owner, "starving", 2400L);
        s.wasStarving = starving;
        // — effects: a line when one is gained, forgotten once it wears off —
        for (String[] e : EFFECTS) {
            // Each id, plain or namespaced, is looked up; a missing effect counts as absent.
            boolean has = BuiltInRegistries.MOB_EFFECT
                    .get(Identifier.parse(e[1]))
                    .map(owner::hasEffect).orElse(false);
            // Add is true only when newly gained.
            if (has && s.effects.add(e[0])) post(owner, e[0], 2400L);
            else if (!has) s.effects.remove(e[0]);
        }
        if (!owner.isAlive()) {
            // Reset the hazard tracking so nothing fires after respawning.
            s.wasFrozen = false;
            s.wasDrowning = false;
            s.wasInLava = false;
            s.wasOnFire = false;
            s.wasLowHealth = false;
            return;
        }
        // — cold —
        boolean frozen = owner.isFullyFrozen();
        // Frozen edges: freezing on, relief off.
        if (frozen && !s.wasFrozen) post(owner, "freezing", 1200L);
        else if (!frozen && s.wasFrozen) post(owner, "relief_cold");
        s.wasFrozen = frozen;
        // — low health, relieved once health is mostly back —
        if (owner.getHealth() <= 6.0F) s.wasLowHealth = true;
        else if (s.wasLowHealth && owner.getHealth() >= 14.0F) {
            s.wasLowHealth = false;
            post(owner, "relief_health");
        }
        // Burning while still in lava counts as being in lava, not as being on fire.
        boolean inLava = owner.isInLava();
        boolean onFire = owner.isOnFire() && !inLava;
        // Leaving lava, or the fire going out.
        if (s.wasInLava && !inLava) post(owner, "relief_lava");
        else if (s.wasOnFire && !owner.isOnFire()) post(owner, "relief_fire");
        s.wasInLava = inLava;
        s.wasOnFire = onFire;
        // — drowning, relieved once the air supply is full again —
        boolean drowning = owner.getAirSupply() <= 0;
        if (drowning) s.wasDrowning = true;
        else if (s.wasDrowning && owner.getAirSupply() >= owner.getMaxAirSupply()) {
            s.wasDrowning = false;
            post(owner, "relief_air");
        }
        // — idleness: no movement and no turning of the head —
        boolean moved = s.afkPos == null
                || owner.position().distanceToSqr(s.afkPos) > 0.01
                || Math.abs(owner.getYRot() - s.afkYaw) > 1.0F
                || Math.abs(owner.getXRot() - s.afkPitch) > 1.0F;
        if (moved) {
            s.afkPos = owner.position();
            s.afkYaw = owner.getYRot();
            s.afkPitch = owner.getXRot();
            s.afkSince = now;
            s.afkSaid = false;
        } else if (!s.afkSaid && now - s.afkSince >= AFK_TICKS) {
            post(owner, "afk", 1L);
            s.afkSaid = true;
        }
    }

    public static void onCreeperBoom(Player owner) {
        FEnderman endy = endyOf(owner);
        if (endy != null) {
            // The stamp keeps relief_creeper away for 60 ticks.
            endy.getEndyEvents().lastCreeperBoom = endy.level().getGameTime();
            post(owner, "creeper_boom");
        }
    }

    /** Watches swelling creepers and bosses around the owner. */
    private static void watchDanger(ServerLevel level, FEnderman endy, State s, ServerPlayer owner, long now) {
        // Each creeper about to blow up at the owner counts once.
        boolean creeperNear = false;
        // Swelling creepers within 8 blocks that target him.
        for (Creeper creeper : level.getEntitiesOfClass(Creeper.class,
                owner.getBoundingBox().inflate(8.0),
                c -> c.isAlive() && c.getSwellDir() > 0 && c.getTarget() == owner)) {
            creeperNear = true;
            // Each creeper counts once.
            if (s.creepersSeen.add(creeper.getUUID())) {
                // Creepers within 12000 ticks step up the chain.
                int n = count(s, "creeper_close", now, 12000L);
                post(owner, "creeper_close", Math.min(n - 1, 4), null, null, 0L);
            }
        }
        // No relief line right after an explosion.
        if (s.creeperNear && !creeperNear && owner.isAlive() && now - s.lastCreeperBoom > 60L) {
            post(owner, "relief_creeper");
        }
        s.creeperNear = creeperNear;
        // Keeps the set from growing without bound.
        if (s.creepersSeen.size() > 64) s.creepersSeen.clear();

        LivingEntity warden = null;
        LivingEntity wither = null;
        LivingEntity dragon = null;
        // Bosses within 64 blocks.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(64.0),
                e -> {
                    if (!e.isAlive()) return false;
                    String id = BuiltInRegistries.ENTITY_TYPE
                            .getKey(e.getType()).getPath();
                    return BOSS_IDS.contains(id);
                })) {
            String id = BuiltInRegistries.ENTITY_TYPE
                    .getKey(e.getType()).getPath();
            double d = e.distanceTo(owner);
            // The nearest warden within 40 blocks.
            if (id.equals("warden") && d <= 40) {
                // The nearest warden wins.
                if (warden == null || d < warden.distanceTo(owner)) warden = e;
            } else if (id.equals("wither") && d <= 32) {
                // The last wither found within 32.
                wither = e;
            } else if (id.equals("ender_dragon")) {
                dragon = e;
            }
        }
        // Within 24 blocks the warning comes once per approach.
        if (warden != null && warden.distanceTo(owner) <= 24) {
            if (!s.wardenNear) {
                postAbout(owner, "warden_near", warden, 0L);
            }
            s.wardenNear = true;
        } else if (warden == null && s.wardenNear) {
            s.wardenNear = false;
            witness(owner, "mem_warden_escape");
            post(owner, "relief_warden");
        }

        // The wither fight at most every 2400 ticks.
        if (wither != null) postAbout(owner, "wither_fight", wither, 2400L);
        // The dragon only in the End, at most every 3600 ticks.
        if (dragon != null && level.dimension() == Level.END) {
            postAbout(owner, "dragon_fight", dragon, 3600L);
        }
    }

    // — world features —

    /** True when a block whose id contains {@code name} lies at or up to {@code depth} blocks below {@code at}. */
    private static boolean blockBelow(ServerLevel level, BlockPos at, int depth, String name) {
        // Checks depth + 1 blocks, from the position down.
        for (int dy = 0; dy <= depth; dy++) {
            if (BuiltInRegistries.BLOCK
                    .getKey(level.getBlockState(at.below(dy)).getBlock()).getPath().contains(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The block-built places found in a box around {@code at}: end gateway, end ship, monster
     * room, and in the overworld geode, fossil or desert well; {@code ""} when none is near.
     */
    private static String blockFeatureNear(ServerLevel level, BlockPos at) {
        // An 11 by 7 by 11 box.
        int bones = 0, amethyst = 0, slabs = 0, water = 0;
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-5, -3, -5), at.offset(5, 3, 5))) {
            BlockState state = level.getBlockState(p);
            // End gateways and dragon heads answer at once.
            if (state.is(Blocks.END_GATEWAY)) return "end_gateway";
            if (state.is(Blocks.DRAGON_HEAD) || state.is(Blocks.DRAGON_WALL_HEAD)) return "end_ship";
            if (state.is(Blocks.BONE_BLOCK)) bones++;
            else if (state.is(Blocks.AMETHYST_BLOCK) || state.is(Blocks.BUDDING_AMETHYST)) amethyst++;
            else if (state.is(Blocks.SANDSTONE_SLAB)) slabs++;
            else if (state.is(Blocks.WATER)) water++;
            // Mossy cobblestone within the 7 by 3 by 7 box around a spawner.
            if (state.is(Blocks.SPAWNER)) {
                // A spawner with mossy cobblestone around it is a monster room.
                for (BlockPos q : BlockPos.betweenClosed(p.offset(-3, -1, -3), p.offset(3, 1, 3))) {
                    if (level.getBlockState(q).is(Blocks.MOSSY_COBBLESTONE)) return "monster_room";
                }
            }
        }
        // Outside the overworld only those features count.
        if (level.dimension() != Level.OVERWORLD) return "";
        // Eight amethyst, eight bone blocks, or four sandstone slabs with one to four water
        // blocks.
        if (amethyst >= 8) return "geode";
        if (bones >= 8) return "fossil";
        if (slabs >= 4 && water >= 1 && water <= 4) return "desert_well";
        return "";
    }

    /**
     * True when the place was never seen or last seen at least 24000 ticks ago (or the clock
     * went back); records it as seen now in that case.
     */
    private static boolean seenLongAgo(State s, String key, long now) {
        // Never seen, a day ago, or after a rollback: recorded as seen now.
        Long last = s.placeSeen.get(key);
        if (last == null || now - last >= PLACE_AGAIN_TICKS || now < last) {
            s.placeSeen.put(key, now);
            return true;
        }
        return false;
    }

    /** The key of the structure at {@code pos}; {@code ""} when there is none. */
    static String structureAt(ServerLevel level, BlockPos pos) {
        // First match wins, so the order matters.
        if (level.structureManager().getStructureWithPieceAt(pos, StructureTags.VILLAGE).isValid()) return "village";
        // The pillager camp is checked before the outpost.
        if (is(level, pos, CampManager.CAMP)) return "pillager_camp";
        if (is(level, pos, BuiltinStructures.ANCIENT_CITY)) return "ancient_city";
        if (is(level, pos, BuiltinStructures.TRIAL_CHAMBERS)) return "trial_chambers";
        if (is(level, pos, BuiltinStructures.WOODLAND_MANSION)) return "mansion";
        if (is(level, pos, BuiltinStructures.STRONGHOLD)) return "stronghold";
        if (is(level, pos, BuiltinStructures.PILLAGER_OUTPOST)) return "outpost";
        if (is(level, pos, BuiltinStructures.JUNGLE_TEMPLE)) return "jungle_temple";
        if (is(level, pos, BuiltinStructures.DESERT_PYRAMID)) return "desert_pyramid";
        if (is(level, pos, BuiltinStructures.IGLOO)) return "igloo";
        if (is(level, pos, BuiltinStructures.SWAMP_HUT)) return "swamp_hut";
        if (is(level, pos, BuiltinStructures.OCEAN_MONUMENT)) return "ocean_monument";
        if (is(level, pos, BuiltinStructures.FORTRESS)) return "fortress";
        if (is(level, pos, BuiltinStructures.BASTION_REMNANT)) return "bastion";
        if (is(level, pos, BuiltinStructures.END_CITY)) return "end_city";
        if (is(level, pos, BuiltinStructures.TRAIL_RUINS)) return "trail_ruins";
        if (is(level, pos, ABANDONED_CAMP)) return "abandoned_camp";
        if (is(level, pos, BuiltinStructures.BURIED_TREASURE)) return "buried_treasure";
        if (is(level, pos, BuiltinStructures.NETHER_FOSSIL)) return "nether_fossil";
        if (level.structureManager().getStructureWithPieceAt(pos, StructureTags.MINESHAFT).isValid()) return "mineshaft";
        if (level.structureManager().getStructureWithPieceAt(pos, StructureTags.SHIPWRECK).isValid()) return "shipwreck";
        if (level.structureManager().getStructureWithPieceAt(pos, StructureTags.OCEAN_RUIN).isValid()) return "ocean_ruins";
        if (level.structureManager().getStructureWithPieceAt(pos, StructureTags.RUINED_PORTAL).isValid()) return "ruined_portal";
        return "";
    }

    private static boolean is(ServerLevel level, BlockPos pos, ResourceKey<Structure> key) {
        // Any structure piece of this key covering the position.
        return level.structureManager().getStructureWithPieceAt(pos, (Holder<Structure> h) -> h.is(key)).isValid();
    }
}
