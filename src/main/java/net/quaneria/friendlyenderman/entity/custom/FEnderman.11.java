package net.quaneria.friendlyenderman.entity.custom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.quaneria.friendlyenderman.entity.EndyDialogue;
import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.quaneria.friendlyenderman.entity.EndyManager;
import net.quaneria.friendlyenderman.entity.ModSounds;
import net.quaneria.friendlyenderman.entity.speech.Situations;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.happyghast.HappyGhast;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class FEnderman extends EnderMan {

    private static final EntityDataAccessor<Boolean> DATA_ENDY =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_CAPTIVE =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_KISS =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_ENDY_HAIR =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    /** Growl counter - every increment starts one growl animation (and its sound). */
    private static final EntityDataAccessor<Integer> DATA_GROWL =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.INT);
    private boolean sheltering;

    private @Nullable UUID owner;
    private int trust;

    private boolean photoMode;

    /** First Words scene state. */
    public final FirstWordsScene.State firstWords = new FirstWordsScene.State();

    /** Growl rig detail: last counter seen, and the tick it changed (client side). */
    private int growlShown;
    /**
     * Starts far in the past so a fresh entity, whose counter matches growlShown, shows no growl.
     */
    private int growlChangedAt = -1000;

    /** Who freed her, and when. */
    private @Nullable UUID rescuer;
    private long rescuerTime;

    /** Kisses. */
    private @Nullable UUID kissPlayer;
    private int kissTicks = -1;

    private int kissApproach, thankDelay = -1;
    private long nextKissAt;

    /** Overworld-clock deadlines. */
    private long hairGrowsAt, quietUntil, freedAt;
    /** The spot where she was freed. */
    private @Nullable BlockPos freedPos;
    private long lastLineAt;

    private final EndyEvents.State endyEvents = new EndyEvents.State();

    /** Set while she waits to rejoin her owner after his death. */
    private boolean returnToOwner;

    /** Per-scene line counts so a scene can grow with the relationship. */
    private final Map<String, Integer> saidLines = new HashMap<>();

    /** Hair slot to key map. */
    public static final String[] HAIR_NAMES = {
            "", "bald", "side_lock", "bob", "long", "long_locks", "ponytail", "bun", "short", "streaks", "ears"
    };

    /** Behaviour modes, saved by key. */
    public enum Mode {
        SIT("sit"),
        FOLLOW("follow"),
        WANDER("wander"),
        GUARD("guard");

        public final String key;

        Mode(String key) {
            this.key = key;
        }

        /** Looks a mode up by its key; unknown keys fall back to SIT. */
        static Mode byName(String name) {
            // Keys are what gets saved, so renaming one makes old saves load as SIT. A null name
            // also yields SIT.
            for (Mode mode : values()) {
                if (mode.key.equals(name)) return mode;
            }
            return SIT;
        }
    }

    private void growl() {
        entityData.set(DATA_GROWL, entityData.get(DATA_GROWL) + 1);
        playSound(SoundEvents.ENDERMAN_AMBIENT, 1.0f, 0.55f + getRandom().nextFloat() * 0.1f);
    }

    /** Growl rig signal: spikes when a growl starts, then fades. */
    public float getGrowl(float partialTicks) {
        int g = entityData.get(DATA_GROWL);
        // A change is noticed only when this method runs, so the fade starts at the first render
        // after the counter moves. Only inequality is tested, so an overflowing counter still
        // starts a growl.
        if (g != growlShown) { growlShown = g; growlChangedAt = tickCount; }
        // Envelope of 24 ticks: rises linearly to 1 over the first 15% (3.6 ticks), then falls
        // over the remaining 85%. For example, 12 ticks in gives t = 0.5 and 1 - 0.35 / 0.85 ≈
        // 0.59. Outside the window it returns 0.
        float t = (tickCount - growlChangedAt + partialTicks) / 24f;
        if (t < 0f || t >= 1f) return 0f;
        return t < 0.15f ? t / 0.15f : 1f - (t - 0.15f) / 0.85f;
    }

    /** Quiet until the overworld clock reaches the quiet deadline. */
    public boolean isQuiet() {
        if (quietUntil <= 0 || !(level() instanceof ServerLevel sl)) return false;
        long now = sl.getOverworldClockTime();
        // Caps the wait at two days (48000 ticks) from now and stores the capped value. On the
        // client this is always false.
        if (quietUntil - now > 24000L * 2) quietUntil = now + 24000L * 2; // clamp a deadline set too far ahead
        return now < quietUntil;
    }

    public boolean isEndy() {
        return entityData.get(DATA_ENDY);
    }

    /** Captive by flag, or while in pose 9. */
    public boolean isCaptive() {
        // Pose 9 makes her captive regardless of the flag.
        return entityData.get(DATA_CAPTIVE) || testPose() == 9;
    }

    /** Makes her a freed Endy, tamed by the given player and following him. */
    public void becomeFreeEndyOf(ServerLevel level, Player player) {
        // Sets her stats and name first, then lifts the captive flag that call just set.
        becomeCaptiveEndy();
        entityData.set(DATA_CAPTIVE, false);
        tame(level, player);
        setMode(Mode.FOLLOW);
        addTrust(0);

        hairGrowsAt = level.getOverworldClockTime() + 24000L * 3; // a shorn head has to grow back first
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
            health.setBaseValue(50.0D);
            // Health is set after the maximum is raised, since health is clamped to the maximum in
            // force.
            setHealth(50.0f);
        }
        AttributeInstance attack = getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) attack.setBaseValue(8.0D);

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
        // A deadline of 0 means none is pending, so 1 is the smallest value hairTick treats as
        // set.
        hairGrowsAt = 1L; // absolute tick, always due
        hairTick(level);
        return hasEndyHair();
    }

    public boolean cutEndyHairNow(ServerLevel level) {
        // Unlike cutEndyHair, this skips the owner check, sound and bond events.
        if (!isEndy() || !hasEndyHair()) return false;
        entityData.set(DATA_ENDY_HAIR, false);
        hairGrowsAt = level.getOverworldClockTime() + 24000L * 3;
        return true;
    }

    /** Her owner shears her hair - it grows back on its own. */
    public boolean cutEndyHair(ServerLevel level, Player player) {
        if (!isEndy() || !isOwnedBy(player) || !hasEndyHair()) return false;
        entityData.set(DATA_ENDY_HAIR, false);
        hairGrowsAt = level.getOverworldClockTime() + 24000L * 3; // three days of slow growing
        playSound(SoundEvents.SHEEP_SHEAR, 1.0f, 1.0f);
        EndyEvents.remember(this, "mem_first_haircut");
        EndyEvents.bond(this, "haircut");
        if (player instanceof ServerPlayer sp) award(level, sp, "fresh_cut");
        return true;
    }

    /** Regrows her hair once its deadline has passed; a deadline too far ahead is clamped. */
    private void hairTick(ServerLevel level) {
        long now = level.getOverworldClockTime();
        // The deadline lies at most three days (72000 ticks) ahead. A larger gap is pulled back to
        // exactly three days.
        if (hairGrowsAt > 0 && now < hairGrowsAt - 24000L * 3) hairGrowsAt = now + 24000L * 3;
        if (!hasEndyHair() && hairGrowsAt > 0 && now >= hairGrowsAt) {
            hairGrowsAt = 0;
            entityData.set(DATA_ENDY_HAIR, true);
            int style = regrowStyle();
            setHairStyle(style);
            // Styles past the side lock count toward the hairstylist criterion.
            if (style > 2 && getOwnerOnline() instanceof ServerPlayer sp) {
                // HAIR_NAMES is indexed directly, so the style must stay below its length of 11.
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
        // These early returns keep returnToOwner set, so she tries again later. Only the checks
        // above give up for good.
        if (player == null || !player.isAlive() || player.isRemoved() || player.isSpectator()) return;
        if (!(player.level() instanceof ServerLevel ownerLevel)) return;
        goToOwnerNow(player, ownerLevel);
    }

    /** Teleports her next to her owner. */
    public void goToOwnerNow(ServerPlayer player, ServerLevel ownerLevel) {
        // Cleared before teleporting so the wait ends even if the teleport yields nothing usable.
        returnToOwner = false;
        double angle = getRandom().nextDouble() * Math.PI * 2;
        Vec3 spot = player.position().add(Math.cos(angle) * 1.5, 0, Math.sin(angle) * 1.5);
        // teleport hands back the entity that arrived, which need not be this one. Follow-up work
        // goes to the returned entity, and a null result is skipped by the instanceof.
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
        // canRideBehind must stay before vehicle.isAlive(): it is false for a null vehicle, so an
        // owner on foot never reaches the dereference.
        return isTame() && getMode() == Mode.FOLLOW && trust >= 50 && !isCaptive() && !isResentful() && !isLeaving()
                && !isStaying() && !photoMode && !isKissing() && !isBabyEnderman() && getTarget() == null
                && canRideBehind(vehicle) && vehicle.isAlive()
                && !level().isRainingAt(vehicle.blockPosition().above(2)); // she keeps out of the rain
    }

    private void rideWithOwnerTick(ServerLevel level) {
        Player owner = getOwnerPlayer();
        if (isRidingWithOwner()) {
            // She gets off once the owner changes or leaves the mount or any riding condition
            // lapses.
            if (owner == null || owner.getVehicle() != getVehicle() || !mayRideWithOwner(owner)) stopRiding();
            return;
        }
        // Mounting is checked only every fifth tick and only in the owner's level.
        if (owner == null || owner.level() != level || isPassenger() || (tickCount % 5) != 0 || !mayRideWithOwner(owner)) return;
        Entity vehicle = owner.getVehicle();
        // Leave mounts that are already full alone.
        boolean room = vehicle.getPassengers().size() < (vehicle instanceof HappyGhast ? 4 : 2);
        if (!room) return;
        // Squared distance: 9.0 is 3 blocks, and the walk range below is 24 blocks.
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
            Vec3 local = new Vec3(0.0D, -0.15D, ownSeat ? 0.0D : 0.75D);
            float yaw = vehicle instanceof LivingEntity living ? living.yBodyRot : vehicle.getYRot();
            // The seat offset is turned by the mount's body yaw so it keeps its place on the mount
            // as it turns.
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
            // The previous-tick rotations are copied too, so interpolation between frames matches
            // the mount.
            yRotO = mount.yBodyRotO;
            yBodyRot = mount.yBodyRot;
            yBodyRotO = mount.yBodyRotO;
            // Wrapped so the head offset lies in -180..180: a head at 350° over a body at 10°
            // gives -20, not 340.
            float head = Mth.wrapDegrees(yHeadRot - yBodyRot);
            yHeadRot = yBodyRot + Mth.clamp(head, -50.0f, 50.0f);
            // Pitch stays between 30° up and level.
            setXRot(Mth.clamp(getXRot(), -30.0f, 0.0f));
            xRotO = Mth.clamp(xRotO, -30.0f, 0.0f);
        }
    }

    // =========================================================================
    //  Kisses
    // =========================================================================

    public EndyEvents.State getEndyEvents() {
        return endyEvents;
    }

    public boolean isKissing() {
        // A running thank-you delay (thankDelay >= 0) counts as not kissing even while kissPlayer
        // is set.
        return kissPlayer != null && thankDelay < 0;
    }

    private void startKiss(Player player) {
        kissPlayer = player.getUUID();
        kissTicks = -1; // walking over first
        kissApproach = 0;
        thankDelay = -1;
    }

    private void endKiss() {
        kissPlayer = null;
        kissTicks = -1;
        thankDelay = -1;
        entityData.set(DATA_KISS, false);
        // 5-10 minutes until the next one.
        nextKissAt = level().getGameTime() + 6000 + random.nextInt(6000);
    }

    private void endyTick(ServerLevel level) {
        rideWithOwnerTick(level);
        EndyEvents.blipTick(level, this);
        // The First Words scene takes over the rest of the tick. Riding and blips above still run
        // every tick.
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
        // Event lines take precedence. Ambient dialogue runs only when no event spoke, and only
        // ambient lines update lastLineAt.
        boolean spoke = EndyEvents.tick(level, this, freedAt, trust, lastLineAt);
        // hushed or quiet means no ambient lines
        if (!spoke && !isQuiet() && !isHushed() && EndyDialogue.tick(level, this, freedAt, trust, lastLineAt, saidLines)) {
            lastLineAt = level.getGameTime();
        }

        long now = level.getGameTime();
        // 0 means unscheduled. The first slot lands 6000 to 11999 ticks out, 5 to 10 minutes at 20
        // ticks a second.
        if (nextKissAt == 0) nextKissAt = now + 6000 + random.nextInt(6000);
        // While the thank-you delay counts down, all kiss logic is skipped. Reaching 0 resets it
        // to -1, meaning no delay.
        if (thankDelay > 0) {
            if (--thankDelay == 0) thankDelay = -1;
            return;
        }
        Player owner = getOwnerPlayer();
        if (kissPlayer == null) {
            // A kiss starts only when she trusts the owner, is close to him and is otherwise free.
            if (now >= nextKissAt && trust >= 75 && owner != null && !owner.isSpectator() && distanceTo(owner) <= 3.0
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
            if (distanceTo(p) > 1.6 && !isSittingPose()) {
                if (++kissApproach > 200) { endKiss(); return; } // cannot reach - give up for a while
                // Re-paths every 10 ticks (approach counts 1, 11, 21, …) rather than every tick.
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
        // The kiss lands 12 ticks after she arrives, and the pose ends 20 ticks later, at 32.
        if (++kissTicks == 12) { // the kiss itself
            EndyEvents.remember(this, "mem_first_kiss");
            EndyEvents.bond(this, "kiss");
            level.playSound(null, getX(), getEyeY(), getZ(), ModSounds.ENDY_KISS,
                    SoundSource.NEUTRAL, 1.0f, 0.95f + random.nextFloat() * 0.1f);
            double mx = (getX() + p.getX()) / 2, mz = (getZ() + p.getZ()) / 2;
            level.sendParticles(ParticleTypes.HEART, mx, p.getEyeY() + 0.3, mz, 5, 0.25, 0.2, 0.25, 0.0);
        }
        if (kissTicks >= 32) endKiss();
    }

    /** She remembers who freed her - for a short while after the deed. */
    public void noteRescuer(Player player) {
        this.rescuer = player.getUUID();
        this.rescuerTime = level().getGameTime();
    }

    /** Leaves captivity: takes a nearby empty boat if she can, otherwise she is freed by the rescuer or nearest player. */
    private void outOfBoat(ServerLevel level) {
        // A boat that takes her ends the method with her still captive. Freeing happens only when
        // no nearby empty boat accepts her.
        for (Entity boat : level.getEntities(this, getBoundingBox().inflate(1.5),
                e -> e instanceof AbstractBoat b && b.isAlive() && b.getPassengers().isEmpty())) {
            if (startRiding(boat, true, true)) {
                return;
            }
        }
        // Captivity ends here even if no player is near enough to take her.
        entityData.set(DATA_CAPTIVE, false);

        Player freer = null;
        // A rescuer counts only within 100 ticks (5 seconds) of the deed and within 32 blocks.
        // Otherwise the nearest player within 8 blocks frees her.
        if (rescuer != null && level.getGameTime() - rescuerTime < 100) { // a recent rescuer gets the credit
            Player p = level.getPlayerByUUID(rescuer);
            if (p != null && p.distanceTo(this) < 32) freer = p;
        }
        if (freer == null) freer = level.getNearestPlayer(this, 8.0);
        // A spectator never becomes her owner.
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
            hairGrowsAt = level.getOverworldClockTime() + 24000L * 3;
            freedAt = level.getOverworldClockTime();
            freedPos = blockPosition();
            quietUntil = freedAt + 24000L * 2;

            EndyEvents.remember(this, "mem_rescue");
            EndyEvents.setActive(freer, this);
            // rescue_again is used only when that situation exists. Otherwise the first-meeting
            // line plays.
            EndyEvents.post(freer, again && Situations.has("rescue_again")
                    ? "rescue_again" : "meet_rescue");
            kissTicks = -1;
            kissApproach = 0;
            if (freer instanceof ServerPlayer sp) {
                award(level, sp, "found_her");
                net.minecraft.server.MinecraftServer srv = level.getServer();
                AdvancementHolder adv = srv.getAdvancements()
                        .get(Identifier.fromNamespaceAndPath("friendlyenderman", "damsel_in_distress"));
                if (adv != null) sp.getAdvancements().award(adv, "freed");
            }
        }
        // Runs whether or not anyone tamed her.
        EndyManager.onEndyFreed(level);
    }
}
