package net.quaneria.friendlyenderman.entity.custom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.BabyPlay;
import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.quaneria.friendlyenderman.entity.EndyManager;
import net.quaneria.friendlyenderman.entity.MateData;
import net.quaneria.friendlyenderman.entity.ModEntities;
import net.quaneria.friendlyenderman.entity.NitwitData;
import net.quaneria.friendlyenderman.entity.Sleep;
import net.quaneria.friendlyenderman.entity.Traits;
import net.quaneria.friendlyenderman.entity.WildReactManager;
import net.quaneria.friendlyenderman.mixin.EndermanAccessor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.TagValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A tameable Enderman.
 */
public class FEnderman extends EnderMan {

	private static final EntityDataAccessor<Boolean> DATA_FLOWER_LEFT =
			SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> DATA_NITWIT =
			SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

	private @Nullable java.util.UUID mother;

	private int runToMotherTicks;


	private boolean escaping;

	private int flowerCooldown;

	private int holdTicks;

	private boolean flowerShown;


	private boolean sheltering;

	/** Shade the mob is heading to. */
	private @Nullable BlockPos shadeSpot;

	/** Game time before which no new shade search is tried. */
	private long shadeRetryAt;

	/** The running search for rain shelter, or null. */
	private @Nullable ShelterSearch shelterSearch;

	/** Ticks until the drown hurt sound may play again. */
	private int rainSoundCooldown;

	private @Nullable java.util.UUID father;

	private boolean adopted;


	private int flowerStage;

	private int flowerStageTicks;

	private boolean fleeZombie;


	private int heartTimer;

	/** The entity a baby flees from. */
	private @org.jspecify.annotations.Nullable LivingEntity fleeFrom;


	private int fleeTicks;

	private boolean furious;


	private @org.jspecify.annotations.Nullable UUID slapTarget;

	private @Nullable UUID owner;

	/** Command mode of a tamed one. Default is SIT. */
	public enum Mode {
		SIT("sit"),
		FOLLOW("follow"),
		WANDER("wander"),
		GUARD("guard");

		public final String key;

		Mode(String key) {
			this.key = key;
		}

		/**
		 * Unknown keys fall back to SIT.
		 */
		static Mode byName(String key) {
			for (Mode m : values()) {
				if (m.key.equals(key)) {
					return m;
				}
			}
			return SIT;
		}
	}

	private Mode mode = Mode.SIT;

	/**
	 * State of a search for rain shelter around a starting point.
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

	/**
	 * How a trust loss came about.
	 */
	public enum Loss {
		ACCIDENT,
		NORMAL,
		BETRAYAL
	}


	private int trust;

	/**
	 * A stranger who hit this one, and the game time until which it may be targeted.
	 */
	private @Nullable UUID strangerHitter;
	private long strangerFightUntil;

	/**
	 * Starting far in the past keeps the 100-tick windows closed until a real event happens.
	 */
	private long lastOwnerHitTime = -1000L;

	private long lastHazardTime = -1000L;

	/** Game time of the last accidental trust loss. */
	private long lastAccidentTime = -1000L;

	private int angryLookTicks;


	/**
	 * Negative means no goodbye is running. Owner hits only cost trust while it is negative.
	 */
	private int goodbyeTicks = -1;

	/** Tick count of the last teleport. */
	private int lastTeleportTick;

	/** An enderman a tamed one may still target. */
	private @org.jspecify.annotations.Nullable UUID defendAgainst;

	private boolean noTeleport;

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

	public void onFlowerPicked() {
		if (this.level() instanceof ServerLevel sl && !isTame()) {
			WildReactManager.react(sl, this, "baby_picks_flower", null);
		}
		this.entityData.set(DATA_FLOWER_LEFT, this.random.nextBoolean());
		// A flower counts as already shown only for an adopted wild baby, which starts at stage 4.
		this.flowerShown = this.adopted && !isTame();
		this.flowerStage = this.flowerShown ? 4 : 0;
		this.flowerStageTicks = 0;
		this.heartTimer = 0;
	}

	public boolean isHoldingFlower() {
		return isBabyEnderman() && this.getCarriedBlock() != null;
	}


	public boolean isBringingFlower() {
		return isHoldingFlower() && !this.flowerShown;
	}


	public int getFlowerStage() {
		// Reads 0 whenever no flower is held.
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


	public boolean canBeMother() {
		return isFemale() && !isBabyEnderman() && !isNitwit() && isAlive();
	}

	public static boolean isNitwitMother(final Entity entity) {
		return entity instanceof EnderMan e
				&& !(entity instanceof net.quaneria.friendlyenderman.entity.custom.FEnderman)
				&& e.isAlive()
				&& e.entityTags().contains("friendlyenderman.nitwit")
				&& net.quaneria.friendlyenderman.entity.NitwitData.isFemale(e);
	}


	private boolean isMotherKind(final Entity entity) {
		return isNitwit() ? isNitwitMother(entity)
				: entity instanceof net.quaneria.friendlyenderman.entity.custom.FEnderman f && f.canBeMother();
	}


	public @Nullable EnderMan findMother() {
		if (this.mother != null) {
			// 256.0 is 16 blocks squared. A mother farther away counts as not found.
			if (this.level().getEntity(this.mother) instanceof EnderMan m
					&& (isMotherKind(m) && m.distanceToSqr(this) <= 256.0)) {
				return m;
			}
			// Cleared only when the mother is loaded but dead or no longer fit. An unloaded or
			// distant mother stays remembered and the call returns null.
			if (this.mother != null && this.level().getEntity(this.mother) instanceof EnderMan m
					&& (!m.isAlive() || !isMotherKind(m))) {
				this.mother = null;
			}
			return null;
		}
		// The father stands in only when no mother is remembered, under the same 16-block limit.
		if (this.father != null && this.level().getEntity(this.father) instanceof EnderMan ed
				&& ed.isAlive()) {
			return ed.distanceToSqr(this) <= 256.0 ? ed : null;
		}
		// Tamed babies don't adopt a new mother.
		if (isTame()) {
			return null;
		}
		// The closest fitting candidate within 16 blocks is adopted. This marks the baby adopted
		// and takes the mother's mate as father.
		EnderMan nearest = this.level()
				.getEntitiesOfClass(EnderMan.class, this.getBoundingBox().inflate(16.0), this::isMotherKind)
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

	public boolean isWaitingForMother() {
		// findMother is last because it can clear or adopt a mother. The earlier checks keep it
		// from running when they already fail.
		return isBabyEnderman()
				&& this.mother != null
				&& (!isTame() || this.mode == Mode.WANDER)
				&& !isNitwit()
				&& !BabyPlay.busy(this)
				&& findMother() == null;
	}


	public boolean listensToOwnerOnly() {
		return isTame() && this.mode != Mode.WANDER;
	}

	private List<? extends FEnderman> tamedBabies(final ServerLevel level) {
		final UUID me = this.getUUID();
		return level.getEntities(ModEntities.FENDERMAN,
				(Predicate<FEnderman>) b -> b.isBabyEnderman() && b.isAlive() && b.isTame()
						&& me.equals(b.mother));
	}

	/**
	 * Teleports next to the first of its babies that strayed more than 16 blocks away.
	 */
	private void fetchLostBabies(final ServerLevel level) {
		final UUID me = this.getUUID();
		for (FEnderman baby : level.getEntities(ModEntities.FENDERMAN, (Predicate<FEnderman>) b ->
				b.isBabyEnderman() && b.isAlive()
						&& me.equals(b.mother) && !BabyPlay.busy(b))) {
			// A tame mother fetches a tame child currently in a following mode.
			boolean fetched = false;
			if (baby.isTame()) {
				// A tamed baby is fetched only by a tamed, non-leaving mother that is not
				// following, and only when the baby is in FOLLOW.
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
					// Up to 8 tries at a spot within 2 blocks of the baby on each axis, one block
					// above it.
					double x = baby.getX() + (this.random.nextDouble() * 4.0 - 2.0);
					double z = baby.getZ() + (this.random.nextDouble() * 4.0 - 2.0);
					if (teleport(x, baby.getY() + 1.0, z)) {
						break;
					}
				}
				// Only the first stray baby is handled per call, whether or not a teleport worked.
				return;
			}
		}
	}


	public boolean isCrouching() {
		return false;
	}

	@Override
	public void remove(final Entity.RemovalReason reason) {
		FirstWordsScene.abort(this);
		if (reason.shouldDestroy() && isEndy() && this.level() instanceof ServerLevel endyLevel) {
			// Trust kept after removal: at -100 or below it resets to -25, otherwise it drops by 5
			// but not under -99. For example, 40 gives 35, -97 gives -99 and -120 gives -25.
			final int remember = this.trust <= -100 ? -25 : Math.max(-99, this.trust - 5);
			// A killed owned one is saved whole; any other removal only leaves the remembered trust.
			if (reason == Entity.RemovalReason.KILLED && owner != null && !isCaptive()) {
				TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
						endyLevel.registryAccess());
				this.saveWithoutId(out);
				EndyManager.onEndyDied(endyLevel, this, owner, remember, out.buildResult());
			} else {
				EndyManager.onEndyGone(endyLevel, this, owner, remember);
			}
		}
		if (reason.shouldDestroy() && isFemale() && !isBabyEnderman()
				&& this.level() instanceof ServerLevel level) {
			final UUID me = this.getUUID();
			for (FEnderman baby : level.getEntities(ModEntities.FENDERMAN,
					(Predicate<FEnderman>) b -> me.equals(b.mother))) {
				// Clearing the link lets an untamed orphan adopt a new mother later.
				baby.mother = null; // orphaned
			}
		}
		// Cleanup runs before the entity is actually removed.
		super.remove(reason);
	}


	@Override
	public void setTarget(@Nullable LivingEntity target) {
		// The checks run in order. A baby or captive never targets, and a calm one still targets
		// its slap target.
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

		// Parsed as (wild adult) or escaping. A tamed or baby one never teleports on its own, only
		// while escaping damage.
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
					this.shadeRetryAt = sunLevel.getGameTime() + 200;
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
			stepShelterSearch(level);
			// Finding shelter counts as a teleport and skips the vanilla one. If the search found
			// nothing yet, the vanilla random teleport still runs.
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
		// Only a mother that really moved brings along babies that are untamed or in FOLLOW.
		if (moved && canBeMother() && this.level() instanceof ServerLevel level) {
			final UUID me = this.getUUID();
			for (FEnderman baby : level.getEntities(ModEntities.FENDERMAN, (Predicate<FEnderman>) b ->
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
		// A busy baby won't path over drops higher than one block.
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
			// Up to 8 tries within 1 block of mum at her height, using the first spot without
			// collision. Otherwise it lands on mum's exact position.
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
		// With protection on, owner hits do nothing unless the damage is a generic kill.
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
			if (this.rainSoundCooldown <= 0) {
				// Plays the hurt sound at most once every 20 ticks.
				this.rainSoundCooldown = 20;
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
			// A direct hit during a fight is excused as an accident. Any other direct hit goes
			// through ownerHit.
			if (source.getDirectEntity() == hitter && isFightAccident(level, hitter)) {
				if (isEndy()) EndyEvents.post(hitter, "hit_in_fight", 200);
			} else if (source.getDirectEntity() == hitter) {
				ownerHit(level, hitter);
			} else if (!inFight(level, hitter) && level.getGameTime() - this.lastAccidentTime > 20) {
				this.lastAccidentTime = level.getGameTime();
				loseTrust(0.5f, Loss.ACCIDENT);
			}
		}
		// Hazard damage shortly after an owner hit costs some trust.
		if (isTame() && !isBabyEnderman()
				&& level.getGameTime() - this.lastOwnerHitTime <= 100
				&& level.getGameTime() - this.lastHazardTime > 100
				&& (source.is(DamageTypes.LAVA) || source.is(DamageTypes.IN_FIRE)
				|| source.is(DamageTypes.ON_FIRE) || source.is(DamageTypes.FALL)
				|| source.is(DamageTypes.DROWN))) {
			this.lastHazardTime = level.getGameTime();
			loseTrust(1.5f, Loss.ACCIDENT);
		}
		float healthBefore = getHealth();
		// The flag is set only while vanilla handles the damage, so a teleport triggered by that
		// hit is let through teleport(). The finally block clears it even if the call throws.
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
				&& owner.distanceTo(this) <= 16
				&& (owner.getLastHurtMob() != attacker
				|| owner.tickCount - owner.getLastHurtMobTimestamp() >= 200)) {
			loseTrust(1.0f, Loss.ACCIDENT);
		}
		// A hurt baby flees and calls its mother and nearby adults.
		if (hurt && isBabyEnderman() && source.getEntity() instanceof LivingEntity attacker
				&& attacker != this && !(attacker instanceof EnderMan)) {
			this.fleeFrom = attacker;
			this.fleeTicks = 100;
			fleeZombie = attacker instanceof Zombie;
			// findMother may adopt a mother here as a side effect.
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
		for (EnderMan adult : level.getEntitiesOfClass(EnderMan.class, this.getBoundingBox().inflate(16.0),
				e -> e != this && e.isAlive() && e != attacker)) {
			// The father doesn't turn on the owner of a tamed baby.
			if (isTame() && isOwnedBy(attacker) && adult.getUUID().equals(this.father)) {
				continue;
			}
			if (adult instanceof FEnderman v) {
				// Tamed ones and babies don't answer the call.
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
				// Trust of 100 or more overlooks the owner hitting a tamed baby.
				if (this.trust >= 100) {
					return;
				}
				loseFixed(2.5f);
				if (isLeaving()) {
					return;
				}
				this.playSound(SoundEvents.ENDERMAN_SCREAM, 1.5f, 1.0f);
				this.angryLookTicks = 60;
				// The retaliation grows with distrust. A trusting mother only screams.
				final float damage = isDistrustful() ? 4.0f : isWary() ? 2.0f : 0.0f;
				if (damage > 0) {
					hitOwnerNow(level, owner, damage);
				}
			} else {
				if (this.trust < 100 && shownTrust() > -74f) {
					// The loss is capped at the gap above -74. For example, shown trust -73.8
					// loses only 0.2.
					loseFixed(Math.min(0.5f, shownTrust() - -74f));
				}
				hitOwnerNow(level, owner, 2.0f);
			}
			return;
		}
		// A wild baby hit by a player earns the player a slap rather than a fight.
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
			// 9 is 3 blocks squared.
			if (distanceToSqr(owner) > 9) {
			teleportToOwner(owner);
		}
		getLookControl().setLookAt(owner);
		owner.hurtServer(level, damageSources().mobAttack(this), damage);
		this.playSound(SoundEvents.ENDERMAN_SCREAM, 1.5f, 1.0f);
		this.angryLookTicks = 60;

	}

	/** The entity a baby is fleeing from, or null. */
	public @Nullable LivingEntity getFleeFrom() {
		// Null once the flee time has run out.
		return this.fleeTicks > 0 ? this.fleeFrom : null;
	}

}
