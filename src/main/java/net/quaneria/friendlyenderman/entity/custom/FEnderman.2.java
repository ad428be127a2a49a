package net.quaneria.friendlyenderman.entity.custom;

import com.mojang.serialization.Codec;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.BabyPlay;
import net.quaneria.friendlyenderman.entity.Sleep;
import net.quaneria.friendlyenderman.entity.Traits;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class FEnderman extends EnderMan {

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

    private static final EntityDataAccessor<Boolean> DATA_ENDY =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_ENDY_HAIR =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_ASLEEP =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    /** The trait as shown to clients; never negative. */
    private static final EntityDataAccessor<Integer> DATA_TRAIT =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Boolean> DATA_TALKING =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> DATA_MOOD =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    /** The gesture being played, 0 = none. */
    private static final EntityDataAccessor<Integer> DATA_GESTURE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    /** The dance style, 0 = not dancing. */
    private static final EntityDataAccessor<Integer> DATA_DANCE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Boolean> DATA_BLUSH =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private int babyAge;

    private boolean ageLocked;

    private @Nullable UUID mother;

    /** True while an escape teleport is in progress. */
    private boolean escaping;

    private final Set<String> babyFirsts = new HashSet<>();

    private boolean fleeZombie;

    private @Nullable LivingEntity fleeFrom;

    private int fleeTicks;

    private @Nullable BlockPos freedPos;

    /** -1 until a trait has been rolled. */
    private int trait = -1;

    private long lazySitUntil;

    private int gestureResetAt;

    private boolean noTeleport;

    /** Gesture shown for each preview action index. */
    private static final int[] PREVIEW_GESTURES = {0,0,0,0, 5,1,2,3,4, 6,7,11, 8,10,9, 0,0,0,0,0};

    private int lastGestureData;

    public enum Food {
        /**
         * Fields in order: calm points, tame odds, heal amount, and whether eating it makes the
         * mob hop.
         */
        APPLE(1, 30, 2.0f, false),

        CHORUS_FRUIT(3, 10, 8.0f, true),

        GOLDEN_APPLE(5, 5, 8.0f, false),

        ENCHANTED_GOLDEN_APPLE(10, 1, Float.MAX_VALUE, false);

        public final int calmPoints;

        public final int tameOdds;

        public final float heal;

        public final boolean hops;

        private Food(int calm, int odds, float heal, boolean hops) {
            this.calmPoints = calm;
            this.tameOdds = odds;
            this.heal = heal;
            this.hops = hops;
        }
    }

    private float moodAmountO;

    private int quietTicks = 60;

    /**
     * Poses are picked by index, so the order must match the TEST_ constants below. For example,
     * TEST_SIT 1 is "sit" and TEST_EAT 15 is "eat".
     */
    public static final List<String> TEST_POSES = List.of(
    "none", "sit", "shelter",
    "petted", "lean",
    "kiss", "hurt", "hurt_badly", "angry",

    "tied", "duck", "dance_slow", "dance_fast", "dance_hard", "dance_shy",
    "eat", "blush");

    public static final int TEST_SIT = 1;

    public static final int TEST_SHELTER = 2;

    public static final int TEST_PETTED = 3;

    public static final int TEST_LEAN = 4;

    public static final int TEST_KISS = 5;

    public static final int TEST_HURT = 6;

    public static final int TEST_HURT_BADLY = 7;

    public static final int TEST_ANGRY = 8;

    public static final int TEST_TIED = 9;

    public static final int TEST_DUCK = 10;

    public static final int TEST_DANCE = 10;

    public static final int TEST_EAT = 15;

    public static final int TEST_BLUSH = 16;

    private int testTalkTicks;

    private int[] testGestures;

    private int testGestureIndex;

    private int testGestureTimer;

    public static final int TEST_GESTURE_TICKS = 50;

    private long subtitleSetAt;

    private static final long SUBTITLE_MAX_TICKS = 300L;

    public static final float HURT_POSE_EASE = 0.05f;

    public static final float HURT_SLOUCH_BELOW = 0.5f;

    public static final float HURT_BADLY_BELOW = 0.25f;

    public static final int MEAL_PLAYER_TICKS = 32;

    public static final int MEAL_MAX_TICKS = 900;

    public static final int BLUSH_TICKS = 100;

    public static final float EAT_EASE = 0.1f;

    public static final float EAT_TALKING = 0.55f;

    public static final float BLUSH_EASE = 0.08f;

    private static final Map<UUID, Long> SCENE_HIDDEN = new HashMap<>();

    private long exprAutoRelease = -1L;

    public static final long PET_HUSH_TICKS = 60L;

    public static final long PET_SLAP_TICKS = 400L;

    public static final float WORRIED_HEALTH = 0.4f;

    public static final float WORRIED_OWNER_HEALTH = 12.0f;

    public static final double WORRIED_CREEPER = 6.0;

    public static final double WORRIED_WARDEN = 16.0;

    public static final double WORRIED_SHY = 6.0;

    public static final double WORRIED_BABY_LOST = 16.0;

    public static final double DANCE_RANGE = 4.0;

    public static final float DANCE_EASE = 0.1f;

    public static final int DANCE_SLOW = 1;

    public static final int DANCE_FAST = 2;

    public static final int DANCE_HARD = 3;

    public static final int DANCE_SHY = 4;

    /** Per song: steps of {tick, dance style}. */
    private static final Map<String, int[][]> DANCE_TIMELINES = Map.ofEntries(
            Map.entry("pigstep", new int[][]{{0, 1}, {24, 2}, {68, 1}, {114, 2}}),
            Map.entry("lava_chicken", new int[][]{{0, 1}, {2, 2}, {42, 3}, {68, 1}, {91, 2}}),
            Map.entry("bounce", new int[][]{{0, 1}}), Map.entry("13", new int[][]{{0, 0}}),
            Map.entry("11", new int[][]{{0, 0}}), Map.entry("5", new int[][]{{0, 0}}),
            Map.entry("tears", new int[][]{{0, 0}}), Map.entry("far", new int[][]{{0, 1}}),
            Map.entry("mall", new int[][]{{0, 1}}), Map.entry("stal", new int[][]{{0, 1}}),
            Map.entry("wait", new int[][]{{0, 1}}), Map.entry("relic", new int[][]{{0, 1}}),
            Map.entry("mellohi", new int[][]{{0, 1}}), Map.entry("precipice", new int[][]{{0, 1}}),
            Map.entry("creator_music_box", new int[][]{{0, 4}}), Map.entry("ward", new int[][]{{0, 4}}),
            Map.entry("cat", new int[][]{{0, 2}}), Map.entry("blocks", new int[][]{{0, 2}}),
            Map.entry("chirp", new int[][]{{0, 2}}), Map.entry("strad", new int[][]{{0, 2}}),
            Map.entry("otherside", new int[][]{{0, 2}}), Map.entry("creator", new int[][]{{0, 2}}));

    /**
     * Used for songs missing from the map: slow from tick 0, fast from tick 15.
     */
    private static final int[][] DANCE_DEFAULT = {{0, 1}, {15, 2}};

    public static final float DUCK_HEIGHT = 1.9f;

    public static final float DUCK_EYE_HEIGHT = 1.55f;

    public static final float DUCK_EASE = 0.15f;

    public static final int DUCK_HOLD_TICKS = 20;

    public static final double DUCK_OWNER_RANGE = 32.0;

    private boolean hideCrouch;

    private int pathDuckHold;

    /**
     * This starts far enough in the past that a PATH_DUCK_RETRY_TICKS window measured from it,
     * -1000 + 200, has already run out at game time 0.
     */
    private long duckPathFailedAt = -1000L;

    public static final int PATH_DUCK_TICKS = 60;

    public static final long PATH_DUCK_RETRY_TICKS = 200L;

    public static final double DUCK_SPEED = 0.6;

    private static final Identifier DUCK_SLOW_ID = Identifier.fromNamespaceAndPath("friendlyenderman", "ducking_slow");

    public static final int FIGHT_TICKS = 100;

    public static final int FIGHT_FORGIVEN = 2;

    public static final long FIGHT_FORGIVE_WINDOW = 200L;

    /**
     * This starts in the past the same way, so the 200-tick forgive window is already over at game
     * time 0.
     */
    private long fightForgiveStart = -1000L;

    private int fightForgiven;

    public static final int STRANGER_FIGHT_TRUST = 50;

    public static final long STRANGER_FIGHT_TICKS = 200L;

    public static final double STRANGER_BACK_OFF = 10.0;

    private boolean chatStay;

    private long chatLookUntil;

    private long chatQuietFrom;

    private long chatQuietUntil;

    private long praiseDay = -1L;

    public static final int CHAT_QUIET_TICKS = 3600;

    public static final float PRAISE_GAIN = 0.05f;

    public static final int GROWL_IDLE_ODDS = 900;

    public static final int GROWL_TICKS = 24;

    public static final float GROWL_PITCH = 0.55f;

    private static final Codec<Map<String, Integer>> SAID_LINES_CODEC = Codec.unboundedMap(Codec.STRING, Codec.INT);

    public static final String ENDY_NAME = "Endrina";

    public static final String OLD_ENDY_NAME = "Endy";

    public static final double ENDY_HEALTH = 50.0;

    public static final double ENDY_ATTACK = 8.0;

    public static final int ENDY_START_TRUST = 0;

    public static final int KISS_TRUST = 75;

    public static final int ENDY_THANK_KISS_DELAY = 100;

    public static final int KISS_EVERY_MIN = 6000;

    public static final int KISS_EVERY_MAX = 12000;

    public static final double KISS_NEAR = 3.0;

    public static final double KISS_DISTANCE = 1.6;

    public static final int KISS_SOUND_AT = 12;

    public static final int KISS_LENGTH = 32;

    public static final long QUIET_TICKS = 48000L;

    public static final long HAIR_GROW_TICKS = 72000L;

    public static final int RIDE_TRUST = 50;

    public static final double RIDE_BACK = 0.75;

    public static final float RIDE_MAX_HEAD_DOWN = 0.0f;

    public static final double RIDE_UP = 0.15;

    public static @Nullable Food foodOf(ItemStack stack) {
        // Returns null for any item that is not one of the four foods.
        return stack.is(Items.APPLE)           ? Food.APPLE
             : stack.is(Items.CHORUS_FRUIT)    ? Food.CHORUS_FRUIT
             : stack.is(Items.GOLDEN_APPLE)    ? Food.GOLDEN_APPLE
             : stack.is(Items.ENCHANTED_GOLDEN_APPLE) ? Food.ENCHANTED_GOLDEN_APPLE
             : null;
    }

    public boolean hasFirst(String key) { return babyFirsts.contains(key); }
    /**
     * A set, so marking the same first twice has no further effect.
     */
    public void markFirst(String key) { babyFirsts.add(key); }

    private static void rainLog(FEnderman e, String what) {
        EndrinaSettings.debug("[rain] {} {} at {}: {}",
        e.isBabyEnderman() ? "baby" : "wild",
        e.getUUID().toString().substring(0, 8), e.blockPosition().toShortString(), what);
    }

    public @Nullable BlockPos getFreedPos() { return freedPos; }

    public int getTrait() { return trait; }

    public void setTrait(int trait) {
        this.trait = trait;
        // The raw trait keeps -1 for "not rolled yet", but clients only get the clamped value, so
        // setTrait(-1) stores -1 here and syncs 0. Clients cannot tell an unrolled trait from
        // trait 0.
        entityData.set(DATA_TRAIT, Math.max(0, trait));
    }

    /**
     * This reads the synced copy, so it is 0 where getTrait() would return -1.
     */
    public int getTraitShown() { return entityData.get(DATA_TRAIT); }

    public boolean isAsleep() { return entityData.get(DATA_ASLEEP); }

    public void setAsleep(boolean asleep) { entityData.set(DATA_ASLEEP, asleep); }

    public boolean isNoTeleport() { return noTeleport; }
    public void setNoTeleport(boolean noTeleport) { this.noTeleport = noTeleport; }

    /** Teleports as an escape, restoring the previous escape state afterwards. */
    public boolean traitTeleport() {
        // The previous flag is restored rather than cleared, so a nested escape keeps escaping
        // true. The finally block restores it even if teleport() throws.
        boolean was = escaping;
        escaping = true;
        try { return teleport(); }
        finally { escaping = was; }
    }

    public void scareBaby(LivingEntity from) {
        // This always lasts 100 ticks and replaces any earlier flee source. It also clears the
        // zombie flag, so a zombie scare turns into a plain one.
        fleeFrom = from; fleeTicks = 100; fleeZombie = false;
    }

    /** Shows the given preview action on this mob. */
    public void previewAs(boolean endy, int action) {
        entityData.set(DATA_ENDY, endy);
        entityData.set(DATA_ENDY_HAIR, endy);
        entityData.set(DATA_SITTING, action == 2);
        setPose(action == 2 ? Pose.SITTING : Pose.STANDING);
        entityData.set(DATA_ASLEEP, action == 3);
        // Actions outside the table's 20 entries fall back to no gesture instead of indexing out
        // of bounds.
        entityData.set(DATA_GESTURE, action >= 0 && action < PREVIEW_GESTURES.length ? PREVIEW_GESTURES[action] : 0);
        // Action 15 sets mood 4 and also turns talking on below. Action 18 dances in style 1, the
        // slow style.
        entityData.set(DATA_MOOD, action == 15 ? 4 : 0);
        entityData.set(DATA_ANGRY_LOOK, action == 16);
        entityData.set(DATA_BLUSH, action == 17);
        entityData.set(DATA_DANCE, action == 18 ? 1 : 0);
        entityData.set(DATA_TALKING, action == 19 || action == 15);
    }

    /** Restarts the preview action's gesture, if it has one. */
    public void previewReplay(int action) {
        if (action >= 0 && action < PREVIEW_GESTURES.length && PREVIEW_GESTURES[action] != 0) {
            // Synced data is only marked dirty when a value changes. Going through 0 first makes a
            // repeat of the same gesture count as a change, so it is sent again and restarts.
            entityData.set(DATA_GESTURE, 0);
            entityData.set(DATA_GESTURE, PREVIEW_GESTURES[action]);
            lastGestureData = 0;
        }
    }

    /** Plays a gesture unless talking; it is reset once its length has passed. */
    public void doGesture(int gesture) {
        if (!entityData.get(DATA_TALKING) && gesture > 0) {
            entityData.set(DATA_GESTURE, gesture);
            // The reset tick is the gesture length in ticks plus a 4-tick margin. For example, a
            // 1.5-second gesture started at tick 100 resets at 100 + 30 + 4 = 134. While talking,
            // or for gesture 0 or below, nothing changes.
            gestureResetAt = tickCount + (int) (Gesture.seconds(gesture) * 20) + 4;
        }
    }

    public long getLazySitUntil() { return lazySitUntil; }
    public void setLazySitUntil(long until) { lazySitUntil = until; }

    public FEnderman(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
        // The sex is rolled only on the server. Clients get it through DATA_FEMALE, which starts
        // false until the first sync.
        if (!level.isClientSide()) setFemale(random.nextBoolean());
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Replace the vanilla block goals with our own.
        goalSelector.removeAllGoals(g -> g.getClass().getSimpleName().equals("EndermanTakeBlockGoal")
                || g.getClass().getSimpleName().equals("EndermanLeaveBlockGoal"));
        // Lower numbers are higher priority. Several goals share priority 0 and compete among
        // themselves.
        goalSelector.addGoal(10, new FEndermanLeaveBlockGoal(this));
        goalSelector.addGoal(11, new FEndermanTakeBlockGoal(this));
        goalSelector.addGoal(5, new BabyPickFlowerGoal(this));
        goalSelector.addGoal(6, new BabyFollowMotherGoal(this));
        goalSelector.addGoal(1, new BabyWaitForMotherGoal(this));
        goalSelector.addGoal(0, new EndererStandoffGoal(this));
        goalSelector.addGoal(0, new BabyFleeGoal(this));
        goalSelector.addGoal(2, new BabyShowFlowerGoal(this));
        goalSelector.addGoal(1, new BabyPlay.PlayGoal(this));
        // Removing by this name leaves the goals added above in place, because none of them has
        // this name.
        goalSelector.removeAllGoals(g -> g.getClass().getSimpleName().equals("WaterAvoidingRandomStrollGoal"));
        goalSelector.addGoal(7, new EndererStrollGoal(this));
        goalSelector.addGoal(1, new EndererSitGoal(this));
        goalSelector.addGoal(1, new EndererLeanGoal(this));
        goalSelector.addGoal(0, new EndererPettedGoal(this));
        goalSelector.addGoal(0, new EndererTurnAwayGoal(this));
        goalSelector.addGoal(0, new EndererDanceGoal(this));
        goalSelector.addGoal(4, new EndererFollowOwnerGoal(this));
        goalSelector.addGoal(5, new EndererReturnToPostGoal(this));
        goalSelector.addGoal(1, new Traits.LazySitGoal(this));
        goalSelector.addGoal(3, new Traits.FleeGoal(this));
        goalSelector.addGoal(4, new Traits.WalkGoal(this));
        goalSelector.addGoal(0, new Sleep.SleepGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Every accessor read through entityData must be defined here. A get or set on an
        // undefined one fails at runtime.
        super.defineSynchedData(builder);
        builder.define(DATA_FEMALE, false);
        builder.define(DATA_BABY, false);
        builder.define(DATA_FLOWER_LEFT, false);
        builder.define(DATA_SITTING, false);
        builder.define(DATA_NITWIT, false);
        builder.define(DATA_PETTED, false);
        builder.define(DATA_PET_LEAN, false);
        builder.define(DATA_ANGRY_LOOK, false);
        builder.define(DATA_LEANING, false);
        builder.define(DATA_TAME, false);
        builder.define(DATA_OUTFIT, 0);
        builder.define(DATA_HEAD_FLOWER, 0);
        builder.define(DATA_HAIR_STYLE, 0);
        builder.define(DATA_EXPR, 0);
        builder.define(DATA_EXPR_START, 0);
        // The expression release and the scene player and music ids start at -1, not 0.
        builder.define(DATA_EXPR_RELEASE, -1);
        builder.define(DATA_EYES, 0);
        builder.define(DATA_WORRIED, false);
        builder.define(DATA_EYES_START, 0);
        builder.define(DATA_EYES_END, 0);
        builder.define(DATA_ENDY, false);
        builder.define(DATA_CAPTIVE, false);
        builder.define(DATA_KISS, false);
        builder.define(DATA_ENDY_HAIR, false);
        builder.define(DATA_SHELTER, false);
        builder.define(DATA_ASLEEP, false);
        builder.define(DATA_TRAIT, 0);
        builder.define(DATA_TALKING, false);
        builder.define(DATA_MOOD, 0);
        builder.define(DATA_GESTURE, 0);
        builder.define(DATA_SUBTITLE, Component.empty());
        builder.define(DATA_TEST_POSE, 0);
        builder.define(DATA_DANCE, 0);
        builder.define(DATA_EAT_ITEM, ItemStack.EMPTY);
        builder.define(DATA_BLUSH, false);
        builder.define(DATA_SCENE, 0);
        builder.define(DATA_SCENE_PLAYER, -1);
        builder.define(DATA_SCENE_MUSIC, -1);
        builder.define(DATA_GROWL, 0);
    }

    public boolean isFemale() { return entityData.get(DATA_FEMALE); }
    public void setFemale(boolean female) { entityData.set(DATA_FEMALE, female);}

    public boolean isBabyEnderman() { return entityData.get(DATA_BABY); }

    /** Babies are drawn at half scale; growing up clears the baby-only state. */
    public void setBabyEnderman(boolean baby) {
        entityData.set(DATA_BABY, baby);
        AttributeInstance scale = getAttribute(Attributes.SCALE);
        // The scale attribute may be missing, and then only the flag changes. Babies are half
        // size: 0.5 against 1.0.
        if (scale != null) scale.setBaseValue(baby ? 0.5 : 1.0);
        if (!baby) {
            // Growing up clears the age, age lock, both parent ids and the adopted flag. Making an
            // entity a baby leaves these as they are.
            babyAge = 0;
            ageLocked = false;
            mother = null;
            father = null;
            adopted = false;
        }
    }

    public boolean isAgeLocked() { return ageLocked; }
    public void setAgeLocked(boolean locked) { ageLocked = locked; }

    public void setMother(@Nullable UUID mother) { this.mother = mother; }
    public @Nullable UUID getMotherId() { return mother; }
    public @Nullable UUID getFatherId() { return father; }
    public void setFather(@Nullable UUID father) { this.father = father; }

    /** Turns on whoever attacked the family, unless leaving. */
    public void defendFamily(LivingEntity attacker) {
        if (isLeaving()) return;
        // Calm is dropped before turning furious, so feeding or trust gained earlier does not hold
        // back the attack.
        if (isCalmToward(attacker)) loseCalm();
        furious = true;
        // Only an attacking Enderman is recorded as the one to defend against. Any other attacker
        // is only set as the target.
        if (attacker instanceof EnderMan) defendAgainst = attacker.getUUID();
        setTarget(attacker);
    }

    public boolean isAdopted() { return adopted; }
    public void setAdopted(boolean adopted) { this.adopted = adopted; }
    public int getFlowerCooldown() { return flowerCooldown; }
}
