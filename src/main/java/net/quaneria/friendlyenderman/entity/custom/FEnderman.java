package net.quaneria.friendlyenderman.entity.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.quaneria.friendlyenderman.entity.Sleep;
import net.quaneria.friendlyenderman.entity.Traits;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Enderman subclass that carries taming, trust, family, shelter and animation state. Values the
 * client needs to draw it travel through the synched data accessors below. The plain fields live
 * on the side that sets them.
 */
public class FEnderman extends EnderMan {

    /** What the tamed Enderman is currently told to do. */
    public enum Mode {
        /**
         * SIT comes first and is the fallback byName returns for unknown names; the field default
         * is SIT too.
         */
        SIT("sit"),
        FOLLOW("follow"),
        WANDER("wander"),
        GUARD("guard");

        /**
         * byName matches on this exact string. Renaming a key makes any text that still holds the
         * old key read back as SIT.
         */
        public final String key;

        Mode(String key) {
            this.key = key;
        }

        /**
         * Returns SIT for any name that matches no key, including null, since String.equals(null)
         * is false, so a bad or unknown value never throws here.
         */
        static Mode byName(String name) {
            for (Mode m : values()) {
                if (m.key.equals(name)) {
                    return m;
                }
            }
            return SIT;
        }
    }

    /** A shelter search in progress, scanned ring by ring over several ticks. */
    private static final class ShelterSearch {
        /**
         * The center and start time are fixed when the search begins. Only the ring count and the
         * sawTaken flag change between ticks.
         */
        final BlockPos center;
        final long startedAt;
        int ring;
        boolean sawTaken;

        ShelterSearch(BlockPos center, long startedAt) {
            this.center = center;
            this.startedAt = startedAt;
        }
    }

    /** A place in a dimension where a full search found no open shelter, remembered until a given time. */
    private record NoCover(ResourceKey<Level> dim, int x, int z, long until) {}

    public static final double BABY_SCALE = 0.5;
    /**
     * 20 ticks a second × 60 × 60 gives 72000 ticks, one hour of game time.
     */
    public static final int GROW_UP_TICKS = 20 * 60 * 60;
    public static final double MOTHER_SEARCH_RANGE = 16.0;
    public static final int RUN_TO_MOTHER_TICKS = 100;

    /**
     * Ids from defineId are handed out in the order these fields are declared, so client and
     * server must run the same list in the same order; inserting, removing or reordering one
     * shifts every id after it.
     */
    private static final EntityDataAccessor<Boolean> DATA_FEMALE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_BABY =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_FLOWER_LEFT =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_PET_LEAN =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_PETTED =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_ANGRY_LOOK =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_NITWIT =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_SITTING =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_LEANING =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_TAME =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> DATA_OUTFIT =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_HEAD_FLOWER =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_HAIR_STYLE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_EXPR =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_EXPR_START =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_EXPR_RELEASE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_WORRIED =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_EYES =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_EYES_START =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_EYES_END =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_ENDY =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_CAPTIVE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_KISS =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_ENDY_HAIR =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_SHELTER =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    /** Whether this one is asleep. */
    private static final EntityDataAccessor<Boolean> DATA_ASLEEP =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_TRAIT =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_TALKING =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_MOOD =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_GESTURE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    /** What it is saying, broadcast so everyone nearby can read it. */
    private static final EntityDataAccessor<Component> DATA_SUBTITLE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.COMPONENT);

    /** Set from the test menu: freezes one pose/action for inspection. */
    private static final EntityDataAccessor<Integer> DATA_TEST_POSE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_DANCE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    /** Item the Enderman is mid-eating, broadcast so clients can show it. */
    private static final EntityDataAccessor<ItemStack> DATA_EAT_ITEM =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.ITEM_STACK);

    private static final EntityDataAccessor<Boolean> DATA_BLUSH =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_SCENE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SCENE_PLAYER =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SCENE_MUSIC =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_GROWL =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    public static final int HEART_CHECK_TICKS = 40;
    public static final int HEART_CHANCE = 3;
    public static final double GIVE_DISTANCE = 2.0;
    public static final double DEFEND_RANGE = 16.0;
    public static final int BABY_FLEE_TICKS = 100;
    public static final int CALM_POINTS = 10;
    /**
     * 2400 ticks is two minutes at 20 ticks a second.
     */
    public static final int CALM_TICKS = 2400;
    /**
     * 1200 ticks is one minute.
     */
    public static final int FORGET_FEEDING_TICKS = 1200;
    public static final int BITE_COOLDOWN_TICKS = 20;
    public static final int STANDOFF_TICKS = 200;
    public static final int STANDOFF_APPLE_TICKS = 100;
    public static final double STANDOFF_DISTANCE = 2.0;
    public static final float MOTHER_SLAP_DAMAGE = 4.0F;
    public static final int MOTHER_SLAP_GIVE_UP_TICKS = 200;
    public static final int ORPHAN_WAIT_TICKS = 6000;
    public static final Identifier SWEET_TALK = Identifier.fromNamespaceAndPath("friendlyenderman", "sweet_talk");
    /**
     * Trust runs from -100 to 100. The floor and threshold constants below (WILD_BABY_LOSS_FLOOR
     * -74, LEAN_MIN_TRUST 25, GROWN_UP_TRUST 25, ENDY_COMEBACK_TRUST -25) all lie inside this
     * range.
     */
    public static final int TRUST_MIN = -100;
    public static final int TRUST_MAX = 100;
    public static final int FEED_TRUST = 5;
    public static final int FEED_TRUST_COOLDOWN_TICKS = 1200;
    public static final double LEAN_RANGE = 3.0;
    public static final int LEAN_DELAY_TICKS = 100;
    public static final int LEAN_LOOK_AWAY_TICKS = 300;
    public static final float HEAD_ZONE = 0.78F;
    public static final float LEGS_ZONE = 0.5F;
    public static final int LEAN_MIN_TRUST = 25;
    public static final float SIT_HEAD_ZONE = 0.62F;
    public static final float SIT_LEGS_ZONE = 0.3F;
    public static final float SIT_DROP_MALE = 1.6875F;
    public static final float SIT_DROP_FEMALE = 1.486875F;
    public static final int CLICK_REPEAT_TICKS = 10;
    public static final int PET_STEP_TICKS = 60;
    public static final int PET_MAX_GAIN = 5;
    /**
     * 12000 ticks is half a day.
     */
    public static final int PET_COOLDOWN_TICKS = 12000;
    /**
     * 72000 ticks is three days at 24000 ticks per day. It equals NEGLECT_AFTER, but the two are
     * separate constants, so changing one does not change the other.
     */
    public static final int NEGLECT_TICKS = 72000;
    public static final int NEGLECT_LOSS = 15;
    public static final int HIT_WINDOW_TICKS = 1200;
    public static final float HIT_BACK_DAMAGE = 5.0F;
    public static final int ANGRY_LOOK_TICKS = 60;
    public static final int STARTLE_TICKS = 100;
    /**
     * 12000 ticks is half a day, the same length as PET_COOLDOWN_TICKS.
     */
    public static final int GIFT_TICKS = 12000;
    public static final double GIFT_RANGE      = 64.0;
    public static final float  PEARL_INSTEAD_CHANCE = 0.20f;
    public static final int GIFT_FETCH_TICKS = 40;
    public static final int GIFT_HEARTS_MALE = 2;
    public static final int GIFT_HEARTS_FEMALE = 9;
    public static final double GUARD_RANGE = 8.0;
    /**
     * Squared distance, compared without a square root: 400 is a 20-block leash around the guard
     * spot.
     */
    public static final double GUARD_LEASH_SQ = 400.0;
    /**
     * Squared as well: 36 is 6 blocks, inside the 8-block GUARD_RANGE.
     */
    public static final double GUARD_RETURN_SQ = 36.0;
    public static final int GOODBYE_TICKS = 60;
    public static final int GROWN_UP_TRUST = 25;
    public static final int SHOW_FLOWER_TICKS = 100;
    public static final double SHOW_OWNER_RANGE = 32.0;
    public static final float BABY_HIT_LOSS = 2.5F;
    public static final float BABY_HIT_BACK_WARY = 2.0F;
    public static final float BABY_HIT_BACK_DISTRUSTFUL = 4.0F;
    public static final float WILD_BABY_HIT_LOSS = 0.5F;
    /**
     * -74 sits inside the -100..100 trust range.
     */
    public static final int WILD_BABY_LOSS_FLOOR = -74;
    public static final float WILD_BABY_HIT_DAMAGE = 2.0F;
    public static final int FRUIT_GROWTH_DIVISOR = 10;
    public static final double SHELTER_RANGE = 32.0;
    public static final int SHADE_RANGE = 16;
    public static final int SHADE_WALK_TICKS = 300;
    public static final int SHADE_REST_TICKS = 600;
    public static final double SHADE_SHARE = 12.0;
    public static final int SHADE_NEAR = 5;
    public static final int SHADE_RETRY_TICKS = 200;
    public static final int WILD_SEARCH_RINGS_PER_TICK = 4;
    public static final int NO_COVER_TICKS = 600;
    public static final double NO_COVER_RANGE = 12.0;
    public static final double WILD_SHELTER_SHARE = 16.0;
    public static final int WILD_SHELTER_NEAR = 6;
    public static final int SHELTER_RETRY_TICKS = 40;
    public static final double SHAKE_STOP_RANGE = 4.0;
    public static final int SHELTER_SCREAM_TICKS = 40;
    public static final int SHELTER_GLOW_TICKS = 100;
    public static final int SHELTER_OPEN_RANGE = 6;
    public static final int RAIN_HURT_SOUND_TICKS = 20;
    public static final double SHORE_RANGE = 16.0;
    public static final double BLOCK_SAFE_RANGE = 64.0;
    public static final int BLOCK_PICK_GAP = 6000;
    public static final int CARRY_BLOCK_TICKS = 600;
    public static final double BRING_BLOCK_RANGE = 64.0;
    public static final int ZOMBIE_FLEE_MAX_TICKS = 600;
    public static final double ZOMBIE_FLEE_RANGE = 16.0;

    private int babyAge;
    private boolean ageLocked;
    private @Nullable UUID mother;
    private int runToMotherTicks;
    private boolean escaping;

    /**
     * A set, so adding the same name twice keeps one entry.
     */
    private final Set<String> babyFirsts = new HashSet<>();

    private int flowerCooldown;
    private int holdTicks;
    private boolean flowerShown;

    private boolean sheltering;
    private @Nullable BlockPos shadeSpot;
    private int shadeWalkTicks;
    private int shadeRestTicks;
    private long shadeRetryAt;
    /** A scan for a cover spot mid-way, so it never blocks a tick. */
    private @Nullable ShelterSearch shelterSearch;
    /** Spots where a full search came up empty. */
    private static final List<NoCover> NO_COVER = new ArrayList<>();

    private boolean shelterShake;
    private int shelterScreamTimer;
    private int shelterRetry;
    private int rainSoundCooldown;
    private @Nullable BlockPos shelterReturn;

    private boolean carryingForOwner;
    private int carryTicks;
    private @Nullable UUID father;
    private boolean adopted;
    private int flowerStage;
    private int flowerStageTicks;
    private boolean fleeZombie;
    private int fleeZombieTicks;

    /** Damage each slap deals. */
    private float slapDamage = MOTHER_SLAP_DAMAGE;

    private int heartTimer;
    private int fetchTimer;
    private int orphanWait;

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
    private boolean applesOnly;
    private @Nullable UUID slapTarget;
    private int slapTicks;
    private @Nullable UUID owner;
    private Mode mode = Mode.SIT;
    private int trust;
    public boolean shyNearStranger;
    private @Nullable UUID strangerHitter;
    private long strangerFightUntil;
    /**
     * Starts one full FEED_TRUST_COOLDOWN_TICKS in the past, so a cooldown check at game time 0
     * already passes: 0 - (-1200) = 1200, which reaches the 1200-tick cooldown.
     */
    private long lastTrustFeedTime = -1200L;
    private int nearOwnerTicks;
    private boolean leaning;
    private int leanLookAway;
    private int messageCooldown;
    /**
     * Starts 100 ticks in the past, well beyond the 10-tick CLICK_REPEAT_TICKS, so the first touch
     * is never mistaken for a repeat.
     */
    private long lastPetTime = -100L;
    private long lastModeClick = -100L;
    private float leanAmount;
    private float leanAmountO;
    private float duckAmount;
    private float duckAmountO;
    private int duckHold;
    private boolean photoMode;
    private float danceAmount;
    private float danceAmountO;
    private int danceShown;
    private int mealTicks;
    private int blushTicks;
    private float eatAmount;
    private float eatAmountO;
    private float chewAmount;
    private float chewAmountO;
    private float blushAmount;
    private float blushAmountO;
    public final FirstWordsScene.State firstWords = new FirstWordsScene.State();
    private int sceneShown;
    private int scenePrevShown;
    private int sceneChangedAt;
    private int growlShown;
    private int growlChangedAt = -1000;
    private float hurtStage;
    private float hurtStageO;
    private int humTimer;
    private int petHold;
    private float trustFrac;
    /**
     * Day markers start at -1. Day numbers counted from non-negative game time never equal -1, so
     * the first comparison always sees a new day.
     */
    private long mealDay = -1L;
    private int mealsToday;
    private long fullUntil;
    private long bonusDay = -1L;
    private long petDay = -1L;
    private int petTrustHold;
    private long sleepDay = -1L;
    private long giftDay = -1L;
    private long fightDay = -1L;
    private int giftHoldTicks;
    private long togetherDay = -1L;
    private int onlineTicks;
    private int nearTicks;
    private int awayTicks;
    private int aloneTicks;
    /**
     * These three times start 1000 ticks in the past. That is far outside HAZARD_AFTER_HIT_TICKS
     * (100), so nothing counts as recent before a real event is recorded.
     */
    private long lastOwnerHitTime = -1000L;
    private long lastHazardTime = -1000L;
    private long lastAccidentTime = -1000L;
    private int petGained;
    private long petCooldownUntil;
    private int neglectTicks;
    private int hitCount;
    private long hitWindowEnd;
    private int angryLookTicks;
    private int startleCooldown;
    private int giftTimer;
    private int giftFetchTicks;
    private @Nullable ItemStack fetchingGift;
    private boolean holdingGift;
    private @Nullable BlockPos guardPos;
    private int goodbyeTicks = -1;
    private int resentTeleportTimer = 3600;
    private int closeScreamCooldown;
    private @Nullable UUID defendAgainst;
    private @Nullable UUID rescuer;
    private long rescuerTime;
    private @Nullable UUID kissPlayer;
    private long petStartAt;
    private boolean petLongSaid;
    public static final long PET_LONG_TICKS = 200L;
    private int kissTicks = -1;
    private int kissApproach;
    private int thankDelay = -1;
    private long nextKissAt;
    private long hairGrowsAt;
    public int courseProgress;
    public int courseSpecial;
    public long nextCourseAt;
    private long quietUntil;
    private long freedAt;
    private @Nullable BlockPos freedPos;
    private long lastLineAt;
    private final EndyEvents.State endyEvents = new EndyEvents.State();
    private boolean returnToOwner;
    private final Map<String, Integer> saidLines = new HashMap<>();
    private int trait = -1;
    private long lazySitUntil;
    public final Traits.Mem traitMem = new Traits.Mem();
    public final Sleep.Mem sleepMem = new Sleep.Mem();
    private int gestureResetAt;
    public long sleepAskedNight = -1L;
    public long sleepAllowedNight = -1L;
    public long storyNight = -1L;
    public int storyNoStreak;
    public long storyPauseUntil = -1L;
    /**
     * LinkedHashSet drops duplicates and keeps the order in which stories were first added.
     */
    public final Set<String> storiesTold = new LinkedHashSet<>();
    private boolean noTeleport;
    /**
     * Parallel to PREVIEW_GESTURES: entry i of each array belongs to the same action, and both
     * hold 20 entries. Adding, removing or moving an action means changing both arrays the same
     * way.
     */
    public static final String[] PREVIEW_ACTIONS = {"Stand", "Walk", "Sit", "Sleep", "Wave", "Nod", "Shake head",
            "Look away", "Tilt", "Point", "Cross arms", "Sigh", "Cover face", "Bounce", "Shrug", "Happy", "Angry",
            "Blush", "Dance", "Talking"};
    /** Gesture id played for each entry of PREVIEW_ACTIONS, 0 for none. */
    private static final int[] PREVIEW_GESTURES = {0, 0, 0, 0, 5, 1, 2, 3, 4, 6, 7, 11, 8, 10, 9, 0, 0, 0, 0, 0};
    private long lastTouchAt = -1000L;
    private int lastTeleportTick;
    /**
     * 60 ticks is three seconds.
     */
    private static final int BUMP_AFTER_TELEPORT = 60;
    /**
     * These ids are indexes into HAIR_NAMES: 1 is "bald", 2 is "side_lock", 4 is "long" and 10 is
     * "ears". Keep them in step with that array.
     */
    public static final int HAIR_BALD = 1;
    public static final int HAIR_SIDE_LOCK = 2;
    public static final int HAIR_LONG = 4;
    public static final int HAIR_EARS = 10;
    public static final String[] HAIR_NAMES = {"", "bald", "side_lock", "bob", "long", "long_locks", "ponytail", "bun",
            "short", "streaks", "ears"};
    private float hairVel;
    private float hairRz;
    private float hairPreYaw;
    private float hairPrePitch;
    private float hairPreYawD;
    private float hairPrePitchD;
    private long hairLastNanos;
    public static final float DAILY_GAIN = 0.1F;
    public static final float CLOSE_DAILY_GAIN = 0.3F;
    public static final float GIFT_GAIN = 0.2F;
    public static final float FIGHT_GAIN = 0.2F;
    public static final int MEALS_PER_WINDOW = 2;
    /**
     * 24000 ticks is one Minecraft day, so MEALS_PER_WINDOW allows 2 meals per day.
     */
    public static final int MEAL_WINDOW_TICKS = 24000;
    public static final int PET_TRUST_TICKS = 200;
    public static final int GIFT_IGNORED_TICKS = 2400;
    public static final float HIT_LOSS = 1.0F;
    public static final float BETRAYAL_HIT_LOSS = 2.0F;
    public static final int HITS_BEFORE_HIT_BACK = 4;
    public static final long HAZARD_AFTER_HIT_TICKS = 100L;
    public static final float HAZARD_LOSS = 1.5F;
    public static final float ACCIDENT_LOSS = 0.5F;
    public static final float SLAP_LOSS = 0.5F;
    public static final float GIFT_IGNORED_LOSS = 0.5F;
    public static final double NEAR_DEATH_RANGE = 16.0;
    public static final float NEAR_DEATH_LOSS = 1.0F;
    public static final double TOGETHER_RANGE = 32.0;
    public static final float TOGETHER_SHARE = 0.6F;
    public static final int TOGETHER_MIN_ONLINE = 12000;
    public static final int NEGLECT_AFTER = 72000;
    public static final float NEGLECT_DAILY_LOSS = 1.5F;
    /**
     * 48000 ticks is two days.
     */
    public static final int ALONE_AFTER = 48000;
    public static final float ALONE_DAILY_LOSS = 0.5F;
    public static final int ENDY_DEATH_LOSS = 5;
    public static final int ENDY_COMEBACK_TRUST = -25;
    public static final double WITNESS_RANGE = 16.0;
    public static final int KILL_TAMED_MALE_LOSS = 15;
    public static final int KILL_TAMED_FEMALE_LOSS = 5;
    public static final float KILL_WILD_LOSS = 1.0F;
    /**
     * NaN compares unequal to every float, itself included, so any equality or ordering test
     * against this field fails until a real value is stored.
     */
    private float changedFrom = Float.NaN;
    /** For each entity, the players who have hit it. */
    private static final Map<LivingEntity, Set<UUID>> HIT_BY = new WeakHashMap<>();
    private long nextBlockPickAt;
    public static final float PET_LEAN_DEGREES = 55.0F;
    public static final float KISS_LEAN = 62.0F;
    public static final float LEAN_NORMAL = 0.72727275F;
    public static final float LEAN_EASE = 0.12F;
    /**
     * 240 ticks is 12 seconds.
     */
    private static final int TALKING_MAX_TICKS = 240;
    private int talkingTicks;
    public static final float TALK_EASE = 0.25F;
    public static final float MOOD_EASE = 0.05F;
    public static final int MOOD_STAYS_TICKS = 60;
    private float talkAmount;
    private float talkAmountO;
    private int lastGestureData;
    private int gestureShown;
    private int gestureStart;
    private float moodAmount;
}
