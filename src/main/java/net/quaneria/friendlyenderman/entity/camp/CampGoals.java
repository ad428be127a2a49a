package net.quaneria.friendlyenderman.entity.camp;

import java.util.EnumSet;
import java.util.List;

import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/** Goals layered over a camp's ordinary pillagers. */
public final class CampGoals {

	private CampGoals() {}

	/** Melee attack for tagged camp guards, used only while they aren't holding a crossbow. */
	public static final class Melee extends MeleeAttackGoal {
		private final Pillager guard;

		public Melee(Pillager guard) {
			super(guard, 1.0, false);
			this.guard = guard;
		}

		private boolean melee() {
			return guard.entityTags().contains("friendlyenderman.camp_guard")
					&& !guard.getMainHandItem().is(Items.CROSSBOW);
		}

		@Override
		public boolean canUse() {
			return melee() && super.canUse();
		}

		@Override
		public boolean canContinueToUse() {
			// This is checked while running too, so a guard that picks up a crossbow or loses the
			// tag leaves melee mid-fight.
			return melee() && super.canContinueToUse();
		}
	}

	/**
	 * A taunter guard walks over to a captive friend nearby and pokes it.
	 */
	public static final class Taunt extends Goal {
		public static final int MIN_WAIT = 300; // ticks between taunts
		public static final int MORE_WAIT = 400; // plus up to this much jitter
		public static final double REACH = 2.6;
		public static final double SEARCH = 16.0;
		public static final int GIVE_UP = 200; // ticks allowed for the walk

		private final Pillager guard;
		private int nextAt; // guard's tickCount at which it may next look for a captive
		private int startedAt; // when this walk began, `tickCount`
		private @Nullable FEnderman endy;

		public Taunt(Pillager guard) {
			this.guard = guard;
			setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
		}

		@Override
		public boolean canUse() {
			if (!guard.entityTags().contains("friendlyenderman.camp_taunter") || guard.getTarget() != null
					|| guard.tickCount < nextAt) {
				return false;
			}
			// A `nextAt` of 0 means no cooldown has been set yet, so a fresh guard waits one full
			// pause before its first search instead of taunting at once.
			if (nextAt == 0) { // first check: only start the clock
				nextAt = guard.tickCount + pause();
				return false;
			}
			List<FEnderman> found = guard.level().getEntitiesOfClass(FEnderman.class,
					guard.getBoundingBox().inflate(SEARCH), FEnderman::isCaptive);
			// This takes the first match the level returns, which is not necessarily the nearest
			// captive.
			endy = found.isEmpty() ? null : found.getFirst();
			if (endy == null) {
				nextAt = guard.tickCount + pause(); // nobody to poke here: rest before looking again
			}
			return endy != null;
		}

		private int pause() {
			// `nextInt(400)` gives 0 to 399, so a pause is 300 to 699 ticks.
			return MIN_WAIT + guard.getRandom().nextInt(MORE_WAIT);
		}

		@Override
		public boolean canContinueToUse() {
			// `GIVE_UP` caps the walk at 200 ticks even if the captive can never be reached.
			return endy != null && endy.isAlive() && endy.isCaptive() && guard.getTarget() == null
					&& guard.tickCount - startedAt < GIVE_UP;
		}

		@Override
		public void start() {
			startedAt = guard.tickCount;
			if (endy != null) {
				guard.getNavigation().moveTo(endy, 0.7);
			}
		}

		@Override
		public void stop() {
			guard.getNavigation().stop();
			endy = null;
			// Success, timeout, a new target or a lost captive all end here, so each one restarts
			// the same cooldown.
			nextAt = guard.tickCount + pause();
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			return true;
		}

		@Override
		public void tick() {
			FEnderman her = endy;
			if (her == null) {
				return;
			}
			guard.getLookControl().setLookAt(her, 30.0F, 30.0F);
			if (guard.distanceTo(her) > REACH) {
				// It only repaths once the last path is done, so a moving captive doesn't reset
				// the path every tick.
				if (guard.getNavigation().isDone()) {
					guard.getNavigation().moveTo(her, 0.7); // repath in case she drifted
				}
				return;
			}
			guard.getNavigation().stop();
			guard.swing(InteractionHand.MAIN_HAND, true); // the bonk
			guard.playSound(SoundEvents.PILLAGER_CELEBRATE, 1.0F, 0.9F + guard.getRandom().nextFloat() * 0.2F);
			her.onPoked(guard);
			CampStory.onPoke(guard);
			// Clearing the captive ends the goal at the next check, so `stop()` runs and starts
			// the cooldown; one walk gives at most one poke.
			endy = null;
		}
	}

	/** Guards stand down while the camp is calm and target nobody. */
	public static final class Calm extends Goal {
		private final Pillager guard;

		public Calm(Pillager guard) {
			this.guard = guard;
			setFlags(EnumSet.of(Flag.TARGET));
		}

		@Override
		public boolean canUse() {
			return CampStory.calm(guard);
		}

		@Override
		public void start() {
			guard.setTarget(null);
		}

		/**
		 * `Goal`'s default `canContinueToUse` repeats `canUse`, so this keeps running while the
		 * camp is calm and wipes any target another goal sets.
		 */
		@Override
		public void tick() {
			if (guard.getTarget() != null) {
				guard.setTarget(null);
			}
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			return true;
		}
	}

	/** While watching, guards stand where they are and look at the nearest player. */
	public static final class Watch extends Goal {
		private final Pillager guard;

		public Watch(Pillager guard) {
			this.guard = guard;
			setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
		}

		@Override
		public boolean canUse() {
			return CampStory.watching(guard);
		}

		@Override
		public void start() {
			guard.getNavigation().stop();
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			return true;
		}

		@Override
		public void tick() {
			// Navigation is stopped every tick, not only in `start`, so a path started elsewhere
			// can't move the guard while it watches.
			guard.getNavigation().stop();
			int s = CampStory.state(guard);
			if (s == CampStory.FINAL || s == CampStory.KILLABLE) {
				return; // these states leave the look alone
			}
			Player p = guard.level().getNearestPlayer(guard, 32.0);
			if (p != null) {
				guard.getLookControl().setLookAt(p, 30.0F, 30.0F);
			}
		}
	}
}
