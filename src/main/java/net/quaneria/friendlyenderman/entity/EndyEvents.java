package net.quaneria.friendlyenderman.entity;

import com.mojang.serialization.Codec;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.speech.SecretBook;
import net.quaneria.friendlyenderman.entity.speech.Situations;
import net.quaneria.friendlyenderman.entity.speech.SpeechTiming;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * "Quiet bonding": while her owner is playing, Endrina says small things
 * about what is happening. Each event type has a cooldown so she doesn't spam.
 *
 * <p>This class handles the actual posting and cooldown bookkeeping.
 */
public final class EndyEvents {
    public static final int CHECK_EVERY_TICKS = 20;

    /** Bounds of the quiet gap between her lines, in ticks. */
    public static final long GAP_MIN_TICKS = 20L;
    public static final long GAP_MAX_TICKS = 40L;

    /** When idle-talking: how long silence before she speaks up on her own. */
    public static final long IDLE_TICKS = 600L;

    public static final long RIDING_TALK = 2L;
    public static final long RIDING_PAUSE = 200L;
    public static final long IDLE_FIRST = 1200L;
    public static final long IDLE_SLOT = 3600L;
    public static final long MEMORY_AFTER = 24000L;
    /** How near Endy has to be to her owner to hear what happens. */
    public static final double HEAR_RANGE = 16.0;
    public static final double OWNER_RANGE = 32.0;
    public static final double ENDERER_TALK_RANGE = 8.0;

    /** Her spoken lines - violet. */
    public static final int EVENT_COLOR = 0xAA55FF;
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

    /** Lines that are always spoken in English. */
    private static final Set<String> IN_ENGLISH = Set.of(
            "trust_25", "first_words_after",
            "course_intro", "course_explain", "course_refuse");

    /** Keys of the language course lines. */
    public static final String COURSE = "language_lesson";
    public static final String COURSE_INTRO = "course_intro";
    public static final String COURSE_EXPLAIN = "course_explain";
    public static final String COURSE_REFUSE = "course_refuse";
    /** Delay before the course is first brought up (5 minutes). */
    public static final long COURSE_FIRST_DELAY = 6000L;
    public static final int COURSE_EXPLAIN_AFTER = 5;

    /** Course lines that go to chat. */
    private static final Set<String> TO_CHAT = Set.of(
            COURSE, COURSE_INTRO, COURSE_EXPLAIN, COURSE_REFUSE);

    private static boolean chatNext;

    private static final Set<String> RESCUE = Set.of("meet_rescue", "rescue_again");
    private static final Set<String> PAIN = Set.of("endy_hurt", "hit_by_you");

    /** Keys that count as danger: they get through her quiet time. */
    private static final Set<String> DANGER = Set.of(
            "creeper_close", "creeper_boom", "raid_start", "raid_wave", "warden_near",
            "dragon_fight", "wither_fight", "low_health", "hurt", "on_fire", "in_lava",
            "drowning", "fall_far", "starving", "poisoned", "withered", "freezing",
            "totem_used", "death", "death_again", "hit_in_fight", "door_bang", "door_broken",
            "danger_eat", "danger_eat_golden");

    public static final float DANGER_HEALTH = 6.0F;
    public static final long DANGER_HOLD = 200L;
    public static final long DANGER_HURT = 100L;
    public static final double DANGER_RANGE = 16.0;

    /** Sections whose lines give way first when the queue is full. */
    private static final Set<String> LIGHT_SECTIONS = Set.of(
            "Biomes", "Dimensions and structures", "World and time", "Idle talk", "Placing blocks", "Your actions", "Music",
            "Memories", "Statistics", "Breeding", "Riding", "Advancements", "Other players",
            "Your pets", "Paintings");

    static boolean isUrgent(String key) {
        // && binds tighter than ||, so a hurt_by_ key counts as urgent only when URGENT itself
        // contains "hurt".
        return URGENT.contains(key) || key.startsWith("death_") || key.startsWith("endy_hurt_")
                || key.startsWith("pet_death") || key.startsWith("hurt_by_") && URGENT.contains("hurt");
    }

    static boolean isPain(String key) {
        return PAIN.contains(key) || key.startsWith("endy_hurt_");
    }

    static boolean isDanger(String key) {
        return DANGER.contains(key) || key.startsWith("death_") || key.startsWith("hurt_by_");
    }

    public static final int QUIET_TRUST = 50;
    public static final int LESSON_TRUST = 25;
    public static final int LESSON_ODDS = 6;
    public static final int ASIDE_TRUST = 25;
    public static final float ASIDE_CHANCE = 0.70F;
    public static final String ASIDE = "ender_aside";
    public static final String SECRET = "ender_secret";
    private static final int RICKROLL_COURSE = 67;

    private EndyEvents() {}

    public static long idleTicks() {
        return EndrinaSettings.scaleIdle(IDLE_TICKS);
    }

    /** How often she may talk, scaled by trust: chatty when close, very quiet when not. */
    public static float quietness(int trust) {
        // Multiplier on gaps and idle time. Trust -5 gives 8, 10 gives 4, 30 gives 2, 60 gives 1,
        // and 75 or more gives 0.8.
        return trust < 0 ? 8F : trust < LESSON_TRUST ? 4F : trust < QUIET_TRUST ? 2F : trust < 75 ? 1F : 0.8F;
    }

    public static long idleTicks(FEnderman endy) {
        // With an unscaled idle time of 600 ticks, trust 10 waits 2400 ticks and trust 80 waits
        // 480.
        return (long) (idleTicks() * quietness(endy.getTrust()));
    }

    /** Calendar lines once a real day, and milestones of days spent together since she was freed. */
    private static void dates(ServerLevel level, State s, Player owner, long freedAt) {
        long now = level.getOverworldClockTime();
        LocalDate date = LocalDate.now();
        // The flag holds the real calendar date and lives in said, which is saved, so each Endy
        // speaks a calendar line at most once per real day.
        String today = "flag:date:" + date;
        if (!s.said.containsKey(today)) {
            s.said.put(today, level.getOverworldClockTime());
            int m = date.getMonthValue();
            int d = date.getDayOfMonth();
            DayOfWeek dow = date.getDayOfWeek();
            // Fixed dates are checked first, then Friday the 13th before plain Friday, and
            // weekdays before the weekend.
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
            // A minGap of 1 skips the cooldown, so only the daily flag limits this line.
            post(owner, key, 1L);
        }
        if (freedAt > 0L && now > freedAt) {
            // 24000 ticks make one game day, so 192000 ticks after being freed gives 8 days.
            long days = (now - freedAt) / 24000L;
            // Milestones are checked largest first. Each call flags at most one milestone and
            // returns, so smaller ones reached together are flagged on later calls.
            for (int n : new int[]{365, 100, 30, 7}) {
                if (days >= n && !s.said.containsKey("flag:together_" + n)) {
                    s.said.put("flag:together_" + n, level.getOverworldClockTime());
                    // only said if the milestone was reached recently
                    if (days < n + 3) {
                        post(owner, "together_" + n, 1L);
                    }
                    return;
                }
            }
        }
    }

    public static int giveSecretBook(ServerPlayer player) {
        FEnderman endy = endyOf(player);
        if (endy == null) {
            return -1;
        }
        Map<String, Long> said = endy.getEndyEvents().said;
        // With no custom name the book uses "Endrina".
        SecretBook.give(player, said, endy.getCustomName() != null ? endy.getCustomName().getString() : "Endrina");
        // Returns how many secrets the owner has, or -1 when no active Endy belongs to the player.
        return SecretBook.count(said);
    }

    /** The secret a situation unlocks, or null. */
    static @Nullable String linkedSecret(String id) {
        // The prefix families are checked before the exact keys in the switch.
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

    /** The Endy each owner is bonding with, by owner UUID. */
    private static final Map<UUID, FEnderman> ACTIVE = new HashMap<>();

    public static @Nullable FEnderman endyOf(Player player) {
        FEnderman endy = ACTIVE.get(player.getUUID());
        // An ACTIVE entry is kept even when stale. It is filtered out here on every lookup instead
        // of being removed.
        if (endy == null || endy.isRemoved() || !endy.isAlive() || !endy.isEndy() || !endy.isTame() || endy.isCaptive()
                || !endy.isOwnedBy(player)) {
            return null;
        }
        return endy;
    }

    public static void setActive(Player owner, FEnderman endy) {
        // Each owner has one active Endy, and a later call replaces the earlier one.
        ACTIVE.put(owner.getUUID(), endy);
    }

    /**
     * Whether Endy is close enough to hear, used for proximity-based memories.
     */
    private static boolean near(FEnderman endy, Player player) {
        // The level check comes first so that distance is only measured inside one dimension.
        return endy.level() == player.level() && endy.distanceTo(player) <= HEAR_RANGE;
    }

    /** Queue a quiet event line. */
    public static void post(Player player, String key) {
        post(player, key, 0, null, null, 0L);
    }

    /** Queue a line through its per-event cooldown. */
    public static void post(Player player, String key, long minGap) {
        post(player, key, 0, null, null, minGap);
    }

    /** Post a line plus optional journal memory. */
    public static void post(Player player, String key, int step, @Nullable String detail, @Nullable String memory,
                            long minGap) {
        post(player, key, step, detail, memory, minGap, -1, null);
    }

    /** Post a line about an entity she can look at. */
    public static void postAbout(Player player, String key, Entity subject, long minGap) {
        post(player, key, 0, null, null, minGap, subject.getId(), null);
    }

    /** Post a line about a place she can look at. */
    public static void postAt(Player player, String key, @Nullable String detail, Vec3 at, long minGap) {
        post(player, key, 0, detail, null, minGap, -1, at);
    }

    /**
     * The real entry point: queues a line for the owner's Endy, after her quiet
     * time and cooldowns. A newer post replaces a queued one of the same situation.
     */
    private static void post(Player player, String rawKey, int step, @Nullable String detail, @Nullable String memory,
                             long minGap, int subject, @Nullable Vec3 at) {
        FEnderman endy = endyOf(player);
        // Lines are only queued on the server, and only for an Endy that endyOf still accepts.
        if (endy == null || !(endy.level() instanceof ServerLevel level)) return;
        // Quiet time, cooldowns, dedupe and the queue all work on the resolved key, never the raw
        // one.
        String key = Situations.resolve(rawKey);
        Situations.Situation situation = Situations.get(key);
        State s = endy.getEndyEvents();
        long now = level.getGameTime();

        // while she keeps quiet only the welcome back, pain and danger get through
        if (now < s.quietUntil && !key.equals("welcome_back") && !isPain(key) && !isDanger(key)) return;

        // Non-urgent gaps are stretched by quietness and doubled while riding. A gap of 600 at
        // trust 10 becomes 2400, and 4800 on a mount. Urgent keys keep the gap from cooldown as it
        // is.
        long gap = cooldown(situation, key, minGap);
        if (gap > 0 && !isUrgent(key)) {
            gap = (long) (gap * quietness(endy.getTrust()));
            // slower while the owner is riding
            if (player.isPassenger()) gap *= 2;
        }
        String gapKey = cooldownKey(key);
        Long last = s.lastPosted.get(gapKey);
        // A post inside the cooldown is dropped here, not delayed. When last lies after now, for
        // example after the game time was reset, the cooldown is ignored so the key cannot stay
        // blocked.
        if (gap > 0 && last != null && now - last < gap && now >= last) return;
        // The cooldown is stamped before the mute and unknown-situation checks below, so a post
        // that ends up unqueued still starts its group's cooldown.
        s.lastPosted.put(gapKey, now);

        // a memory made near her is kept at once, muted or not
        if (memory != null && near(endy, player)) {
            remember(endy, memory);
            memory = null;
        }

        if (s.isMuted() || situation == null) return;
        boolean urgent = isUrgent(key);
        String section = situation.section();
        boolean place = section.equals("Biomes") || section.equals("Dimensions and structures") || section.equals("World and time");
        // Time a line may wait in the queue: 2400 ticks for respawn, 1200 for urgent or place
        // lines, 600 otherwise.
        long ttl = key.equals("respawn") ? 2400L : (urgent || place) ? 1200L : 600L;
        // a newer post replaces a queued line of the same situation
        s.pending.removeIf(p -> Situations.resolve(p.key()).equals(key));
        // The queue holds at most 8 lines. Removing one before the add keeps it at 8.
        if (s.pending.size() >= 8) {
            // full: drop the oldest light line, or else the oldest line
            int drop = 0;
            // The first light line in list order is dropped. When none is light, drop stays 0 and
            // the oldest line goes.
            for (int i = 0; i < s.pending.size(); i++) if (s.pending.get(i).light()) { drop = i; break; }
            s.pending.remove(drop);
        }
        s.pending.add(new Pending(key, step, detail, memory,
                now + ttl, subject, at, -1, false));
    }

    /**
     * The cooldown a key plays under: none for a minimal gap of 1 or for chain
     * steps; urgent and unknown keys keep only the given gap.
     */
    private static long cooldown(Situations.@Nullable Situation situation, String key, long minGap) {
        // A minGap of 1 or a chain situation means no cooldown at all. Urgent keys and keys with
        // no situation use only minGap. Anything else uses the larger of minGap and the
        // situation's cooldown, so minGap 0 with a cooldown of 400 gives 400 before settings
        // scaling.
        long gap = (minGap == 1L || (situation != null && situation.chain())) ? 0L
                : isUrgent(key) || situation == null ? minGap : Math.max(minGap, situation.cooldown());
        return gap > 0 ? EndrinaSettings.scaleCooldown(gap) : 0L;
    }

    /** Groups related keys so they share one cooldown. */
    private static String cooldownKey(String key) {
        // These keys share one cooldown group, so, for example, any eat_ line other than
        // eat_watched and eat_cake blocks the others for a while.
        if (key.startsWith("eat_") && !key.equals("eat_watched") && !key.equals("eat_cake")) return "eat_food";
        if (key.equals("spyglass_use") || key.equals("spyglass_mob")
                || key.equals("spyglass_moon") || key.equals("spyglass_sun")) return "spyglass";
        if (key.startsWith("armor_")) return "armor";
        if (key.equals("ride_long") || key.equals("ride_far") || key.equals("ride_fast") || key.equals("ride_jump")) return "ride";
        if (key.startsWith("run_")) return "run";
        if (key.startsWith("bump")) return "bump";
        if (key.startsWith("village_")) {
            return key.startsWith("village_door") ? "village_door" : key.startsWith("village_chest") ? "village_chest" : "village_food";
        }
        if (key.startsWith("fuel_")) return "fuel_any";
        if (key.startsWith("fed_")) return "fed_food";
        return key;
    }

    /** True while the key's topic is still on cooldown. */
    public static boolean isCoolingDown(FEnderman endy, String rawKey) {
        String key = Situations.resolve(rawKey);
        // This checks with minGap 0 and without the trust and riding stretch, so it can report a
        // topic as free while post would still drop it.
        long gap = cooldown(Situations.get(key), key, 0L);
        Long last = endy.getEndyEvents().lastPosted.get(cooldownKey(key));
        long now = endy.level().getGameTime();
        return gap > 0 && last != null && now - last < gap && now >= last;
    }

    /**
     * Posts a line to this Endy's owner.
     */
    public static void bond(FEnderman endy, String key) {
        bond(endy, key, 0L);
    }

    /** As above, but only for keys that have a situation. */
    public static void bondIfKnown(FEnderman endy, String key) {
        // Keys with no situation are skipped here, where post would stamp their cooldown and then
        // drop them.
        if (Situations.has(key)) bond(endy, key, 0L);
    }

    /** As above, with a minimal gap. */
    public static void bond(FEnderman endy, String key, long minGap) {
        // Only a tame, free Endy talks to her owner. Without an owner the line is dropped.
        if (!endy.isEndy() || !endy.isTame() || endy.isCaptive()) return;
        Player owner = endy.getOwnerPlayer();
        if (owner != null) {
            // Posting through bond also makes this Endy the owner's active one, which the post
            // below needs so endyOf can find her.
            ACTIVE.put(owner.getUUID(), endy);
            post(owner, key, minGap);
        }
    }

    /**
     * Per-Endy event state. Said lines, memories, the last event tick and the
     * mute switch are saved; the rest lives only while loaded.
     */
    public static final class State implements Situations.Memory {
        final Map<String, Long> said = new HashMap<>();
        @Nullable String lastFuel;
        long lastBumpAt;
        /** Sprint tracking. */
        int sprintChecks;
        int notSprinting;
        int sprintJumps;
        double sprintDistance;
        @Nullable Vec3 lastOwnerPos;
        boolean saidSprint;
        boolean saidJumps;
        boolean saidFar;
        int scopeSeconds;
        @Nullable String[] lastArmor;
        final Map<String, Long> armorSeen = new HashMap<>();
        long lastIdleAt;
        /** Speaking is suspended until this tick, except for pain and danger. */
        long quietUntil;
        boolean campBoatSaid;
        boolean scopedOnHer;
        /** Memory keys -> tick remembered. */
        final Map<String, Long> memories = new HashMap<>();
        /** Per-topic recent picks for the random pools. */
        final Map<String, Deque<Integer>> recent = new HashMap<>();
        long lastEventAt;
        /** Endy has been muted. Saved. */
        boolean muted;
        /** Game tick of the last line she spoke. */
        long lastSpokeAt;
        /** Tick until which Endy is busy talking. */
        long busyUntil;
        long gap = GAP_MIN_TICKS;
        /** The timetable of the current line, else null. */
        SpeechTiming.@Nullable Schedule schedule;
        long speechStart;
        int nextBlip;
        int nextPart;
        boolean talking;
        int speakerId = -1;
        int subjectId = -1;
        @Nullable Vec3 subjectPos;
        String speechVoice = "mix";
        int speechColor = 0xAA55FF;
        boolean speechEnder;
        int courseAwardAfter;
        int replyTo = -1;
        int enderPartner = -1;
        boolean replyDone;
        boolean blipPlaying;
        /** Queued lines. */
        final List<Pending> pending = new ArrayList<>();
        /** Situation key of the line being spoken. */
        String speakingKey = "";
        long dangerUntil;
        long dangerSince = -1L;
        /** Per cooldown group: the tick last posted. */
        final Map<String, Long> lastPosted = new HashMap<>();
        /** Per-topic chain position. */
        final Map<String, Integer> chainCount = new HashMap<>();
        /** Per-topic tick of the last chain step. */
        final Map<String, Long> chainLast = new HashMap<>();
        long lastDay = -1L;
        long lastTimeOfDay = -1L;
        long lastClock = -1L;
        long wokeAt = -1000L;
        int lastDifficulty = -1;
        /** Last-seen weather state. */
        boolean wasRaining;
        boolean wasThundering;
        boolean weatherKnown;
        boolean sleptTonight = true;
        long moonSeenDay = -1L;
        boolean snowSeen;
        long fishedAt = -1000L;
        String lastHeld = "";
        final Map<UUID, Long> peopleGreeted = new HashMap<>();
        final Set<UUID> peopleNear = new HashSet<>();
        long sleepStartClock = -1L;
        String lastBiome = "";
        String lastStructure = "";
        final Map<String, Long> placeSeen = new HashMap<>();
        /** Edge state for elytra and pumpkin events. */
        boolean wasFlying;
        boolean wasPumpkin;
        /** Riding state. */
        String lastRide = "";
        int lastVehicleId = -1;
        boolean lastVehicleLiving;
        float lastMountHealth;
        int rideSeconds;
        int rideFastSeconds;
        int rideJumps;
        double rideDistance;
        @Nullable Vec3 lastRidePos;
        boolean saidRideLong;
        boolean saidRideFar;
        boolean saidRideFast;
        boolean saidRideJump;
        /** Raid state. */
        @Nullable Raid raid;
        int raidWaves;
        boolean raidDone;
        long reliefRaidAt = -1L;
        int lastLevel = -1;
        /** Edge state for health and hazard events. */
        boolean wasStarving;
        boolean wasFrozen;
        boolean wasLowHealth;
        boolean wasOnFire;
        boolean wasInLava;
        boolean wasDrowning;
        boolean creeperNear;
        long lastCreeperBoom = -10000L;
        boolean wardenNear;
        boolean endyLow;
        boolean wasSheltering;
        boolean ownerNear;
        long awaySince;
        long firstSeenAt = -1L;
        final Set<String> effects = new HashSet<>();
        /** Last seen position and look of her owner, for idle checks. */
        @Nullable Vec3 afkPos;
        float afkYaw;
        float afkPitch;
        long afkSince;
        boolean afkSaid;
        boolean wasFull;
        int lostStep;
        int placed;
        long lastPlaceAt;
        final Set<UUID> creepersSeen = new HashSet<>();
        final Set<UUID> enderersSeen = new HashSet<>();
        final Set<UUID> enderersAngry = new HashSet<>();
        int logsChopped;
        int blocksDug;
        long lastBreakAt;
        final Map<String, Long> statSeen = new HashMap<>();
        @Nullable Boolean wasCreative;
        int stareZone;
        int stareSeconds;

        public void save(ValueOutput output) {
            // Only said lines, memories, the last event tick and the mute switch are written. Date
            // and milestone flags survive because they live in said.
            output.store("EventLines", EndyEvents.LONG_MAP, said);
            output.store("Memories", EndyEvents.LONG_MAP, memories);
            output.putLong("LastEventAt", lastEventAt);
            output.putBoolean("DialogueMuted", muted);
        }

        public void load(ValueInput input) {
            // Maps are cleared before filling, and a missing tag loads as empty, 0 or false.
            said.clear();
            said.putAll(input.read("EventLines", EndyEvents.LONG_MAP).orElse(Map.of()));
            memories.clear();
            memories.putAll(input.read("Memories", EndyEvents.LONG_MAP).orElse(Map.of()));
            lastEventAt = input.getLongOr("LastEventAt", 0L);
            muted = input.getBooleanOr("DialogueMuted", false);
        }

        @Override
        public Map<String, Long> said() {
            return said;
        }

        @Override
        public Map<String, Deque<Integer>> recent() {
            return recent;
        }

        /** Muted by her own switch or by the settings. */
        public boolean isMuted() {
            // The global settings switch mutes every Endy, whatever her own flag.
            return muted || !EndrinaSettings.talks();
        }

        /** Nothing on the timetable, not busy, and quiet for at least {@code idle} ticks. */
        public boolean isIdle(long now, long idle) {
            // A lastSpokeAt of 0 means she has never spoken. A lastSpokeAt after now counts as
            // idle, so a reset clock cannot keep her silent.
            return schedule == null && now >= busyUntil
                    && (lastSpokeAt == 0L || now < lastSpokeAt || now - lastSpokeAt >= idle);
        }

        public long lastEventAt() {
            return lastEventAt;
        }
    }

    /**
     * One queued line.
     */
    record Pending(String key, int step, @Nullable String detail,
                   @Nullable String memory, long expires,
                   int subject, @Nullable Vec3 at, int speaker, boolean force) {
        /** A line with no subject. */
        Pending(String key, int step, @Nullable String detail, @Nullable String memory, long expires) {
            // No subject, place or speaker, and not forced.
            this(key, step, detail, memory, expires, -1, null, -1, false);
        }

        boolean urgent() {
            return EndyEvents.isUrgent(Situations.resolve(key));
        }

        boolean danger() {
            return EndyEvents.isDanger(Situations.resolve(key));
        }

        /** A line from a light section that is not a danger. */
        boolean light() {
            Situations.Situation sit = Situations.get(Situations.resolve(key));
            // Unknown situations and danger lines are never light, so they are not the first to be
            // dropped from a full queue.
            return sit != null && LIGHT_SECTIONS.contains(sit.section()) && !danger();
        }

        /**
         * Copies every other field unchanged.
         */
        Pending withExpires(long expires) {
            return new Pending(key, step, detail, memory, expires, subject, at, speaker, force);
        }
    }

    /** A chance that falls as trust grows. */
    public static float enderChance(int trust, boolean idle) {
        // Trust below 25 always gives 1. From 25 to 49 gives 0.10. From 50 to 74 gives 0.10 only
        // when idle. From 75 on it gives 0.
        return trust < LESSON_TRUST ? 1.0F : trust < QUIET_TRUST ? 0.10F : trust < 75 && idle ? 0.10F : 0.0F;
    }

    /**
     * Saves a string-to-tick map such as said or memories.
     */
    private static final Codec<Map<String, Long>> LONG_MAP = Codec.unboundedMap(Codec.STRING, Codec.LONG);
    private static final long MIN = 1200L;

}
