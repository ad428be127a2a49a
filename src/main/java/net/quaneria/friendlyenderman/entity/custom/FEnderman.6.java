package net.quaneria.friendlyenderman.entity.custom;

import java.util.UUID;
import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.quaneria.friendlyenderman.entity.ModEntities;
import net.quaneria.friendlyenderman.entity.Traits;
import net.quaneria.friendlyenderman.entity.speech.Situations;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;

import org.jspecify.annotations.Nullable;

public class FEnderman extends EnderMan {
    private static final EntityDataAccessor<Boolean> DATA_PET_LEAN =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    // Mirrors whether there is an owner to the client.
    private static final EntityDataAccessor<Boolean> DATA_TAME =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_WORRIED =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_KISS =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_SHELTER =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_TALKING =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> DATA_MOOD =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_GESTURE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Component> DATA_SUBTITLE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.COMPONENT);

    private static final EntityDataAccessor<Integer> DATA_TEST_POSE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_DANCE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Boolean> DATA_BLUSH =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> DATA_SCENE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);

    private boolean sheltering;
    private @Nullable UUID owner;
    private Mode mode = Mode.SIT;
    private int trust;
    private boolean photoMode;
    private float trustFrac;
    private @Nullable BlockPos guardPos;
    private int goodbyeTicks = -1;
    private float changedFrom = Float.NaN;
    private int talkingTicks;
    private float talkAmount;
    private float talkAmountO;
    private int lastGestureData;
    private int gestureShown;
    private int gestureStart;
    private float moodAmount;
    private float moodAmountO;
    private int testTalkTicks;
    private int[] testGestures;
    private int testGestureIndex;
    private int testGestureTimer;
    private long subtitleSetAt;

    public enum Mode {
        SIT("sit"), FOLLOW("follow"), WANDER("wander"), GUARD("guard");

        public final String key;

        Mode(String key) {
            this.key = key;
        }

        /**
         * An unknown name falls back to SIT.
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
     * Clamps trust to -100..100 and fires awards, bond events, screams and leaving as thresholds
     * are crossed. A baby never changes trust, and a quiet one ignores only gains. changedFrom is
     * read and reset first, so a mark lasts for exactly one call, even one that returns early.
     */
    private void addTrust(int delta) {
        float marked = changedFrom;
        changedFrom = Float.NaN;
        if (isBabyEnderman() || delta > 0 && isQuiet()) {
            return;
        }
        int before = trust;
        trust = Math.max(-100, Math.min(100, trust + delta));
        if (trust != before && level() instanceof ServerLevel level) {
            // Reports the starting value: the mark if one was set, otherwise before plus
            // trustFrac, except that 100 or more is passed as exactly 100.
            trustChanged(Float.isNaN(marked) ? before >= 100 ? 100 : before + trustFrac : marked);
            if (getOwnerOnline() instanceof ServerPlayer player) {
                String[] trustStages = isEndy()
                        ? new String[]{"stranger_to_friend", "companion", "soulmate", "unbreakable_bond"}
                        : new String[]{"new_friend", "good_company", "kindred_spirit", "bound_by_the_void"};
                int[] stages = {25, 50, 75, 100};
                for (int i = 0; i < stages.length; i++) {
                    // Only upward crossings count, and one jump can cross several stages. For
                    // example, 20 to 60 awards both the 25 and the 50 stage.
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
                // Downward crossing only. For example, 0 to -60 screams twice, at -25 and at -50.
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
                goodbyeTicks = 60;
                getNavigation().stop();
                for (FEnderman baby : tamedBabies(level)) {
                    baby.landNextTo(this);
                    baby.goodbyeTicks = 80;
                    baby.getNavigation().stop();
                }
            }
        }
    }

    public static void awardCriterion(ServerLevel level, @Nullable Player player, String name, String criterion) {
        if (player instanceof ServerPlayer sp) {
            AdvancementHolder adv = level.getServer().getAdvancements()
                    .get(Identifier.fromNamespaceAndPath("friendlyenderman", name));
            if (adv != null) {
                sp.getAdvancements().award(adv, criterion);
            }
        }
    }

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

    public static void award(ServerLevel level, ServerPlayer player, String name) {
        AdvancementHolder adv = level.getServer().getAdvancements()
                .get(Identifier.fromNamespaceAndPath("friendlyenderman", name));
        if (adv != null) {
            player.getAdvancements().award(adv, "reached");
        }
    }

    /**
     * Null on the client, with no owner, or when the owner is not on the server.
     */
    public @Nullable Player getOwnerOnline() {
        return owner == null || !(level() instanceof ServerLevel level) ? null
                : level.getServer().getPlayerList().getPlayer(owner);
    }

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

    private boolean carryingForOwner;
    private int carryTicks;
    private long lastFedTime;
    private long nextBlockPickAt;
    private int quietTicks = 60;

    public long getLastFedTime() {
        return lastFedTime;
    }

    public boolean isCarryingForOwner() {
        return carryingForOwner;
    }

    public void onPickedBlockForOwner() {
        carryingForOwner = true;
        carryTicks = 600;
        nextBlockPickAt = level().getGameTime() + 600 + 6000;
    }

    // A stored time further ahead than one full wait is reset to now.
    public long nextBlockPickAt() {
        long now = level().getGameTime();
        if (nextBlockPickAt > now + 600 + 6000) {
            nextBlockPickAt = now;
        }
        return nextBlockPickAt;
    }

    // Tamed ones leave blocks near the owner's respawn point alone.
    public boolean mayTakeBlockAt(BlockPos pos) {
        // Wild or distrustful ones may take any block. A tamed one whose owner is offline takes
        // none.
        if (!isTame() || isDistrustful()) {
            return true;
        }
        if (!(getOwnerOnline() instanceof ServerPlayer owner) || !(level() instanceof ServerLevel level)) {
            return false;
        }
        GlobalPos safe = safeSpot(level, owner);
        // 4096 is 64 squared, so blocks within 64 of the respawn point are off limits. Blocks in
        // another dimension are always allowed.
        return !safe.dimension().equals(level.dimension()) || pos.distSqr(safe.pos()) > 4096;
    }

    private static GlobalPos safeSpot(ServerLevel level, ServerPlayer owner) {
        ServerPlayer.RespawnConfig cfg = owner.getRespawnConfig();
        if (cfg != null) {
            GlobalPos bed = cfg.respawnData().globalPos();
            ServerLevel bedLevel = level.getServer().getLevel(bed.dimension());
            // A respawn point in an unloaded chunk is kept because its block can't be checked. A
            // loaded one must still hold a bed or respawn anchor, otherwise the overworld spawn is
            // used.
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
            // Checked every 40 ticks for players within 16 blocks who can see it.
            if (tickCount % 40 == 0 && level() instanceof ServerLevel seen) {
                for (ServerPlayer p : seen.players()) {
                    if (p.distanceTo(this) <= 16f && !p.isSpectator() && p.hasLineOfSight(this)) {
                        award(seen, p, "like_an_enderman");
                    }
                }
            }
            // Not for the first 20 ticks, so a captive that is not riding yet is left alone at
            // first.
            if (isCaptive() && !isPassenger() && tickCount > 20 && level() instanceof ServerLevel level) {
                outOfBoat(level);
            }
            // One chance in 900 per tick, about once every 45 seconds on average.
            if (isCaptive() && getRandom().nextInt(900) == 0) {
                growl();
            }
        }
        if (!level().isClientSide()) {
            testTalkTick();
            if (entityData.get(DATA_TALKING)) {
                // Talking with no subtitle or test to end it stops on its own.
                if (++talkingTicks > 240 && subtitleSetAt == 0L && testTalkTicks == 0) {
                    setSpeaking(false, -1, 0);
                }
            } else {
                talkingTicks = 0;
            }
            // Subtitles clear themselves after a while.
            if (subtitleSetAt > 0L && tickCount - subtitleSetAt > 300L) {
                subtitleSetAt = 0L;
                entityData.set(DATA_SUBTITLE, Component.empty());
                setSpeaking(false, -1, 0);
            }
        }
        if (!level().isClientSide() && !isDeadOrDying()) {
            // Updated every 10 ticks.
            if (tickCount % 10 == 0) {
                entityData.set(DATA_DANCE, danceNow());
            }
            tickMeal();
            tickExpression();
            if (tickCount % 10 == 0) {
                entityData.set(DATA_WORRIED, isFemale() && worriedNow());
            }
            tickChat();
            // Counts down only while positive, and reaching 0 clears the synced blush.
            if (blushTicks > 0 && --blushTicks == 0) {
                entityData.set(DATA_BLUSH, false);
            }
            if (photoMode) {
                getNavigation().stop();
            }
            // Priority is sleeping, then sitting, then crouching, then standing.
            Pose wanted = isSleeping() ? Pose.SLEEPING
                    : isSittingPose() ? Pose.SITTING : wantsToDuck() ? Pose.CROUCHING : Pose.STANDING;
            if (getPose() != wanted) {
                // Read before setPose, since it depends on the old pose.
                boolean ducking = wanted == Pose.CROUCHING && getPose() == Pose.STANDING;
                setPose(wanted);
                updateDuckSpeed(wanted == Pose.CROUCHING);
                // The hitbox height changes with the pose, so the current path may no longer fit.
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
        // For example, 5 of 20 health is exactly 0.25, which gives stage 1, not 2.
        float frac = e.getHealth() / e.getMaxHealth();
        return frac < 0.25f ? 2 : frac < 0.5f ? 1 : 0;
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        EntityDimensions dims = super.getDefaultDimensions(pose);
        if (pose == Pose.CROUCHING) {
            // Crouching uses a fixed, lower hitbox and eye line.
            return EntityDimensions.scalable(dims.width(), 1.9f).withEyeHeight(1.55f);
        }
        if (pose != Pose.SITTING) {
            return dims;
        }
        // The same offset is taken from both the height and the eye height, and the offset is
        // smaller for females.
        float sit = isFemale() ? 1.486875f : 1.6875f;
        return EntityDimensions.scalable(dims.width(), dims.height() - sit)
                .withEyeHeight(dims.eyeHeight() - sit);
    }

    private float leanAmount;
    private float leanAmountO;
    private float duckAmount;
    private float duckAmountO;
    private float danceAmount;
    private float danceAmountO;
    private int danceShown;
    private int blushTicks;
    private float eatAmount;
    private float eatAmountO;
    private float chewAmount;
    private float chewAmountO;
    private float blushAmount;
    private float blushAmountO;
    private int sceneShown;
    private int scenePrevShown;
    private int sceneChangedAt;
    private float hurtStage; private float hurtStageO;

    /**
     * Each amount moves toward its target by at most a fixed step per tick, and the O copies are
     * kept first for interpolation. For example, a step of 0.1 takes 10 ticks from 0 to 1, and
     * 0.25 takes 4.
     */
    public void clientLooks() {
        leanAmountO = leanAmount;
        hurtStageO = hurtStage;
        duckAmountO = duckAmount;
        danceAmountO = danceAmount;
        eatAmountO = eatAmount;
        blushAmountO = blushAmount;
        // A scene change records the previous scene and the tick of the change.
        int synced = entityData.get(DATA_SCENE);
        if (synced != sceneShown) {
            scenePrevShown = sceneShown;
            sceneShown = synced;
            sceneChangedAt = tickCount;
        }
        // Eats less while talking.
        boolean speakingNow = entityData.get(DATA_TALKING);
        float eatTarget = isEating() ? (speakingNow ? 0.55f : 1f) : 0f;
        eatAmount += Math.max(-0.1f, Math.min(0.1f, eatTarget - eatAmount));
        chewAmountO = chewAmount;
        float chewTarget = isEating() && !speakingNow ? 1f : 0f;
        chewAmount += Math.max(-0.1f, Math.min(0.1f, chewTarget - chewAmount));
        float blushTarget = isBlushing() ? 1f : 0f;
        blushAmount += Math.max(-0.08f, Math.min(0.08f, blushTarget - blushAmount));
        int danceTarget = getDance();
        // Test poses 11 to 14 show dances 1 to 4. testPose is always 0 on the server.
        if (testPose() > 10 && testPose() < 15) {
            danceTarget = testPose() - 10;
        }
        if (danceTarget != 0) {
            // The last non-zero dance is kept, so the fade-out still draws it.
            danceShown = danceTarget;
        }
        danceAmount += Math.max(-0.1f, Math.min(0.1f, (danceTarget != 0 ? 1 : 0f) - danceAmount));
        float duckTarget = getPose() == Pose.CROUCHING || testPose() == 10 ? 1f : 0f;
        duckAmount += Math.max(-0.15f, Math.min(0.15f, duckTarget - duckAmount));
        float hurtTarget = entityData.get(DATA_TAME) && !isBabyEnderman() ? hurtStageFor(this) : 0f;
        int tp = testPose();
        if (tp != 0) {
            // Any non-zero test pose overrides hurt: 6 shows stage 1, 7 shows stage 2, and other
            // poses show none.
            hurtTarget = tp == 6 ? 1f : tp == 7 ? 2f : 0f;
        }
        hurtStage += Math.max(-0.05f, Math.min(0.05f, hurtTarget - hurtStage));
        float target = entityData.get(DATA_KISS) ? 1.1272727f
                : (entityData.get(DATA_PET_LEAN) ? 1f : (isLeaningPose() ? 0.72727275f : 0f));
        if (tp != 0) {
            // Test pose 5 shows the kiss lean, 3 the pet lean and 4 the lean pose, and other poses
            // show no lean.
            target = tp == 5 ? 1.1272727f : tp == 3 ? 1f : tp == 4 ? 0.72727275f : 0f;
        }
        leanAmount += Math.max(-0.12f, Math.min(0.12f, target - leanAmount));
        talkAmountO = talkAmount;
        moodAmountO = moodAmount;
        boolean talking = entityData.get(DATA_TALKING);
        quietTicks = talking ? 0 : quietTicks + 1;
        talkAmount += Math.max(-0.25f, Math.min(0.25f, (talking ? 1f : 0f) - talkAmount));
        // The mood fades once 60 ticks pass without talking.
        float moodTarget = quietTicks < 60 ? 1f : 0f;
        moodAmount += Math.max(-0.05f, Math.min(0.05f, moodTarget - moodAmount));
        int raw = entityData.get(DATA_GESTURE);
        // Only a change in the synced value restarts a gesture. A 0 in between lets the same
        // gesture start again.
        if (raw != lastGestureData) {
            lastGestureData = raw;
            if (raw != 0) {
                gestureShown = raw;
                gestureStart = tickCount;
            }
        }
    }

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

    public void testGestures(int[] gestures) {
        testGestures = gestures;
        testGestureIndex = 0;
        // The first gesture shows on the second tick. After that, each one shows for 40 ticks,
        // followed by a 10-tick still.
        testGestureTimer = 2;
        entityData.set(DATA_GESTURE, 0);
    }

    private void testGestureTick() {
        if (testGestures != null && --testGestureTimer <= 0) {
            // Stills between: same gesture twice must read as two.
            if (entityData.get(DATA_GESTURE) != 0) {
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
                    // 1024 is 32 squared, so the message goes to players within 32 blocks.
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
     * A negative mood keeps the current mood.
     */
    public void setSpeaking(boolean talking, int mood) {
        setSpeaking(talking, mood, 0);
    }

    /**
     * Resets the talking timer on every call. A negative gesture is sent as 0, and stopping always
     * clears the gesture.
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

    public void setSubtitle(Component text) {
        entityData.set(DATA_SUBTITLE, text);
        // 0 is reserved for no subtitle, so a subtitle set on tick 0 is stored as 1 to keep it
        // live.
        subtitleSetAt = text.getString().isEmpty() ? 0L : Math.max(1L, tickCount);
    }

    public @Nullable Component getSubtitle() {
        Component text = entityData.get(DATA_SUBTITLE);
        // An empty component counts as no subtitle.
        return text == null || text.getString().isEmpty() ? null : text;
    }

    public int getGestureShown() {
        // Drops to 0 once the gesture's duration has passed.
        return getGestureTime(0f) < 0f ? 0 : gestureShown;
    }

    public float getGestureTime(float partialTicks) {
        if (gestureShown == 0) {
            return -1f;
        }
        // Seconds since the gesture started, at 20 ticks per second.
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
        return entityData.get(DATA_KISS) || testPose() == 5;
    }

    public boolean isShelterPose() {
        return entityData.get(DATA_SHELTER) || testPose() == 2;
    }

}
