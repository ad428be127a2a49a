/*
 * Implements a tamable Enderman companion on top of the base EnderMan. Server fields hold the real
 * state: owner, mode, trust, family links, rain and shade searches, and feeding and calming.
 * Synced DATA_ flags mirror to clients only what they must draw. Each server step runs
 * customServerAiStep, which hands off to chorusTick, the wild rain and shade ticks, tamedTick and,
 * for the Endrina variant, endyTick; tick() chooses the pose, and clientLooks eases the animation
 * values on the client. Every trust change passes through gainTrust, gainFixed, loseTrust or
 * loseFixed into addTrust, which clamps the value, shows the change, awards stages and may start
 * the goodbye. The static NO_COVER, HIT_BY and SCENE_HIDDEN collections are shared by all
 * instances.
 */
package net.quaneria.friendlyenderman.entity.custom;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.happyghast.HappyGhast;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.BabyPlay;
import net.quaneria.friendlyenderman.entity.ChatCommands;
import net.quaneria.friendlyenderman.entity.Clothing;
import net.quaneria.friendlyenderman.entity.EndyDialogue;
import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.quaneria.friendlyenderman.entity.EndyManager;
import net.quaneria.friendlyenderman.entity.FamilyManager;
import net.quaneria.friendlyenderman.entity.MateData;
import net.quaneria.friendlyenderman.entity.ModEntities;
import net.quaneria.friendlyenderman.entity.ModSounds;
import net.quaneria.friendlyenderman.entity.NitwitData;
import net.quaneria.friendlyenderman.entity.PortTags;
import net.quaneria.friendlyenderman.entity.Sleep;
import net.quaneria.friendlyenderman.entity.Traits;
import net.quaneria.friendlyenderman.entity.WildReactManager;
import net.quaneria.friendlyenderman.entity.speech.Situations;
import net.quaneria.friendlyenderman.mixin.EndermanAccessor;
import net.quaneria.friendlyenderman.network.TrustBarPayload;

import org.jspecify.annotations.Nullable;

/**
 * Server-side fields are authoritative; anything a client renders is copied into one of the DATA_
 * accessors below, because isTame, testPose and the pose getters read different sources on each
 * side.
 */
public class FEnderman extends EnderMan {

    /** What the tamed Enderman is currently told to do. */
    public enum Mode {
        SIT("sit"),
        FOLLOW("follow"),
        WANDER("wander"),
        GUARD("guard");

        /**
         * The key is what gets saved under "Mode", and it also builds the message key
         * "message.friendlyenderman.<key>" and the bond event "mode_<key>", so renaming a key
         * changes saves and translations as well.
         */
        public final String key;

        Mode(String key) {
            this.key = key;
        }

        /**
         * A linear scan over the four constants; an unknown or missing name falls back to SIT, so
         * a damaged save loads a sitting mob instead of failing.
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

    /**
     * Holds a shelter scan that is spread over several ticks. The center stays fixed where the
     * search began, ring grows from 0 toward 32, and sawTaken records whether any candidate spot
     * was occupied, which decides whether the area is later marked as having no cover.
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

    /** A place in a dimension where a full search found no open shelter, remembered until a given time. */
    private record NoCover(ResourceKey<Level> dim, int x, int z, long until) {}

    /**
     * Per fruit: calmPoints add toward the calm threshold during a standoff, tameOdds is N in a
     * 1-in-N tame roll once calm, heal is the health restored, and hops makes her teleport a short
     * way after eating.
     */
    public enum Food {
        /**
         * An apple gives 1 calm point, so at the base CALM_POINTS of 10 it takes ten apples to
         * calm her; each calm feeding tames her with odds of 1 in 30, before Traits and partner
         * adjustments.
         */
        APPLE(1, 30, 2.0f, false),

        CHORUS_FRUIT(3, 10, 8.0f, true),

        GOLDEN_APPLE(5, 5, 8.0f, false),

        /**
         * Float.MAX_VALUE is a marker that healFrom recognises and turns into a full heal.
         */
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

    /** How she was harmed — it decides which losses she forgives. */
    public enum Loss { ACCIDENT, NORMAL, BETRAYAL }

    /**
     * Which third of the body a player's look ray hits; ownerClick pets on HEAD, toggles sit and
     * follow on FEET and cycles modes on BODY.
     */
    private enum Zone { HEAD, BODY, FEET }

    public static final double BABY_SCALE = 0.5;
    /**
     * 20 ticks × 60 × 60 = 72000 ticks, one hour of play at the normal tick rate, counted in
     * babyAge.
     */
    public static final int GROW_UP_TICKS = 20 * 60 * 60;
    public static final double MOTHER_SEARCH_RANGE = 16.0;
    public static final int RUN_TO_MOTHER_TICKS = 100;

    /**
     * Each accessor below must also be given a default in defineSynchedData, or reading it fails;
     * ids follow the order of these static defineId calls.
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

    // Mirrors whether there is an owner to the client.
    private static final EntityDataAccessor<Boolean> DATA_TAME =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    /* Clothing (synced so everyone sees it). */
    private static final EntityDataAccessor<Integer> DATA_OUTFIT =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_HEAD_FLOWER =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_HAIR_STYLE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    // 0 means no expression, otherwise an Expression ordinal
    private static final EntityDataAccessor<Integer> DATA_EXPR =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    // game time the expression started
    private static final EntityDataAccessor<Integer> DATA_EXPR_START =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    /**
     * Game time at which a held expression began to fade, or -1 while it is still held;
     * tickExpression and getExpressionFace both measure from it.
     */
    private static final EntityDataAccessor<Integer> DATA_EXPR_RELEASE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_WORRIED =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    // Eyes override, 0 means it is off.
    private static final EntityDataAccessor<Integer> DATA_EYES =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    /**
     * Together with DATA_EYES_END this gives the window in which the eyes override shows;
     * getEyesLook returns 0 once game time reaches the end.
     */
    private static final EntityDataAccessor<Integer> DATA_EYES_START =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_EYES_END =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    /**
     * Marks the Endrina companion variant; dialogue, kisses, hair growth, meals and many events
     * only run when this is set.
     */
    private static final EntityDataAccessor<Boolean> DATA_ENDY =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    /** Captive flag (synced). */
    private static final EntityDataAccessor<Boolean> DATA_CAPTIVE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    /**
     * True only while the kiss animation plays after the walk-over; clientLooks turns it into a
     * lean target of 62/55 of the petted lean.
     */
    private static final EntityDataAccessor<Boolean> DATA_KISS =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_ENDY_HAIR =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    /** Synced: a wild one sheltering from the rain. */
    private static final EntityDataAccessor<Boolean> DATA_SHELTER =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    /** Whether this one is asleep. */
    private static final EntityDataAccessor<Boolean> DATA_ASLEEP =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    /** The trait as shown to clients; never negative. */
    private static final EntityDataAccessor<Integer> DATA_TRAIT =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    /**
     * While set, a meal pauses, new gestures from doGesture are ignored, and tick() turns it off
     * after TALKING_MAX_TICKS when no subtitle or test holds it.
     */
    private static final EntityDataAccessor<Boolean> DATA_TALKING =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    /**
     * Mood id sent with speech; setSpeaking writes it only when talking starts with a mood of 0 or
     * more.
     */
    private static final EntityDataAccessor<Integer> DATA_MOOD =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    /** The gesture being played, 0 = none. */
    private static final EntityDataAccessor<Integer> DATA_GESTURE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    /** What it is saying, broadcast so everyone nearby can read it. */
    private static final EntityDataAccessor<Component> DATA_SUBTITLE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.COMPONENT);

    /** Set from the test menu: freezes one pose/action for inspection. */
    private static final EntityDataAccessor<Integer> DATA_TEST_POSE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    /** The dance style, 0 = not dancing. */
    private static final EntityDataAccessor<Integer> DATA_DANCE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    /** Item the Enderman is mid-eating, broadcast so clients can show it. */
    private static final EntityDataAccessor<ItemStack> DATA_EAT_ITEM =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.ITEM_STACK);

    /**
     * Server side it is set by startBlush and cleared when blushTicks runs out.
     */
    private static final EntityDataAccessor<Boolean> DATA_BLUSH =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    // 0 means no scene.
    private static final EntityDataAccessor<Integer> DATA_SCENE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    // entity id of the player in the scene
    private static final EntityDataAccessor<Integer> DATA_SCENE_PLAYER =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    /**
     * Entity id of the player for whom the scene music plays, -1 for none.
     */
    private static final EntityDataAccessor<Integer> DATA_SCENE_MUSIC =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    /** Growl counter - every increment starts one growl animation (and its sound). */
    private static final EntityDataAccessor<Integer> DATA_GROWL =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    /**
     * Every 40 ticks a baby holding a flower has a 1-in-3 chance to send one heart.
     */
    public static final int HEART_CHECK_TICKS = 40;
    public static final int HEART_CHANCE = 3;
    public static final double GIVE_DISTANCE = 2.0;
    public static final double DEFEND_RANGE = 16.0;
    public static final int BABY_FLEE_TICKS = 100;
    public static final int CALM_POINTS = 10;
    /**
     * A calm lasts 2400 ticks (two minutes), and feeding while calm extends it again.
     */
    public static final int CALM_TICKS = 2400;
    public static final int FORGET_FEEDING_TICKS = 1200;
    public static final int BITE_COOLDOWN_TICKS = 20;
    /**
     * How long food holds a standoff: apples alone break it after 100 ticks, any other food after
     * 200.
     */
    public static final int STANDOFF_TICKS = 200;
    public static final int STANDOFF_APPLE_TICKS = 100;
    public static final double STANDOFF_DISTANCE = 2.0;
    public static final float MOTHER_SLAP_DAMAGE = 4.0F;
    public static final int MOTHER_SLAP_GIVE_UP_TICKS = 200;
    public static final int ORPHAN_WAIT_TICKS = 6000;
    public static final Identifier SWEET_TALK = Identifier.fromNamespaceAndPath("friendlyenderman", "sweet_talk");
    /**
     * Whole trust points stay within -100..100; the fractional part is kept apart in trustFrac.
     */
    public static final int TRUST_MIN = -100;
    public static final int TRUST_MAX = 100;
    public static final int FEED_TRUST = 5;
    public static final int FEED_TRUST_COOLDOWN_TICKS = 1200;
    public static final double LEAN_RANGE = 3.0;
    public static final int LEAN_DELAY_TICKS = 100;
    public static final int LEAN_LOOK_AWAY_TICKS = 300;
    /**
     * Fractions of the bounding box height measured up from the feet: a look ray hitting at or
     * above 0.78 is the head, below 0.5 the feet. Sitting uses 0.62 and 0.3.
     */
    public static final float HEAD_ZONE = 0.78F;
    public static final float LEGS_ZONE = 0.5F;
    public static final int LEAN_MIN_TRUST = 25;
    public static final float SIT_HEAD_ZONE = 0.62F;
    public static final float SIT_LEGS_ZONE = 0.3F;
    /**
     * Subtracted from both standing height and eye height to get the sitting box in
     * getDefaultDimensions; females drop a little less.
     */
    public static final float SIT_DROP_MALE = 1.6875F;
    public static final float SIT_DROP_FEMALE = 1.486875F;
    public static final int CLICK_REPEAT_TICKS = 10;
    public static final int PET_STEP_TICKS = 60;
    public static final int PET_MAX_GAIN = 5;
    public static final int PET_COOLDOWN_TICKS = 12000;
    public static final int NEGLECT_TICKS = 72000;
    public static final int NEGLECT_LOSS = 15;
    public static final int HIT_WINDOW_TICKS = 1200;
    public static final float HIT_BACK_DAMAGE = 5.0F;
    public static final int ANGRY_LOOK_TICKS = 60;
    public static final int STARTLE_TICKS = 100;
    public static final int GIFT_TICKS = 12000;
    public static final double GIFT_RANGE      = 64.0;
    public static final float  PEARL_INSTEAD_CHANCE = 0.20f;
    public static final int GIFT_FETCH_TICKS = 40;
    public static final int GIFT_HEARTS_MALE = 2;
    public static final int GIFT_HEARTS_FEMALE = 9;
    public static final double GUARD_RANGE = 8.0;
    /**
     * Squared distances: a guard target is dropped beyond 20 blocks (400) from the post.
     */
    public static final double GUARD_LEASH_SQ = 400.0;
    public static final double GUARD_RETURN_SQ = 36.0;
    public static final int GOODBYE_TICKS = 60;
    public static final int GROWN_UP_TRUST = 25;
    public static final int SHOW_FLOWER_TICKS = 100;
    public static final double SHOW_OWNER_RANGE = 32.0;
    public static final float BABY_HIT_LOSS = 2.5F;
    public static final float BABY_HIT_BACK_WARY = 2.0F;
    public static final float BABY_HIT_BACK_DISTRUSTFUL = 4.0F;
    /**
     * A wild baby hit by the owner of its tame mother costs her 0.5, but never takes her shown
     * trust below -74.
     */
    public static final float WILD_BABY_HIT_LOSS = 0.5F;
    public static final int WILD_BABY_LOSS_FLOOR = -74;
    public static final float WILD_BABY_HIT_DAMAGE = 2.0F;
    /**
     * Each fruit moves babyAge a tenth of the way still left to GROW_UP_TICKS, so gains shrink as
     * the baby grows.
     */
    public static final int FRUIT_GROWTH_DIVISOR = 10;
    public static final double SHELTER_RANGE = 32.0;
    public static final int SHADE_RANGE = 16;
    public static final int SHADE_WALK_TICKS = 300;
    public static final int SHADE_REST_TICKS = 600;
    public static final double SHADE_SHARE = 12.0;
    public static final int SHADE_NEAR = 5;
    public static final int SHADE_RETRY_TICKS = 200;
    /**
     * Rings per tick in stepShelterSearch: the 33 rings from 0 to 32 finish in at most nine steps.
     */
    public static final int WILD_SEARCH_RINGS_PER_TICK = 4;
    /**
     * A full search that finds no cover anywhere marks the area for 600 ticks (30 seconds); any
     * searcher within 12 blocks then skips searching.
     */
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
    /**
     * Ticks added after the carry time before the next block pick; onPickedBlockForOwner sums 600
     * + 6000.
     */
    public static final int BLOCK_PICK_GAP = 6000;
    public static final int CARRY_BLOCK_TICKS = 600;
    public static final double BRING_BLOCK_RANGE = 64.0;
    public static final int ZOMBIE_FLEE_MAX_TICKS = 600;
    public static final double ZOMBIE_FLEE_RANGE = 16.0;

    /**
     * Counts up to GROW_UP_TICKS while not age-locked; fruit adds jumps to it, and growing up
     * resets it to 0.
     */
    private int babyAge;
    private boolean ageLocked;
    @Nullable
    private UUID mother;                 // babies set this to their mother's id
    /**
     * Counted down once per server step; isRunningToMother is true while it stays positive.
     */
    private int runToMotherTicks;
    /** True while an escape teleport is in progress. */
    private boolean escaping;

    /**
     * Saved as one comma-joined string and split on commas when loaded, so a key must not contain
     * a comma.
     */
    private final Set<String> babyFirsts = new HashSet<>();

    private int flowerCooldown;
    /**
     * Counted down each server step except during flower stages 1 to 3, so showing the flower does
     * not eat into the hold time.
     */
    private int holdTicks;
    private boolean flowerShown;

    /** Sitting out the rain under cover. */
    private boolean sheltering;
	/** Shade the mob is heading to. */
    private @Nullable BlockPos shadeSpot;
    /**
     * Walking budget for the trip to shade before falling back to a teleport, and the rest time
     * that follows.
     */
    private int shadeWalkTicks;
    private int shadeRestTicks;
	/** Game time before which no new shade search is tried. */
    private long shadeRetryAt;
    /** A scan for a cover spot mid-way, so it never blocks a tick. */
    private @Nullable ShelterSearch shelterSearch;
    /** Areas recently found to have no cover, until the given game time. */
    private static final List<NoCover> NO_COVER = new ArrayList<>();

    /** Keeps screaming until a player comes close. */
    private boolean shelterShake;
    private int shelterScreamTimer;
    /**
     * Ticks until a tamed one in the rain looks for shelter again: 40 after a search that found
     * shelter, 100 after one that found none.
     */
    private int shelterRetry;
	/** Ticks until the drown hurt sound may play again. */
    private int rainSoundCooldown;
    /** Where a wandering one left off to seek shelter. */
    private @Nullable BlockPos shelterReturn;

    private boolean carryingForOwner;
    private int carryTicks;
    private @Nullable UUID father;
    private boolean adopted;
    /**
     * Flower showing stages: 0 none, 1 showing the mother, 2 looking for the owner, 3 showing the
     * owner, 4 done.
     */
    private int flowerStage;
    private int flowerStageTicks;
    private boolean fleeZombie;
    private int fleeZombieTicks;

    /** Damage each slap deals. */
    private float slapDamage = MOTHER_SLAP_DAMAGE;

    private int heartTimer;
    /**
     * Counts server steps to 20, after which a mother runs fetchLostBabies and the counter starts
     * over.
     */
    private int fetchTimer;
    /**
     * Steps a baby has waited for a missing mother; at ORPHAN_WAIT_TICKS the link is dropped so
     * another mother can be adopted.
     */
    private int orphanWait;

	/** The entity a baby flees from. */
    private @Nullable LivingEntity fleeFrom;
    private int fleeTicks;
    /**
     * Set when she defends family or answers a call; it disables the food standoff and is cleared
     * once she no longer targets a player.
     */
    private boolean furious;
    /**
     * Calm points gathered while being fed in a standoff; reset after FORGET_FEEDING_TICKS without
     * food or when a calm begins or ends.
     */
    private int fruitPoints;
    private long lastFedTime;
    private @Nullable UUID calmPlayer;
    private long calmUntil;
    private int biteCooldown;
    private @Nullable UUID standoffPlayer;
    private int standoffTicks;
    private boolean standoffBroken;
    /**
     * Starts true with the first fruit of a calming run and turns false on any non-apple, so the
     * standoff advancement needs apples throughout.
     */
    private boolean applesOnly;
    /**
     * A player to be struck once with slapDamage; setTarget lets this target through even when she
     * is calm toward that player.
     */
    private @Nullable UUID slapTarget;
    private int slapTicks;
    // who owns this enderman, null while wild

    private @Nullable UUID owner;
    private Mode mode = Mode.SIT;
    /**
     * Whole trust points; trustFrac holds the fraction toward the next point.
     */
    private int trust;
    public boolean shyNearStranger;
	/**
	 * A stranger who hit this one, and the game time until which it may be targeted.
	 */
    private @Nullable UUID strangerHitter;
    private long strangerFightUntil;
    private long lastTrustFeedTime = -1200L;
    /**
     * Consecutive steps the nearby owner has looked at her head; reaching the lean delay starts
     * leaning.
     */
    private int nearOwnerTicks;
    private boolean leaning;
    /**
     * Steps left before a leaning one stops once the owner looks away; renewed while the owner
     * looks at her head.
     */
    private int leanLookAway;
    private int messageCooldown;
    private long lastPetTime = -100L;     // game time of the last pet, -100 none
    /**
     * Game time of the last mode click, used to ignore repeats within CLICK_REPEAT_TICKS.
     */
    private long lastModeClick = -100L;
    /**
     * Client-side eased values below come in pairs: the current value and its copy from the
     * previous tick, which the getters interpolate between by partial ticks.
     */
    private float leanAmount;
    private float leanAmountO;
    // 0 standing, 1 fully ducked
    private float duckAmount;
    private float duckAmountO;
    // ticks to keep ducking after a low ceiling
    private int duckHold;
    // photo mode: stand still
    private boolean photoMode;
    // 0 standing, 1 full dance
    private float danceAmount;
    private float danceAmountO;
    // dance now playing
    private int danceShown;
    // ticks left in the current meal
    private int mealTicks;
    /**
     * Server countdown from BLUSH_TICKS; DATA_BLUSH is cleared when it reaches zero.
     */
    private int blushTicks;
    private float eatAmount;
    private float eatAmountO;
    private float chewAmount;
    private float chewAmountO;
    private float blushAmount;
    private float blushAmountO;
    /** First Words scene state. */
    public final FirstWordsScene.State firstWords = new FirstWordsScene.State();
    /**
     * The scene phase last seen on the client, the one before it, and the tick it changed, so
     * renderers can blend between phases.
     */
    private int sceneShown;
    private int scenePrevShown;
    private int sceneChangedAt;
    /** Growl rig detail: last counter seen, and the tick it changed (client side). */
    private int growlShown;
    /**
     * Starting far in the past keeps getGrowl at zero until the first real growl counter change.
     */
    private int growlChangedAt = -1000;
    private float hurtStage;
    private float hurtStageO;
    private int humTimer;
    private int petHold;
    /**
     * Fraction of a trust point, kept in [0, 1) by the gain and loss methods.
     */
    private float trustFrac;
    /**
     * Game time at which the current 24000-tick meal window began, -1 before the first meal.
     */
    private long mealDay = -1L;
    private int mealsToday;
    // game tick until which she is too full to eat
    private long fullUntil;
    private long bonusDay = -1L;
    /**
     * These hold day numbers from trustDay, so each daily gain fires at most once per overworld
     * day.
     */
    private long petDay = -1L;
    /**
     * Petting ticks gathered toward PET_TRUST_TICKS in 60-tick steps; reset when the petting
     * stops.
     */
    private int petTrustHold;
    private long sleepDay = -1L;
    private long giftDay = -1L;
    private long fightDay = -1L;
    private int giftHoldTicks;
    private long togetherDay = -1L;
    /**
     * Per-day counters that trustDayTick grades at each day rollover, plus running counts of steps
     * away and alone.
     */
    private int onlineTicks;
    private int nearTicks;
    private int awayTicks;
    private int aloneTicks;
    /**
     * Starting at -1000 keeps the first hazard and accident checks from matching game time 0.
     */
    private long lastOwnerHitTime = -1000L;
    private long lastHazardTime = -1000L;
	/** Game time of the last accidental trust loss. */
    private long lastAccidentTime = -1000L;
    private int petGained;
    private long petCooldownUntil;
    /**
     * Reset to 0 whenever she is petted.
     */
    private int neglectTicks;
    /**
     * Owner hits counted inside a window of HIT_WINDOW_TICKS that opens with the first hit after
     * the last window ended.
     */
    private int hitCount;
    private long hitWindowEnd;
    private int angryLookTicks;
    private int startleCooldown;
    /**
     * Counts up to GIFT_TICKS between gift fetches; set to 11900 when the owner is too far, so the
     * next try comes 100 ticks later.
     */
    private int giftTimer;
    private int giftFetchTicks;
    private @Nullable ItemStack fetchingGift;
    private boolean holdingGift;
    private @Nullable BlockPos guardPos;
    /**
     * -1 while staying; from 0 upward she is leaving, and she vanishes when the count runs out.
     */
    private int goodbyeTicks = -1;
    /**
     * 3600 ticks is three minutes; later rounds pick three to five minutes.
     */
    private int resentTeleportTimer = 3600;
    private int closeScreamCooldown;
	/** An enderman a tamed one may still target. */
    private @Nullable UUID defendAgainst;
    /** Who freed her, and when. */
    private @Nullable UUID rescuer;
    private long rescuerTime;
    /** Kisses. */
    private @Nullable UUID kissPlayer;
    private long petStartAt;
    private boolean petLongSaid;
    public static final long PET_LONG_TICKS = 200L;
    /**
     * -1 while walking over to kiss; from 0 it counts kiss animation ticks up to KISS_LENGTH.
     */
    private int kissTicks = -1;
    private int kissApproach;
    private int thankDelay = -1;
    /**
     * Game time of the next spontaneous kiss; 0 means not yet scheduled, and endyTick schedules
     * it.
     */
    private long nextKissAt;
    /** Overworld-clock deadlines. */
    private long hairGrowsAt;
    public int courseProgress;
    public int courseSpecial;
    public long nextCourseAt;
    /**
     * Overworld clock time before which trust gains are ignored.
     */
    private long quietUntil;
    private long freedAt;
    /** The spot where she was freed. */
    private @Nullable BlockPos freedPos;
    private long lastLineAt;
    private final EndyEvents.State endyEvents = new EndyEvents.State();
    /** Set while she waits to rejoin her owner after his death. */
    private boolean returnToOwner;
    /** Per-scene line counts so a scene can grow with the relationship. */
    private final Map<String, Integer> saidLines = new HashMap<>();
    /** -1 until a trait has been rolled. */
    private int trait = -1;
    /**
     * While above 0, the sitting check in customServerAiStep keeps her seated.
     */
    private long lazySitUntil;
    public final Traits.Mem traitMem = new Traits.Mem();
    public final Sleep.Mem sleepMem = new Sleep.Mem();
    /**
     * Tick count at which the current gesture clears itself, 0 when none is pending.
     */
    private int gestureResetAt;
    public long sleepAskedNight = -1L;
    public long sleepAllowedNight = -1L;
    public long storyNight = -1L;
    public int storyNoStreak;
    public long storyPauseUntil = -1L;
    public final Set<String> storiesTold = new LinkedHashSet<>();
    private boolean noTeleport;
    /**
     * Each action's index is what previewAs receives; PREVIEW_GESTURES is aligned with it, and
     * previewAs tests indices 2, 3 and 15 to 19 directly.
     */
    public static final String[] PREVIEW_ACTIONS = {"Stand", "Walk", "Sit", "Sleep", "Wave", "Nod", "Shake head",
            "Look away", "Tilt", "Point", "Cross arms", "Sigh", "Cover face", "Bounce", "Shrug", "Happy", "Angry",
            "Blush", "Dance", "Talking"};
    /** Gesture id played for each entry of PREVIEW_ACTIONS, 0 for none. */
    private static final int[] PREVIEW_GESTURES = {0, 0, 0, 0, 5, 1, 2, 3, 4, 6, 7, 11, 8, 10, 9, 0, 0, 0, 0, 0};
    private long lastTouchAt = -1000L;
	/** Tick count of the last teleport. */
    private int lastTeleportTick;
    private static final int BUMP_AFTER_TELEPORT = 60;
    /**
     * Indices into HAIR_NAMES; setHairStyle clamps to 0..10, which matches that array's eleven
     * entries.
     */
    public static final int HAIR_BALD = 1;
    public static final int HAIR_SIDE_LOCK = 2;
    public static final int HAIR_LONG = 4;
    public static final int HAIR_EARS = 10;
    /** Hair slot to key map. */
    public static final String[] HAIR_NAMES = {"", "bald", "side_lock", "bob", "long", "long_locks", "ponytail", "bun",
            "short", "streaks", "ears"};
    /* ── Hair physics ───────────
     * A damped spring driven by the head's angular acceleration. The strands
     * swing while her head accelerates, then ease back and settle. All in
     * degrees. */
    private float hairVel;
    private float hairRz;
    private float hairPreYaw;
    private float hairPrePitch;
    /**
     * The yaw and pitch changes from the previous sample, so acceleration can be taken as the
     * difference of two changes.
     */
    private float hairPreYawD;     // previous frame's angular change
    private float hairPrePitchD;
    /**
     * System.nanoTime of the last hairSpring call; 0 means the spring has not started yet.
     */
    private long hairLastNanos;
    public static final float DAILY_GAIN = 0.1F;
    public static final float CLOSE_DAILY_GAIN = 0.3F;
    public static final float GIFT_GAIN = 0.2F;
    public static final float FIGHT_GAIN = 0.2F;
    /**
     * Only the first two meals in each 24000-tick window earn trust.
     */
    public static final int MEALS_PER_WINDOW = 2;
    public static final int MEAL_WINDOW_TICKS = 24000;
    public static final int PET_TRUST_TICKS = 200;
    public static final int GIFT_IGNORED_TICKS = 2400;
    public static final float HIT_LOSS = 1.0F;
    public static final float BETRAYAL_HIT_LOSS = 2.0F;
    /**
     * From the fourth owner hit in one window, a hit counts as betrayal and she strikes back.
     */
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
    public static final int ALONE_AFTER = 48000;
    public static final float ALONE_DAILY_LOSS = 0.5F;
    public static final int ENDY_DEATH_LOSS = 5;
    /**
     * Trust remembered for an Endy removed at rock bottom; other removals remember trust minus
     * ENDY_DEATH_LOSS.
     */
    public static final int ENDY_COMEBACK_TRUST = -25;
    public static final double WITNESS_RANGE = 16.0;
    public static final int KILL_TAMED_MALE_LOSS = 15;
    public static final int KILL_TAMED_FEMALE_LOSS = 5;
    public static final float KILL_WILD_LOSS = 1.0F;
    /**
     * NaN means no marker. gainTrust, gainFixed and loseFixed store the fractional trust from
     * before the change here so addTrust can animate the bar from it; addTrust consumes it and
     * resets it to NaN.
     */
    private float changedFrom = Float.NaN;
    /** For each entity, the players who have hit it. */
    private static final Map<LivingEntity, Set<UUID>> HIT_BY = new WeakHashMap<>();
    /**
     * Game time before which no block may be picked for the owner; clamped in nextBlockPickAt.
     */
    private long nextBlockPickAt;
    public static final float PET_LEAN_DEGREES = 55.0F;
    public static final float KISS_LEAN = 62.0F;
    /**
     * Lean targets are fractions of the full petted lean at 1.0; the kiss target in clientLooks,
     * 1.1272727, is KISS_LEAN / PET_LEAN_DEGREES = 62 / 55.
     */
    public static final float LEAN_NORMAL = 0.72727275F;
    public static final float LEAN_EASE = 0.12F;
    /**
     * After 240 ticks of talking with no subtitle or test to end it, tick() turns talking off.
     */
    private static final int TALKING_MAX_TICKS = 240;
    private int talkingTicks;
    public static final float TALK_EASE = 0.25F;
    public static final float MOOD_EASE = 0.05F;
    /**
     * The mood keeps easing in for 60 ticks after talking stops, then eases out.
     */
    public static final int MOOD_STAYS_TICKS = 60;
    private float talkAmount;
    private float talkAmountO;
    /**
     * The last gesture id seen in synced data; clientLooks restarts the gesture clock only when it
     * changes to a non-zero id.
     */
    private int lastGestureData;
    private int gestureShown;
    private int gestureStart;
    private float moodAmount;

    private float moodAmountO;

    /**
     * Starting at 60, which is MOOD_STAYS_TICKS, makes the first mood target 0 until she talks.
     */
    private int quietTicks = 60;

    /**
     * The position of each name is its pose id: TEST_SIT is 1, TEST_TIED is 9, and ids 11 to 14
     * map to dance styles 1 to 4 in clientLooks.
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

    /**
     * Gesture ids to play in turn from testGestures, or null when no run is active.
     */
    private int[] testGestures;

    private int testGestureIndex;

    private int testGestureTimer;

    public static final int TEST_GESTURE_TICKS = 50;

    /**
     * Tick count when a non-empty subtitle was set, 0 for none; setSubtitle stores at least 1 so a
     * subtitle set at tick 0 still counts.
     */
    private long subtitleSetAt;

    private static final long SUBTITLE_MAX_TICKS = 300L;

    public static final float HURT_POSE_EASE = 0.05f;

    /**
     * Health fractions for hurtStageFor: under one half slouches, under one quarter is badly hurt.
     */
    public static final float HURT_SLOUCH_BELOW = 0.5f;

    public static final float HURT_BADLY_BELOW = 0.25f;

    /**
     * Ticks for a one-hunger meal without its own consume time; mealTicks scales up from here to
     * 900.
     */
    public static final int MEAL_PLAYER_TICKS = 32;

    public static final int MEAL_MAX_TICKS = 900;

    public static final int BLUSH_TICKS = 100;

    public static final float EAT_EASE = 0.1f;

    /**
     * The eating animation eases to 0.55 instead of 1 while she talks.
     */
    public static final float EAT_TALKING = 0.55f;

    public static final float BLUSH_EASE = 0.08f;

    // entity id to the game time until which it stays hidden from attackers
    private static final Map<UUID, Long> SCENE_HIDDEN = new HashMap<>();

    // game time the held expression releases itself, -1 none
    private long exprAutoRelease = -1L;

    public static final long PET_HUSH_TICKS = 60L;

    public static final long PET_SLAP_TICKS = 400L;

    /**
     * Below 40% of her own health she is worried; the owner-health threshold is in absolute health
     * points, not a fraction.
     */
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
     * Used for unlisted and non-minecraft discs: style 1 at first, style 2 from 15.
     */
    private static final int[][] DANCE_DEFAULT = {{0, 1}, {15, 2}};

    /**
     * Crouching replaces the pose's height and eye height with these fixed values in
     * getDefaultDimensions.
     */
    public static final float DUCK_HEIGHT = 1.9f;

    public static final float DUCK_EYE_HEIGHT = 1.55f;

    public static final float DUCK_EASE = 0.15f;

    public static final int DUCK_HOLD_TICKS = 20;

    public static final double DUCK_OWNER_RANGE = 32.0;

    /** Forces the sitting pose while set. */
    private boolean hideCrouch;

    // game ticks of crouching forced by a path that does not reach
    private int pathDuckHold;

    /**
     * Game time when crouching last failed to help a path; PATH_DUCK_RETRY_TICKS must pass before
     * crouching is forced again.
     */
    private long duckPathFailedAt = -1000L;

    public static final int PATH_DUCK_TICKS = 60;

    public static final long PATH_DUCK_RETRY_TICKS = 200L;

    public static final double DUCK_SPEED = 0.6;

    /**
     * Id of the transient -40% speed modifier; a fixed id lets addOrUpdate replace it and
     * removeModifier find it.
     */
    private static final Identifier DUCK_SLOW_ID = Identifier.fromNamespaceAndPath("friendlyenderman", "ducking_slow");

    public static final int FIGHT_TICKS = 100;

    /**
     * A stray owner hit during a fight is forgiven up to twice per 200-tick window.
     */
    public static final int FIGHT_FORGIVEN = 2;

    public static final long FIGHT_FORGIVE_WINDOW = 200L;

    private long fightForgiveStart = -1000L;

    private int fightForgiven;

    /**
     * With trust of 50 or more and PVP on, she fights back against a stranger for 200 ticks.
     */
    public static final int STRANGER_FIGHT_TRUST = 50;

    public static final long STRANGER_FIGHT_TICKS = 200L;

    public static final double STRANGER_BACK_OFF = 10.0;

    /** Standing in place on the owner's word. */
    private boolean chatStay;

    /** Game time until which she keeps looking at her owner. */
    private long chatLookUntil;

    /** Quiet window (start,end gameTime), from "be quiet". */
    private long chatQuietFrom;

    private long chatQuietUntil;

    /** Day of the last "praise" trust gain. */
    private long praiseDay = -1L;

    public static final int CHAT_QUIET_TICKS = 3600;

    public static final float PRAISE_GAIN = 0.05f;

    /**
     * Each server tick a captive has a 1-in-900 chance to growl on her own.
     */
    public static final int GROWL_IDLE_ODDS = 900;

    public static final int GROWL_TICKS = 24;

    public static final float GROWL_PITCH = 0.55f;

    /**
     * Saves saidLines as a string-to-int map.
     */
    private static final Codec<Map<String, Integer>> SAID_LINES_CODEC = Codec.unboundedMap(Codec.STRING, Codec.INT);

    public static final String ENDY_NAME = "Endrina";

    /**
     * Loading renames an Endy still called "Endy" to "Endrina".
     */
    public static final String OLD_ENDY_NAME = "Endy";

    public static final double ENDY_HEALTH = 50.0;

    public static final double ENDY_ATTACK = 8.0;

    public static final int ENDY_START_TRUST = 0;

    /**
     * Spontaneous kisses and kisses from petting need trust of 75 or more.
     */
    public static final int KISS_TRUST = 75;

    public static final int ENDY_THANK_KISS_DELAY = 100;

    /**
     * endKiss and endyTick schedule the next kiss 6000 to 11999 ticks ahead.
     */
    public static final int KISS_EVERY_MIN = 6000;

    public static final int KISS_EVERY_MAX = 12000;

    public static final double KISS_NEAR = 3.0;

    public static final double KISS_DISTANCE = 1.6;

    public static final int KISS_SOUND_AT = 12;

    public static final int KISS_LENGTH = 32;

    /**
     * 48000 ticks is two overworld days of 24000.
     */
    public static final long QUIET_TICKS = 48000L;

    /**
     * 72000 ticks is three overworld days.
     */
    public static final long HAIR_GROW_TICKS = 72000L;

    /**
     * Riding behind the owner needs trust of 50 or more.
     */
    public static final int RIDE_TRUST = 50;

    public static final double RIDE_BACK = 0.75;

    public static final float RIDE_MAX_HEAD_DOWN = 0.0f;

    public static final double RIDE_UP = 0.15;

    /**
     * Only the four listed fruits are Food; any other stack gives null, which feedNow sends down
     * the Endrina food path.
     */
    public static @Nullable Food foodOf(ItemStack stack) {
        return stack.is(Items.APPLE)           ? Food.APPLE
             : stack.is(Items.CHORUS_FRUIT)    ? Food.CHORUS_FRUIT
             : stack.is(Items.GOLDEN_APPLE)    ? Food.GOLDEN_APPLE
             : stack.is(Items.ENCHANTED_GOLDEN_APPLE) ? Food.ENCHANTED_GOLDEN_APPLE
             : null;
    }

    /**
     * Baby "first time" keys; markFirst on a key already present changes nothing, since the
     * backing set ignores duplicates.
     */
    public boolean hasFirst(String key) { return babyFirsts.contains(key); }
    public void markFirst(String key) { babyFirsts.add(key); }

    /**
     * Debug line for rain behaviour, naming the mob by the first 8 characters of its UUID.
     */
    private static void rainLog(FEnderman e, String what) {
        EndrinaSettings.debug("[rain] {} {} at {}: {}",
        e.isBabyEnderman() ? "baby" : "wild",
        e.getUUID().toString().substring(0, 8), e.blockPosition().toShortString(), what);
    }

    public @Nullable BlockPos getFreedPos() { return freedPos; }

    public int getTrait() { return trait; }

    /**
     * -1 stays as "not rolled yet" in the field, while clients are sent 0, since DATA_TRAIT is
     * never negative.
     */
    public void setTrait(int trait) {
        this.trait = trait;
        entityData.set(DATA_TRAIT, Math.max(0, trait));
    }

    public int getTraitShown() { return entityData.get(DATA_TRAIT); }

    public boolean isAsleep() { return entityData.get(DATA_ASLEEP); }

    public void setAsleep(boolean asleep) { entityData.set(DATA_ASLEEP, asleep); }

    public boolean isNoTeleport() { return noTeleport; }
    public void setNoTeleport(boolean noTeleport) { this.noTeleport = noTeleport; }

    /** Teleports as an escape, restoring the previous escape state afterwards. */
    public boolean traitTeleport() {
        boolean was = escaping;
        escaping = true;
        try { return teleport(); }
        finally { escaping = was; }
    }

    /**
     * A plain scare, not a zombie scare, so the flight ends after BABY_FLEE_TICKS instead of being
     * stretched while a zombie stays close.
     */
    public void scareBaby(LivingEntity from) {
        fleeFrom = from; fleeTicks = BABY_FLEE_TICKS; fleeZombie = false;
    }

    /** Shows the given preview action on this mob. */
    public void previewAs(boolean endy, int action) {
        entityData.set(DATA_ENDY, endy);
        entityData.set(DATA_ENDY_HAIR, endy);
        entityData.set(DATA_SITTING, action == 2);
        setPose(action == 2 ? Pose.SITTING : Pose.STANDING);
        entityData.set(DATA_ASLEEP, action == 3);
        entityData.set(DATA_GESTURE, action >= 0 && action < PREVIEW_GESTURES.length ? PREVIEW_GESTURES[action] : 0);
        entityData.set(DATA_MOOD, action == 15 ? 4 : 0);
        entityData.set(DATA_ANGRY_LOOK, action == 16);
        entityData.set(DATA_BLUSH, action == 17);
        entityData.set(DATA_DANCE, action == 18 ? 1 : 0);
        entityData.set(DATA_TALKING, action == 19 || action == 15);
    }

    /** Restarts the preview action's gesture, if it has one. */
    public void previewReplay(int action) {
        if (action >= 0 && action < PREVIEW_GESTURES.length && PREVIEW_GESTURES[action] != 0) {
            entityData.set(DATA_GESTURE, 0);
            entityData.set(DATA_GESTURE, PREVIEW_GESTURES[action]);
            lastGestureData = 0;
        }
    }

    /** Plays a gesture unless talking; it is reset once its length has passed. */
    public void doGesture(int gesture) {
        if (!entityData.get(DATA_TALKING) && gesture > 0) {
            entityData.set(DATA_GESTURE, gesture);
            gestureResetAt = tickCount + (int) (Gesture.seconds(gesture) * 20) + 4;
        }
    }

    public long getLazySitUntil() { return lazySitUntil; }
    public void setLazySitUntil(long until) { lazySitUntil = until; }

    /**
     * Gender is rolled only on the server; clients learn it through DATA_FEMALE.
     */
    public FEnderman(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
        if (!level.isClientSide()) setFemale(random.nextBoolean());
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Replace the vanilla block goals with our own.
        goalSelector.removeAllGoals(g -> g.getClass().getSimpleName().equals("EndermanTakeBlockGoal")
                || g.getClass().getSimpleName().equals("EndermanLeaveBlockGoal"));
        goalSelector.addGoal(10, new FEndermanLeaveBlockGoal(this));
        goalSelector.addGoal(11, new FEndermanTakeBlockGoal(this));
        goalSelector.addGoal(5, new BabyPickFlowerGoal(this));
        goalSelector.addGoal(6, new BabyFollowMotherGoal(this));
        goalSelector.addGoal(1, new BabyWaitForMotherGoal(this));
        goalSelector.addGoal(0, new EndererStandoffGoal(this));
        goalSelector.addGoal(0, new BabyFleeGoal(this));
        goalSelector.addGoal(2, new BabyShowFlowerGoal(this));
        goalSelector.addGoal(1, new BabyPlay.PlayGoal(this));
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
        if (scale != null) scale.setBaseValue(baby ? BABY_SCALE : 1.0);
        if (!baby) {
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
        if (isCalmToward(attacker)) loseCalm();
        furious = true;
        if (attacker instanceof EnderMan) defendAgainst = attacker.getUUID();
        setTarget(attacker);
    }

    public boolean isAdopted() { return adopted; }
    public void setAdopted(boolean adopted) { this.adopted = adopted; }
    public int getFlowerCooldown() { return flowerCooldown; }

	public void setFlowerCooldown(final int ticks) {
		this.flowerCooldown = ticks;
	}

	public int getHoldTicks()               {
	 return holdTicks;
	 }
	public void setHoldTicks(final int t)   {
	 this.holdTicks = t;
	 }
	public boolean isFlowerInLeftHand()     {
	 return this.entityData.get(DATA_FLOWER_LEFT);
	 }

	/**
	 * A wild baby makes nearby Endermen react. An adopted wild baby marks the flower as already
	 * shown (stage 4) so it skips the bring-to-mother steps; the other cases start at stage 0.
	 */
	public void onFlowerPicked() {
		if (this.level() instanceof ServerLevel sl && !isTame()) {
			WildReactManager.react(sl, this, "baby_picks_flower", null);
		}
		this.entityData.set(DATA_FLOWER_LEFT, this.random.nextBoolean());
		this.flowerShown = this.adopted && !isTame();
		this.flowerStage = this.flowerShown ? 4 : 0;
		this.flowerStageTicks = 0;
		this.heartTimer = 0;
	}

	/**
	 * The flower is held as the carried block, so this depends on an adult's carried block being
	 * cleared when it grows up.
	 */
	public boolean isHoldingFlower() {
		return isBabyEnderman() && this.getCarriedBlock() != null;
	}


	public boolean isBringingFlower() {
		return isHoldingFlower() && !this.flowerShown;
	}


	public int getFlowerStage() {
		return isHoldingFlower() ? this.flowerStage : 0;
	}

	public boolean isRunningToMother() {
		return this.runToMotherTicks > 0;
	}


	public boolean isNitwit() {
		return this.entityData.get(DATA_NITWIT);
	}

	public void setNitwit(final boolean nitwit) {
		this.entityData.set(DATA_NITWIT, nitwit);
	}


	/**
	 * A living adult female that is not a nitwit.
	 */
	public boolean canBeMother() {
		return isFemale() && !isBabyEnderman() && !isNitwit() && isAlive();
	}

	/**
	 * A nitwit mother is a base-class Enderman with the nitwit tag and a female record in
	 * NitwitData, never an FEnderman.
	 */
	public static boolean isNitwitMother(final Entity entity) {
		return entity instanceof EnderMan e
				&& !(entity instanceof net.quaneria.friendlyenderman.entity.custom.FEnderman)
				&& e.isAlive()
				&& e.entityTags().contains("friendlyenderman.nitwit")
				&& net.quaneria.friendlyenderman.entity.NitwitData.isFemale(e);
	}


	/**
	 * Nitwit babies accept only nitwit mothers; other babies accept only FEnderman mothers that
	 * canBeMother.
	 */
	private boolean isMotherKind(final Entity entity) {
		return isNitwit() ? isNitwitMother(entity)
				: entity instanceof net.quaneria.friendlyenderman.entity.custom.FEnderman f && f.canBeMother();
	}


	/**
	 * Has side effects: it may forget, adopt or set a father. With a known mother, she is returned
	 * when valid and within 16 blocks; if she is loaded but dead or no longer mother-kind the link
	 * is dropped; if she is out of range or not loaded the id is kept and null is returned.
	 */
	public @Nullable EnderMan findMother() {
		if (this.mother != null) {
			if (this.level().getEntity(this.mother) instanceof EnderMan m
					&& (isMotherKind(m) && m.distanceToSqr(this) <= MOTHER_SEARCH_RANGE * MOTHER_SEARCH_RANGE)) {
				return m;
			}
			if (this.mother != null && this.level().getEntity(this.mother) instanceof EnderMan m
					&& (!m.isAlive() || !isMotherKind(m))) {
				this.mother = null;
			}
			return null;
		}
		// With no mother, a living father within 16 blocks stands in for her.
		if (this.father != null && this.level().getEntity(this.father) instanceof EnderMan ed
				&& ed.isAlive()) {
			return ed.distanceToSqr(this) <= MOTHER_SEARCH_RANGE * MOTHER_SEARCH_RANGE ? ed : null;
		}
		// Tamed babies don't adopt a new mother.
		if (isTame()) {
			return null;
		}
		// A wild baby adopts the nearest mother-kind Enderman within 16 blocks and takes her mate
		// from MateData as father.
		EnderMan nearest = this.level()
				.getEntitiesOfClass(EnderMan.class, this.getBoundingBox().inflate(MOTHER_SEARCH_RANGE), this::isMotherKind)
				.stream()
				.min(Comparator.comparingDouble((EnderMan e) -> e.distanceToSqr(this)))
				.orElse(null);
		this.mother = nearest == null ? null : nearest.getUUID();
		if (nearest != null) {
			this.adopted = true;
			this.father = MateData.getMate(nearest);
		}
		return nearest;
	}

	/**
	 * Needs a remembered mother, so unlike findMother's fallback it never adopts here, though the
	 * call may still clear a dead mother. Tamed babies wait only in WANDER.
	 */
	public boolean isWaitingForMother() {
		return isBabyEnderman()
				&& this.mother != null
				&& (!isTame() || this.mode == Mode.WANDER)
				&& !isNitwit()
				&& !BabyPlay.busy(this)
				&& findMother() == null;
	}


	/**
	 * Tamed ones outside WANDER answer only their owner.
	 */
	public boolean listensToOwnerOnly() {
		return isTame() && this.mode != Mode.WANDER;
	}

	/**
	 * Tamed living babies whose mother id is this one, across the whole level.
	 */
	private List<? extends FEnderman> tamedBabies(final ServerLevel level) {
		final UUID me = this.getUUID();
		return level.getEntities(ModEntities.FENDERMAN,
				b -> b.isBabyEnderman() && b.isAlive() && b.isTame()
						&& me.equals(b.mother));
	}

	/**
	 * Teleports next to the first of its babies that strayed more than 16 blocks away.
	 */
	private void fetchLostBabies(final ServerLevel level) {
		final UUID me = this.getUUID();
		for (FEnderman baby : level.getEntities(ModEntities.FENDERMAN, b ->
				b.isBabyEnderman() && b.isAlive()
						&& me.equals(b.mother) && !BabyPlay.busy(b))) {
			// A tame mother fetches a tame child currently in a following mode.
			boolean fetched = false;
			// A tame baby is fetched only by a tame mother that is not leaving, with the baby in
			// FOLLOW and the mother in another mode; the mother then switches to FOLLOW herself.
			if (baby.isTame()) {
				if (!isTame() || baby.mode != Mode.FOLLOW || this.mode == Mode.FOLLOW || isLeaving()) {
					continue;
				}
				fetched = true;
			}
			if (this.distanceToSqr(baby) > 256.0) {
				if (fetched) {
					setMode(Mode.FOLLOW);
				}
				for (int i = 0; i < 8; i++) {
					double x = baby.getX() + (this.random.nextDouble() * 4.0 - 2.0);
					double z = baby.getZ() + (this.random.nextDouble() * 4.0 - 2.0);
					if (teleport(x, baby.getY() + 1.0, z)) {
						break;
					}
				}
				return;
			}
		}
	}


	/**
	 * Reports no crouching even while the CROUCHING pose is used for ducking.
	 */
	public boolean isCrouching() {
		return false;
	}

	@Override
	public void remove(final Entity.RemovalReason reason) {
		FirstWordsScene.abort(this);
		if (reason.shouldDestroy() && isEndy() && this.level() instanceof ServerLevel endyLevel) {
			// Trust to remember: at the bottom it becomes -25; otherwise it is trust minus 5, but
			// not below -99. Trust 40 remembers 35, and trust -97 remembers -99.
			final int remember = this.trust <= TRUST_MIN ? ENDY_COMEBACK_TRUST : Math.max(-99, this.trust - ENDY_DEATH_LOSS);
			// A killed owned one is saved whole; any other removal only leaves the remembered trust.
			if (reason == Entity.RemovalReason.KILLED && owner != null && !isCaptive()) {
				TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
						endyLevel.registryAccess());
				// A killed, owned, free Endy is saved whole so EndyManager can restore her; any
				// other destroying removal only passes on the remembered trust.
				this.saveWithoutId(out);
				EndyManager.onEndyDied(endyLevel, this, owner, remember, out.buildResult());
			} else {
				EndyManager.onEndyGone(endyLevel, this, owner, remember);
			}
		}
		// Only adult females are mothers, so only their removal orphans babies; a cleared mother
		// link lets those babies adopt again.
		if (reason.shouldDestroy() && isFemale() && !isBabyEnderman()
				&& this.level() instanceof ServerLevel level) {
			final UUID me = this.getUUID();
			for (FEnderman baby : level.getEntities(ModEntities.FENDERMAN,
					b -> me.equals(b.mother))) {
				baby.mother = null; // orphaned
			}
		}
		super.remove(reason);
	}


	@Override
	public void setTarget(@Nullable LivingEntity target) {
		if (isBabyEnderman() || isCaptive()) {
			target = null;
		} else if (target != null && isCalmToward(target) && !target.getUUID().equals(this.slapTarget)) {
			target = null;
		} else if (target != null && isOwnedBy(target)) {
			// This keeps anger/proximity from making the mob chase or strike its owner.
			target = null;
		} else if (target instanceof EnderMan && isTame()
				&& !target.getUUID().equals(this.defendAgainst)) {
			target = null;
		} else if (target instanceof Player && isEndy() && isTame()
				&& target.getUUID().equals(this.strangerHitter)
				&& this.level().getGameTime() > this.strangerFightUntil) {
			// the stranger's fight window is over
			target = null;
		}
		super.setTarget(target);
	}

	@Override
	protected boolean teleport() {
		if (isCaptive()) {
			return false;
		}
		if (this.noTeleport) {
			return false;
		}

		// Tamed non-escaping ones and babies that are not escaping fall through and return false.
		if (!isTame() && !this.isBabyEnderman() || this.escaping) {
			if (!isTame()
					&& !this.isBabyEnderman()
					&& this.level() instanceof ServerLevel tl
					&& !Traits.mayTeleport(tl, this)) {
				return false;
			}
			// Bright sun: a wild one heads for shade instead of teleporting.
if (!isTame() && !this.escaping && this.level() instanceof ServerLevel sunLevel
					&& inBrightSun(sunLevel)) {
				if (this.shadeSpot != null) {
					// already heading to shade
					return false;
				}
				if (sunLevel.getGameTime() >= this.shadeRetryAt) {
					BlockPos shade = findShade(sunLevel);
					if (shade != null) {
						goToShade(sunLevel, shade);
						return false;
					}
					// no shade found: don't look again for a while
					this.shadeRetryAt = sunLevel.getGameTime() + SHADE_RETRY_TICKS;
				}
			}
			// A sheltering wild one stays put unless it is escaping damage.
if (!isTame() && this.sheltering) {
				if (!this.escaping) {
					return false;
				}
				stopWildShelter(false);
			}
			// Rain: a wild one starts searching for shelter.
			if (!isTame() && this.level() instanceof ServerLevel level) {
		if (
			level.isRaining()
				&& isRainedOn()
				&& this.shelterSearch == null
				&& !noCoverHere(level)
				&& !someoneSearchingNear(level, true)
			){
			this.shelterSearch = new ShelterSearch(this.blockPosition(), level.getGameTime());
			rainLog(this, "search starts");
			// The first search step runs at once; if it already placed her under cover, the normal
			// random teleport is skipped.
			stepShelterSearch(level);
			if (this.sheltering) return true;
		}
	}
			return super.teleport();
		}
		return false;
	}

	/**
	 * Vanilla teleport to the given spot, through the accessor mixin.
	 */
	public boolean teleport(double x, double y, double z) {
		return ((EndermanAccessor) this).friendlyenderman$teleport(x, y, z);
	}

	/**
	 * Runs after a teleport attempt: a mother's following babies land next to her.
	 */
	public void afterTeleport(boolean moved) {
		if (moved) {
			this.lastTeleportTick = this.tickCount;
		}
		final List<FEnderman> rode = new ArrayList<>();
		if (moved && canBeMother() && this.level() instanceof ServerLevel level) {
			final UUID me = this.getUUID();
			for (FEnderman baby : level.getEntities(ModEntities.FENDERMAN, b ->
					b.isBabyEnderman() && b.isAlive() && me.equals(b.mother)
							&& !b.isLeaving() && (!b.isTame() || b.mode == Mode.FOLLOW)
							&& !BabyPlay.busy(b))) {
				baby.landNextTo(this);
				rode.add(baby);
			}
		}
		if (moved && !isTame() && this.level() instanceof ServerLevel level) {
			WildReactManager.teleported(level, this, rode);
		}


	}

	@Override
	public int getMaxFallDistance() {
		if (isBabyEnderman() && BabyPlay.busy(this)) {
			return 1;
		}
		return super.getMaxFallDistance();
	}


	/**
	 * Drops onto free ground a step or two from mum.
	 */
	private void landNextTo(final Entity mum) {
		for (int i = 0; i < 8; i++) {
			double x = mum.getX() + (this.random.nextDouble() * 2.0 - 1.0);
			double z = mum.getZ() + (this.random.nextDouble() * 2.0 - 1.0);
			if (this.level().noCollision(this, this.getBoundingBox()
					.move(x - this.getX(), mum.getY() - this.getY(), z - this.getZ()))) {
				this.getNavigation().stop();
				this.teleportTo(x, mum.getY(), z);
				return;
			}
		}
		this.getNavigation().stop();
			this.teleportTo(mum.getX(), mum.getY(), mum.getZ());
	}

	@Override
	public boolean isPreventingPlayerRest(ServerLevel level, Player player) {
		return !isTame() && getTarget() != null && super.isPreventingPlayerRest(level, player);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		if (EndrinaSettings.protectTamed() && isTame() && source.getEntity() instanceof Player hitter
				&& isOwnedBy(hitter) && !source.is(DamageTypes.GENERIC_KILL)) {
			return false;
		}
		if (isRidingWithOwner() && source.is(DamageTypes.IN_WALL)) {
			return false;
		}
		if (isCaptive() && !source.is(DamageTypes.GENERIC_KILL)) {
			return false;
		}
		// A tamed one doesn't drown out of water; it only plays the hurt sound.
		if (isTame() && source.is(DamageTypes.DROWN) && !isInWater()) {
			// The drown sound is throttled by RAIN_HURT_SOUND_TICKS so standing in rain does not
			// spam it.
			if (this.rainSoundCooldown <= 0) {
				this.rainSoundCooldown = RAIN_HURT_SOUND_TICKS;
				level.broadcastDamageEvent(this, source);
			}
			return false;
		}
		final Entity provoker = source.getEntity();
		if (provoker != null && isCalmToward(provoker)) {
			loseCalm();
		}
		if (provoker instanceof Player hitter && isTame() && isOwnedBy(hitter)
				&& this.goodbyeTicks < 0 && !isBabyEnderman()) {
			// A direct hit during a fight may count as an accident with no trust loss. Other
			// direct hits go to ownerHit. Indirect owner damage, like an arrow, outside a fight
			// costs ACCIDENT_LOSS at most once per 20 ticks.
			if (source.getDirectEntity() == hitter && isFightAccident(level, hitter)) {
				if (isEndy()) EndyEvents.post(hitter, "hit_in_fight", 200);
			} else if (source.getDirectEntity() == hitter) {
				ownerHit(level, hitter);
			} else if (!inFight(level, hitter) && level.getGameTime() - this.lastAccidentTime > 20) {
				this.lastAccidentTime = level.getGameTime();
				loseTrust(ACCIDENT_LOSS, Loss.ACCIDENT);
			}
		}
		// Hazard damage shortly after an owner hit costs some trust.
		if (isTame() && !isBabyEnderman()
				&& level.getGameTime() - this.lastOwnerHitTime <= HAZARD_AFTER_HIT_TICKS
				&& level.getGameTime() - this.lastHazardTime > 100
				&& (source.is(DamageTypes.LAVA) || source.is(DamageTypes.IN_FIRE)
				|| source.is(DamageTypes.ON_FIRE) || source.is(DamageTypes.FALL)
				|| source.is(DamageTypes.DROWN))) {
			this.lastHazardTime = level.getGameTime();
			loseTrust(HAZARD_LOSS, Loss.ACCIDENT);
		}
		float healthBefore = getHealth();
		// While the base damage runs, any teleport it triggers counts as an escape, which tamed
		// ones are otherwise denied.
		this.escaping = true;
		final boolean hurt;
		try {
			hurt = super.hurtServer(level, source, amount);
		} finally {
			this.escaping = false;
		}
		if (hurt) {
			net.quaneria.friendlyenderman.entity.Sleep.wake(this, 300);
			if (provoker instanceof Player hitter && !isTame()
					&& !hitter.isCreative() && !hitter.isSpectator()) {
				Traits.onHurtByPlayer(level, this, hitter);
			}
		}
		if (hurt && isEndy() && isTame()
				&& (!(provoker instanceof Player op) || !isOwnedBy(op))) {
			EndyEvents.onEndyHurt(this, source);
		}
		if (hurt && isEndy() && isTame() && provoker instanceof Player other
				&& !isOwnedBy(other) && !other.isCreative() && !other.isSpectator()) {
			hitByStranger(level, other);
		}
		// Dropping below a quarter of health to a mob while the owner stands by
		// and doesn't fight it costs some trust.
		if (hurt && isTame() && !isBabyEnderman() && provoker instanceof LivingEntity attacker
				&& !(attacker instanceof Player)
				&& healthBefore >= getMaxHealth() * 0.25f && getHealth() < getMaxHealth() * 0.25f
				&& getOwnerPlayer() instanceof Player owner
				&& owner.distanceTo(this) <= NEAR_DEATH_RANGE
				&& (owner.getLastHurtMob() != attacker
				|| owner.tickCount - owner.getLastHurtMobTimestamp() >= 200)) {
			loseTrust(NEAR_DEATH_LOSS, Loss.ACCIDENT);
		}
		// A hurt baby flees and calls its mother and nearby adults.
		if (hurt && isBabyEnderman() && source.getEntity() instanceof LivingEntity attacker
				&& attacker != this && !(attacker instanceof EnderMan)) {
			this.fleeFrom = attacker;
			this.fleeTicks = BABY_FLEE_TICKS;
			fleeZombie = attacker instanceof Zombie;
			if (findMother() instanceof FEnderman mum && mum.isTame() && !mum.isLeaving()) {
				mum.babyWasHit(level, this, attacker);
			}
			callDefenders(level, attacker);

		}
		return hurt;
	}

	/**
	 * Sets nearby wild adult endermen on the attacker; returns how many answered.
	 */
	private int callDefenders(final ServerLevel level, final LivingEntity attacker) {
		int count = 0;
		for (EnderMan adult : level.getEntitiesOfClass(EnderMan.class, this.getBoundingBox().inflate(DEFEND_RANGE),
				e -> e != this && e.isAlive() && e != attacker)) {
			// The father doesn't turn on the owner of a tamed baby.
			if (isTame() && isOwnedBy(attacker) && adult.getUUID().equals(this.father)) {
				continue;
			}
			if (adult instanceof FEnderman v) {
				if (v.isBabyEnderman() || v.isTame()) {
					continue;
				}
				if (v.isCalmToward(attacker)) {
					v.loseCalm();
				}
				v.furious = true;
			}

			adult.setTarget(attacker);
			adult.setPersistentAngerTarget(EntityReference.of(attacker));
			adult.startPersistentAngerTimer();
			count++;
		}

		return count;
	}

	/**
	 * A tamed mother's reaction to her baby being hit.
	 */
	private void babyWasHit(final ServerLevel level, final FEnderman baby, final LivingEntity attacker) {
		// Creative/spectator strangers are ignored.
		if (attacker instanceof Player p && ((p.isCreative() || p.isSpectator()) && !isOwnedBy(p))) {
			return;
		}
		if (isOwnedBy(attacker) && attacker instanceof Player owner) {
			if (baby.isTame()) {
				if (this.trust >= 100) {
					return;
				}
				loseFixed(BABY_HIT_LOSS);
				if (isLeaving()) {
					return;
				}
				this.playSound(SoundEvents.ENDERMAN_SCREAM, 1.5f, 1.0f);
				this.angryLookTicks = ANGRY_LOOK_TICKS;
				final float damage = isDistrustful() ? BABY_HIT_BACK_DISTRUSTFUL : isWary() ? BABY_HIT_BACK_WARY : 0.0f;
				if (damage > 0) {
					hitOwnerNow(level, owner, damage);
				}
			} else {
				if (this.trust < 100 && shownTrust() > WILD_BABY_LOSS_FLOOR) {
					loseFixed(Math.min(WILD_BABY_HIT_LOSS, shownTrust() - WILD_BABY_LOSS_FLOOR));
				}
				hitOwnerNow(level, owner, WILD_BABY_HIT_DAMAGE);
			}
			return;
		}
		// A stranger hitting a wild baby gets one slap; anyone else attacking a baby is fought
		// with persistent anger against players.
		if (attacker instanceof Player p && !baby.isTame()) {
			slap(p, 2.0f);
			return;
		}
		this.furious = true;
		setTarget(attacker);
		if (attacker instanceof Player) {
			setPersistentAngerTarget(EntityReference.of(attacker));
			startPersistentAngerTimer();
		}
	}

	/**
	 * Teleports to the owner if needed and hits them.
	 */
	private void hitOwnerNow(final ServerLevel level, final Player owner, final float damage) {
		if (isTooHurtToFight(this)) {
			return;
		}
			if (distanceToSqr(owner) > 9) {
			teleportToOwner(owner);
		}
		getLookControl().setLookAt(owner);
		owner.hurtServer(level, damageSources().mobAttack(this), damage);
		this.playSound(SoundEvents.ENDERMAN_SCREAM, 1.5f, 1.0f);
		this.angryLookTicks = ANGRY_LOOK_TICKS;

	}

	/** The entity a baby is fleeing from, or null. */
	public @Nullable LivingEntity getFleeFrom() {
		return this.fleeTicks > 0 ? this.fleeFrom : null;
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
        // Rechecked every 20 ticks unless playing. A stale hide-crouch always forces a rewrite, so
        // the hiding pose never sticks.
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
        // The stranger fight ends when its time is up, the target changes or is lost, or the
        // stranger is more than 10 blocks away; anger and target are dropped only if she is still
        // on that stranger.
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
        // The orphan counter runs only while a baby waits for a missing mother, or while a
        // nitwit's mother is not loaded; after ORPHAN_WAIT_TICKS the link is cleared.
        if (isBabyEnderman()) {
            if (!isWaitingForMother() && !(isNitwit() && mother != null
                    && level.getEntity(mother) == null)) {
                orphanWait = 0;
            } else if (++orphanWait >= ORPHAN_WAIT_TICKS) {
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
        if (isNitwit() && !isBabyEnderman()) {
            becomeNitwitAdult();
            return;
        }
        if (isNitwit() && isBabyEnderman()) {
            if (tickCount % 20 == 0) followNitwitMother(level);
        }
        if (isBabyEnderman() && !ageLocked) {
            if (++babyAge >= GROW_UP_TICKS) {
                setBabyEnderman(false);
                if (!isTame()) WildReactManager.grewUp(level, this);
                // A tamed baby growing up grants GROWN_UP_TRUST to its own adult trust, which also
                // crosses stage 25 and may award it.
                if (isTame()) {
                    addTrust(GROWN_UP_TRUST);
                    if (getOwnerOnline() instanceof ServerPlayer sp2) {
                        award(level, sp2, "all_grown_up");
                    }
                }
            }
        }
    }

    /**
     * Runs while a baby holds a flower. It looks for the mother every 5 ticks until the flower is
     * shown; within 2 blocks (4 squared) both turn to each other and get hearts. A tame baby with
     * no mother goes straight to showing the owner at stage 2.
     */
    private void flowerHearts(ServerLevel level) {
        if (++heartTimer >= HEART_CHECK_TICKS) {
            heartTimer = 0;
            if (random.nextInt(HEART_CHANCE) == 0) hearts(level, this, 1);
        }
        if (!flowerShown && tickCount % 5 == 0) {
            EnderMan mum = findMother();
            if (mum != null && distanceToSqr(mum) <= 4) {
                flowerShown = true;
                getLookControl().setLookAt(mum);
                mum.getLookControl().setLookAt(this);
                hearts(level, this, 3);
                hearts(level, mum, 5);
                if (isTame()) {
                    flowerStage = 1;
                    flowerStageTicks = SHOW_FLOWER_TICKS;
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

    /**
     * Stage 1 looks at the mother for SHOW_FLOWER_TICKS. Stage 2 waits for the owner within 2
     * blocks, or ends at 4 if the owner is absent, spectating or past 32 blocks. Stage 3 looks at
     * the owner with hearts every 10 ticks before ending.
     */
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
                if (owner == null || owner.isSpectator() || distanceToSqr(owner) > SHOW_OWNER_RANGE * SHOW_OWNER_RANGE) {
                    flowerStage = 4;
                } else if (distanceToSqr(owner) <= 4) {
                    flowerStage = 3;
                    flowerStageTicks = SHOW_FLOWER_TICKS;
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

    /**
     * Particles start 0.3 above the top of the bounding box, so they follow scale and pose.
     */
    private static void hearts(ServerLevel level, Entity who, int count) {
        level.sendParticles(ParticleTypes.HEART, who.getX(),
                who.getY() + who.getBbHeight() + 0.3, who.getZ(),
                count, 0.3, 0.2, 0.3, 0);
    }

    /**
     * Gender is read before convertTo because the callback runs on the new base-class Enderman,
     * which keeps it through NitwitData.
     */
    private void becomeNitwitAdult() {
        boolean female = isFemale();
        convertTo(EntityType.ENDERMAN, ConversionParams.single(this, true, true),
                adult -> setUpNitwitAdult(female, adult));
    }

    /**
     * Skipped while playing; a nitwit mother more than 16 blocks away pulls the baby to her side.
     */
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

    /**
     * True when the player holds some fruit but none that is not an apple, so apples in both hands
     * pass.
     */
    public static boolean holdsOnlyApples(Player player) {
        return player.isHolding(FEnderman::isFood)
                && !player.isHolding(stack ->
                isFood(stack) && foodOf(stack) != Food.APPLE);
    }

    /**
     * Calm toward one player only, and only before calmUntil; the stored ids stay until chorusTick
     * clears them.
     */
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

    /**
     * A standoff needs a grown, non-furious mob targeting a player who still shows food, whom it
     * is not set to slap, and whose standoff has not broken.
     */
    public boolean isInStandoff() {
        return !isBabyEnderman() && !furious
                && getTarget() instanceof Player player
                && !standoffBroken && !player.getUUID().equals(slapTarget)
                && holdsFood(player);
    }

    /**
     * Feeding while a meal plays is swallowed. A tamed, full-health, unengaged Endy fed by her
     * owner refuses until fullUntil, otherwise she sits for a meal. The single-item copy is taken
     * before feedNow consumes the stack, so startMeal still sees the food.
     */
    public boolean feed(ServerLevel level, Player player, ItemStack stack) {
        if (isEating()) return true;
        // A full-health tamed Endy fed by her owner sits down for a proper meal
        boolean meal = isEndy() && isTame() && isOwnedBy(player) && !isBabyEnderman()
                && getHealth() >= getMaxHealth() && getTarget() == null;
        ItemStack food = stack.copyWithCount(1);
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

    /**
     * Only the owner bumping a tame Endy, neither riding. Contacts less than 40 ticks apart count
     * as one bump; the time still updates during the post-teleport pause, so a bump that began
     * then is not replayed once the pause ends.
     */
    private void touched(Entity other) {
        if (!(other instanceof ServerPlayer sp) || level().isClientSide()) return;
        if (!isEndy() || !isTame() || !isOwnedBy(sp) || sp.isSpectator()) return;
        if (isPassenger() || sp.isPassenger()) return;
        long now = level().getGameTime();
        boolean newBump = now - lastTouchAt > 40;
        lastTouchAt = now;
        if (tickCount - lastTeleportTick < BUMP_AFTER_TELEPORT) return;
        if (newBump) EndyEvents.onBumped(this, sp, getPose() == Pose.CROUCHING, isSittingPose());
    }

    /**
     * Non-fruit goes to feedEndrina for a tame Endy's owner. Babies eat at once: the first fruit
     * moves babyAge from 0 to 7200, and the next adds (72000 - 7200) / 10 = 6480 more. Adults obey
     * a 20-tick bite cooldown. Tamed ones earn meal trust when full-health; wild ones either build
     * calm points in a standoff or, when not provoked, roll to be tamed.
     */
    private boolean feedNow(ServerLevel level, Player player, ItemStack held) {
        Food food = foodOf(held);
        if (food == null) return isEndy() && isTame() && isOwnedBy(player)
                && feedEndrina(level, player, held);
        int endyFoodBonus = isEndy() ? endrinaFoodBonus(held) : 0;
        String fedTag = EndyEvents.fedKey(held);
        if (isBabyEnderman()) {
            eatEffects(level, held);
            held.consume(1, player);
            healFrom(level, food);
            if (!ageLocked) {
                babyAge += Math.max(0, GROW_UP_TICKS - babyAge) / FRUIT_GROWTH_DIVISOR;
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY(0.6),
                        getZ(), 6, 0.3, 0.3, 0.3, 0);
            }
            // A stranger feeding a baby gets slapped by its FEnderman mother.
            if (findMother() instanceof FEnderman m && !m.isOwnedBy(player)) {
                m.slap(player, MOTHER_SLAP_DAMAGE);
            }
            return true;
        }
        if (biteCooldown > 0) return true;
        if (!isTame() && !Traits.takesFood(this, player)) return true;
        biteCooldown = BITE_COOLDOWN_TICKS;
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
        // Feeding the player she targets adds calm points; reaching Traits.calmPoints calms her,
        // and an all-apple run also awards the standoff advancement.
        if (!isCalm() && provoked) {
            if (fruitPoints == 0) applesOnly = true;
            if (food != Food.APPLE) applesOnly = false;
            fruitPoints += food.calmPoints;
            standoffTicks = 0;
            if (getTarget() == player) {
                standoffBroken = false;
                standoffPlayer = player.getUUID();
            }
            if (fruitPoints >= Traits.calmPoints(this, CALM_POINTS)) {
                if (applesOnly && player instanceof ServerPlayer sp2) {
                    award(level, sp2, "standoff");
                }
                becomeCalm(level, player);
            }
        } else {
            if (!isCalm()) {
                calmPlayer = player.getUUID();
            }
            // Not provoked: each fruit renews the calm and rolls 1 in tameOdds, halved when her
            // partner is tame but not below 1; an apple's 30 becomes 15.
            calmUntil = level.getGameTime() + CALM_TICKS;
            int odds = Traits.tameOdds(this, food.tameOdds);
            if (FamilyManager.partnerIsTame(level, this)) {
                odds = Math.max(1, odds / 2);
            }
            if (random.nextInt(odds) == 0) {
                tame(level, player);
                return true;
            }
            level.sendParticles(ParticleTypes.SMOKE, getX(), getY(0.8), getZ(), 7, 0.3, 0.4, 0.3, 0.02);
        }
        if (food.hops) hop();
        return true;
    }

    /**
     * Any stack with a food component is accepted from her owner, fruits included.
     */
    public static boolean isEndrinaFood(ItemStack stack) {
        return stack.has(DataComponents.FOOD);
    }

    /**
     * 5 for golden foods, 3 for the listed stews and pie, 2 for other food worth at least 6
     * nutrition, otherwise 0.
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

    /**
     * Returns false only when the stack has no food component, which lets the click do something
     * else. Heals by the food's nutrition, and gives meal trust only when she was already at full
     * health before eating.
     */
    private boolean feedEndrina(ServerLevel level, Player player, ItemStack stack) {
        FoodProperties props = stack.get(DataComponents.FOOD);
        if (props == null) return false;
        if (biteCooldown > 0) return true;
        biteCooldown = BITE_COOLDOWN_TICKS;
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

    /**
     * The Float.MAX_VALUE marker becomes a full heal.
     */
    private void healFrom(ServerLevel level, Food food) {
        healBy(level, food.heal == Float.MAX_VALUE ? getMaxHealth() : food.heal);
    }

    /**
     * Nothing happens at full health. Reaching full health gives hearts and a level-up sound;
     * otherwise the chime's pitch rises with health, 0.7 + 0.8 × fraction, so half health sounds
     * at 1.1.
     */
    private void healBy(ServerLevel level, float amount) {
        if (getHealth() >= getMaxHealth()) return;
        heal(amount);
        double top = getY() + getBbHeight() + 0.3;
        if (getHealth() >= getMaxHealth()) {
            level.sendParticles(ParticleTypes.HEART, getX(), top, getZ(), 6, 0.4, 0.3, 0.4, 0);
            level.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 0.6f, 1.4f);
        } else {
            float full = getHealth() / getMaxHealth();
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY(0.6), getZ(),
                    10, 0.35, 0.6, 0.35, 0);
            level.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL,
                    1.2f, 0.7f + full * 0.8f);
        }
    }

    /**
     * Resets points and standoff state before ending anger, so chorusTick starts clean. A calm
     * lasts CALM_TICKS from now.
     */
    private void becomeCalm(ServerLevel level, Player player) {
        fruitPoints = 0;
        calmPlayer = player.getUUID();
        calmUntil = level.getGameTime() + CALM_TICKS;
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

    /**
     * Crumbs start 0.3 below the eyes so they appear near the mouth.
     */
    private void eatEffects(ServerLevel level, ItemStack stack) {
        level.playSound(null, getX(), getY(), getZ(),
                SoundEvents.GENERIC_EAT.value(), SoundSource.NEUTRAL,
                1f, 0.9f + random.nextFloat() * 0.2f);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, stack.getItem()),
                getX(), getEyeY() - 0.3, getZ(), 8, 0.2, 0.15, 0.2, 0.05);
    }

    /**
     * Up to 8 tries at random spots within 3 blocks and one block up or down; nothing happens
     * during a meal.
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

    /**
     * Creative and spectator players are never slapped. The target gives up after
     * MOTHER_SLAP_GIVE_UP_TICKS if the slap never lands.
     */
    private void slap(Player player, float damage) {
        if (player.isCreative() || player.isSpectator()) return;
        slapDamage = damage;
        slapTarget = player.getUUID();
        slapTicks = MOTHER_SLAP_GIVE_UP_TICKS;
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

    /**
     * Clamped to 0..10, the valid indices of HAIR_NAMES.
     */
    public void setHairStyle(int style) {
        entityData.set(DATA_HAIR_STYLE, Math.max(0, Math.min(10, style)));
    }

    /**
     * Deterministic from the UUID, so the same mob always gets the same style. The hash gives r in
     * [0, 1); babies are bald, r < 0.15 is bald and r < 0.17 is ears. Otherwise the style is 3 +
     * min(6, (int)((r - 0.17) / 0.83 × 7)), and r = 0.5 gives 3 + 2 = 5.
     */
    public static int naturalHair(UUID id, boolean baby) {
        long h = id.getMostSignificantBits() * 0x9E3779B97F4A7C15L
                ^ id.getLeastSignificantBits() * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        double r = (h >>> 11 & 0xFFFFFFFFFFFFFL) / (double) (1L << 52);
        if (baby) return HAIR_BALD;
        if (r < 0.15) return HAIR_BALD;
        if (r < 0.17) return HAIR_EARS;
        return 3 + Math.min(6, (int) ((r - 0.17) / 0.83 * 7));
    }

    /**
     * Styles 3 to 9; regrown hair never comes back bald, side lock, long with ears or ears.
     */
    private int regrowStyle() {
        return 3 + random.nextInt(7);
    }

    /**
     * Only long hair turns into ears; every other case returns false without using the item, so
     * the click can fall through.
     */
    public boolean growEarsWith(ServerLevel level, Player player, ItemStack stack) {
        if (!isEndy() || !isOwnedBy(player) || !hasEndyHair()) return false;
        if (getHairStyle() == HAIR_EARS) return false; // already grown
        if (getHairStyle() != HAIR_LONG) {
            if (player instanceof ServerPlayer sp)
                sp.sendSystemMessage(Component.literal(
                        "Her ears only grow from long hair."), true);
            return false;
        }
        setHairStyle(HAIR_EARS);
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
     * A damped spring on head motion, measured in wall-clock time. dt is in 50 ms units, clamped
     * to 0.05..1.5. Angular acceleration, clamped to ±12, drives velocity, the spring pulls back
     * at 0.14 × angle, and damping is 0.86 to the power dt. After a pause of over a second it
     * resets and returns 0.
     */
    public float hairSpring(float headYaw, float headPitch) {
        long t = System.nanoTime();
        if (hairLastNanos == 0 || t - hairLastNanos > 1_000_000_000L) {
            hairLastNanos = t;
            hairPreYaw = headYaw;
            hairPrePitch = headPitch;
            hairRz = 0;
            hairVel = 0;
            hairPreYawD = hairPrePitchD = 0;
            return 0f;
        }
        float dt = Math.max(0.05f, Math.min(1.5f, (t - hairLastNanos) / 50_000_000f));
        hairLastNanos = t;
        float yd = Mth.wrapDegrees(headYaw - hairPreYaw);
        float pd = headPitch - hairPrePitch;
        /* Acceleration from the change of angular velocity, clamped. */
        float yAcc = Math.max(-12f, Math.min(12f, (yd - hairPreYawD) / dt));
        float pAcc = Math.max(-12f, Math.min(12f, (pd - hairPrePitchD) / dt));
        hairVel += ((yAcc * 0.75f + pAcc * 0.4f) - hairRz * 0.14f) * dt;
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

        if (outfit != 0) {
            if (outfit == getOutfit()) return true;   // the same clothes: nothing
            giveBack(player, Clothing.outfitItem(getOutfit()));
            entityData.set(DATA_OUTFIT, outfit);
            playSound(SoundEvents.ARMOR_EQUIP_LEATHER.value(), 1f, 1f);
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
        if (!canBeDressedBy(player)) return false;
        if (getHeadFlower() != 0) {
            giveBack(player, Clothing.flowerItem(getHeadFlower()));
            entityData.set(DATA_HEAD_FLOWER, 0);
        } else if (getOutfit() != 0) {
            giveBack(player, Clothing.outfitItem(getOutfit()));
            entityData.set(DATA_OUTFIT, 0);
            playSound(SoundEvents.ARMOR_EQUIP_LEATHER.value(), 1f, 0.8f);
            EndyEvents.bond(this, "outfit_off");
        } else {
            return false;   // she wears nothing — let the click do its other job
        }
        return true;
    }

    /**
     * Creative players get nothing back; when the inventory is full the item drops at the player.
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
        if (slapTarget != null && slapTarget.equals(target.getUUID())) {
            boolean hurt = target.hurtServer(level,
                    damageSources().mobAttack(this), slapDamage);
            slapTarget = null;
            stopBeingAngry();   // defuse the implanted target: no re-slap loop
            return hurt;
        }
        if (isInStandoff()) return false;
        if (!isTame() && !Traits.beforeHit(level, this, target)) return false;
        boolean hurt = super.doHurtTarget(level, target);
        if (hurt && !isTame()) Traits.afterHit(level, this, target);   // announce only a hit that landed
        return hurt;
    }

    /**
     * Per-step upkeep in this order: bite cooldown, calm points fading after 1200 ticks unfed,
     * calm expiry, the slap give-up, the standoff clock, and baby flight.
     */
    private void chorusTick(ServerLevel level) {
        long now = level.getGameTime();
        if (biteCooldown > 0) biteCooldown--;

        /* The fruit power fades with time. */
        if (fruitPoints > 0 && now - lastFedTime >= FORGET_FEEDING_TICKS) fruitPoints = 0;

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
            // A new player target restarts the standoff clock. Once broken, the standoff stays
            // broken until she targets someone else or no player at all.
            if (!holder.getUUID().equals(standoffPlayer)) {
                standoffPlayer = holder.getUUID();
                standoffTicks = 0;
                standoffBroken = false;
            }
            if (!standoffBroken && !holder.getUUID().equals(slapTarget)) {
                if (!holdsFood(holder)) standoffBroken = true;
                else if (++standoffTicks >= (holdsOnlyApples(holder) ? STANDOFF_APPLE_TICKS : STANDOFF_TICKS)) standoffBroken = true;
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
                && distanceToSqr(fleeFrom) < ZOMBIE_FLEE_RANGE * ZOMBIE_FLEE_RANGE && ++fleeZombieTicks < ZOMBIE_FLEE_MAX_TICKS) {
            fleeTicks = Math.max(fleeTicks, 2);
        }

        if (fleeTicks > 0 && (--fleeTicks == 0 || fleeFrom == null
                || !fleeFrom.isAlive())) {
            fleeTicks = 0;
            fleeFrom = null;
            fleeZombie = false;
            fleeZombieTicks = 0;
        }
    }

    /**
     * The owner UUID exists only on the server; clients never receive it.
     */
    public boolean isTame() {
        // The client has no owner; it reads the flag that mirrors it (DATA_TAME).
        return level().isClientSide() ? entityData.get(DATA_TAME) : owner != null;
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

    /**
     * tame() resets trust to 0, so the remembered stock is applied afterwards, clamped to
     * -99..100.
     */
    public void returnFromDeath(ServerLevel level, Player summoner, int stock) {
        setHealth(getMaxHealth());
        clearFire();
        removeAllEffects();
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0;
        entityData.set(DATA_CAPTIVE, false);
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

    /**
     * Clamped to the trust range with the fraction cleared; 25 or more also marks the first-words
     * scene as done so it will not start.
     */
    public void setTrustForTest(int value) {
        float before = trust + trustFrac;
        trust = Math.max(TRUST_MIN, Math.min(TRUST_MAX, value));
        trustFrac = 0f;
        if (trust >= 25) {
            firstWords.done = true;
            firstWords.pending = false;
        }
        trustChanged(before);
    }

    /**
     * Sitting also covers captivity, hiding and the sit and shelter test poses, which only show on
     * the client.
     */
    public boolean isSittingPose() {
        return entityData.get(DATA_SITTING) || isCaptive()
                || hideCrouch || testPose() == TEST_SIT || testPose() == TEST_SHELTER;
    }

    public boolean isLeaningPose() {
        return entityData.get(DATA_LEANING);
    }

    /**
     * Leaning counts only at LEAN_MIN_TRUST or more; while leaving she always watches the owner.
     */
    public boolean wantsToLookAtOwner() {
        return isTame() && !isKissing() && ((leaning && trust >= LEAN_MIN_TRUST) || goodbyeTicks >= 0);
    }

    /** Test hook: tames her to this player without any effects. */
    public void tameForTest(Player player) {
        owner = player.getUUID();
        trust = 0;
        setPersistenceRequired();
        setMode(Mode.SIT);
    }

    /**
     * Resets trust and calm, makes her persistent and seats her. Her wild, unadopted babies join
     * the same owner in FOLLOW mode at trust 0. Adoption is checked so babies adopted by this
     * mother do not follow her into the household.
     */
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
        return level.getOverworldClockTime() / 24000L;
    }

    /** Half speed from 50 trust, a third from 75. */
    private void gainTrust(float raw) {
        if (isBabyEnderman() || isQuiet() || trust >= 100) return;
        float before = shownTrust();
        float eff = trust >= 75 ? 1f / 3f : trust >= 50 ? 0.5f : 1f;
        trustFrac += raw * eff;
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
        if (amount > 0) gainFixed(amount);
        else if (amount < 0) loseTrust(-amount, Loss.NORMAL);
    }

    /** Trust as the bar shows it, fraction included. */
    public float shownTrust() {
        return trust >= 100 ? 100f : trust + trustFrac;
    }

    /** At 100 only betrayal costs trust; from 75 accidents cost nothing. */
    public void loseTrust(float raw, Loss kind) {
        if (trust >= 100 && kind != Loss.BETRAYAL) return;
        if (trust >= 75 && kind == Loss.ACCIDENT) return;
        loseFixed(raw);
    }

    /** Subtracts the amount as is, down to -100. */
    private void loseFixed(float value) {
        if (isBabyEnderman() || value <= 0) return;
        float before = shownTrust();
        float now = Math.max(TRUST_MIN, before - value);
        int whole = (int) Math.floor(now + 0.0001f);
        trustFrac = Math.max(0f, now - whole);
        if (whole != trust) {
            this.changedFrom = before;
            addTrust(whole - trust);
        } else {
            trustChanged(before);
        }
    }

    /* ── The event hooks ── */

    /** Her two meals a day from your hands: trust for the first two only. */

    private void mealTrust(ServerLevel level, ItemStack food) {
        long now = level.getGameTime();
        if (mealDay < 0 || now - mealDay >= MEAL_WINDOW_TICKS) {
            mealDay = now;
            mealsToday = 0;
        }
        if (mealsToday < MEALS_PER_WINDOW) {
            mealsToday++;
            gainTrust(FoodValues.trust(food));
        }
    }

    /** Daily bookkeeping while she's with you: together time builds the bond. */
    private void trustDayTick(ServerLevel level, @Nullable Player online) {
        long day = trustDay(level);
        if (togetherDay != day) {
            // A rollover grades the past day: a near-absent owner gains nothing.
            if (togetherDay >= 0 && onlineTicks >= TOGETHER_MIN_ONLINE && nearTicks >= onlineTicks * TOGETHER_SHARE)
                gainFixed(trust >= 75 ? CLOSE_DAILY_GAIN : DAILY_GAIN);
            togetherDay = day;
            onlineTicks = nearTicks = 0;
        }
        if (online == null) return;
        boolean near = online.level() == level && online.distanceTo(this) <= TOGETHER_RANGE;
        onlineTicks++;
        if (near) { nearTicks++; awayTicks = 0; }
        else if (++awayTicks >= NEGLECT_AFTER && (awayTicks - NEGLECT_AFTER) % 24000 == 0)
            loseTrust(NEGLECT_DAILY_LOSS, Loss.NORMAL);
        // Left alone: the owner is in another dimension, or she was told to
        // sit and the owner is not near.
        boolean alone = online.level() != level || mode == Mode.SIT && !near;
        if (!alone) aloneTicks = 0;
        else if (++aloneTicks >= ALONE_AFTER && (aloneTicks - ALONE_AFTER) % 24000 == 0)
            loseTrust(ALONE_DAILY_LOSS, Loss.NORMAL);
    }

    /** Records players and Friendly Endermen that hit this monster. */
    public static void onMonsterHit(LivingEntity monster, Entity attacker) {
        if (attacker instanceof Player || attacker instanceof FEnderman)
            HIT_BY.computeIfAbsent(monster, k -> new HashSet<>()).add(attacker.getUUID());
    }

    /**
     * Her owner and she both hit the same mob — a shared fight. Once a day.
     */
    public static void onMonsterDied(ServerLevel level, LivingEntity monster) {
        Set<UUID> group = HIT_BY.remove(monster);
        if (group == null || group.size() < 2) return;
        long now = trustDay(level);
        for (UUID id : group) {
            if (!(level.getEntity(id) instanceof FEnderman e)) continue;
            if (!e.isTame() || e.owner == null || !group.contains(e.owner)) continue;
            if (e.isBabyEnderman() || e.fightDay == now) continue;
            e.fightDay = now;
            e.gainFixed(FIGHT_GAIN);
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
            if (e.sleepDay != now && e.trust >= 75) {
                e.sleepDay = now;
                e.gainFixed(0.3f);
            }
        }
    }

    /** The owner killed an Enderman near his Endy — she loses trust. */
    public static void onEndermanKilled(ServerLevel level, Player killer, EnderMan victim) {
        for (FEnderman endy : level.getEntities(ModEntities.FENDERMAN,
                victim.getBoundingBox().inflate(WITNESS_RANGE),
                e -> e.isEndy() && e.isTame() && e.isOwnedBy(killer) && e != victim
                        && e.isAlive())) {
            if (victim instanceof FEnderman fe && fe.isTame()) {
                // A tame one: a betrayal, unless it was a baby.
                if (!fe.isBabyEnderman())
                    endy.loseTrust(fe.isFemale() ? KILL_TAMED_FEMALE_LOSS : KILL_TAMED_MALE_LOSS, Loss.BETRAYAL);
            } else if (victim.getTarget() != killer && killer.getLastHurtByMob() != victim) {
                // An unprovoked kill of a stranger.
                endy.loseTrust(KILL_WILD_LOSS, Loss.NORMAL);
            }
        }
    }

    /** Shows a trust change: particles, sound and the owner's trust bar. */
    private void trustChanged(float before) {
        float after = shownTrust();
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
                    SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.NEUTRAL,
                    1.0f, 0.6f);
        }
        // Send the change to the owner's trust bar.
        if (getOwnerOnline() instanceof ServerPlayer sp)
            TrustBarPayload.send(sp, before, after, true);
    }

    /**
     * Takes the marker first, so it never leaks into a later call. Babies ignore all changes and
     * quiet blocks gains. After clamping it shows the change, awards stages 25, 50, 75 and 100,
     * screams at -25, -50 and -75, and may drop a parent to -100 and start the goodbye.
     */
    private void addTrust(int delta) {
        float marked = changedFrom;
        changedFrom = Float.NaN;
        if (isBabyEnderman() || delta > 0 && isQuiet()) {
            return;
        }
        int before = trust;
        trust = Math.max(TRUST_MIN, Math.min(TRUST_MAX, trust + delta));
        if (trust != before && level() instanceof ServerLevel level) {
            trustChanged(Float.isNaN(marked) ? before >= 100 ? 100 : before + trustFrac : marked);
            if (getOwnerOnline() instanceof ServerPlayer player) {
                String[] trustStages = isEndy()
                        ? new String[]{"stranger_to_friend", "companion", "soulmate", "unbreakable_bond"}
                        : new String[]{"new_friend", "good_company", "kindred_spirit", "bound_by_the_void"};
                int[] stages = {25, 50, 75, 100};
                for (int i = 0; i < stages.length; i++) {
                    // A stage is awarded only when crossed upward in this call, so dropping back
                    // and rising again awards it again; the grant itself decides whether it is
                    // new.
                    if (before < stages[i] && trust >= stages[i]) {
                        award(level, player, trustStages[i]);
                        // Bond-log twin of the trust stage.
                        if (stages[i] == 25 && isEndy()) {
                            FirstWordsScene.onTrust25(this);
                        } else {
                            EndyEvents.bond(this, "trust_" + stages[i]);
                        }
                        if (stages[i] == 100) {
                            EndyEvents.remember(this, "mem_trust_100");
                        }
                    }
                }
                // Bond-log mirrors of the breaking trust.
                if (before >= 0 && trust < 0) {
                    EndyEvents.bond(this, "trust_drop");
                }
                // Bond-log records each trust stage lost.
                for (int s : new int[]{25, 50, 75}) {
                    if (before >= s && trust < s) {
                        EndyEvents.bondIfKnown(this, "trust_drop_" + s);
                    }
                }
                if (isEndy() && !(before >= 100) && trust >= 100) {
                    awardCriterion(level, player, "endys_everything", "trust");
                }
            }
            // Screams as each negative tier is crossed.
            for (int gone : new int[]{-25, -50, -75}) {
                if (before > gone && trust <= gone) {
                    playSound(SoundEvents.ENDERMAN_SCREAM, 1.5F, 1.0F);
                }
            }
            // A resentful parent of tamed babies drops straight to the bottom.
            if (trust <= -75 && !(trust <= -100) && !tamedBabies(level).isEmpty()) {
                trust = -100;
            }
            // At the bottom they leave, taking tamed babies along.
            if (trust <= -100 && goodbyeTicks < 0) {
                goodbyeTicks = GOODBYE_TICKS;
                getNavigation().stop();
                for (FEnderman baby : tamedBabies(level)) {
                    baby.landNextTo(this);
                    baby.goodbyeTicks = 80;
                    baby.getNavigation().stop();
                }
            }
        }
    }

    /**
     * Ignores null and non-server players, and advancements that are not loaded.
     */
    public static void awardCriterion(ServerLevel level, @Nullable Player player, String name, String criterion) {
        if (player instanceof ServerPlayer sp) {
            AdvancementHolder adv = level.getServer().getAdvancements()
                    .get(Identifier.fromNamespaceAndPath("friendlyenderman", name));
            if (adv != null) {
                sp.getAdvancements().award(adv, criterion);
            }
        }
    }

    /**
     * Grants criteria course_1 to course_n, so later courses imply all earlier ones.
     */
    public static void awardCourses(ServerLevel level, ServerPlayer player, int n) {
        AdvancementHolder adv = level.getServer().getAdvancements()
                .get(Identifier.fromNamespaceAndPath("friendlyenderman", "fluent_in_ender"));
        if (adv != null) {
            for (int i = 1; i <= n; i++) {
                player.getAdvancements().award(adv, "course_" + i);
            }
        }
    }

    public static void awardCriterion(ServerLevel level, ServerPlayer player, String name, String criterion) {
        AdvancementHolder adv = level.getServer().getAdvancements()
                .get(Identifier.fromNamespaceAndPath("friendlyenderman", name));
        if (adv != null) {
            player.getAdvancements().award(adv, criterion);
        }
    }

    public static void checkHousehold(ServerLevel level, ServerPlayer player) {
        int adults = level.getEntities(ModEntities.FENDERMAN,
                e -> e.isAlive() && e.isTame() && e.isOwnedBy(player) && !e.isBabyEnderman()).size();
        if (adults >= 5) {
            award(level, player, "full_house");
        }
        if (adults >= 10) {
            award(level, player, "ender_legion");
        }
    }

    /**
     * Advancements given this way use the single criterion "reached".
     */
    public static void award(ServerLevel level, ServerPlayer player, String name) {
        AdvancementHolder adv = level.getServer().getAdvancements()
                .get(Identifier.fromNamespaceAndPath("friendlyenderman", name));
        if (adv != null) {
            player.getAdvancements().award(adv, "reached");
        }
    }

    /**
     * Looks the owner up across the whole server, unlike getOwnerPlayer, which only searches this
     * level.
     */
    public @Nullable Player getOwnerOnline() {
        return owner == null || !(level() instanceof ServerLevel level) ? null
                : level.getServer().getPlayerList().getPlayer(owner);
    }

    /**
     * Thresholds are inclusive: wary at -25, distrustful at -50, resentful at -75; wild ones are
     * none of these.
     */
    public boolean isWary() {
        return isTame() && trust <= -25;
    }

    public boolean isDistrustful() {
        return isTame() && trust <= -50;
    }

    public boolean isResentful() {
        return isTame() && trust <= -75;
    }

    // Resentful ones abandon the post.
    public boolean isGuarding() {
        return isTame() && mode == Mode.GUARD && !isResentful();
    }

    public @Nullable BlockPos getGuardPos() {
        return guardPos;
    }

    public boolean isLeaving() {
        return goodbyeTicks >= 0;
    }

    public boolean isSheltering() {
        return sheltering;
    }

    // A wild one in the rain takes whatever shelter there is.
    public boolean wantsCover() {
        return !isTame() && !sheltering && level().isRaining() && isRainedOn();
    }

    public long getLastFedTime() {
        return lastFedTime;
    }

    public boolean isCarryingForOwner() {
        return carryingForOwner;
    }

    /**
     * The next pick waits for the carry time plus the gap: now + 600 + 6000.
     */
    public void onPickedBlockForOwner() {
        carryingForOwner = true;
        carryTicks = CARRY_BLOCK_TICKS;
        nextBlockPickAt = level().getGameTime() + CARRY_BLOCK_TICKS + BLOCK_PICK_GAP;
    }

    // A stored time further ahead than one full wait is reset to now.
    public long nextBlockPickAt() {
        long now = level().getGameTime();
        if (nextBlockPickAt > now + CARRY_BLOCK_TICKS + BLOCK_PICK_GAP) {
            nextBlockPickAt = now;
        }
        return nextBlockPickAt;
    }

    // Tamed ones leave blocks near the owner's respawn point alone.
    public boolean mayTakeBlockAt(BlockPos pos) {
        if (!isTame() || isDistrustful()) {
            return true;
        }
        if (!(getOwnerOnline() instanceof ServerPlayer owner) || !(level() instanceof ServerLevel level)) {
            return false;
        }
        GlobalPos safe = safeSpot(level, owner);
        return !safe.dimension().equals(level.dimension()) || pos.distSqr(safe.pos()) > BLOCK_SAFE_RANGE * BLOCK_SAFE_RANGE;
    }

    /**
     * The bed or anchor counts while it still stands, or while its chunk is not loaded and cannot
     * be checked; otherwise the overworld's spawn point is used.
     */
    private static GlobalPos safeSpot(ServerLevel level, ServerPlayer owner) {
        ServerPlayer.RespawnConfig cfg = owner.getRespawnConfig();
        if (cfg != null) {
            GlobalPos bed = cfg.respawnData().globalPos();
            ServerLevel bedLevel = level.getServer().getLevel(bed.dimension());
            if (bedLevel != null && (!bedLevel.isLoaded(bed.pos())
                    || bedLevel.getBlockState(bed.pos()).is(BlockTags.BEDS)
                    || bedLevel.getBlockState(bed.pos()).is(Blocks.RESPAWN_ANCHOR))) {
                return bed;
            }
        }
        return level.getServer().overworld().getRespawnData().globalPos();
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            Traits.clientTick(this);
        }
        // Captives face the way their vehicle faces.
        if (isCaptive() && getVehicle() != null) {
            float yaw = getVehicle().getYRot();
            setYRot(yaw);
            yRotO = yaw;
            yBodyRot = yaw;
            yBodyRotO = yaw;
        }
        if (!level().isClientSide()) {
            entityData.set(DATA_TAME, owner != null);
            if (tickCount % 40 == 0 && level() instanceof ServerLevel seen) {
                for (ServerPlayer p : seen.players()) {
                    if (p.distanceTo(this) <= 16f && !p.isSpectator() && p.hasLineOfSight(this)) {
                        award(seen, p, "like_an_enderman");
                    }
                }
            }
            // tickCount over 20 gives a freshly loaded captive time to be put back in her boat
            // before she counts as out.
            if (isCaptive() && !isPassenger() && tickCount > 20 && level() instanceof ServerLevel level) {
                outOfBoat(level);
            }
            if (isCaptive() && getRandom().nextInt(GROWL_IDLE_ODDS) == 0) {
                growl();
            }
        }
        if (!level().isClientSide()) {
            testTalkTick();
            if (entityData.get(DATA_TALKING)) {
                // Talking with no subtitle or test to end it stops on its own.
                if (++talkingTicks > TALKING_MAX_TICKS && subtitleSetAt == 0L && testTalkTicks == 0) {
                    setSpeaking(false, -1, 0);
                }
            } else {
                talkingTicks = 0;
            }
            // Subtitles clear themselves after a while.
            if (subtitleSetAt > 0L && tickCount - subtitleSetAt > SUBTITLE_MAX_TICKS) {
                subtitleSetAt = 0L;
                entityData.set(DATA_SUBTITLE, Component.empty());
                setSpeaking(false, -1, 0);
            }
        }
        if (!level().isClientSide() && !isDeadOrDying()) {
            if (tickCount % 10 == 0) {
                entityData.set(DATA_DANCE, danceNow());
            }
            tickMeal();
            tickExpression();
            if (tickCount % 10 == 0) {
                entityData.set(DATA_WORRIED, isFemale() && worriedNow());
            }
            tickChat();
            if (blushTicks > 0 && --blushTicks == 0) {
                entityData.set(DATA_BLUSH, false);
            }
            if (photoMode) {
                getNavigation().stop();
            }
            // Sleeping wins over sitting, sitting over crouching. Pose changes resize the box, so
            // the speed modifier and the path are refreshed along with it.
            Pose wanted = isSleeping() ? Pose.SLEEPING
                    : isSittingPose() ? Pose.SITTING : wantsToDuck() ? Pose.CROUCHING : Pose.STANDING;
            if (getPose() != wanted) {
                boolean ducking = wanted == Pose.CROUCHING && getPose() == Pose.STANDING;
                setPose(wanted);
                updateDuckSpeed(wanted == Pose.CROUCHING);
                getNavigation().recomputePath();
                // Sometimes remarks on ducking down from standing.
                String duckKey = ducking && random.nextInt(3) == 0 ? duckSituation() : null;
                if (duckKey != null) {
                    EndyEvents.bond(this, duckKey);
                }
            }
        }
        if (level().isClientSide()) {
            clientLooks();
        }
    }

    // 0 healthy, 1 below half health, 2 below a quarter.
    public static float hurtStageFor(LivingEntity e) {
        float frac = e.getHealth() / e.getMaxHealth();
        return frac < HURT_BADLY_BELOW ? 2 : frac < HURT_SLOUCH_BELOW ? 1 : 0;
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        EntityDimensions dims = super.getDefaultDimensions(pose);
        if (pose == Pose.CROUCHING) {
            // Crouching uses a fixed, lower hitbox and eye line.
            return EntityDimensions.scalable(dims.width(), DUCK_HEIGHT).withEyeHeight(DUCK_EYE_HEIGHT);
        }
        if (pose != Pose.SITTING) {
            return dims;
        }
        float sit = isFemale() ? SIT_DROP_FEMALE : SIT_DROP_MALE;
        return EntityDimensions.scalable(dims.width(), dims.height() - sit)
                .withEyeHeight(dims.eyeHeight() - sit);
    }

    /**
     * Runs on the client each tick. Each value moves toward its target by at most its ease step,
     * so leaning from 0 to 0.727 at 0.12 per step takes 7 ticks. The previous values are saved
     * first for interpolation. Test poses override the synced targets.
     */
    public void clientLooks() {
        leanAmountO = leanAmount;
        hurtStageO = hurtStage;
        duckAmountO = duckAmount;
        danceAmountO = danceAmount;
        eatAmountO = eatAmount;
        blushAmountO = blushAmount;
        int synced = entityData.get(DATA_SCENE);
        if (synced != sceneShown) {
            scenePrevShown = sceneShown;
            sceneShown = synced;
            sceneChangedAt = tickCount;
        }
        // Eats less while talking.
        boolean speakingNow = entityData.get(DATA_TALKING);
        float eatTarget = isEating() ? (speakingNow ? EAT_TALKING : 1f) : 0f;
        eatAmount += Math.max(-EAT_EASE, Math.min(EAT_EASE, eatTarget - eatAmount));
        chewAmountO = chewAmount;
        float chewTarget = isEating() && !speakingNow ? 1f : 0f;
        chewAmount += Math.max(-0.1f, Math.min(0.1f, chewTarget - chewAmount));
        float blushTarget = isBlushing() ? 1f : 0f;
        blushAmount += Math.max(-BLUSH_EASE, Math.min(BLUSH_EASE, blushTarget - blushAmount));
        int danceTarget = getDance();
        if (testPose() > 10 && testPose() < 15) {
            danceTarget = testPose() - 10;
        }
        if (danceTarget != 0) {
            danceShown = danceTarget;
        }
        danceAmount += Math.max(-DANCE_EASE, Math.min(DANCE_EASE, (danceTarget != 0 ? 1 : 0f) - danceAmount));
        float duckTarget = getPose() == Pose.CROUCHING || testPose() == TEST_DUCK ? 1f : 0f;
        duckAmount += Math.max(-DUCK_EASE, Math.min(DUCK_EASE, duckTarget - duckAmount));
        float hurtTarget = entityData.get(DATA_TAME) && !isBabyEnderman() ? hurtStageFor(this) : 0f;
        int tp = testPose();
        if (tp != 0) {
            hurtTarget = tp == TEST_HURT ? 1f : tp == TEST_HURT_BADLY ? 2f : 0f;
        }
        hurtStage += Math.max(-HURT_POSE_EASE, Math.min(HURT_POSE_EASE, hurtTarget - hurtStage));
        float target = entityData.get(DATA_KISS) ? 1.1272727f
                : (entityData.get(DATA_PET_LEAN) ? 1f : (isLeaningPose() ? LEAN_NORMAL : 0f));
        if (tp != 0) {
            target = tp == TEST_KISS ? 1.1272727f : tp == TEST_PETTED ? 1f : tp == TEST_LEAN ? LEAN_NORMAL : 0f;
        }
        leanAmount += Math.max(-LEAN_EASE, Math.min(LEAN_EASE, target - leanAmount));
        talkAmountO = talkAmount;
        moodAmountO = moodAmount;
        boolean talking = entityData.get(DATA_TALKING);
        quietTicks = talking ? 0 : quietTicks + 1;
        talkAmount += Math.max(-TALK_EASE, Math.min(TALK_EASE, (talking ? 1f : 0f) - talkAmount));
        float moodTarget = quietTicks < MOOD_STAYS_TICKS ? 1f : 0f;
        moodAmount += Math.max(-MOOD_EASE, Math.min(MOOD_EASE, moodTarget - moodAmount));
        int raw = entityData.get(DATA_GESTURE);
        if (raw != lastGestureData) {
            lastGestureData = raw;
            if (raw != 0) {
                gestureShown = raw;
                gestureStart = tickCount;
            }
        }
    }

    /**
     * The server always gets 0, so test poses only change what the client draws.
     */
    private int testPose() {
        return level().isClientSide() ? entityData.get(DATA_TEST_POSE) : 0;
    }

    public void setTestPose(int pose) {
        entityData.set(DATA_TEST_POSE, pose);
    }

    public void testTalk(int mood, int ticks) {
        setSpeaking(true, mood);
        testTalkTicks = ticks;
    }

    /**
     * The first gesture starts after 2 ticks; each then shows for 40 ticks, followed by 10 ticks
     * of nothing.
     */
    public void testGestures(int[] gestures) {
        testGestures = gestures;
        testGestureIndex = 0;
        testGestureTimer = 2;
        entityData.set(DATA_GESTURE, 0);
    }

    /**
     * With a gesture showing, it clears it and waits 10 ticks; otherwise it plays the next one for
     * 40. Players within 32 blocks (1024 squared) get the gesture's name and position in the run.
     */
    private void testGestureTick() {
        if (testGestures != null && --testGestureTimer <= 0) {
            // Stills between: same gesture twice must read as two. The run ends after its last
            // gesture, also when something else has cleared it.
            if (entityData.get(DATA_GESTURE) != 0 || testGestureIndex >= testGestures.length) {
                entityData.set(DATA_GESTURE, 0);
                testGestureTimer = 10;
                if (testGestureIndex >= testGestures.length) {
                    testGestures = null;
                }
                return;
            }
            int g = testGestures[testGestureIndex++];
            entityData.set(DATA_GESTURE, g);
            testGestureTimer = 40;
            if (level() instanceof ServerLevel sl) {
                String name = Situations.GESTURES.get(g);
                String step = testGestures.length > 1
                        ? " (" + testGestureIndex + "/" + testGestures.length + ")" : "";
                for (ServerPlayer p : sl.players()) {
                    if (p.distanceToSqr(this) < 1024) {
                        p.sendSystemMessage(Component.literal(
                                "Gesture: " + name + step), true);
                    }
                }
            }
        }
    }

    private void testTalkTick() {
        testGestureTick();
        if (testTalkTicks > 0 && --testTalkTicks == 0) {
            setSpeaking(false, -1);
        }
    }

    /**
     * With mood -1 the current mood is left alone.
     */
    public void setSpeaking(boolean talking, int mood) {
        setSpeaking(talking, mood, 0);
    }

    /**
     * Restarts the talking timeout. Stopping also clears the gesture; gesture 12 on the server
     * sets off a 60-tick calm expression.
     */
    public void setSpeaking(boolean talking, int mood, int gesture) {
        talkingTicks = 0;
        entityData.set(DATA_TALKING, talking);
        if (talking && mood >= 0) {
            entityData.set(DATA_MOOD, mood);
        }
        entityData.set(DATA_GESTURE, talking ? Math.max(0, gesture) : 0);
        // Gesture 12 also brings on a calm expression.
        if (talking && gesture == 12 && level() instanceof ServerLevel) {
            testExpression(Expression.PET_CALM, 60);
        }
    }

    public int getGesture() {
        return entityData.get(DATA_GESTURE);
    }

    /**
     * An empty text clears the timer so it never expires.
     */
    public void setSubtitle(Component text) {
        entityData.set(DATA_SUBTITLE, text);
        subtitleSetAt = text.getString().isEmpty() ? 0L : Math.max(1L, tickCount);
    }

    /**
     * Empty text counts as no subtitle.
     */
    public @Nullable Component getSubtitle() {
        Component text = entityData.get(DATA_SUBTITLE);
        return text == null || text.getString().isEmpty() ? null : text;
    }

    /**
     * 0 once the shown gesture's length has passed.
     */
    public int getGestureShown() {
        return getGestureTime(0f) < 0f ? 0 : gestureShown;
    }

    /**
     * Seconds since the gesture started, or -1 when none is shown or it has run past
     * Gesture.seconds.
     */
    public float getGestureTime(float partialTicks) {
        if (gestureShown == 0) {
            return -1f;
        }
        float t = (tickCount - gestureStart + partialTicks) / 20f;
        return t > Gesture.seconds(gestureShown) ? -1f : t;
    }

    public float getTalkAmount(float partialTicks) {
        return talkAmountO + (talkAmount - talkAmountO) * partialTicks;
    }

    public float getMoodAmount(float partialTicks) {
        return moodAmountO + (moodAmount - moodAmountO) * partialTicks;
    }

    public int getMood() {
        return entityData.get(DATA_MOOD);
    }

    public boolean isKissPose() {
        return entityData.get(DATA_KISS) || testPose() == TEST_KISS;
    }

    public boolean isShelterPose() {
        return entityData.get(DATA_SHELTER) || testPose() == TEST_SHELTER;
    }

    /**
     * Only tamed adult FEnderman are affected: below a quarter of health they do not fight back.
     */
    public static boolean isTooHurtToFight(LivingEntity e) {
        return e instanceof FEnderman f
                && f.isTame() && !f.isBabyEnderman() && e.isAlive() && e.getHealth() / e.getMaxHealth() < 0.25f;
    }

    public float getHurtStage(float partialTicks) {
        return Mth.lerp(partialTicks, hurtStageO, hurtStage);
    }

    public float getLeanAmount(float partialTicks) {
        return Mth.lerp(partialTicks, leanAmountO, leanAmount);
    }

    public boolean isEating() {
        return !entityData.get(DATA_EAT_ITEM).isEmpty() || testPose() == TEST_EAT;
    }

    public ItemStack getEatItem() {
        return entityData.get(DATA_EAT_ITEM);
    }

    public void setScene(int phase, int playerId) {
        entityData.set(DATA_SCENE, phase);
        entityData.set(DATA_SCENE_PLAYER, playerId);
    }

    public int getScene() {
        return entityData.get(DATA_SCENE);
    }

    public int getScenePlayer() {
        return entityData.get(DATA_SCENE_PLAYER);
    }

    public void setSceneMusic(int playerId) {
        entityData.set(DATA_SCENE_MUSIC, playerId);
    }

    public int getSceneMusic() {
        return entityData.get(DATA_SCENE_MUSIC);
    }

    public boolean inScene() {
        return getScene() != 0;
    }

    /**
     * Asleep ones hide their name; a named Endy outside a scene shows it whenever the setting
     * asks.
     */
    @Override
    public boolean shouldShowName() {
        if (isAsleep() || isSleeping()) return false;
        // A named Endy always shows her name when the setting is on, except during a scene.
        if (isEndy() && hasCustomName() && !inScene() && EndrinaSettings.nameAlways()) {
            return true;
        }
        return super.shouldShowName();
    }

    // true while the entity's hidden time has not run out
    public static boolean sceneHidden(Entity e) {
        Long until = SCENE_HIDDEN.get(e.getUUID());
        return until != null && until >= e.level().getGameTime();
    }

    /**
     * Runs each step during a scene, so the 10-tick hiding keeps renewing. Mobs within 48 blocks
     * targeting her or her owner drop the target, their brain's attack memory and any anger.
     * Expired entries are pruned once the map holds more than 32.
     */
    private void hideInScene(ServerLevel level) {
        long now = level.getGameTime();
        if (SCENE_HIDDEN.size() > 32) {
            SCENE_HIDDEN.values().removeIf(u -> u < now);
        }
        Player owner = getOwnerOnline();

        // hide her and the owner for a moment and make attackers drop them
        SCENE_HIDDEN.put(getUUID(), now + 10L);
        if (owner != null) SCENE_HIDDEN.put(owner.getUUID(), now + 10L);
        for (Mob m : level.getEntitiesOfClass(Mob.class, getBoundingBox().inflate(48.0),
                m -> m != this && !(m instanceof FEnderman f && f.isTame())
                        && (m.getTarget() == this || (owner != null && m.getTarget() == owner)))) {
            m.setTarget(null);
            m.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            if (m instanceof NeutralMob n) n.stopBeingAngry();
        }
    }

    /**
     * Only tame, free Endys hand effects on; the base reaction runs for everyone first.
     */
    @Override
    protected void onEffectAdded(MobEffectInstance effect, @Nullable Entity source) {
        super.onEffectAdded(effect, source);
        // Only a tame Endy that is not captive reacts.
        if (!level().isClientSide() && isEndy() && isTame() && !isCaptive()) {
            EndyEvents.onEndyEffect(this, effect);
        }
    }

    // stay quiet while the first words scene is pending, running or just over
    public boolean firstWordsSilence() {
        return isEndy() && (firstWords.pending || firstWords.active()
                || firstWords.afterAt != 0L);
    }

    public int getSceneShown() {
        return sceneShown;
    }

    public int getScenePrevShown() {
        return scenePrevShown;
    }

    /**
     * Ticks since the client saw the scene phase change, including partial ticks.
     */
    public float getSceneTime(float partialTicks) {
        return tickCount - sceneChangedAt + partialTicks;
    }

    /**
     * A scene ends speech, a kiss and a meal, so none of them overlaps it.
     */
    public void stopSpeechForScene(ServerLevel level) {
        EndyEvents.stopSpeaking(level, this);
        if (isKissing()) endKiss();
        mealTicks = 0;
        entityData.set(DATA_EAT_ITEM, ItemStack.EMPTY);
    }

    public boolean isBlushing() {
        return entityData.get(DATA_BLUSH) || testPose() == TEST_BLUSH;
    }

    public float getEatAmount(float partialTicks) {
        return Mth.lerp(partialTicks, eatAmountO, eatAmount);
    }

    public float getChewAmount(float partialTicks) {
        return Mth.lerp(partialTicks, chewAmountO, chewAmount);
    }

    public float getBlushAmount(float partialTicks) {
        return Mth.lerp(partialTicks, blushAmountO, blushAmount);
    }

    // One hunger point eats at the item's own speed, more hunger takes longer.
    static int mealTicks(ItemStack food, @Nullable FoodProperties props) {
        int hunger = Math.max(1, props == null ? 1 : props.nutrition());
        if (hunger == 1) {
            Consumable c = food.get(DataComponents.CONSUMABLE);
            return c != null ? Math.max(1, c.consumeTicks()) : MEAL_PLAYER_TICKS;
        }
        return Math.round(MEAL_PLAYER_TICKS + (MEAL_MAX_TICKS - MEAL_PLAYER_TICKS) * (hunger - 1) / 9f);
    }


    /**
     * fullUntil covers the meal and digestion, so feed refuses another meal until both are over.
     */
    private void startMeal(ItemStack food) {
        FoodProperties props = food.get(DataComponents.FOOD);
        mealTicks = mealTicks(food, props);
        // too full to eat again until the meal and its digestion time have passed
        if (level() instanceof ServerLevel level) {
            fullUntil = level.getGameTime() + mealTicks + FoodValues.fullTicks(food);
        }
        entityData.set(DATA_EAT_ITEM, food);
        getNavigation().stop();
    }


    /**
     * A hit, a target or a missing item ends the meal at once; talking pauses it. Every 8 ticks
     * she makes eating sounds and crumbs 0.3 blocks in front of her body.
     */
    private void tickMeal() {
        if (mealTicks <= 0) return;
        ItemStack food = getEatItem();
        if (hurtTime > 0 || getTarget() != null || food.isEmpty()) {
            mealTicks = 0;
            entityData.set(DATA_EAT_ITEM, ItemStack.EMPTY);
            return;
        }
        // the meal pauses while talking
        if (entityData.get(DATA_TALKING)) return;
        if (--mealTicks <= 0) {
            mealTicks = 0;
            entityData.set(DATA_EAT_ITEM, ItemStack.EMPTY);
            return;
        }
        // eating sound and crumbs at the mouth every 8 ticks
        if (mealTicks % 8 == 0 && level() instanceof ServerLevel level) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EAT.value(),
                    SoundSource.NEUTRAL, 0.5f, 1.1f + random.nextFloat() * 0.2f);
            Vec3 look = Vec3
                    .directionFromRotation(0, yBodyRot).scale(0.3);
            level.sendParticles(new ItemParticleOption(
                            ParticleTypes.ITEM, food.getItem()),
                    getX() + look.x, getEyeY() - 0.35, getZ() + look.z, 3, 0.08, 0.05, 0.08, 0.03);
        }
    }

    // Expressions --------------------------------------------------------------


    public Expression getExpression() {
        return Expression.byId(entityData.get(DATA_EXPR));
    }


    /**
     * Only the server starts expressions. Game time is stored as an int, and any pending release
     * or auto release is cancelled.
     */
    public void startExpression(Expression e) {
        if (!(level() instanceof ServerLevel level)) return;
        entityData.set(DATA_EXPR, e.ordinal());
        entityData.set(DATA_EXPR_START, (int) level.getGameTime());
        entityData.set(DATA_EXPR_RELEASE, -1);
        exprAutoRelease = -1L; // a new expression cancels any pending auto release
    }


    /**
     * Restarts only when another expression shows or this one is fading, so holding it every step
     * does not reset its clock.
     */
    public void holdExpression(Expression e) {
        if (getExpression() != e || entityData.get(DATA_EXPR_RELEASE) >= 0) {
            startExpression(e);
        }
    }


    /**
     * Only the current, still-held expression starts to fade, so releasing some other expression
     * does nothing.
     */
    public void releaseExpression(Expression e) {
        if (getExpression() == e && entityData.get(DATA_EXPR_RELEASE) < 0
                && level() instanceof ServerLevel level) {
            entityData.set(DATA_EXPR_RELEASE, (int) level.getGameTime());
        }
    }


    /**
     * Holding expressions release themselves after holdTicks; others end by their own duration.
     */
    public void testExpression(Expression e, int holdTicks) {
        startExpression(e);
        if (e.holds && level() instanceof ServerLevel level) {
            exprAutoRelease = level.getGameTime() + holdTicks;
        }
    }

    /**
     * Does the auto release first, then ends a holding expression fadeTicks after release, or any
     * other one its duration after start, setting DATA_EXPR back to 0.
     */
    private void tickExpression() {
        Expression e = getExpression();
        if (e == Expression.NONE || !(level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        if (exprAutoRelease >= 0 && now >= exprAutoRelease) {
            exprAutoRelease = -1;
            releaseExpression(e);
        }
        int release = entityData.get(DATA_EXPR_RELEASE);
        long since = now - entityData.get(DATA_EXPR_START);
        boolean done = e.holds
                ? release >= 0 && now - release >= e.fadeTicks()
                : since >= e.duration;
        if (done) {
            entityData.set(DATA_EXPR, 0);
            entityData.set(DATA_EXPR_RELEASE, -1);
        }
    }

    /**
     * True while Endy has been petted for at least 60 ticks and the petting goes on.
     */
    public boolean isHushedByPetting() {
        return isEndy() && level() instanceof ServerLevel level
                && level.getGameTime() - lastPetTime <= 10
                && level.getGameTime() - petStartAt >= PET_HUSH_TICKS;
    }


    /**
     * From 30 ticks into a still-held embarrassed expression.
     */
    public boolean isTurningAway() {
        return getExpression() == Expression.EMBARRASSED
                && entityData.get(DATA_EXPR_RELEASE) < 0
                && level() instanceof ServerLevel level
                && level.getGameTime() - entityData.get(DATA_EXPR_START) >= 30;
    }


    /**
     * Start and release times are turned into seconds; released is -1 while still held.
     */
    public Expression.Face getExpressionFace(float partialTicks) {
        Expression e = getExpression();
        if (e == Expression.NONE) return Expression.Face.NEUTRAL;
        float now = level().getGameTime() + partialTicks;
        int release = entityData.get(DATA_EXPR_RELEASE);
        float since = (now - entityData.get(DATA_EXPR_START)) / 20f;
        float released = release < 0 ? -1f : (now - release) / 20f;
        return e.sample(since, released);
    }

    // Eyes -----------------------------------------------------

    public void testEyes(int look, int ticks) {
        if (!(level() instanceof ServerLevel level)) return;
        int now = (int) level.getGameTime();
        entityData.set(DATA_EYES, look);
        entityData.set(DATA_EYES_START, now);
        entityData.set(DATA_EYES_END, now + ticks);
    }


    public boolean isWorried() {
        return entityData.get(DATA_WORRIED);
    }

    /**
     * Checked in this order: low health or thunder; a creeper within 6 or any warden within 16;
     * then a tame one worries only about a hurt owner within 32 blocks. A shy trait worries about
     * players within 6; otherwise a mother worries about babies within 48 blocks that are hurt,
     * below half health or more than 16 away.
     */
    private boolean worriedNow() {
        if (!(level() instanceof ServerLevel level)) return false;
        if (getHealth() < getMaxHealth() * WORRIED_HEALTH || level.isThundering()) return true;
        if (!level.getEntitiesOfClass(Monster.class,
                getBoundingBox().inflate(WORRIED_WARDEN), m -> m.isAlive()
                        && ((m instanceof Creeper && distanceToSqr(m) <= WORRIED_CREEPER * WORRIED_CREEPER)
                        || m instanceof Warden)).isEmpty()) {
            return true;
        }
        // A tame one worries about a hurt owner nearby.
        if (isTame()) {
            Player owner = getOwnerOnline();
            return owner != null && owner.isAlive() && owner.level() == level && distanceToSqr(owner) <= 1024
                    && owner.getHealth() < WORRIED_OWNER_HEALTH;
        }
        if (getTrait() == 3) {
            Player near = level.getNearestPlayer(this, WORRIED_SHY);
            if (near != null && !near.isSpectator()) return true;
        }
        // A mother worries about her hurt or straying babies.
        UUID me = getUUID();
        return !level.getEntitiesOfClass(FEnderman.class,
                getBoundingBox().inflate(48),
                b -> b.isBabyEnderman() && me.equals(b.mother)
                        && (b.hurtTime > 0 || b.getHealth() < b.getMaxHealth() * 0.5f
                        || distanceToSqr(b) > WORRIED_BABY_LOST * WORRIED_BABY_LOST)).isEmpty();
    }


    /**
     * 0 once the end time has passed.
     */
    public int getEyesLook() {
        int look = entityData.get(DATA_EYES);
        return look != 0 && level().getGameTime() < entityData.get(DATA_EYES_END) ? look : 0;
    }


    public float getEyesTime(float partialTicks) {
        return level().getGameTime() + partialTicks - entityData.get(DATA_EYES_START);
    }

    // Blush ----------------------------------------------------


    public void startBlush() {
        blushTicks = BLUSH_TICKS;
        entityData.set(DATA_BLUSH, true);
    }

    /**
     * Camera mode.
     */
    public boolean isPhotoMode() {
        return photoMode;
    }

    /**
     * Turning it on stops leaning and movement; tick() keeps stopping movement while it stays on.
     */
    public void setPhotoMode(boolean on) {
        photoMode = on;
        if (on) {
            leaning = false;
            getNavigation().stop();
        }
    }

    /**
     * 0 when not dancing, otherwise the dance id.
     */
    public int getDance() {
        return entityData.get(DATA_DANCE);
    }

    /**
     * The dance now shown.
     */
    public int getDanceShown() {
        return danceShown;
    }

    public float getDanceAmount(float partialTicks) {
        return Mth.lerp(partialTicks, danceAmountO, danceAmount);
    }


    /**
     * The scan covers ±4 blocks across and -2 to +3 up. bestDist starts at 17, so only jukeboxes
     * whose centre is within about 4.1 blocks count. Below 50 trust she only does the shy dance.
     * Otherwise the last step reached wins: pigstep 30 seconds in gives style 2, since 24 ≤ 30 <
     * 68.
     */
    private int danceNow() {
        // only a free, calm, tame adult dances
        if (!isTame() || isBabyEnderman() || isCaptive() || getTarget() != null
                || getPose() == Pose.CROUCHING || isAngryLook() || isEating()) {
            return 0;
        }
        // nearest playing jukebox close by
        int r = (int) Math.ceil(DANCE_RANGE);
        BlockPos here = blockPosition();
        JukeboxBlockEntity best = null;
        double bestDist = 17.0;
        for (BlockPos pos : BlockPos.betweenClosed(
                here.offset(-r, -2, -r), here.offset(r, 3, r))) {
            if (!(level().getBlockEntity(pos)
                    instanceof JukeboxBlockEntity jukebox)
                    || !jukebox.getSongPlayer().isPlaying()) {
                continue;
            }
            double d = pos.distToCenterSqr(position());
            if (d < bestDist) {
                bestDist = d;
                best = jukebox;
            }
        }
        if (best == null) return 0;
        // discs outside the minecraft namespace use the default timeline
        Identifier discId = BuiltInRegistries.ITEM.getKey(best.getTheItem().getItem());
        String disc = discId.getPath();
        int[][] timeline = discId.getNamespace().equals("minecraft")
                ? DANCE_TIMELINES.get(disc.startsWith("music_disc_")
                ? disc.substring("music_disc_".length()) : disc) : null;
        if (timeline == null) timeline = DANCE_DEFAULT;
        // a timeline of a single 0 step means no dancing to this disc
        if (timeline[0][1] == 0 && timeline.length == 1) return 0;
        // low trust gets dance 4 only
        if (trust < 50) return 4;
        long seconds = best.getSongPlayer().getTicksSinceSongStarted() / 20;
        int dance = 1;
        for (int[] step : timeline) {
            if (seconds >= step[0]) dance = step[1];
        }
        return dance;
    }

    // Crouch ---------------------------------------------------------------

    /**
     * 0 standing, 1 full crouch, lerped for client animation.
     */
    public float getDuckAmount(float partialTicks) {
        return Mth.lerp(partialTicks, duckAmountO, duckAmount);
    }

    /**
     * Sets the hide crouch and updates the sitting flag.
     */
    public void setHideCrouch(boolean crouch) {
        hideCrouch = crouch;
        // the sitting flag also covers hiding and sheltering
        if (level() instanceof ServerLevel) {
            entityData.set(DATA_SITTING, crouch || sheltering || (isTame() && mode == Mode.SIT));
        }
    }


    /**
     * Only tamed adults duck. A low ceiling here or over the owner they follow holds the duck for
     * 20 ticks; with no room to stand she stays down. Path-forced ducking and low nodes ahead come
     * next, and the hold runs out last so the pose does not flicker.
     */
    private boolean wantsToDuck() {
        if (!isTame() || isBabyEnderman() || isCaptive()) return false;
        boolean ducked = getPose() == Pose.CROUCHING;
        // low ceiling right here
        if (lowCeilingAt(blockPosition())) {
            duckHold = DUCK_HOLD_TICKS;
            return true;
        }
        // already ducked and no room to stand up
        if (ducked && !canStandHere()) return true;
        // the followed owner is under a low ceiling nearby
        Player owner = getOwnerPlayer();
        if (owner != null && owner.level() == level() && !sheltering
                && (mode == Mode.FOLLOW || mode == Mode.WANDER)
                && distanceToSqr(owner) < DUCK_OWNER_RANGE * DUCK_OWNER_RANGE
                && lowCeilingAt(owner.blockPosition())) {
            duckHold = DUCK_HOLD_TICKS;
            return true;
        }
        // a path that did not reach standing up, try it crouched
        if (pathDuckHold > 0) {
            pathDuckHold--;
            return true;
        }
        if (lowClearanceAhead()) return true;
        // keep ducking a little longer so it does not flicker
        if (duckHold > 0) {
            duckHold--;
            return ducked;
        }
        return false;
    }

    /**
     * Called when the path cannot reach its goal; tries crouching for a while.
     */
    public void pathDoesNotReach() {
        long now = level().getGameTime();
        if (getPose() == Pose.CROUCHING) {
            // crouching did not help either, stop forcing it
            if (pathDuckHold > 0) {
                duckPathFailedAt = now;
                pathDuckHold = 0;
            }
            return;
        }
        // retry crouching at most every 200 ticks
        if (now - duckPathFailedAt >= PATH_DUCK_RETRY_TICKS) pathDuckHold = PATH_DUCK_TICKS;
    }

    /**
     * Called when the path reaches; keeps a forced crouch for at least 20 more ticks.
     */
    public void pathReaches() {
        if (pathDuckHold > 0) pathDuckHold = Math.max(pathDuckHold, 20);
    }

    /**
     * Whether the next few path nodes are under a low ceiling.
     */
    private boolean lowClearanceAhead() {
        Path path = getNavigation().getPath();
        if (path == null || path.isDone()) return false;
        int end = Math.min(path.getNodeCount(), path.getNextNodeIndex() + 3);
        for (int i = Math.max(0, path.getNextNodeIndex() - 1); i < end; i++) {
            if (lowCeilingAt(path.getNode(i).asBlockPos())) return true;
        }
        return false;
    }

    /**
     * Roofed over, but not under a low ceiling.
     */
    public boolean isIndoors(BlockPos feet) {
        return !level().canSeeSky(feet.above()) && !lowCeilingAt(feet);
    }

    /**
     * ADD_MULTIPLIED_TOTAL at -0.40 multiplies speed by 0.6, the same as DUCK_SPEED.
     */
    private void updateDuckSpeed(boolean ducking) {
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        if (ducking) {
            speed.addOrUpdateTransientModifier(new AttributeModifier(
                    DUCK_SLOW_ID, -0.40d, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else {
            speed.removeModifier(DUCK_SLOW_ID);
        }
    }


    public boolean isBeingPetted() { return isPettedPose(); }

    public boolean isPettedPose() { return entityData.get(DATA_PETTED) || testPose() == TEST_PETTED; }
    public boolean isAngryLook() { return entityData.get(DATA_ANGRY_LOOK) || testPose() == TEST_ANGRY; }

    // ===== Ducking: what is two blocks above his feet, the spots ahead and the next path nodes.
    // duck_trees: leaves, logs and other tree/plant blocks overhead.
    // duck_cave: natural stone/ground overhead.
    // duck_low_ceiling: anything else solid overhead.
    @Nullable
    private String duckSituation() {
        List<BlockPos> spots = new ArrayList<>();
        BlockPos feet = blockPosition();
        Vec3 look = Vec3.directionFromRotation(0, getYRot());
        spots.add(feet);
        spots.add(BlockPos.containing(getX() + look.x, getY(), getZ() + look.z));
        spots.add(BlockPos.containing(getX() + look.x * 2, getY(), getZ() + look.z * 2));
        Path path = getNavigation().getPath();
        if (path != null && !path.isDone()) {
            int end = Math.min(path.getNodeCount(), path.getNextNodeIndex() + 3);
            for (int i = Math.max(0, path.getNextNodeIndex() - 1); i < end; i++)
                spots.add(path.getNode(i).asBlockPos());
        }
        int trees = 0, cave = 0, building = 0;
        for (BlockPos spot : spots) {
            BlockState b = level().getBlockState(spot.above(2));
            if (b.isAir() || b.getCollisionShape(level(), spot.above(2)).isEmpty()) continue;
            if (b.is(BlockTags.LEAVES) || b.is(BlockTags.LOGS) || b.is(net.minecraft.world.level.block.Blocks.VINE)
                    || b.is(net.minecraft.world.level.block.Blocks.MUSHROOM_STEM)
                    || b.is(net.minecraft.world.level.block.Blocks.BROWN_MUSHROOM_BLOCK)
                    || b.is(net.minecraft.world.level.block.Blocks.RED_MUSHROOM_BLOCK)
                    || b.is(net.minecraft.world.level.block.Blocks.BAMBOO)
                    || b.is(BlockTags.WART_BLOCKS)
                    || b.is(net.minecraft.world.level.block.Blocks.SHROOMLIGHT)
                    || b.is(net.minecraft.world.level.block.Blocks.AZALEA)
                    || b.is(net.minecraft.world.level.block.Blocks.FLOWERING_AZALEA)
                    || b.is(net.minecraft.world.level.block.Blocks.MANGROVE_ROOTS)
            ) trees++;
            else if (naturalGround(b)) cave++;
            else building++; // slabs, doors, trapdoors, fences — human-made
        }
        if (trees + cave + building == 0) return null;
        if (trees >= cave && trees >= building) return "duck_trees";
        if (cave >= building) return "duck_cave";
        return "duck_low_ceiling";
    }

    // overworld + nether underground materials
    private static boolean naturalGround(BlockState b) {
        return b.is(BlockTags.BASE_STONE_OVERWORLD) || b.is(BlockTags.BASE_STONE_NETHER)
                || b.is(BlockTags.DIRT) || b.is(BlockTags.SAND)
                || PortTags.isOre(b) || b.is(BlockTags.TERRACOTTA) || b.is(BlockTags.ICE)
                || b.is(net.minecraft.world.level.block.Blocks.GRAVEL)
                || b.is(net.minecraft.world.level.block.Blocks.SUSPICIOUS_GRAVEL)
                || b.is(net.minecraft.world.level.block.Blocks.SANDSTONE)
                || b.is(net.minecraft.world.level.block.Blocks.RED_SANDSTONE)
                || b.is(net.minecraft.world.level.block.Blocks.END_STONE)
                || b.is(net.minecraft.world.level.block.Blocks.CLAY)
                || b.is(net.minecraft.world.level.block.Blocks.SNOW_BLOCK)
                || b.is(net.minecraft.world.level.block.Blocks.POWDER_SNOW)
                || b.is(net.minecraft.world.level.block.Blocks.MOSS_BLOCK)
                || b.is(net.minecraft.world.level.block.Blocks.CALCITE)
                || b.is(net.minecraft.world.level.block.Blocks.DRIPSTONE_BLOCK)
                || b.is(net.minecraft.world.level.block.Blocks.POINTED_DRIPSTONE)
                || b.is(net.minecraft.world.level.block.Blocks.AMETHYST_BLOCK)
                || b.is(net.minecraft.world.level.block.Blocks.BUDDING_AMETHYST)
                || b.is(net.minecraft.world.level.block.Blocks.OBSIDIAN)
                || b.is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK)
                || b.is(net.minecraft.world.level.block.Blocks.SOUL_SAND)
                || b.is(net.minecraft.world.level.block.Blocks.SOUL_SOIL)
                || b.is(net.minecraft.world.level.block.Blocks.SMOOTH_BASALT)
                || b.is(net.minecraft.world.level.block.Blocks.RAW_IRON_BLOCK)
                || b.is(net.minecraft.world.level.block.Blocks.RAW_COPPER_BLOCK)
                || b.is(net.minecraft.world.level.block.Blocks.SCULK)
                || b.is(net.minecraft.world.level.block.Blocks.COBWEB)
                || b.is(net.minecraft.world.level.block.Blocks.GLOW_LICHEN);
    }
    /**
     * Only the block two above the feet is checked; an empty collision shape counts as open.
     */
    private boolean lowCeilingAt(BlockPos feet) {
        BlockPos ceiling = feet.above(2);
        return !level().getBlockState(ceiling).getCollisionShape(level(), ceiling).isEmpty();
    }
    /**
     * The tiny shrink keeps faces that only touch from counting as collisions.
     */
    private boolean canStandHere() {
        var bb = getDimensions(net.minecraft.world.entity.Pose.STANDING)
                .makeBoundingBox(position()).deflate(1.0E-7);
        return level().noCollision(this, bb);
    }

    // babies never guard; grown ones unlock wander and guard with trust
    public boolean isUnlocked(Mode m) {
        if (isBabyEnderman()) return m != Mode.GUARD;
        return switch (m) {
            case SIT, FOLLOW -> true;
            case WANDER -> trust >= 25;
            case GUARD -> trust >= 50;
        };
    }

    /**
     * Any mode change also cancels a chat "stay". Sitting is synced from the new mode or shelter.
     * Guard takes the current block as its post and drops the target.
     */
    private void setMode(Mode newMode) {
        mode = newMode;
        chatStay = false;
        entityData.set(DATA_SITTING, newMode == Mode.SIT || sheltering);
        getNavigation().stop();
        if (newMode == Mode.GUARD) {
            guardPos = blockPosition();
            setTarget(null);
        }
    }

    /**
     * Shown above the hotbar; messageCooldown is set only when the message was actually sent.
     */
    private void tell(Player player, Component message) {
        if (player instanceof ServerPlayer sp) {
            sp.sendSystemMessage(message, true);
            messageCooldown = 40;
        }
    }
    public void refuseStranger(ServerPlayer player) {
        refuse();
        getLookControl().setLookAt(player);
        EndyEvents.onOtherFeed(this, player);
    }

    public boolean isPointedAtHead(Player player) {
        return pointedZone(player) == Zone.HEAD;
    }

    private void refuse() {
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.SMOKE, getX(), getY(0.9), getZ(), 6, 0.2, 0.2, 0.2, 0.01);
        }
        playSound(SoundEvents.ENDERMAN_AMBIENT, 1.0F, 0.6F);
    }

    public int lookedAtPart(Player player) { return lookedAtPart(player, 6.0); }
    /**
     * 0 when crouching or missed, 1 feet, 2 body, 3 head.
     */
    public int lookedAtPart(Player player, double reach) {
        if (getPose() == net.minecraft.world.entity.Pose.CROUCHING) return 0;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        if (getBoundingBox().clip(eye, eye.add(look.scale(reach))).isEmpty()) return 0;
        var z = pointedZone(player);
        return z == Zone.HEAD ? 3 : z == Zone.FEET ? 1 : 2;
    }
    /**
     * Sends a standing one to the player when more than 4 blocks away, and gives up if still too
     * far. The slap deals 1 damage and costs her 0.5 trust.
     */
    public void slapForStaring(ServerLevel level, Player player) {
        if (player.isCreative() || player.isSpectator()) return;
        if (distanceTo(player) > 4 && !isSittingPose()) {
            teleportToOwner(player);
            if (distanceTo(player) > 4) return;
        }
        getLookControl().setLookAt(player);
        player.hurtServer(level, damageSources().mobAttack(this), 1.0F);
        playSound(SoundEvents.ENDERMAN_AMBIENT, 1.0F, 1.8F);
        loseTrust(0.5F, Loss.NORMAL);
    }
    private float headZone() {
        return isSittingPose() ? SIT_HEAD_ZONE : HEAD_ZONE;
    }

    /**
     * A held gift is handed over first. Head clicks pet her. Other clicks are debounced and may be
     * refused: always when resentful, 1 in 4 when wary. Feet toggle SIT and FOLLOW; body cycles
     * modes, skipping locked ones, so at 30 trust a click in WANDER goes on to SIT since GUARD is
     * locked. A distrustful one refuses SIT 2 times in 3.
     */
    public void ownerClick(Player player) {
        if (holdingGift && level() instanceof ServerLevel sl) {
            handOverGift(sl, player);
            lastModeClick = sl.getGameTime();
            return;
        }
        Zone zone = pointedZone(player);
        if (zone == Zone.HEAD) { pet(player); return; }

        long now = level().getGameTime();
        // короткий антидребезг повторных кликов
        if (now - lastModeClick <= CLICK_REPEAT_TICKS || isLeaving()) return; // он ушёл — клик пустой
        lastModeClick = now;

        if (isResentful() || (isWary() && random.nextInt(4) == 0)) { refuse(); return; }

        Mode next;
        if (zone == Zone.FEET) {
            next = mode == Mode.SIT ? Mode.FOLLOW : Mode.SIT;
        } else {
            next = mode;
            do { next = Mode.values()[(next.ordinal() + 1) % Mode.values().length]; }
            while (!isUnlocked(next));
        }
        if (next == Mode.SIT && isDistrustful() && random.nextInt(3) != 0) { refuse(); return; }
        setMode(next);
        tell(player, Component.translatable("message.friendlyenderman." + mode.key));
        EndyEvents.bond(this, "mode_" + mode.key);
    }

    /**
     * A missed ray counts as the middle of the body; the hit height is a fraction of the box
     * height.
     */
    private Zone pointedZone(Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(6.0));
        double y = getBoundingBox().clip(eye, end)
                .map(hit -> (hit.y - getY()) / getBbHeight())
                .orElse(0.5); // не попал в бокс — считаем середину
        float head = isSittingPose() ? SIT_HEAD_ZONE : HEAD_ZONE;
        float foot = isSittingPose() ? SIT_LEGS_ZONE : LEGS_ZONE;
        if (y < foot) return Zone.FEET;
        if (y >= head) return Zone.HEAD;
        return Zone.BODY;
    }

    /**
     * A distrustful one backs off 2 blocks. A pet clears an angry look first. A gap over 10 ticks
     * starts a new petting run and may start a kiss. Under 75 trust, 400 ticks of petting earn a
     * slap. Each 60 ticks of steady petting gives hearts; 200 of them give daily trust once a day.
     */
    private void pet(Player player) {
        if (!(level() instanceof ServerLevel sl) || isLeaving()) return;
        if (isDistrustful()) {
            // backs away from the hand instead
            Vec3 away = position().subtract(player.position()).normalize().scale(2.0).add(position());
            getNavigation().moveTo(away.x, away.y, away.z, 1.0);
            return;
        }
        long now = sl.getGameTime();
        if (angryLookTicks > 0) {
            // the first pet only clears the angry look
            angryLookTicks = 0;
            entityData.set(DATA_ANGRY_LOOK, false);
            lastPetTime = now;
            return;
        }
        long gap = now - lastPetTime;
        if (gap > CLICK_REPEAT_TICKS) {
            petStartAt = now;
            petLongSaid = false;
            EndyEvents.bond(this, "pet");
        } else if (!petLongSaid && now - petStartAt >= PET_LONG_TICKS) {
            petLongSaid = true;
            EndyEvents.bond(this, "pet_long");
        }
        if (gap > CLICK_REPEAT_TICKS && isEndy() && trust >= KISS_TRUST && kissPlayer == null && random.nextInt(4) == 0) {
            startKiss(player);
        }
        // petted for too long without enough trust: a light slap
        if (isEndy() && trust < 75 && gap <= CLICK_REPEAT_TICKS && now - petStartAt >= PET_SLAP_TICKS && !player.isCreative()
                && !player.isSpectator()) {
            getLookControl().setLookAt(player);
            player.hurtServer(sl, damageSources().mobAttack(this), 1.0F);
            playSound(SoundEvents.ENDERMAN_AMBIENT, 1.0F, 1.8F);
            releaseExpression(Expression.SURPRISED);
            releaseExpression(Expression.PET_CALM);
            petStartAt = now;
            lastPetTime = now - 20L;
            entityData.set(DATA_PETTED, false);
            if (player instanceof ServerPlayer sp) {
                EndyEvents.post(sp, "pet_too_long", 1L);
            }
            return;
        }
        if (isEndy() && kissPlayer == null) {
            holdExpression(trust >= 50 ? Expression.PET_CALM : Expression.SURPRISED);
        }
        petHold = gap <= CLICK_REPEAT_TICKS ? petHold + (int) gap : 0;
        lastPetTime = now;
        neglectTicks = 0;
        entityData.set(DATA_PETTED, true);
        getNavigation().stop();
        getLookControl().setLookAt(player);
        if (--humTimer <= 0) {
            humTimer = 15;
            playSound(SoundEvents.ENDERMAN_AMBIENT, 0.3F, 0.5F);
        }
        if (petHold >= PET_STEP_TICKS) {
            petHold = 0;
            hearts(sl, this, 2);
            petTrustHold += PET_STEP_TICKS;
            // trust from petting at most once per day
            if (petTrustHold >= PET_TRUST_TICKS && petDay != trustDay(sl)) {
                petDay = trustDay(sl);
                gainFixed(trust >= 75 ? CLOSE_DAILY_GAIN : DAILY_GAIN);
            }
        }
    }

    /**
     * A fight means the owner hit an enemy in the last 100 ticks, she targets a non-player, or a
     * living enemy within 16 blocks targets either of them.
     */
    public boolean inFight(ServerLevel level, Player owner) {
        if (owner.getLastHurtMob() instanceof Enemy && owner.tickCount - owner.getLastHurtMobTimestamp() <= 100) return true;
        if (getTarget() != null && !(getTarget() instanceof Player)) return true;
        return !level.getEntitiesOfClass(Mob.class, getBoundingBox().inflate(16.0),
                m -> m.isAlive() && m instanceof Enemy && (m.getTarget() == owner || m.getTarget() == this))
                .isEmpty();
    }

    // a stray hit during a fight counts as an accident, at most twice per 200 ticks
    private boolean isFightAccident(ServerLevel level, Player owner) {
        if (owner.getLastHurtMob() != null && owner.getLastHurtMob() != this
                && owner.tickCount - owner.getLastHurtMobTimestamp() <= 1) return true;
        if (!inFight(level, owner)) return false;
        long now = level.getGameTime();
        if (now - fightForgiveStart > FIGHT_FORGIVE_WINDOW) {
            fightForgiveStart = now;
            fightForgiven = 0;
        }
        return ++fightForgiven <= FIGHT_FORGIVEN;
    }

    /**
     * Hits 1 to 3 in a window cost 1.0 as NORMAL; the 4th and later cost 2.0 as BETRAYAL and get
     * hit back for 5. A resentful one hits back from the first hit, unless leaving or below a
     * quarter health.
     */
    private void ownerHit(ServerLevel level, Player owner) {
        long now = level.getGameTime();
        lastOwnerHitTime = now;
        if (now >= hitWindowEnd) {
            hitCount = 0;
            hitWindowEnd = now + HIT_WINDOW_TICKS;
        }
        hitCount++;
        // from the 4th hit in the window he counts it as betrayal and hits back
        float loss = hitCount >= HITS_BEFORE_HIT_BACK ? BETRAYAL_HIT_LOSS : HIT_LOSS;
        boolean hitBack = hitCount >= HITS_BEFORE_HIT_BACK || isResentful();
        if (isEndy()) EndyEvents.onOwnerHit(this, owner);
        if (loss > 0.0F) loseTrust(loss, hitCount >= HITS_BEFORE_HIT_BACK ? Loss.BETRAYAL : Loss.NORMAL);
        if (hitBack && isAlive() && !isLeaving() && !isTooHurtToFight(this)) {
            owner.hurtServer(level, damageSources().mobAttack(this), HIT_BACK_DAMAGE);
            playSound(SoundEvents.ENDERMAN_SCREAM, 1.5F, 1.0F);
            angryLookTicks = ANGRY_LOOK_TICKS;
        }
    }

    /**
     * With trust of 50 or more and PVP on she fights, and a repeat hit does not extend the fight
     * time. Otherwise she drops the stranger and teleports to the owner if more than 3 blocks
     * away.
     */
    private void hitByStranger(ServerLevel level, Player other) {
        EndyEvents.onStrangerHit(this, other);
        boolean firstHit = !other.getUUID().equals(strangerHitter) || strangerFightUntil == 0L;
        strangerHitter = other.getUUID();
        if (trust >= STRANGER_FIGHT_TRUST && level.getGameRules().get(GameRules.PVP)) {
            if (firstHit) strangerFightUntil = level.getGameTime() + STRANGER_FIGHT_TICKS;
            return;
        }
        // otherwise he does not fight back and returns to the owner
        strangerFightUntil = 0L;
        stopBeingAngry();
        super.setTarget(null);
        if (getOwnerPlayer() instanceof Player ownerPlayer
                && ownerPlayer.level() == level && ownerPlayer.distanceTo(this) > 3.0) {
            teleportToOwner(ownerPlayer);
        }
    }

    /**
     * Player targets need PVP and no creative or spectator mode, and they clear strangerHitter so
     * setTarget's stranger check cannot drop them. Otherwise she skips creepers, Endermen, armour
     * stands and pets owned by her owner.
     */
    public void helpOwnerAttack(LivingEntity target) {
        if (!isTame() || isBabyEnderman() || mode == Mode.SIT || sheltering || isLeaving() || isTooHurtToFight(this)
                || !target.isAlive() || target == this) return;
        if (target instanceof Player player) {
            if (level() instanceof ServerLevel sl && sl.getGameRules().get(GameRules.PVP)
                    && !player.isCreative() && !player.isSpectator()) {
                strangerHitter = null;
                setTarget(player);
                setPersistentAngerTarget(EntityReference.of(player));
                startPersistentAngerTimer();
            }
            return;
        }
        // never creepers, endermen, armor stands or the owner's own pets
        if (!(target instanceof Creeper) && !(target instanceof EnderMan) && !(target instanceof ArmorStand)
                && (!(target instanceof OwnableEntity pet)
                || !owner.equals(pet.getOwnerReference() == null ? null : pet.getOwnerReference().getUUID()))) {
            setTarget(target);
        }
    }

    /**
     * defendAgainst lets an attacking Enderman through setTarget.
     */
    public void defendOwnerFrom(LivingEntity attacker) {
        if (isTame() && !isBabyEnderman() && attacker != this && !isLeaving()) {
            defendAgainst = attacker.getUUID();
            setTarget(attacker);
        }
    }

    // weighted ore pick; rarer ores and a pearl chance only at high trust
    private ItemStack pickGift() {
        if (trust >= 75 && random.nextFloat() < PEARL_INSTEAD_CHANCE) return new ItemStack(Items.ENDER_PEARL);
        Item[] ores = {Items.COAL_ORE, Items.COPPER_ORE, Items.IRON_ORE, Items.LAPIS_ORE, Items.REDSTONE_ORE,
                Items.GOLD_ORE, Items.DIAMOND_ORE, Items.EMERALD_ORE};
        int[] weights = {30, 25, 20, 8, 12, 6, 2, 1};
        int count = trust >= 75 ? ores.length : 4;
        int total = 0;
        for (int i = 0; i < count; i++) total += weights[i];
        int roll = random.nextInt(total);
        for (int i = 0; i < count; i++) {
            roll -= weights[i];
            if (roll < 0) return new ItemStack(ores[i]);
        }
        return new ItemStack(ores[0]);
    }

    public boolean isHoldingGift() { return holdingGift; }

    /**
     * She goes invisible and still for GIFT_FETCH_TICKS; finishFetch brings her back.
     */
    private void startGift(ServerLevel level) {
        fetchingGift = pickGift();
        giftFetchTicks = GIFT_FETCH_TICKS;
        level.sendParticles(ParticleTypes.PORTAL, getX(), getY(0.5), getZ(), 40, 0.4, 1.0, 0.4, 0.5);
        playSound(SoundEvents.ENDERMAN_TELEPORT, 1.0F, 1.0F);
        setInvisible(true);
        getNavigation().stop();
    }

    /**
     * Ore gifts are block items and are carried until handed over, if her hands are free; a pearl,
     * or any gift when she already carries something, drops at the owner's feet right away.
     */
    private void finishFetch(ServerLevel level, @Nullable Player ownerPlayer) {
        ItemStack gift = fetchingGift == null ? ItemStack.EMPTY : fetchingGift;
        fetchingGift = null;
        setInvisible(false);
        if (ownerPlayer != null) teleportToOwner(ownerPlayer);
        level.sendParticles(ParticleTypes.PORTAL, getX(), getY(0.5), getZ(), 40, 0.4, 1.0, 0.4, 0.5);
        playSound(SoundEvents.ENDERMAN_TELEPORT, 1.0F, 1.0F);
        if (gift.isEmpty()) return;
        // blocks are carried until the owner takes them; other items are dropped at once
        if (gift.getItem() instanceof BlockItem blockItem && getCarriedBlock() == null) {
            setCarriedBlock(blockItem.getBlock().defaultBlockState());
            holdingGift = true;
        } else if (ownerPlayer != null) {
            dropGift(level, ownerPlayer, gift);
            awardCriterion(level, ownerPlayer, "gift_giver", "reached");
            awardCriterion(level, ownerPlayer, "pearl_of_wisdom", "reached");
            if (isEndy()) EndyEvents.remember(this, "mem_first_gift");
            EndyEvents.bond(this, "gift_given");
        }
    }

    /**
     * Flags are cleared before the null check so a gift lost from her hands cannot stay stuck.
     * Trust from gifts comes at most once a day.
     */
    private void handOverGift(ServerLevel level, Player ownerPlayer) {
        BlockState block = getCarriedBlock();
        holdingGift = false;
        setCarriedBlock(null);
        if (block == null) return;
        dropGift(level, ownerPlayer, new ItemStack(block.getBlock().asItem()));
        giftHoldTicks = 0;
        if (giftDay != trustDay(level)) {
            giftDay = trustDay(level);
            gainFixed(GIFT_GAIN);
        }
        if (isEndy()) EndyEvents.remember(this, "mem_first_gift");
        EndyEvents.bond(this, "gift_given");
        awardCriterion(level, ownerPlayer, "gift_giver", "reached");
        awardCriterion(level, ownerPlayer, "eight_of_a_kind",
                BuiltInRegistries.BLOCK.getKey(block.getBlock()).getPath());
    }

    /** Drops the gift at the owner's feet and shows her joy. */
    private void dropGift(ServerLevel level, Player ownerPlayer, ItemStack gift) {
        ItemEntity item = new ItemEntity(level, ownerPlayer.getX(), ownerPlayer.getY() + 0.3, ownerPlayer.getZ(), gift);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        hearts(level, this, isFemale() ? GIFT_HEARTS_FEMALE : GIFT_HEARTS_MALE);
        playSound(SoundEvents.ALLAY_ITEM_GIVEN, 1, 1);
        getLookControl().setLookAt(ownerPlayer);
    }

    /** While guarding: drop targets that stray 20 blocks from the guard spot, otherwise pick the nearest monster. */
    private void updateGuard() {
        if (!isGuarding() || isBabyEnderman() || tickCount % 10 != 0) return;
        if (guardPos == null) guardPos = blockPosition();
        LivingEntity target = getTarget();
        if (target != null) {
            if (target.distanceToSqr(Vec3.atBottomCenterOf(guardPos)) > GUARD_LEASH_SQ) setTarget(null);
            return;
        }
        Monster nearest = null;
        for (Monster monster : level().getEntitiesOfClass(Monster.class, getBoundingBox().inflate(GUARD_RANGE, 4.0, GUARD_RANGE),
                m -> m.isAlive() && !(m instanceof NeutralMob) && !(m instanceof Creeper) && m != this)) {
            if (nearest == null || distanceToSqr(monster) < distanceToSqr(nearest)) nearest = monster;
        }
        if (nearest != null) setTarget(nearest);
    }

    /** Farewell line: random obfuscated words in dark purple, prefixed with her name when she has one. */
    private static Component lastWords(RandomSource random, @Nullable Component name) {
        StringBuilder text = new StringBuilder();
        String letters = "abcdefghijklmnopqrstuvwxyz";
        for (int word = 0; word < 16; word++) {
            if (word > 0) text.append(' ');
            int len = 2 + random.nextInt(6);
            for (int j = 0; j < len; j++) {
                text.append(letters.charAt(random.nextInt(letters.length())));
            }
        }
        Component words = Component.literal(text.toString())
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.OBFUSCATED);
        if (name == null) return words;
        return Component.empty().append(name.copy().withStyle(ChatFormatting.DARK_PURPLE))
                .append(Component.literal(": ").withStyle(ChatFormatting.DARK_PURPLE)).append(words);
    }

    /** Renaming a tamed one pleases her. */
    @Override
    public void setCustomName(@Nullable Component name) {
        Component old = getCustomName();
        super.setCustomName(name);
        if (tickCount > 0 && name != null && isTame() && !name.equals(old)
                && level() instanceof ServerLevel level) {
            playSound(SoundEvents.ENDERMAN_AMBIENT, 1, 1.5F);
            hearts(level, this, 4);
            EndyEvents.bond(this, "renamed");
        }
    }

    /** Called when the owner calls her name. */
    public void onNameCalled(ServerLevel level, Player owner, boolean come) {
        if (isLeaving()) return;
        if (come) {
            if (mode == Mode.SIT) {
                // "come" is an order and may be refused
                if (isResentful() || (isWary() && random.nextInt(4) == 0)) {
                    refuse();
                    return;
                }
                setMode(Mode.FOLLOW);
                tell(owner, Component.translatable("message.friendlyenderman." + mode.key));
            }
        }
        getLookControl().setLookAt(owner, 30, 30);
        playSound(SoundEvents.ENDERMAN_AMBIENT, 1.2F, 1.4F);
        hearts(level, this, 1);
        EndyEvents.bond(this, "name_called");
        if ((mode == Mode.FOLLOW || mode == Mode.WANDER) && !sheltering && getTarget() == null && !isStaying()) {
            if (come && owner instanceof ServerPlayer sp) award(level, sp, "come_here");
            if (distanceTo(owner) > 24)
                teleportToOwner(owner);
            else getNavigation().moveTo(owner, 1.1);
        }
    }

    public boolean isStaying() {
        return chatStay && isTame();
    }

    /**
     * Orders may be refused: always when resentful, 1 in 4 when wary. Other commands always get a
     * reaction; each ends with the ambient sound.
     */
    public void onChatCommand(ServerLevel level, ServerPlayer owner, ChatCommands.Cmd cmd) {
        if (isLeaving() || isCaptive() || !isTame() || isBabyEnderman()) return;
        long now = level.getGameTime();
        // commands that put her in motion or set a stance are orders and may be refused
        boolean order = switch (cmd) {
            case STAY, SIT, COME, GUARD, WANDER, ATTACK, GO_HOME -> true;
            default -> false;
        };
        if (order && (isResentful() || (isWary() && random.nextInt(4) == 0))) {
            refuse();
            EndyEvents.bond(this, "chat_refuse", 1);
            return;
        }
        getLookControl().setLookAt(owner, 30, 30);
        switch (cmd) {
            case STAY -> {
                chatStay = true;
                getNavigation().stop();
                EndyEvents.bond(this, "chat_stay", 1);
            }
            case SIT -> {
                setMode(Mode.SIT);
                EndyEvents.bond(this, "chat_sit", 1);
            }
            case COME -> {
                setMode(Mode.FOLLOW); // come back and follow
                if (distanceTo(owner) > 24) {
                    teleportToOwner(owner);
                    EndyEvents.bond(this, "chat_come_far", 1);
                } else {
                    getNavigation().moveTo(owner, 1.1);
                    EndyEvents.bond(this, "chat_come", 1);
                }
                award(level, owner, "come_here");
            }
            case GUARD -> {
                if (!isUnlocked(Mode.GUARD)) { // locked guard duty: she refuses
                    refuse();
                    EndyEvents.bond(this, "chat_locked_guard", 1);
                } else {
                    setMode(Mode.GUARD);
                    EndyEvents.bond(this, "chat_guard", 1);
                }
            }
            case WANDER -> {
                if (!isUnlocked(Mode.WANDER)) {
                    refuse();
                    EndyEvents.bond(this, "chat_locked_wander", 1);
                } else {
                    setMode(Mode.WANDER);
                    EndyEvents.bond(this, "chat_wander", 1);
                }
            }
            case ATTACK -> {
                // engage the enemy the owner is looking at; not while sitting
                LivingEntity target = lookedAtMonster(level, owner);
                if (target == null) EndyEvents.bond(this, "chat_attack_none", 1);
                else if (mode == Mode.SIT) EndyEvents.bond(this, "chat_attack_sitting", 1);
                else {
                    setTarget(target);
                    EndyEvents.bond(this, "chat_attack", 1);
                }
            }
            case GO_HOME -> goHome(level, owner);
            case LOOK -> {
                chatLookUntil = now + 60;
                EndyEvents.bond(this, "chat_look", 1);
            }
            // The quiet window opens 60 ticks from now and lasts CHAT_QUIET_TICKS.
            case QUIET -> {
                // quiet starts after 3 seconds and lasts 3 minutes
                EndyEvents.bond(this, "chat_quiet", 1);
                chatQuietFrom = now + 60;
                chatQuietUntil = now + 60 + CHAT_QUIET_TICKS;
            }
            case TALK_AGAIN -> {
                chatQuietUntil = 0;
                EndyEvents.bond(this, "chat_talk_again", 1);
            }
            case HOW_ARE_YOU -> {
                String how;
                if (getHealth() < getMaxHealth() * 0.5F) how = "chat_how_hurt";
                else if (level.getBiome(blockPosition()).value().getBaseTemperature() < 0.15F)
                    how = "chat_how_cold";
                else how = "chat_how";
                EndyEvents.bond(this, how, 1);
            }
            case PRAISE -> {
                // +0.05 once per day, only on a day she fought
                long day = trustDay(level);
                if (fightDay == day && praiseDay != day) {
                    praiseDay = day;
                    gainFixed(PRAISE_GAIN);
                }
                hearts(level, this, 2);
                EndyEvents.bond(this, "chat_praise", 1);
            }
            case LOVE -> {
                hearts(level, this, 3);
                EndyEvents.bond(this, "chat_love", 1);
            }
            case GOOD_NIGHT -> EndyEvents.bond(this, "chat_goodnight", 1);
            case GOOD_MORNING -> EndyEvents.bond(this, "chat_goodmorning", 1);
            case BYE ->
                    EndyEvents.bond(this, (mode == Mode.WANDER || mode == Mode.SIT || isStaying())
                            ? "chat_bye" : "chat_bye_following", 1);
            case LEAVE_IT -> {
                // stand down: drop aggro
                setTarget(null);
                stopBeingAngry();
                defendAgainst = null;
                EndyEvents.bond(this, "chat_leave_it", 1);
            }
            case WHATS_THAT -> EndyEvents.whatsThat(this, owner);
        }
        playSound(SoundEvents.ENDERMAN_AMBIENT, 1, 1.3F);
    }

    /** The enemy the player is looking at within 32 blocks, or null: the one whose box the look ray
     *  hits closest to the player's eyes. */
    private static @Nullable LivingEntity lookedAtMonster(ServerLevel level, Player owner) {
        var from = owner.getEyePosition();
        var to = from.add(owner.getViewVector(1).scale(32));
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().expandTowards(to.subtract(from)).inflate(1.5),
                e -> e instanceof Enemy && e.isAlive() && owner.hasLineOfSight(e))) {
            var hit = e.getBoundingBox().inflate(0.4).clip(from, to);
            if (hit.isPresent()
                    && from.distanceToSqr(hit.get()) < bestDist) {
                bestDist = from.distanceToSqr(hit.get());
                best = e;
            }
        }
        return best;
    }

    /**
     * Needs a respawn point in this dimension whose bed or anchor still stands, or whose chunk is
     * unloaded. It checks a ±1..3 square with height -1..1 and takes the first spot in that order
     * with a sturdy floor and room to stand, then teleports and sits.
     */
    private void goHome(ServerLevel level, ServerPlayer owner) {
        ServerPlayer.RespawnConfig respawn = owner.getRespawnConfig();
        if (respawn == null) {
            EndyEvents.bond(this, "chat_no_home", 1);
            return;
        }
        GlobalPos home = respawn.respawnData().globalPos();
        if (!home.dimension().equals(level.dimension())) {
            EndyEvents.bond(this, "chat_home_far", 1);
            return;
        }
        if (level.isLoaded(home.pos())
                && !level.getBlockState(home.pos()).is(BlockTags.BEDS)
                && !level.getBlockState(home.pos()).is(Blocks.RESPAWN_ANCHOR)) {
            EndyEvents.bond(this, "chat_no_home", 1);
            return;
        }
        // nearest free footing around the home block
        BlockPos dest = null;
        for (int r = 1; r <= 3 && dest == null; r++)
            for (int dx = -r; dx <= r && dest == null; dx++)
                for (int dz = -r; dz <= r && dest == null; dz++)
                    for (int dy = -1; dy <= 1 && dest == null; dy++) {
                        BlockPos p = home.pos().offset(dx, dy, dz);
                        if (level.getBlockState(p.below()).isFaceSturdy(level, p.below(),
                                net.minecraft.core.Direction.UP)
                                && level.noCollision(this,
                                getDimensions(Pose.STANDING).makeBoundingBox(Vec3.atBottomCenterOf(p))))
                            dest = p;
                    }
        if (dest == null) {
            EndyEvents.bond(this, "chat_no_home", 1);
            return;
        }
        EndyEvents.bond(this, "chat_go_home", 1);
        level.sendParticles(ParticleTypes.PORTAL, getX(), getY(0.5), getZ(), 30, 0.3, 0.8, 0.3, 0.3);
        teleportTo(dest.getX() + 0.5, dest.getY(), dest.getZ() + 0.5);
        playSound(SoundEvents.ENDERMAN_TELEPORT, 1, 1);
        setMode(Mode.SIT);
    }

    /** Hushed by petting, or inside the "be quiet" window. */
    public boolean isHushed() {
        return isHushedByPetting() || (level() instanceof ServerLevel lvl
                && lvl.getGameTime() >= chatQuietFrom && lvl.getGameTime() < chatQuietUntil);
    }

    /** Per-tick chat stance: hold the look at the owner while "look" lasts. */
    private void tickChat() {
        if (level() instanceof ServerLevel lvl && lvl.getGameTime() < chatLookUntil
                && getOwnerPlayer() instanceof Player p)
            getLookControl().setLookAt(p, 30, 30);
    }

    /** Leaves for good: drops her clothes, forgets her owner and teleports away. */
    private void vanish(ServerLevel level) {
        dropClothes(level);
        owner = null;
        level.sendParticles(ParticleTypes.PORTAL, getX(), getY(0.5), getZ(), 60, 0.4, 1.0, 0.4, 0.5);
        playSound(SoundEvents.ENDERMAN_TELEPORT, 1, 0.6F);
        discard();
    }

    /**
     * Once per step for tamed ones, in order: goodbye, which returns; petting and expression
     * cleanup; rain, carrying and flags; daily trust; gift fetch, which returns while fetching;
     * gifts; guard; distrust reactions; leaning. The ordering means a leaving or fetching one
     * skips everything after.
     */
    private void tamedTick(ServerLevel level) {
        if (messageCooldown > 0) messageCooldown--;
        if (tickCount % 100 == 0 && isFemale() && !isBabyEnderman()
                && getOwnerOnline() instanceof ServerPlayer serverOwner) {
            UUID me = getUUID();
            if (level.getEntities(ModEntities.FENDERMAN,
                    b -> b.isBabyEnderman() && b.isAlive() && me.equals(b.mother))
                    .size() >= 3)
                award(level, serverOwner, "big_family");
        }
        Player online = getOwnerOnline();
        Player here = getOwnerPlayer();
        // saying goodbye: stand still, look at the owner, then vanish
        if (goodbyeTicks >= 0) {
            getNavigation().stop();
            if (here != null) getLookControl().setLookAt(here, 30, 30);
            if (--goodbyeTicks <= 0) {
                if (!isBabyEnderman()) {
                    for (FEnderman baby : tamedBabies(level)) baby.vanish(level);
                }
                vanish(level);
                if (online instanceof ServerPlayer sp && !isBabyEnderman())
                    sp.sendSystemMessage(lastWords(random, getCustomName()));
            }
            return;
        }
        if (level.getGameTime() - lastPetTime > 10) {
            releaseExpression(Expression.SURPRISED);
            releaseExpression(Expression.PET_CALM);
        }
        if (isPettedPose() && level.getGameTime() - lastPetTime > 10) {
            entityData.set(DATA_PETTED, false);
            petHold = 0;
            petTrustHold = 0;
        }
        if (angryLookTicks > 0) angryLookTicks--;
        rainTick(level, here);
        carryTick(level, here);
        entityData.set(DATA_ANGRY_LOOK, angryLookTicks > 0 || shelterShake);
        entityData.set(DATA_SHELTER, sheltering);
        if (startleCooldown > 0) startleCooldown--;
        if (closeScreamCooldown > 0) closeScreamCooldown--;
        if (!isBabyEnderman()) trustDayTick(level, online);
        if (giftFetchTicks > 0) {
            getNavigation().stop();
            if (--giftFetchTicks <= 0) finishFetch(level, here);
            return;
        }
        // a gift held too long without being taken is dropped, and she is hurt by it
        if (holdingGift && ++giftHoldTicks >= GIFT_IGNORED_TICKS) {
            BlockState gift = getCarriedBlock();
            holdingGift = false;
            giftHoldTicks = 0;
            setCarriedBlock(null);
            if (gift != null) spawnAtLocation(level, new ItemStack(gift.getBlock().asItem()));
            loseTrust(GIFT_IGNORED_LOSS, Loss.NORMAL);
            EndyEvents.bondIfKnown(this, "gift_ignored");
        }
        if (holdingGift) {
            getNavigation().stop();
            if (here != null) {
                getLookControl().setLookAt(here);
                if (distanceToSqr(here) > 144.0 && here.onGround() && !here.isInWater()) teleportToOwner(here);
            }
        } else if (trust >= 50 && mode != Mode.SIT && !sheltering && !isBabyEnderman() && getCarriedBlock() == null
                && ++giftTimer >= GIFT_TICKS) {
            if (here != null && distanceToSqr(here) <= GIFT_RANGE * GIFT_RANGE) {
                giftTimer = 0;
                startGift(level);
            } else {
                giftTimer = 11900;
            }
        }
        if (!sheltering) updateGuard();
        if (isDistrustful() && here != null && startleCooldown <= 0 && distanceTo(here) <= 16.0
                && isHeadLookedAtBy(here, 16.0)) {
            startleCooldown = 400;
            angryLookTicks = 100;
            playSound(SoundEvents.ENDERMAN_STARE, 1, 1);
        }
        if (isResentful() && here != null) {
            if (closeScreamCooldown <= 0 && distanceTo(here) <= 4.0) {
                closeScreamCooldown = 200;
                playSound(SoundEvents.ENDERMAN_SCREAM, 1.2F, 1);
            }
            // every 3 to 5 minutes she teleports away from the owner
            if (--resentTeleportTimer <= 0 && !sheltering) {
                resentTeleportTimer = (3 + random.nextInt(3)) * 60 * 20;
                escaping = true;
                try {
                    teleport();
                } finally {
                    escaping = false;
                }
            }
        }
        if (defendAgainst != null && getTarget() == null) defendAgainst = null;
        Player ownerPlayer = getOwnerPlayer();
        boolean near = ownerPlayer != null && !ownerPlayer.isSpectator() && !photoMode && distanceTo(ownerPlayer) <= LEAN_RANGE;
        boolean lookingAtHead = near && isHeadLookedAtBy(ownerPlayer);
        // leaning in after the owner has looked at her head long enough, until they look away for a while
        if (getDance() == 0 && !isEating() && !inScene() && getExpression() != Expression.EMBARRASSED) {
            if (!near) {
                nearOwnerTicks = 0;
                leaning = false;
            } else if (!leaning) {
                nearOwnerTicks = lookingAtHead ? nearOwnerTicks + 1 : 0;
                if (nearOwnerTicks >= (isEndy() ? 50 : LEAN_DELAY_TICKS)) {
                    leaning = true;
                    if (isEndy() && trust >= LEAN_MIN_TRUST) hearts(level, this, 3);
                    leanLookAway = LEAN_LOOK_AWAY_TICKS;
                    getNavigation().stop();
                }
            } else if (lookingAtHead) {
                leanLookAway = LEAN_LOOK_AWAY_TICKS;
            } else if (--leanLookAway <= 0) {
                leaning = false;
                nearOwnerTicks = 0;
            }
        } else {
            nearOwnerTicks = 0;
            leaning = false;
        }
        entityData.set(DATA_LEANING,
                leaning && trust >= LEAN_MIN_TRUST && !isSittingPose() && !isBabyEnderman() && getDance() == 0 && !isEating());
        entityData.set(DATA_PET_LEAN,
                isPettedPose() && trust >= LEAN_MIN_TRUST && !isSittingPose() && !isBabyEnderman() && getDance() == 0 && !isEating());
        if (leaning && lookingAtHead && tickCount % 5 == 0 && !isBabyEnderman()
                && ownerPlayer instanceof ServerPlayer sp) {
            TrustBarPayload.send(sp, shownTrust(), shownTrust(), false);
        }
    }

    /**
     * Default reach of 5 blocks.
     */
    private boolean isHeadLookedAtBy(Player player) {
        return isHeadLookedAtBy(player, 5.0);
    }

    /** Whether the player looks at his head, not just his body. */
    private boolean isHeadLookedAtBy(Player player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = eye.add(player.getViewVector(1.0F).scale(range));
        return getBoundingBox().inflate(0.1)
                .clip(eye, look)
                .map(point -> ((point.y - getY()) / getBbHeight()) >= headZone())
                .orElse(false);
    }

    /**
     * Looks up to 20 times within 2 blocks of the owner and keeps the closest dry spot. It
     * teleports only when more than 2 blocks away. The catch-up event fires only if that teleport
     * succeeded this tick.
     */
    public void teleportToOwner(Player ownerPlayer) {
        if (photoMode) {
            return;
        }
        BlockPos spot = findDrySpot(ownerPlayer.blockPosition(), 2, 20, true);
        if (spot != null && distanceToSqr(ownerPlayer) > 4.0) {
            teleportTo(spot);
            if (lastTeleportTick == tickCount && isEndy()) {
                EndyEvents.onCatchUp(this, ownerPlayer);
            }
        }
    }

    /** Waits for the owner on dry land nearby instead of following him into the water. */
    public void waitOnShoreFor(Player ownerPlayer) {
        BlockPos spot = findDrySpot(ownerPlayer.blockPosition(), 16, 64, true);
        if (spot != null && blockPosition().distSqr(spot) > 9.0 && distanceToSqr(ownerPlayer) > 9.0) {
            teleportTo(spot);
        }
    }

    /**
     * The Enderman's own position teleport, so it can fail; navigation stops only when it
     * succeeds.
     */
    private void teleportTo(BlockPos spot) {
        if (teleport(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5)) {
            getNavigation().stop();
        }
    }

    /**
     * Finds a dry standing spot at random near the center: sturdy floor, free room above,
     * no water at or beside the feet. With 'closest' the closest of all tries wins,
     * otherwise the first one found.
     */
    private @Nullable BlockPos findDrySpot(BlockPos center, int radius, int tries, boolean closest) {
        BlockPos best = null;
        for (int t = 0; t < tries; t++) {
            int x = center.getX() + random.nextInt(radius * 2 + 1) - radius;
            int z = center.getZ() + random.nextInt(radius * 2 + 1) - radius;
            for (int dy = 3; dy >= -4; dy--) {
                BlockPos feet = new BlockPos(x, center.getY() + dy, z);
                if (isDryStandingSpot(feet, getDimensions(Pose.STANDING).height())) {
                    if (!closest) {
                        return feet;
                    }
                    if (best == null || feet.distSqr(center) < best.distSqr(center)) {
                        best = feet;
                    }
                    break;
                }
            }
        }
        return best;
    }

    /** Whether there is room to stand upright at `feet`. */
    private boolean fitsStanding(BlockPos feet) {
        int height = (int) Math.ceil(getDimensions(Pose.STANDING).height());
        for (int h = 0; h < height; h++) {
            BlockPos at = feet.above(h);
            if (!level().getBlockState(at).getCollisionShape(level(), at).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loaded spot with a sturdy floor, free of blocks and fluids up to the given height,
     * and with no water beside the feet, beside the floor or in the floor.
     */
    private boolean isDryStandingSpot(BlockPos feet, float entityHeight) {
        Level level = level();
        if (!level.isLoaded(feet) || !level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)) {
            return false;
        }
        int height = (int) Math.ceil(entityHeight);
        for (int h = 0; h < height; h++) {
            BlockPos at = feet.above(h);
            if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()
                    || !level.getFluidState(at).isEmpty()) {
                return false;
            }
        }
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (level.getFluidState(feet.relative(side)).is(FluidTags.WATER)
                    || level.getFluidState(feet.below().relative(side)).is(FluidTags.WATER)) {
                return false;
            }
        }
        return !level.getFluidState(feet.below()).is(FluidTags.WATER);
    }

    /**
     * Tested at head height, so shelter under a roof counts even when her feet are out.
     */
    private boolean isRainedOn() {
        return level().isRainingAt(BlockPos.containing(getX(), getY() + getBbHeight(), getZ()));
    }

    /**
     * When rained on: screams, teleports to the nearest shelter within 32 blocks
     * and sits there until the rain stops.
     */
    private void rainTick(ServerLevel level, @Nullable Player here) {
        if (rainSoundCooldown > 0) {
            rainSoundCooldown--;
        }

        // A player came close: stops screaming
        if (shelterShake && here != null && distanceTo(here) <= SHAKE_STOP_RANGE) {
            shelterShake = false;
        }
        if (shelterShake && --shelterScreamTimer <= 0) {
            shelterScreamTimer = SHELTER_SCREAM_TICKS;
            playSound(SoundEvents.ENDERMAN_SCREAM, 2.0F, 0.9F + random.nextFloat() * 0.2F);
        }

        // Rain is over: gets up
        if (sheltering && !level.isRaining()) {
            sheltering = false;
            shelterShake = false;
            entityData.set(DATA_SITTING, mode == Mode.SIT);
            if (mode != Mode.SIT && !fitsStanding(blockPosition())) {
                // No room to stand here: move out to a dry spot nearby
                BlockPos out = findDrySpot(blockPosition(), 4, 32, true);
                if (out != null) {
                    setPose(Pose.SITTING);
                    teleportTo(out);
                }
            }
            // WANDER: walks back to where it left off
            if (mode == Mode.WANDER && shelterReturn != null) {
                BlockPos back = shelterReturn;
                shelterReturn = null;
                getNavigation().moveTo(back.getX() + 0.5, back.getY(), back.getZ() + 0.5, 1.0D);
            }
        }

        if (!isRainedOn() || isInWater() || --shelterRetry > 0) {
            return;
        }
        shelterRetry = SHELTER_RETRY_TICKS;

        BlockPos dry = findShelter(level);
        if (dry == null) {
            shelterRetry = 100;
            return;
        }
        if (!sheltering && mode == Mode.WANDER) {
            shelterReturn = blockPosition();
        }
        playSound(SoundEvents.ENDERMAN_SCREAM, 2.0F, 1.0F);
        sheltering = true;
        shelterShake = true;
        shelterScreamTimer = SHELTER_SCREAM_TICKS; // also screams in the shelter, until a player is there
        entityData.set(DATA_SITTING, true);
        setPose(Pose.SITTING);
        teleportTo(dry);
        addEffect(new MobEffectInstance(MobEffects.GLOWING, SHELTER_GLOW_TICKS, 0, false, false));
        entityData.set(DATA_SITTING, true);
        if (getOwnerOnline() instanceof ServerPlayer owner) {
            award(level, owner, "rainy_day");
        }
    }

    /** Whether open sky lies 2, 4 or 6 blocks away to some side. */
    private boolean isNearOpenSky(ServerLevel level, BlockPos feet) {
        for (int r = 2; r <= 6; r += 2) {
            for (Direction side : Direction.Plane.HORIZONTAL) {
                for (int diag = -1; diag <= 1; diag++) {
                    BlockPos p = feet.relative(side, r).relative(side.getClockWise(), diag * r);
                    if (level.isLoaded(p) && p.getY() >= level.getHeight(Heightmap.Types.MOTION_BLOCKING, p.getX(), p.getZ())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The search runs 32 rings, and spots taken by others are allowed.
     */
    private @Nullable BlockPos findShelter(ServerLevel level) {
        return findShelter(level, blockPosition(), 32, false);
    }

    /**
     * Closest dry, rain-free sitting spot, searched ring by ring from 0 to 'range'.
     * With 'free', spots taken by another one are skipped.
     */
    private @Nullable BlockPos findShelter(ServerLevel level, BlockPos center, int range, boolean free) {
        float sitHeight = getDimensions(Pose.SITTING).height();
        int room = (int) Math.ceil(sitHeight); // blocks of free room needed above the feet
        for (int r = 0; r <= range; r++) {
            BlockPos best = null;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) {
                        continue;
                    }
                    BlockPos spot = shelterInColumn(level, center.getX() + dx, center.getZ() + dz,
                            center.getY(), sitHeight, room);
                    if (spot != null && free && !level.getEntitiesOfClass(FEnderman.class,
                            new AABB(spot), e -> e != this).isEmpty()) {
                        spot = null; // taken: looks further
                    }
                    if (spot != null && (best == null || spot.distSqr(center) < best.distSqr(center))) {
                        best = spot;
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }
        return null;
    }

    /**
     * Takes free cover: within 6 blocks of 'near' when joining another one (without sharing),
     * otherwise within 32 blocks of itself (sharing it).
     */
    private boolean shelterWild(ServerLevel level, @Nullable BlockPos near) {
        BlockPos dry = near == null ? findShelter(level, blockPosition(), 32, true)
                : findShelter(level, near, WILD_SHELTER_NEAR, true);
        if (dry == null) {
            if (near != null) {
                rainLog(this, "couldn't join (no free dry spot within 6 of " + near.toShortString() + ")");
            }
            return false;
        }
        boolean ok = takeWildShelter(level, dry, near == null);
        if (near != null) {
            rainLog(this, ok ? "joined at " + dry.toShortString()
                    : "couldn't teleport to join at " + dry.toShortString());
        }
        return ok;
    }

    /** Enters shelter at `dry`; with 'share' true, also brings along others within 16. */
    private boolean takeWildShelter(ServerLevel level, BlockPos dry, boolean share) {
        shelterSearch = null;
        sheltering = true;
        entityData.set(DATA_SITTING, true);
        entityData.set(DATA_SHELTER, true);
        setPose(Pose.SITTING);
        teleportTo(dry);
        if (!blockPosition().equals(dry)) {
            stopWildShelter(false);
            return false;
        }

        WildReactManager.react(level, this, share ? "rain_found_cover" : "rain_join_cover", null);
        if (share) {
            // Within 16 blocks: whoever is caught in the rain and free to move comes along
            UUID me = getUUID();
            for (FEnderman other : level.getEntitiesOfClass(FEnderman.class,
                    getBoundingBox().inflate(WILD_SHELTER_SHARE),
                    o -> !o.getUUID().equals(me) && o.isAlive() && !o.isTame()
                            && !o.sheltering && !o.isCaptive() && !o.isNoAi()
                            && o.getTarget() == null && !o.isInWater() && o.isRainedOn())) {
                other.shelterWild(level, dry);
            }
        }
        return true;
    }

    /**
     * Stops on no rain, tame, a target or water. Each call checks up to 4 rings, skipping taken
     * spots. A find ends the search; if she is already dry next to open sky she stays where she
     * is. After ring 32 with nothing found, only an area with no cover at all is marked.
     */
    private void stepShelterSearch(ServerLevel level) {
        ShelterSearch search = shelterSearch;
        if (search == null) {
            return;
        }
        if (!level.isRaining() || isTame() || getTarget() != null || isInWater()) {
            shelterSearch = null; // no rain, tamed, fighting or in water: stops searching
            return;
        }

        float sitHeight = getDimensions(Pose.SITTING).height();
        int room = (int) Math.ceil(sitHeight);
        BlockPos c = search.center;
        // Up to 4 rings per tick
        for (int n = 0; n < WILD_SEARCH_RINGS_PER_TICK && search.ring <= 32; n++) {
            int r = search.ring;
            BlockPos best = null;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) {
                        continue;
                    }
                    BlockPos spot = shelterInColumn(level, c.getX() + dx, c.getZ() + dz,
                            c.getY(), sitHeight, room);
                    if (spot != null && !level.getEntitiesOfClass(FEnderman.class,
                            new AABB(spot), e -> e != this).isEmpty()) {
                        spot = null; // taken: looks further
                        search.sawTaken = true;
                    }
                    if (spot != null && (best == null || spot.distSqr(c) < best.distSqr(c))) {
                        best = spot;
                    }
                }
            }
            if (best != null) {
                shelterSearch = null;
                boolean ok;
                if (!isRainedOn() && isNearOpenSky(level, blockPosition())) {
                    // Already dry where it stands: takes cover right here
                    ok = takeWildShelter(level, blockPosition(), true);
                } else {
                    ok = takeWildShelter(level, best, true);
                }
                rainLog(this, (ok ? "found cover at " : "found cover but couldn't get there: ")
                        + best.toShortString() + " (ring " + r + ")");
                return;
            }
            search.ring++;
        }

        if (search.ring > 32) {
            shelterSearch = null;
            if (!search.sawTaken) {
                // Marks the area only if there is no cover at all, not if it was all taken
                NO_COVER.add(new NoCover(level.dimension(), c.getX(), c.getZ(), level.getGameTime() + NO_COVER_TICKS));
            }
            rainLog(this, search.sawTaken ? "no free cover (all taken)"
                    : "no cover within 32: area marked for 30 s");
        }
    }

    /**
     * Drops expired marks and marks set too far ahead, then matches the same dimension within 12
     * blocks.
     */
    private boolean noCoverHere(ServerLevel level) {
        long now = level.getGameTime();
        NO_COVER.removeIf(cover -> cover.until() <= now || cover.until() - now > NO_COVER_TICKS);
        double r2 = NO_COVER_RANGE * NO_COVER_RANGE;
        for (NoCover cover : NO_COVER) {
            double dx = cover.x() - getX();
            double dz = cover.z() - getZ();
            if (cover.dim() == level.dimension() && dx * dx + dz * dz <= r2) {
                return true;
            }
        }
        return false;
    }

    /** Whether another one within 16 blocks started a shelter search in the last 20 ticks. */
    private boolean someoneSearchingNear(ServerLevel level, boolean log) {
        UUID me = getUUID();
        long now = level.getGameTime();
        List<FEnderman> busy = level.getEntitiesOfClass(FEnderman.class,
                getBoundingBox().inflate(16.0),
                o -> o.shelterSearch != null && !o.getUUID().equals(me) && !o.isNoAi()
                        && now - o.shelterSearch.startedAt <= 20L);
        if (log && !busy.isEmpty() && tickCount % 20 == 0) {
            rainLog(this, "waits for " + busy.get(0).getUUID().toString().substring(0, 8)
                    + "'s search");
        }
        return !busy.isEmpty();
    }

    /**
     * Rain handling of a wild one: keeps searching for cover while out in the rain,
     * and sits still under cover until the rain stops.
     */
    private void wildRainTick(ServerLevel level) {
        if (!sheltering) {
            stepShelterSearch(level);
            if (level.isRaining() && isRainedOn() && tickCount % 40 == 0) {
                rainLog(this, "still in the rain: searching=" + (shelterSearch != null)
                        + ", area marked no cover=" + noCoverHere(level)
                        + ", target=" + (getTarget() != null) + ", in water=" + isInWater());
            }
            return;
        }
        if (getTarget() != null || isInWater()) { // fighting or in water: stops taking cover
            stopWildShelter(false);
            return;
        }
        if (!level.isRaining()) {
            stopWildShelter(true); // no rain anymore: gets up
            return;
        }
        getNavigation().stop();
        entityData.set(DATA_SITTING, true);
        entityData.set(DATA_SHELTER, true);
    }

    /** Gets up; after the rain, moves out to a dry spot if there is no room to stand. */
    private void stopWildShelter(boolean rainOver) {
        rainLog(this, rainOver ? "rain over, gets up"
                : "gets up (cover got wet, hurt, fighting or in water)");
        sheltering = false;
        entityData.set(DATA_SITTING, false);
        entityData.set(DATA_SHELTER, false);
        if (rainOver && !fitsStanding(blockPosition())) {
            BlockPos out = findDrySpot(blockPosition(), 4, 32, true);
            if (out != null) {
                setPose(Pose.SITTING);
                teleportTo(out);
            }
        }
    }

    /** In bright sun: daytime, no rain, under open sky, no target, not without AI and not captive. */
    private boolean inBrightSun(ServerLevel level) {
        return level.isBrightOutside() && !level.isRaining() && level.canSeeSky(blockPosition())
                && getTarget() == null && !isNoAi() && !isCaptive();
    }

    private @Nullable BlockPos findShade(ServerLevel level) {
        return findShade(level, blockPosition(), SHADE_RANGE);
    }

    /**
     * Closest free shaded spot near open sky, searched ring by ring; its own block
     * is skipped when searching around itself.
     */
    public @Nullable BlockPos findShade(ServerLevel level, BlockPos c, int range) {
        float height = getDimensions(Pose.STANDING).height();
        int room = (int) Math.ceil(height);
        for (int r = c.equals(blockPosition()) ? 1 : 0; r <= range; r++) {
            BlockPos best = null;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) {
                        continue;
                    }
                    BlockPos spot = shadeInColumn(level, c.getX() + dx, c.getZ() + dz,
                            c.getY(), height, room);
                    if (spot != null && !level.getEntitiesOfClass(FEnderman.class,
                            new AABB(spot), e -> e != this).isEmpty()) {
                        spot = null; // taken: looks further
                    }
                    if (spot != null && (best == null || spot.distSqr(c) < best.distSqr(c))) {
                        best = spot;
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }
        return null;
    }

    /** Highest dry standing spot in this column that is out of the sky but near open sky. */
    private @Nullable BlockPos shadeInColumn(ServerLevel level, int x, int z, int y, float height, int room) {
        if (!level.hasChunk(x >> 4, z >> 4)) {
            return null;
        }
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        int highest = Math.min(4, top - room - 1 - y);
        for (int dy = highest; dy >= -4; dy--) {
            BlockPos feet = new BlockPos(x, y + dy, z);
            if (isDryStandingSpot(feet, height)
                    && !level.canSeeSky(feet) && !level.canSeeSky(feet.above(room - 1))
                    && isNearOpenSky(level, feet)) {
                return feet;
            }
        }
        return null;
    }

    /** Walks to the shade and brings others in the sun nearby along. */
    private void goToShade(ServerLevel level, BlockPos shade) {
        goToShade(level, shade, true);
    }

    /**
     * No path means walking time is zero, so wildShadeTick teleports on the next step. Only the
     * first finder shares: others within 12 blocks in sun look for shade within 5 blocks of this
     * spot.
     */
    private void goToShade(ServerLevel level, BlockPos shade, boolean share) {
        shadeSpot = shade;
        shadeWalkTicks = SHADE_WALK_TICKS;
        shadeRestTicks = 0;
        if (!getNavigation().moveTo(shade.getX() + 0.5, shade.getY(), shade.getZ() + 0.5, 1.0)) {
            shadeWalkTicks = 0; // no path: teleports there on the next tick
        }
        if (share) {
            // Others within 12 blocks in bright sun look for shade within 5 blocks of this spot
            WildReactManager.react(level, this, "sun_seek_shade", null);
            UUID me = getUUID();
            for (FEnderman other : level.getEntitiesOfClass(FEnderman.class,
                    getBoundingBox().inflate(SHADE_SHARE),
                    o -> !o.getUUID().equals(me) && o.isAlive() && !o.isTame() && !o.isBabyEnderman()
                            && o.shadeSpot == null && o.shadeRestTicks <= 0
                            && o.inBrightSun(level))) {
                BlockPos near = other.findShade(level, shade, SHADE_NEAR);
                if (near != null) {
                    other.goToShade(level, near, false);
                }
            }
        }
    }

    /**
     * Walks to the shade spot and teleports there if walking takes too long;
     * then rests in the shade for a while and doesn't walk back into the sun.
     */
    private void wildShadeTick(ServerLevel level) {
        if (shadeSpot != null) {
            // Target, rain, dusk or sheltering: gives up the shade
            if (getTarget() != null || level.isRaining() || !level.isBrightOutside() || sheltering) {
                shadeSpot = null;
                return;
            }
            // Already out of the sky: rests here
            if (!level.canSeeSky(blockPosition())) {
                shadeSpot = null;
                shadeRestTicks = SHADE_REST_TICKS;
                getNavigation().stop();
                return;
            }
            if (--shadeWalkTicks <= 0) {
                BlockPos spot = shadeSpot;
                shadeSpot = null;
                teleportTo(spot);
                if (!level.canSeeSky(blockPosition())) {
                    shadeRestTicks = SHADE_REST_TICKS;
                }
                return;
            }
            if (getNavigation().isDone()) {
                getNavigation().moveTo(shadeSpot.getX() + 0.5, shadeSpot.getY(), shadeSpot.getZ() + 0.5, 1.0D);
            }
            return;
        }
        if (shadeRestTicks > 0) {
            if (getTarget() != null || !level.isBrightOutside() || level.isRaining() || level.canSeeSky(blockPosition())) {
                shadeRestTicks = 0; // circumstances changed: stops resting
                return;
            }
            shadeRestTicks--;
            BlockPos going = getNavigation().getTargetPos();
            if (going != null && level.canSeeSky(going)) {
                getNavigation().stop(); // would walk out into the sun
            }
        }
    }

    /** Highest dry sitting spot in this column with no rain above it and open sky nearby. */
    private @Nullable BlockPos shelterInColumn(ServerLevel level, int x, int z, int y,
                                               float sitHeight, int room) {
        if (!level.hasChunk(x >> 4, z >> 4)) {
            return null;
        }
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        int highest = Math.min(6, top - room - 1 - y);
        if (highest < -6) {
            return null;
        }
        for (int dy = highest; dy >= -6; dy--) {
            BlockPos feet = new BlockPos(x, y + dy, z);
            if (isDryStandingSpot(feet, sitHeight)
                    && !level.isRainingAt(feet.above(room))
                    && !level.isRainingAt(feet.above(room - 1))
                    && isNearOpenSky(level, feet)) {
                return feet;
            }
        }
        return null;
    }

    /**
     * Delivers a block carried for the owner once the carry time is up: comes close
     * and drops it as a gift. Waits while the owner is away or too far, or while sheltering.
     */
    private void carryTick(ServerLevel level, @Nullable Player here) {
        if (!carryingForOwner) {
            return;
        }
        if (getCarriedBlock() == null) {
            carryingForOwner = false;
            return;
        }
        if (--carryTicks > 0) {
            return;
        }
        if (here == null || distanceTo(here) > BRING_BLOCK_RANGE || sheltering) {
            carryTicks = 100; // tries again later
            return;
        }
        if (distanceTo(here) > 3.0) {
            teleportToOwner(here);
        }
        BlockState block = getCarriedBlock();
        setCarriedBlock(null);
        carryingForOwner = false;
        dropGift(level, here, new ItemStack(block.getBlock().asItem()));
    }

    /** A poked captive looks at whoever poked it and growls. */
    public void onPoked(Entity by) {
        if (!isCaptive()) {
            return;
        }
        getLookControl().setLookAt(by, 60.0F, 60.0F);
        growl();
    }

    /**
     * Raising the counter is what clients watch to start the growl animation.
     */
    private void growl() {
        entityData.set(DATA_GROWL, entityData.get(DATA_GROWL) + 1);
        playSound(SoundEvents.ENDERMAN_AMBIENT, 1.0f, 0.55f + getRandom().nextFloat() * 0.1f);
    }

    /** Growl rig signal: spikes when a growl starts, then fades. */
    public float getGrowl(float partialTicks) {
        int g = entityData.get(DATA_GROWL);
        if (g != growlShown) { growlShown = g; growlChangedAt = tickCount; }
        float t = (tickCount - growlChangedAt + partialTicks) / 24f;
        if (t < 0f || t >= 1f) return 0f;
        return t < 0.15f ? t / 0.15f : 1f - (t - 0.15f) / 0.85f;
    }

    /** Quiet until the overworld clock reaches the quiet deadline. */
    public boolean isQuiet() {
        if (quietUntil <= 0 || !(level() instanceof ServerLevel sl)) return false;
        long now = sl.getOverworldClockTime();
        if (quietUntil - now > QUIET_TICKS) quietUntil = now + QUIET_TICKS; // clamp a deadline set too far ahead
        return now < quietUntil;
    }

    public boolean isEndy() {
        return entityData.get(DATA_ENDY);
    }

    /** Captive by flag, or while in pose 9. */
    public boolean isCaptive() {
        return entityData.get(DATA_CAPTIVE) || testPose() == TEST_TIED;
    }

    /** Makes her a freed Endy, tamed by the given player and following him. */
    public void becomeFreeEndyOf(ServerLevel level, Player player) {
        becomeCaptiveEndy();
        entityData.set(DATA_CAPTIVE, false);
        tame(level, player);
        setMode(Mode.FOLLOW);
        addTrust(0);

        hairGrowsAt = level.getOverworldClockTime() + HAIR_GROW_TICKS; // a shorn head has to grow back first
        freedAt = level.getOverworldClockTime();
        EndyEvents.setActive(player, this);
    }

    /** Turns any Enderman into a full Endy companion at captivity level. */
    public void becomeCaptiveEndy() {
        setFemale(true);
        setBabyEnderman(false);
        setNitwit(false);
        entityData.set(DATA_ENDY, true);
        entityData.set(DATA_CAPTIVE, true);

        AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.setBaseValue(ENDY_HEALTH);
            setHealth(50.0f);
        }
        AttributeInstance attack = getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) attack.setBaseValue(ENDY_ATTACK);

        super.setCustomName(Component.literal("Endrina"));
        setPersistenceRequired();
    }

    /** Whether Endy currently has her hair. */
    public boolean hasEndyHair() {
        return entityData.get(DATA_ENDY_HAIR);
    }

    /**
     * Regrows her hair at once by making the deadline due and running the timed path.
     * @return true when her hair is back.
     */
    public boolean growEndyHairNow(ServerLevel level) {
        if (!isEndy() || hasEndyHair()) return false;
        hairGrowsAt = 1L; // absolute tick, always due
        hairTick(level);
        return hasEndyHair();
    }

    public boolean cutEndyHairNow(ServerLevel level) {
        if (!isEndy() || !hasEndyHair()) return false;
        entityData.set(DATA_ENDY_HAIR, false);
        hairGrowsAt = level.getOverworldClockTime() + HAIR_GROW_TICKS;
        return true;
    }

    /** Her owner shears her hair - it grows back on its own. */
    public boolean cutEndyHair(ServerLevel level, Player player) {
        if (!isEndy() || !isOwnedBy(player) || !hasEndyHair()) return false;
        entityData.set(DATA_ENDY_HAIR, false);
        hairGrowsAt = level.getOverworldClockTime() + HAIR_GROW_TICKS; // three days of slow growing
        playSound(SoundEvents.SHEEP_SHEAR, 1.0f, 1.0f);
        EndyEvents.remember(this, "mem_first_haircut");
        EndyEvents.bond(this, "haircut");
        if (player instanceof ServerPlayer sp) award(level, sp, "fresh_cut");
        return true;
    }

    /** Regrows her hair once its deadline has passed; a deadline too far ahead is clamped. */
    private void hairTick(ServerLevel level) {
        long now = level.getOverworldClockTime();
        if (hairGrowsAt > 0 && now < hairGrowsAt - HAIR_GROW_TICKS) hairGrowsAt = now + HAIR_GROW_TICKS;
        if (!hasEndyHair() && hairGrowsAt > 0 && now >= hairGrowsAt) {
            hairGrowsAt = 0;
            entityData.set(DATA_ENDY_HAIR, true);
            int style = regrowStyle();
            setHairStyle(style);
            // Styles past the side lock count toward the hairstylist criterion.
            if (style > HAIR_SIDE_LOCK && getOwnerOnline() instanceof ServerPlayer sp) {
                awardCriterion(level, sp, "hairstylist", HAIR_NAMES[style]);
            }
            EndyEvents.remember(this, "mem_hair_grew");
            EndyEvents.bond(this, "hair_grew");
            hearts(level, this, 2);
            if (getOwnerOnline() instanceof ServerPlayer sp) award(level, sp, "let_it_grow");
        }
    }

    // =========================================================================
    //  Returning to the owner
    // =========================================================================

    public boolean isWaitingForRespawn() {
        return returnToOwner;
    }

    /** Marks her to rejoin her owner once he is back. */
    public void returnToOwnerAfterDeath() {
        returnToOwner = true;
    }

    /** Brings her to her owner once he is alive and in a world again. */
    private void goToRespawnedOwner(ServerLevel level) {
        if (owner == null || isLeaving() || isCaptive()) {
            returnToOwner = false; // no owner to return to
            return;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        if (player == null || !player.isAlive() || player.isRemoved() || player.isSpectator()) return;
        if (!(player.level() instanceof ServerLevel ownerLevel)) return;
        goToOwnerNow(player, ownerLevel);
    }

    /** Teleports her next to her owner. */
    public void goToOwnerNow(ServerPlayer player, ServerLevel ownerLevel) {
        returnToOwner = false;
        double angle = getRandom().nextDouble() * Math.PI * 2;
        Vec3 spot = player.position().add(Math.cos(angle) * 1.5, 0, Math.sin(angle) * 1.5);
        Entity arrived = teleport(new TeleportTransition(ownerLevel, spot, Vec3.ZERO, getYRot(), 0, TeleportTransition.DO_NOTHING));
        if (arrived instanceof FEnderman neu && neu.isEndy()) {
            EndyEvents.setActive(player, neu);
            EndyEvents.post(player, "respawn");
        }
    }

    // =========================================================================
    //  Riding with the owner - a trusting follower rides behind him on a
    //  suitable mount.
    // =========================================================================

    /** Mounts she may ride: horses and their kin except llamas, and happy ghasts. */
    public static boolean canRideBehind(@Nullable Entity vehicle) {
        if (vehicle instanceof AbstractHorse horse) return !(horse instanceof Llama);
        return vehicle instanceof HappyGhast;
    }

    public boolean isRidingWithOwner() {
        return isPassenger() && canRideBehind(getVehicle());
    }

    /** Only with earned trust, while calm, following, free and out of the rain. */
    private boolean mayRideWithOwner(Player owner) {
        Entity vehicle = owner.getVehicle();
        return isTame() && getMode() == Mode.FOLLOW && trust >= RIDE_TRUST && !isCaptive() && !isResentful() && !isLeaving()
                && !isStaying() && !photoMode && !isKissing() && !isBabyEnderman() && getTarget() == null
                && canRideBehind(vehicle) && vehicle.isAlive()
                && !level().isRainingAt(vehicle.blockPosition().above(2)); // she keeps out of the rain
    }

    /**
     * Riding: she gets off when the owner leaves the mount or a condition fails. Otherwise, every
     * 5 ticks, if the mount has room (4 on a ghast, 2 else) she mounts within 3 blocks or walks to
     * a grounded mount within 24.
     */
    private void rideWithOwnerTick(ServerLevel level) {
        Player owner = getOwnerPlayer();
        if (isRidingWithOwner()) {
            if (owner == null || owner.getVehicle() != getVehicle() || !mayRideWithOwner(owner)) stopRiding();
            return;
        }
        if (owner == null || owner.level() != level || isPassenger() || (tickCount % 5) != 0 || !mayRideWithOwner(owner)) return;
        Entity vehicle = owner.getVehicle();
        // Leave mounts that are already full alone.
        boolean room = vehicle.getPassengers().size() < (vehicle instanceof HappyGhast ? 4 : 2);
        if (!room) return;
        if (distanceToSqr(vehicle) <= 9.0D) {
            // a refused mount means she stays on her feet
            if (startRiding(vehicle, true, true)) {
                getNavigation().stop();
                EndyEvents.onRideBehind(this, owner);
            }
        } else if (distanceToSqr(vehicle) < 24.0D * 24.0D && vehicle.onGround()) {
            // only walk toward a mount that is on the ground
            getNavigation().moveTo(vehicle, 1.3D);
        }
    }

    @Override
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) {
        if (canRideBehind(vehicle) && !isCaptive()) {
            // Camels and ghasts have their own seat; on a horse she sits further back
            boolean ownSeat = vehicle instanceof Camel || vehicle instanceof HappyGhast;
            Vec3 local = new Vec3(0.0D, -0.15D, ownSeat ? 0.0D : RIDE_BACK);
            float yaw = vehicle instanceof LivingEntity living ? living.yBodyRot : vehicle.getYRot();
            return local.yRot(-yaw * Mth.DEG_TO_RAD);
        }
        return super.getVehicleAttachmentPoint(vehicle);
    }

    @Override
    public void rideTick() {
        super.rideTick();
        if (isRidingWithOwner() && getVehicle() instanceof LivingEntity mount) {
            // Face forward with the mount, allowing a limited head turn
            setYRot(mount.yBodyRot);
            yRotO = mount.yBodyRotO;
            yBodyRot = mount.yBodyRot;
            yBodyRotO = mount.yBodyRotO;
            float head = Mth.wrapDegrees(yHeadRot - yBodyRot);
            yHeadRot = yBodyRot + Mth.clamp(head, -50.0f, 50.0f);
            setXRot(Mth.clamp(getXRot(), -30.0f, RIDE_MAX_HEAD_DOWN));
            xRotO = Mth.clamp(xRotO, -30.0f, RIDE_MAX_HEAD_DOWN);
        }
    }

    // =========================================================================
    //  Kisses
    // =========================================================================

    public EndyEvents.State getEndyEvents() {
        return endyEvents;
    }

    /**
     * False during the thank delay even with a kiss player set.
     */
    public boolean isKissing() {
        return kissPlayer != null && thankDelay < 0;
    }

    private void startKiss(Player player) {
        kissPlayer = player.getUUID();
        kissTicks = -1; // walking over first
        kissApproach = 0;
        thankDelay = -1;
    }

    /**
     * The next kiss is scheduled 6000 to 11999 ticks ahead.
     */
    private void endKiss() {
        kissPlayer = null;
        kissTicks = -1;
        thankDelay = -1;
        entityData.set(DATA_KISS, false);
        // 5-10 minutes until the next one.
        nextKissAt = level().getGameTime() + KISS_EVERY_MIN + random.nextInt(KISS_EVERY_MAX - KISS_EVERY_MIN);
    }

    /**
     * Riding and blips run first. A running first-words scene takes over the step, and a pending
     * one silences her. Events speak before ambient dialogue. Then the kiss: it starts when due,
     * close and free; it walks over, giving up after 200 steps; it plays KISS_LENGTH ticks with
     * the sound at 12.
     */
    private void endyTick(ServerLevel level) {
        rideWithOwnerTick(level);
        EndyEvents.blipTick(level, this);
        if (firstWords.active()) {
            FirstWordsScene.tick(level, this);
            return;
        }
        FirstWordsScene.tryStart(level, this, false);
        if (firstWords.pending) {
            EndyEvents.stopSpeaking(level, this);
            return; // dialogue waits while the scene is pending
        }
        if (FirstWordsScene.afterglow(level, this)) return;
        boolean spoke = EndyEvents.tick(level, this, freedAt, trust, lastLineAt);
        // hushed or quiet means no ambient lines
        if (!spoke && !isQuiet() && !isHushed() && EndyDialogue.tick(level, this, freedAt, trust, lastLineAt, saidLines)) {
            lastLineAt = level.getGameTime();
        }

        long now = level.getGameTime();
        if (nextKissAt == 0) nextKissAt = now + KISS_EVERY_MIN + random.nextInt(KISS_EVERY_MAX - KISS_EVERY_MIN);
        if (thankDelay > 0) {
            if (--thankDelay == 0) thankDelay = -1;
            return;
        }
        Player owner = getOwnerPlayer();
        if (kissPlayer == null) {
            // A kiss starts only when she trusts the owner, is close to him and is otherwise free.
            if (now >= nextKissAt && trust >= KISS_TRUST && owner != null && !owner.isSpectator() && distanceTo(owner) <= KISS_NEAR
                    && getTarget() == null && !isSittingPose() && !isLeaving() && !sheltering && getDance() == 0 && !isEating()) {
                startKiss(owner);
            }
            return;
        }
        Player p = level.getPlayerByUUID(kissPlayer);
        if (p == null || p.isSpectator() || p.level() != level || distanceTo(p) > 16 || getTarget() != null || isLeaving()) {
            endKiss();
            return;
        }
        getLookControl().setLookAt(p, 30.0f, 30.0f);
        if (kissTicks < 0) { // walking over
            // Path requests go out every 10 steps; a seated one does not walk, and gives up if
            // more than 2.5 blocks away.
            if (distanceTo(p) > KISS_DISTANCE && !isSittingPose()) {
                if (++kissApproach > 200) { endKiss(); return; } // cannot reach - give up for a while
                if ((kissApproach % 10) == 1) getNavigation().moveTo(p, 1.0);
                return;
            }
            // still too far away while sitting - try again later
            if (distanceTo(p) > 2.5) { endKiss(); return; }
            getNavigation().stop();
            kissTicks = 0;
            entityData.set(DATA_KISS, true);
        }
        // Face the player
        float yaw = (float) (Math.toDegrees(Math.atan2(p.getZ() - getZ(), p.getX() - getX())) - 90.0);
        setYRot(yaw);
        setYBodyRot(yaw);
        getNavigation().stop();
        if (++kissTicks == KISS_SOUND_AT) { // the kiss itself
            EndyEvents.remember(this, "mem_first_kiss");
            EndyEvents.bond(this, "kiss");
            level.playSound(null, getX(), getEyeY(), getZ(), ModSounds.ENDY_KISS,
                    SoundSource.NEUTRAL, 1.0f, 0.95f + random.nextFloat() * 0.1f);
            double mx = (getX() + p.getX()) / 2, mz = (getZ() + p.getZ()) / 2;
            level.sendParticles(ParticleTypes.HEART, mx, p.getEyeY() + 0.3, mz, 5, 0.25, 0.2, 0.25, 0.0);
        }
        if (kissTicks >= KISS_LENGTH) endKiss();
    }

    /** She remembers who freed her - for a short while after the deed. */
    public void noteRescuer(Player player) {
        this.rescuer = player.getUUID();
        this.rescuerTime = level().getGameTime();
    }

    /** Leaves captivity: takes a nearby empty boat if she can, otherwise she is freed by the rescuer or nearest player. */
    private void outOfBoat(ServerLevel level) {
        for (Entity boat : level.getEntities(this, getBoundingBox().inflate(1.5),
                e -> e instanceof AbstractBoat b && b.isAlive() && b.getPassengers().isEmpty())) {
            if (startRiding(boat, true, true)) {
                return;
            }
        }
        entityData.set(DATA_CAPTIVE, false);

        Player freer = null;
        if (rescuer != null && level.getGameTime() - rescuerTime < 100) { // a recent rescuer gets the credit
            Player p = level.getPlayerByUUID(rescuer);
            if (p != null && p.distanceTo(this) < 32) freer = p;
        }
        if (freer == null) freer = level.getNearestPlayer(this, 8.0);
        if (freer != null && !freer.isSpectator()) {
            tame(level, freer);
            setMode(Mode.FOLLOW);

            // A remembered player resumes the trust she had.
            var remembered = EndyManager.takeMemory(level, freer);
            boolean again = remembered != null;
            addTrust(again ? remembered : 0);
            playSound(SoundEvents.ENDERMAN_AMBIENT, 1.2f, 1.5f); // a scream of joy
            hearts(level, this, 7);
            // 3 days to regrow her hair; two days of quiet after the freeing.
            hairGrowsAt = level.getOverworldClockTime() + HAIR_GROW_TICKS;
            freedAt = level.getOverworldClockTime();
            freedPos = blockPosition();
            quietUntil = freedAt + QUIET_TICKS;

            EndyEvents.remember(this, "mem_rescue");
            EndyEvents.setActive(freer, this);
            EndyEvents.post(freer, again && Situations.has("rescue_again")
                    ? "rescue_again" : "meet_rescue");
            kissTicks = -1;
            kissApproach = 0;
            if (freer instanceof ServerPlayer sp) {
                award(level, sp, "found_her");
                AdvancementHolder adv = level.getServer().getAdvancements()
                        .get(Identifier.fromNamespaceAndPath("friendlyenderman", "damsel_in_distress"));
                if (adv != null) sp.getAdvancements().award(adv, "freed");
            }
        }
        EndyManager.onEndyFreed(level);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("Female", isFemale());
        output.putInt("Trait", trait);
        output.putBoolean("NoTeleport", noTeleport);
        output.putLong("StoryNight", storyNight);
        output.putInt("StoryNoStreak", storyNoStreak);
        output.putLong("StoryPauseUntil", storyPauseUntil);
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
        if (!babyFirsts.isEmpty()) {
            output.putString("BabyFirsts", String.join(",", babyFirsts));
        }
        output.putInt("Trust", trust);
        output.putBoolean("FirstWordsDone", firstWords.done);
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
        setFemale(input.getBooleanOr("Female", isFemale()));
        setTrait(input.getIntOr("Trait", -1));
        noTeleport = input.getBooleanOr("NoTeleport", false);
        storyNight = input.getLongOr("StoryNight", -1);
        storyNoStreak = input.getIntOr("StoryNoStreak", 0);
        storyPauseUntil = input.getLongOr("StoryPauseUntil", -1);
        storiesTold.clear();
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
        entityData.set(DATA_HAIR_STYLE, Math.max(0, Math.min(10, input.getIntOr("HairStyle", 0))));
        sheltering = input.getBooleanOr("Sheltering", false);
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
        setMode(Mode.byName(input.getStringOr("Mode", "sit")));
        babyFirsts.clear();
        for (String f : input.getStringOr("BabyFirsts", "").split(",")) {
            if (!f.isEmpty()) babyFirsts.add(f);
        }
        chatStay = input.getBooleanOr("ChatStay", false);
        if (owner == null) entityData.set(DATA_SITTING, false);
        trust = input.getIntOr("Trust", 0);
        firstWords.done = input.getBooleanOr("FirstWordsDone", false);
        firstWords.pending = input.getBooleanOr("FirstWordsPending", false);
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
        holdingGift = input.getBooleanOr("HoldingGift", false) && getCarriedBlock() != null;
        setInvisible(false);
        guardPos = input.read("GuardPos", BlockPos.CODEC).orElse(null);
        entityData.set(DATA_ENDY, input.getBooleanOr("Endy", false));
        entityData.set(DATA_CAPTIVE, input.getBooleanOr("Captive", false));
        nextKissAt = input.getLongOr("NextKiss", 0);
        entityData.set(DATA_ENDY_HAIR, input.getBooleanOr("EndyHair", false));
        if (isEndy() && getCustomName() != null
                && "Endy".equals(getCustomName().getString())) super.setCustomName(net.minecraft.network.chat.Component.literal("Endrina"));
        hairGrowsAt = input.getLongOr("HairGrowsAt", 0);
        freedAt = input.getLongOr("FreedAt", 0);
        long fp = input.getLongOr("FreedPos", Long.MIN_VALUE);
        freedPos = fp == Long.MIN_VALUE ? null : BlockPos.of(fp);
        quietUntil = input.getLongOr("QuietUntil", 0);
        courseProgress = input.getIntOr("CourseProgress", 0);
        courseSpecial = input.getIntOr("CourseSpecial", 0);
        nextCourseAt = input.getLongOr("NextCourseAt", 0);
        lastLineAt = input.getLongOr("LastLineAt", 0);
        saidLines.clear();
        saidLines.putAll(input.read("SaidLines", SAID_LINES_CODEC).orElse(Map.of()));
        endyEvents.load(input);
        returnToOwner = input.getBooleanOr("ReturnToOwner", false);
    }

    /** Tags the grown vanilla enderman as a nitwit, keeps its gender and resets its scale. */
    private static void setUpNitwitAdult(boolean female, net.minecraft.world.entity.monster.EnderMan adult) {
        adult.addTag("friendlyenderman.nitwit");
        net.quaneria.friendlyenderman.entity.NitwitData.setFemale(adult, female);
        net.minecraft.world.entity.ai.attributes.AttributeInstance scale =
                adult.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.SCALE);
        if (scale != null) scale.setBaseValue(1.0);
    }
}
