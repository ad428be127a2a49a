package net.quaneria.friendlyenderman.entity.custom;

import com.mojang.serialization.Codec;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * This is an enderman with extra synced flags and a large set of saved relationship, care and
 * timer fields, all written and read under fixed keys.
 */
public class FEnderman extends EnderMan {
    /**
     * These ids come from defineId calls made in declaration order after the parent's ids. Server
     * and client must declare them in the same order.
     */
    private static final EntityDataAccessor<Boolean> DATA_FLOWER_LEFT =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_SITTING =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_OUTFIT =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_HEAD_FLOWER =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_HAIR_STYLE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_ENDY =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_CAPTIVE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_ENDY_HAIR =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private int babyAge;
    private boolean ageLocked;
    private @Nullable UUID mother;
    private final Set<String> babyFirsts = new HashSet<>();
    private int flowerCooldown;
    private int holdTicks;
    private boolean flowerShown;
    private boolean sheltering;
    private boolean shelterShake;
    private @Nullable BlockPos shelterReturn;
    private boolean carryingForOwner;
    private int carryTicks;
    private @Nullable UUID father;
    private boolean adopted;
    private int flowerStage;
    private int flowerStageTicks;
    private int fruitPoints;
    private long lastFedTime;
    private @Nullable UUID calmPlayer;
    private long calmUntil;
    private @Nullable UUID owner;
    private Mode mode = Mode.SIT;
    private int trust;
    private long lastTrustFeedTime = -1200;
    public final FirstWordsScene.State firstWords = new FirstWordsScene.State();
    private float trustFrac;
    private long mealDay = -1;
    private int mealsToday;
    private long fullUntil;
    private long bonusDay = -1;
    private long petDay = -1;
    private long sleepDay = -1;
    private long giftDay = -1;
    private long fightDay = -1;
    private long togetherDay = -1;
    private int onlineTicks;
    private int nearTicks;
    private int awayTicks;
    private int aloneTicks;
    private int petGained;
    private long petCooldownUntil;
    private int neglectTicks;
    private int giftTimer;
    private boolean holdingGift;
    private @Nullable BlockPos guardPos;
    private long nextKissAt;
    private long hairGrowsAt;
    public int courseProgress;
    public int courseSpecial;
    public long nextCourseAt;
    private long quietUntil;
    private long freedAt;
    private @Nullable BlockPos freedPos;
    private long lastLineAt;
    private final net.quaneria.friendlyenderman.entity.EndyEvents.State endyEvents =
            new net.quaneria.friendlyenderman.entity.EndyEvents.State();
    private boolean returnToOwner;
    private final java.util.Map<String, Integer> saidLines = new java.util.HashMap<>();
    private int trait = -1;
    public long sleepAskedNight = -1;
    public long sleepAllowedNight = -1;
    public long storyNight = -1;
    public int storyNoStreak;
    public long storyPauseUntil = -1;
    public final java.util.Set<String> storiesTold = new java.util.LinkedHashSet<>();
    private boolean noTeleport;
    private boolean chatStay;
    private long praiseDay = -1;
    /**
     * This maps each line key to an integer count, stored as a single nested value under
     * SaidLines.
     */
    private static final Codec<java.util.Map<String, Integer>> SAID_LINES_CODEC =
            Codec.unboundedMap(Codec.STRING, Codec.INT);

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // The parent data is written first, and the read side likewise calls the parent first, so
        // the values set below take precedence.
        super.addAdditionalSaveData(output);
        output.putBoolean("Female", isFemale());
        output.putInt("Trait", trait);
        output.putBoolean("NoTeleport", noTeleport);
        output.putLong("StoryNight", storyNight);
        output.putInt("StoryNoStreak", storyNoStreak);
        output.putLong("StoryPauseUntil", storyPauseUntil);
        // The set is stored comma-joined, so story ids must not contain commas or they will split
        // into several ids on load.
        output.putString("StoriesTold", String.join(",", storiesTold));
        output.putLong("SleepAskedNight", sleepAskedNight);
        output.putLong("SleepAllowedNight", sleepAllowedNight);
        output.putInt("HairStyle", getHairStyle());
        output.putBoolean("Baby", isBabyEnderman());
        output.putInt("BabyAge", babyAge);
        output.putBoolean("AgeLocked", ageLocked);
        output.storeNullable("Mother", UUIDUtil.CODEC, mother);
        output.putInt("FlowerCooldown", flowerCooldown);
        output.putInt("HoldTicks", holdTicks);
        output.putBoolean("FlowerLeftHand", isFlowerInLeftHand());
        output.putBoolean("FlowerShown", flowerShown);
        output.putInt("FlowerStage", flowerStage);
        output.putBoolean("Adopted", adopted);
        output.storeNullable("Father", UUIDUtil.CODEC, father);
        // Outfit and head flower are stored as names through Clothing and resolved back by name on
        // load.
        output.putString("Outfit", net.quaneria.friendlyenderman.entity.Clothing.outfitName(getOutfit()));
        output.putString("HeadFlower", net.quaneria.friendlyenderman.entity.Clothing.flowerName(getHeadFlower()));
        output.putBoolean("Sheltering", sheltering);
        output.putBoolean("ShelterShake", shelterShake);
        output.storeNullable("ShelterReturn", BlockPos.CODEC, shelterReturn);
        output.putBoolean("CarryingForOwner", carryingForOwner);
        output.putInt("CarryTicks", carryTicks);
        output.putInt("FlowerStageTicks", flowerStageTicks);
        output.putBoolean("Nitwit", isNitwit());
        output.putInt("FruitPoints", fruitPoints);
        output.putLong("LastFedTime", lastFedTime);
        output.storeNullable("CalmPlayer", UUIDUtil.CODEC, calmPlayer);
        output.putLong("CalmUntil", calmUntil);
        output.storeNullable("Owner", UUIDUtil.CODEC, owner);
        output.putString("Mode", mode.key);
        // Empty baby firsts are not written. The load side defaults to "" and drops empty pieces,
        // so both cases restore an empty set. Entries must not contain commas.
        if (!babyFirsts.isEmpty()) {
            output.putString("BabyFirsts", String.join(",", babyFirsts));
        }
        output.putInt("Trust", trust);
        output.putBoolean("FirstWordsDone", firstWords.done);
        // Only `pending` and `done` are saved, so a first-words scene that is running at save time
        // is stored as pending and starts again as pending after loading.
        output.putBoolean("FirstWordsPending", firstWords.pending || firstWords.active());
        output.putLong("LastTrustFeed", lastTrustFeedTime);
        output.putInt("PetGained", petGained);
        output.putFloat("TrustFrac", trustFrac);
        output.putLong("MealDay", mealDay);
        output.putInt("MealsToday", mealsToday);
        output.putLong("FullUntil", fullUntil);
        output.putLong("BonusDay", bonusDay);
        output.putLong("PetDay", petDay);
        output.putLong("SleepDay", sleepDay);
        output.putLong("GiftDay", giftDay);
        output.putLong("FightDay", fightDay);
        output.putBoolean("ChatStay", chatStay);
        output.putLong("PraiseDay", praiseDay);
        output.putLong("TogetherDay", togetherDay);
        output.putInt("OnlineTicks", onlineTicks);
        output.putInt("NearTicks", nearTicks);
        output.putInt("AwayTicks", awayTicks);
        output.putInt("AloneTicks", aloneTicks);
        output.putLong("PetCooldownUntil", petCooldownUntil);
        output.putInt("NeglectTicks", neglectTicks);
        output.putInt("GiftTimer", giftTimer);
        output.putBoolean("HoldingGift", holdingGift);
        output.storeNullable("GuardPos", BlockPos.CODEC, guardPos);
        output.putBoolean("Endy", isEndy());
        output.putBoolean("Captive", isCaptive());
        output.putLong("NextKiss", nextKissAt);
        output.putBoolean("EndyHair", hasEndyHair());
        output.putLong("HairGrowsAt", hairGrowsAt);
        output.putLong("FreedAt", freedAt);
        if (freedPos != null) output.putLong("FreedPos", freedPos.asLong());
        output.putLong("QuietUntil", quietUntil);
        output.putInt("CourseProgress", courseProgress);
        output.putInt("CourseSpecial", courseSpecial);
        output.putLong("NextCourseAt", nextCourseAt);
        output.putLong("LastLineAt", lastLineAt);
        output.store("SaidLines", SAID_LINES_CODEC, saidLines);
        endyEvents.save(output);
        output.putBoolean("ReturnToOwner", returnToOwner);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Unlike the other fields, a missing Female key keeps the entity's current value instead
        // of a fixed default.
        setFemale(input.getBooleanOr("Female", isFemale()));
        // The -1 default matches the field's initial trait value.
        setTrait(input.getIntOr("Trait", -1));
        noTeleport = input.getBooleanOr("NoTeleport", false);
        storyNight = input.getLongOr("StoryNight", -1);
        storyNoStreak = input.getIntOr("StoryNoStreak", 0);
        storyPauseUntil = input.getLongOr("StoryPauseUntil", -1);
        // These collections are cleared before filling, so reading into an existing entity
        // replaces the old entries instead of merging with them.
        storiesTold.clear();
        // Splitting "" gives one empty string, so blank pieces are skipped. Without this, a
        // missing key would add an empty id.
        for (String id : input.getStringOr("StoriesTold", "").split(",")) {
            if (!id.isBlank()) storiesTold.add(id);
        }
        sleepAskedNight = input.getLongOr("SleepAskedNight", -1);
        sleepAllowedNight = input.getLongOr("SleepAllowedNight", -1);
        setBabyEnderman(input.getBooleanOr("Baby", false));
        babyAge = input.getIntOr("BabyAge", 0);
        ageLocked = input.getBooleanOr("AgeLocked", false);
        mother = input.read("Mother", UUIDUtil.CODEC).orElse(null);
        flowerCooldown = input.getIntOr("FlowerCooldown", 0);
        holdTicks = input.getIntOr("HoldTicks", 0);
        entityData.set(DATA_FLOWER_LEFT, input.getBooleanOr("FlowerLeftHand", false));
        flowerShown = input.getBooleanOr("FlowerShown", true);
        // The FlowerStage default depends on flowerShown, so flowerShown must be read first. A
        // missing stage loads as 4 when the flower was shown and 0 otherwise.
        flowerStage = input.getIntOr("FlowerStage", flowerShown ? 4 : 0);
        adopted = input.getBooleanOr("Adopted", false);
        father = input.read("Father", UUIDUtil.CODEC).orElse(null);
        int outfit = net.quaneria.friendlyenderman.entity.Clothing
                .outfitByName(input.getStringOr("Outfit", ""));
        if (outfit == 0) outfit = net.quaneria.friendlyenderman.entity.Clothing // fall back to the old sweater field
                .fromOldSweater(input.getIntOr("Sweater", 0));
        entityData.set(DATA_OUTFIT, outfit);
        entityData.set(DATA_HEAD_FLOWER, net.quaneria.friendlyenderman.entity.Clothing
                .flowerByName(input.getStringOr("HeadFlower", "")));
        // Hair style is clamped to 0..10 on load. For example, a stored 14 loads as 10 and a
        // stored -3 loads as 0.
        entityData.set(DATA_HAIR_STYLE, Math.max(0, Math.min(10, input.getIntOr("HairStyle", 0))));
        sheltering = input.getBooleanOr("Sheltering", false);
        // Sheltering forces the sitting flag on, but the owner check further down runs later, so
        // an ownerless entity still ends up not sitting.
        if (sheltering) entityData.set(DATA_SITTING, true);
        shelterShake = input.getBooleanOr("ShelterShake", false);
        shelterReturn = input.read("ShelterReturn", BlockPos.CODEC).orElse(null);
        carryingForOwner = input.getBooleanOr("CarryingForOwner", false);
        carryTicks = input.getIntOr("CarryTicks", 0);
        flowerStageTicks = input.getIntOr("FlowerStageTicks", 0);
        setNitwit(input.getBooleanOr("Nitwit", false));
        fruitPoints = input.getIntOr("FruitPoints", 0);
        lastFedTime = input.getLongOr("LastFedTime", 0);
        calmPlayer = input.read("CalmPlayer", UUIDUtil.CODEC).orElse(null);
        calmUntil = input.getLongOr("CalmUntil", 0);
        owner = input.read("Owner", UUIDUtil.CODEC).orElse(null);
        // An unknown or missing mode key falls back to SIT through Mode.byName.
        setMode(Mode.byName(input.getStringOr("Mode", "sit")));
        babyFirsts.clear();
        for (String f : input.getStringOr("BabyFirsts", "").split(",")) {
            if (!f.isEmpty()) babyFirsts.add(f);
        }
        chatStay = input.getBooleanOr("ChatStay", false);
        // This must stay after the shelter and mode steps, because it overrides any sitting flag
        // they set when there is no owner.
        if (owner == null) entityData.set(DATA_SITTING, false);
        trust = input.getIntOr("Trust", 0);
        firstWords.done = input.getBooleanOr("FirstWordsDone", false);
        firstWords.pending = input.getBooleanOr("FirstWordsPending", false);
        // The -1200 default must match the field initializer, so old saves load in the same state
        // as a new entity.
        lastTrustFeedTime = input.getLongOr("LastTrustFeed", -1200);
        petGained = input.getIntOr("PetGained", 0);
        trustFrac = input.getFloatOr("TrustFrac", 0f);
        mealDay = input.getLongOr("MealDay", -1);
        mealsToday = input.getIntOr("MealsToday", 0);
        fullUntil = input.getLongOr("FullUntil", 0);
        bonusDay = input.getLongOr("BonusDay", -1);
        petDay = input.getLongOr("PetDay", -1);
        sleepDay = input.getLongOr("SleepDay", -1);
        giftDay = input.getLongOr("GiftDay", -1);
        fightDay = input.getLongOr("FightDay", -1);
        praiseDay = input.getLongOr("PraiseDay", -1);
        togetherDay = input.getLongOr("TogetherDay", -1);
        onlineTicks = input.getIntOr("OnlineTicks", 0);
        nearTicks = input.getIntOr("NearTicks", 0);
        awayTicks = input.getIntOr("AwayTicks", 0);
        aloneTicks = input.getIntOr("AloneTicks", 0);
        petCooldownUntil = input.getLongOr("PetCooldownUntil", 0);
        neglectTicks = input.getIntOr("NeglectTicks", 0);
        giftTimer = input.getIntOr("GiftTimer", 0);
        // A saved gift flag is kept only if a carried block was also restored, so the flag never
        // survives without the block.
        holdingGift = input.getBooleanOr("HoldingGift", false) && getCarriedBlock() != null;
        // This runs after the parent read, so any invisibility restored there is cleared on every
        // load.
        setInvisible(false);
        guardPos = input.read("GuardPos", BlockPos.CODEC).orElse(null);
        entityData.set(DATA_ENDY, input.getBooleanOr("Endy", false));
        entityData.set(DATA_CAPTIVE, input.getBooleanOr("Captive", false));
        nextKissAt = input.getLongOr("NextKiss", 0);
        entityData.set(DATA_ENDY_HAIR, input.getBooleanOr("EndyHair", false));
        // This renames the entity only when the Endy flag is set and the custom name is exactly
        // "Endy". It calls the parent setter directly.
        if (isEndy() && getCustomName() != null
                && "Endy".equals(getCustomName().getString())) super.setCustomName(net.minecraft.network.chat.Component.literal("Endrina"));
        hairGrowsAt = input.getLongOr("HairGrowsAt", 0);
        freedAt = input.getLongOr("FreedAt", 0);
        // An absent FreedPos key reads as Long.MIN_VALUE and becomes a null freedPos, matching the
        // save side, which writes the key only when freedPos is set.
        long fp = input.getLongOr("FreedPos", Long.MIN_VALUE);
        freedPos = fp == Long.MIN_VALUE ? null : BlockPos.of(fp);
        quietUntil = input.getLongOr("QuietUntil", 0);
        courseProgress = input.getIntOr("CourseProgress", 0);
        courseSpecial = input.getIntOr("CourseSpecial", 0);
        nextCourseAt = input.getLongOr("NextCourseAt", 0);
        lastLineAt = input.getLongOr("LastLineAt", 0);
        saidLines.clear();
        // A missing SaidLines entry loads as an empty map, and the map is cleared first so stale
        // counts don't remain.
        saidLines.putAll(input.read("SaidLines", SAID_LINES_CODEC).orElse(Map.of()));
        endyEvents.load(input);
        returnToOwner = input.getBooleanOr("ReturnToOwner", false);
    }

    /** Tags the grown vanilla enderman as a nitwit, keeps its gender and resets its scale. */
    private static void _lambda$becomeNitwitAdult$0(boolean female, net.minecraft.world.entity.monster.EnderMan adult) {
        adult.addTag("friendlyenderman.nitwit");
        net.quaneria.friendlyenderman.entity.NitwitData.setFemale(adult, female);
        net.minecraft.world.entity.ai.attributes.AttributeInstance scale =
                adult.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.SCALE);
        // A missing scale attribute is skipped. Otherwise the base scale is reset to 1.0, the
        // normal size.
        if (scale != null) scale.setBaseValue(1.0);
    }

    public static enum Loss {
        ACCIDENT,
        NORMAL,
        BETRAYAL;
    }

    public static enum Mode {
        SIT("sit"), FOLLOW("follow"), WANDER("wander"), GUARD("guard");
        public final String key;
        Mode(String key) { this.key = key; }
        /**
         * The loop compares against stored keys, so a null or unrecognised name returns SIT rather
         * than throwing.
         */
        static Mode byName(String n) {
            for (Mode m : values()) if (m.key.equals(n)) return m;
            return SIT;
        }
    }

    public static enum Food {
        APPLE(1, 30, 2f, false),
        CHORUS_FRUIT(3, 10, 8f, true),
        GOLDEN_APPLE(5, 5, 8f, false),
        /**
         * A heal of Float.MAX_VALUE is larger than any health value.
         */
        ENCHANTED_GOLDEN_APPLE(10, 1, Float.MAX_VALUE, false);

        public final int calmPoints, tameOdds;
        public final float heal;
        public final boolean hops;
        Food(int c, int t, float h, boolean hops) {
            this.calmPoints = c; this.tameOdds = t; this.heal = h; this.hops = hops;
        }
    }

    /**
     * This holds the state of a ring-by-ring search around a fixed centre, with the game time it
     * started and whether a taken spot was seen.
     */
    private static final class ShelterSearch {
        final BlockPos center;
        final long startedAt;
        int ring;
        boolean sawTaken;
        ShelterSearch(BlockPos center, long startedAt) {
            this.center = center;
            this.startedAt = startedAt;
        }
    }

    private static enum Zone {
        HEAD, BODY, FEET
    }

    private record NoCover(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim,
                           int x, int z, long until) {}
}
