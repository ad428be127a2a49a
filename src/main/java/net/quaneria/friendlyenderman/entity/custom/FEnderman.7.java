package net.quaneria.friendlyenderman.entity.custom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class FEnderman extends EnderMan {

    private static final EntityDataAccessor<Boolean> DATA_SITTING =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    // 0 means no expression, otherwise an Expression ordinal
    private static final EntityDataAccessor<Integer> DATA_EXPR =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    // game time the expression started
    private static final EntityDataAccessor<Integer> DATA_EXPR_START =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_EXPR_RELEASE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Boolean> DATA_WORRIED =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    // Eyes override, 0 means it is off.
    private static final EntityDataAccessor<Integer> DATA_EYES =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_EYES_START =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_EYES_END =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Boolean> DATA_TALKING =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> DATA_DANCE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    // the item being eaten, empty when not eating
    private static final EntityDataAccessor<ItemStack> DATA_EAT_ITEM =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.ITEM_STACK);

    private static final EntityDataAccessor<Boolean> DATA_BLUSH =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    // 0 means no scene.
    private static final EntityDataAccessor<Integer> DATA_SCENE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    // entity id of the player in the scene
    private static final EntityDataAccessor<Integer> DATA_SCENE_PLAYER =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_SCENE_MUSIC =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    @Nullable
    private UUID mother;                 // babies set this to their mother's id
    private boolean sheltering;

    // who owns this enderman, null while wild

    @Nullable
    private UUID owner;

    private Mode mode = Mode.SIT;

    private int trust;

    private boolean leaning;
    /**
     * Starting at -100 keeps isHushedByPetting false until the first real pet.
     */
    private long lastPetTime = -100L;     // game time of the last pet, -100 none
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

    private float hurtStage;
    private float hurtStageO;

    // game tick until which she is too full to eat
    private long fullUntil;

    private long petStartAt;

    // entity id to the game time until which it stays hidden from attackers
    private static final Map<UUID, Long> SCENE_HIDDEN = new HashMap<>();

    // game time the held expression releases itself, -1 none
    private long exprAutoRelease = -1L;

    // default timeline of {second, dance} steps
    private static final int[][] DANCE_DEFAULT = {{0, 1}, {15, 2}};

    // true while told to hide
    private boolean hideCrouch;

    // game ticks of crouching forced by a path that does not reach
    private int pathDuckHold;
    private long duckPathFailedAt = -1000L;

    private static final Identifier DUCK_SLOW_ID =
            Identifier.fromNamespaceAndPath("friendlyenderman", "ducking_slow");

    public enum Mode {
        SIT("sit"),
        FOLLOW("follow"),
        WANDER("wander"),
        GUARD("guard");

        public final String key;

        Mode(String key) {
            this.key = key;
        }

        static Mode byName(String name) {
            for (Mode m : values()) {
                if (m.key.equals(name)) return m;
            }
            // Unknown or saved names that no longer match fall back to SIT.
            return SIT;
        }
    }

    public static boolean isTooHurtToFight(LivingEntity e) {
        // Only tame adults below a quarter of their max health count. Anything that is not an
        // FEnderman never does.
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
        return !entityData.get(DATA_EAT_ITEM).isEmpty() || testPose() == 15;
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

    private void hideInScene(ServerLevel level) {
        long now = level.getGameTime();
        // Pruning runs only once the map holds more than 32 entries. It removes only expired ones,
        // so live hides survive it.
        if (SCENE_HIDDEN.size() > 32) {
            SCENE_HIDDEN.values().removeIf(u -> u < now);
        }
        Player owner = getOwnerOnline();

        // hide her and the owner for a moment and make attackers drop them
        SCENE_HIDDEN.put(getUUID(), now + 10L);
        if (owner != null) SCENE_HIDDEN.put(owner.getUUID(), now + 10L);
        // Tame FEndermen are skipped, so their targets are left alone. Only mobs within 48 blocks
        // that target her or her online owner are cleared.
        for (Mob m : level.getEntitiesOfClass(Mob.class, getBoundingBox().inflate(48.0),
                m -> m != this && !(m instanceof FEnderman f && f.isTame())
                        && (m.getTarget() == this || (owner != null && m.getTarget() == owner)))) {
            m.setTarget(null);
            m.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            if (m instanceof NeutralMob n) n.stopBeingAngry();
        }
    }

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
        // afterAt is nonzero for a while after the scene ends, which keeps her quiet past its end.
        return isEndy() && (firstWords.pending || firstWords.active()
                || firstWords.afterAt != 0L);
    }

    public int getSceneShown() {
        return sceneShown;
    }

    public int getScenePrevShown() {
        return scenePrevShown;
    }

    public float getSceneTime(float partialTicks) {
        // Ticks since the shown scene last changed, with the partial tick for smooth animation.
        return tickCount - sceneChangedAt + partialTicks;
    }

    public void stopSpeechForScene(ServerLevel level) {
        EndyEvents.stopSpeaking(level, this);
        if (isKissing()) endKiss();
        // Clearing both the counter and the synced item stops the meal on clients as well.
        mealTicks = 0;
        entityData.set(DATA_EAT_ITEM, ItemStack.EMPTY);
    }

    public boolean isBlushing() {
        return entityData.get(DATA_BLUSH) || testPose() == 16;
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
        // Null food properties or nutrition below 1 count as hunger 1. The meal then takes the
        // item's consume ticks, at least 1, or 32 if it has none.
        int hunger = Math.max(1, props == null ? 1 : props.nutrition());
        if (hunger == 1) {
            Consumable c = food.get(DataComponents.CONSUMABLE);
            return c != null ? Math.max(1, c.consumeTicks()) : 32;
        }
        // Hunger 2 to 10 scales linearly from 32 to 900 ticks. Hunger 4 gives 32 + 868 * 3 / 9 =
        // 321.3, rounded to 321. Hunger 10 gives 900. Hunger above 10 keeps growing past 900.
        return Math.round(32 + (868) * (hunger - 1) / 9f);
    }


    private void startMeal(ItemStack food) {
        FoodProperties props = food.get(DataComponents.FOOD);
        mealTicks = mealTicks(food, props);
        // too full to eat again until the meal and its digestion time have passed
        if (level() instanceof ServerLevel level) {
            // She counts as full for the meal's length plus the food's own digestion time,
            // measured from the start of the meal.
            fullUntil = level.getGameTime() + mealTicks + FoodValues.fullTicks(food);
        }
        entityData.set(DATA_EAT_ITEM, food);
        getNavigation().stop();
    }


    private void tickMeal() {
        if (mealTicks <= 0) return;
        ItemStack food = getEatItem();
        // Being hurt, gaining a target or losing the item cancels the meal outright instead of
        // pausing it.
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


    public void startExpression(Expression e) {
        if (!(level() instanceof ServerLevel level)) return;
        entityData.set(DATA_EXPR, e.ordinal());
        entityData.set(DATA_EXPR_START, (int) level.getGameTime());
        entityData.set(DATA_EXPR_RELEASE, -1);
        // Game time is stored as an int in synced data, so the start and release ticks are
        // truncated to int.
        exprAutoRelease = -1L; // a new expression cancels any pending auto release
    }


    public void holdExpression(Expression e) {
        // Re-holding the same expression does not restart its start time. It restarts only if the
        // expression differs or is already fading out after a release.
        if (getExpression() != e || entityData.get(DATA_EXPR_RELEASE) >= 0) {
            startExpression(e);
        }
    }


    public void releaseExpression(Expression e) {
        // Only the first release is recorded. A later release call does not push the fade start
        // back.
        if (getExpression() == e && entityData.get(DATA_EXPR_RELEASE) < 0
                && level() instanceof ServerLevel level) {
            entityData.set(DATA_EXPR_RELEASE, (int) level.getGameTime());
        }
    }


    public void testExpression(Expression e, int holdTicks) {
        startExpression(e);
        // Only holding expressions get an auto release. Others end on their own duration.
        if (e.holds && level() instanceof ServerLevel level) {
            exprAutoRelease = level.getGameTime() + holdTicks;
        }
    }

    private void tickExpression() {
        Expression e = getExpression();
        if (e == Expression.NONE || !(level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        // The auto release set by testExpression fires here, before the done check. A holding
        // expression therefore starts fading on the same tick the release happens.
        if (exprAutoRelease >= 0 && now >= exprAutoRelease) {
            exprAutoRelease = -1;
            releaseExpression(e);
        }
        int release = entityData.get(DATA_EXPR_RELEASE);
        long since = now - entityData.get(DATA_EXPR_START);
        // A holding expression ends only after it has been released and its fade time has passed.
        // Any other expression ends its duration ticks after it started, whether or not it was
        // released.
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
                && level.getGameTime() - petStartAt >= 60;
    }


    public boolean isTurningAway() {
        return getExpression() == Expression.EMBARRASSED
                && entityData.get(DATA_EXPR_RELEASE) < 0
                && level() instanceof ServerLevel level
                && level.getGameTime() - entityData.get(DATA_EXPR_START) >= 30;
    }


    public Expression.Face getExpressionFace(float partialTicks) {
        Expression e = getExpression();
        if (e == Expression.NONE) return Expression.Face.NEUTRAL;
        float now = level().getGameTime() + partialTicks;
        int release = entityData.get(DATA_EXPR_RELEASE);
        float since = (now - entityData.get(DATA_EXPR_START)) / 20f;
        // Times are in seconds for sampling. Released is -1 while the expression is still held.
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

    private boolean worriedNow() {
        if (!(level() instanceof ServerLevel level)) return false;
        if (getHealth() < getMaxHealth() * 0.4f || level.isThundering()) return true;
        if (!level.getEntitiesOfClass(Monster.class,
                getBoundingBox().inflate(16), m -> m.isAlive()
                        && ((m instanceof Creeper && distanceToSqr(m) <= 36)
                        || m instanceof Warden)).isEmpty()) {
            return true;
        }
        // A tame one worries about a hurt owner nearby.
        if (isTame()) {
            Player owner = getOwnerOnline();
            // 1024 is 32 blocks squared. Owner health below 12 out of a player's usual 20 counts
            // as hurt.
            return owner != null && owner.isAlive() && owner.level() == level && distanceToSqr(owner) <= 1024
                    && owner.getHealth() < 12;
        }
        if (getTrait() == 3) {
            Player near = level.getNearestPlayer(this, 6);
            if (near != null && !near.isSpectator()) return true;
        }
        // A mother worries about her hurt or straying babies.
        UUID me = getUUID();
        return !level.getEntitiesOfClass(FEnderman.class,
                getBoundingBox().inflate(48),
                b -> b.isBabyEnderman() && me.equals(b.mother)
                        && (b.hurtTime > 0 || b.getHealth() < b.getMaxHealth() * 0.5f
                        || distanceToSqr(b) > 256)).isEmpty();
    }


    public int getEyesLook() {
        int look = entityData.get(DATA_EYES);
        // The override is reported as 0 once its end tick is reached, even though DATA_EYES still
        // holds the look.
        return look != 0 && level().getGameTime() < entityData.get(DATA_EYES_END) ? look : 0;
    }


    public float getEyesTime(float partialTicks) {
        return level().getGameTime() + partialTicks - entityData.get(DATA_EYES_START);
    }

    // Blush ----------------------------------------------------


    public void startBlush() {
        // 100 ticks of blush.
        blushTicks = 100;
        entityData.set(DATA_BLUSH, true);
    }

    /**
     * Camera mode.
     */
    public boolean isPhotoMode() {
        return photoMode;
    }

    public void setPhotoMode(boolean on) {
        photoMode = on;
        if (on) {
            // Entering photo mode drops any lean and stops walking. Leaving it restores neither.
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


    private int danceNow() {
        // only a free, calm, tame adult dances
        if (!isTame() || isBabyEnderman() || isCaptive() || getTarget() != null
                || getPose() == Pose.CROUCHING || isAngryLook() || isEating()) {
            return 0;
        }
        // nearest playing jukebox close by
        int r = (int) Math.ceil(4.0);
        BlockPos here = blockPosition();
        JukeboxBlockEntity best = null;
        // This is a squared distance, so only jukeboxes within about 4.12 blocks of the block
        // center count, even though the scan box reaches 4 blocks out on each axis.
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
        // A vanilla disc is looked up with its "music_disc_" prefix removed. A vanilla disc with
        // no entry, or any other namespace, falls back to DANCE_DEFAULT.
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
        // The last step whose start second has passed wins, so steps must be in ascending second
        // order. With the default timeline, dance 1 plays for seconds 0 to 14 and dance 2 from
        // second 15 on.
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


    private boolean wantsToDuck() {
        if (!isTame() || isBabyEnderman() || isCaptive()) return false;
        boolean ducked = getPose() == Pose.CROUCHING;
        // low ceiling right here
        if (lowCeilingAt(blockPosition())) {
            // Each sighting of a low ceiling refills the hold to 20 ticks, so she stays down for
            // 20 ticks after leaving it.
            duckHold = 20;
            return true;
        }
        // already ducked and no room to stand up
        if (ducked && !canStandHere()) return true;
        // the followed owner is under a low ceiling nearby
        Player owner = getOwnerPlayer();
        if (owner != null && owner.level() == level() && !sheltering
                && (mode == Mode.FOLLOW || mode == Mode.WANDER)
                && distanceToSqr(owner) < 32 * 32
                && lowCeilingAt(owner.blockPosition())) {
            duckHold = 20;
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
        if (now - duckPathFailedAt >= 200) pathDuckHold = 60;
    }

    /**
     * Called when the path reaches; keeps a forced crouch for at least 20 more ticks.
     */
    public void pathReaches() {
        // Only extends a forced crouch that is already running. It never starts one.
        if (pathDuckHold > 0) pathDuckHold = Math.max(pathDuckHold, 20);
    }

    /**
     * Whether the next few path nodes are under a low ceiling.
     */
    private boolean lowClearanceAhead() {
        Path path = getNavigation().getPath();
        if (path == null || path.isDone()) return false;
        // Checks from one node behind the next node up to 3 ahead, at most 4 nodes, clamped to the
        // path's ends.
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

    private void updateDuckSpeed(boolean ducking) {
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        if (ducking) {
            // Total speed drops by 40 percent. addOrUpdate replaces the modifier with the same id,
            // so ducking every tick does not stack it.
            speed.addOrUpdateTransientModifier(new AttributeModifier(
                    DUCK_SLOW_ID, -0.40d, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else {
            speed.removeModifier(DUCK_SLOW_ID);
        }
    }

}
