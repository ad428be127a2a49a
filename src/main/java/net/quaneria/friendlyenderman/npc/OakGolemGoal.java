package net.quaneria.friendlyenderman.npc;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Drives an {@link IronGolem} along its patrol route, or back to its post.
 */
public final class OakGolemGoal extends Goal {

	/**
	 * How far from the post the golem may stray before returning to it.
	 */
	public static final double POST_RANGE = 10.0D;
	/**
	 * How close counts as having reached a waypoint.
	 */
	public static final double REACHED = 2.5D;
	/**
	 * Walking pace along the path.
	 */
	public static final double SPEED = 0.6D;

	private final IronGolem golem;

	/**
	 * -1 means "find the nearest waypoint first".
	 */
	private int waypoint = -1;
	/**
	 * +1 walking out, -1 turning back — used when the route doesn't close on itself.
	 */
	private int step = 1;
	private int stuck;

	public OakGolemGoal(IronGolem golem) {
		this.golem = golem;
		setFlags(EnumSet.of(Goal.Flag.MOVE));
	}

	/**
	 * Index of this golem, or a negative value if it has none.
	 */
	private int index() {
		return Oakhollow.golemIndex(golem);
	}

	/**
	 * Whether it is currently night.
	 */
	private boolean night() {
		return Oakhollow.night(golem.level());
	}

	/**
	 * This golem's duty; "edge" when not on a server level.
	 *
	 * @return the golem's mode, e.g. "loop", "edge" or "centre"
	 */
	private String mode() {
		return golem.level() instanceof ServerLevel sl
				? Oakhollow.golemMode(sl, index()) : "edge";
	}

	/**
	 * Whether it should be walking a route rather than standing its post:
	 * always on "loop", only at night on "edge".
	 */
	private boolean patrolling() {
		String m = mode();
		return m.equals("loop") || (m.equals("edge") && night());
	}

	/**
	 * How far it may range from its post: the golem's own range in "centre"
	 * mode, otherwise {@link #POST_RANGE}.
	 */
	private double postRange() {
		return golem.level() instanceof ServerLevel sl && mode().equals("centre")
				? Oakhollow.golemRange(sl, index()) : POST_RANGE;
	}

	/**
	 * This golem's post, or {@code null} if it has none.
	 */
	private @Nullable BlockPos post() {
		return golem.level() instanceof ServerLevel sl ? Oakhollow.golemPost(sl, index()) : null;
	}

	@Override
	public boolean canUse() {
		// No post or route without an index, and a target takes priority over patrol and post
		// duty.
		if (index() < 0 || golem.getTarget() != null || !(golem.level() instanceof ServerLevel)) {
			return false;
		}
		if (patrolling()) {
			return true;
		}
		// Not patrolling: only worth holding the post if it's actually off it.
		BlockPos post = post();
		double r = postRange();
		// Squared distances to the centre of the post block. With the default range of 10, the
		// golem moves once it is more than 10 blocks away, that is, beyond 100 squared.
		return post != null
				&& golem.distanceToSqr(post.getX() + 0.5D, post.getY(), post.getZ() + 0.5D)
						> r * r;
	}

	@Override
	public boolean canContinueToUse() {
		// Re-checked every time, so post duty stops as soon as the golem is back inside its range.
		return canUse();
	}

	@Override
	public void start() {
		// Resuming picks the nearest waypoint again instead of the one it was heading to. The
		// walking direction in step is kept.
		waypoint = -1;
		stuck = 0;
	}

	@Override
	public void stop() {
		golem.getNavigation().stop();
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return false;
	}

	@Override
	public void tick() {
		if (!(golem.level() instanceof ServerLevel level)) {
			return;
		}

		BlockPos goal;
		if (patrolling()) {
			boolean loop = mode().equals("loop");
			List<BlockPos> route = Oakhollow.golemRoute(level, index());
			if (route.isEmpty()) {
				return;
			}
			if (waypoint < 0) {
				// Picks the waypoint closest to the golem's current position.
				int best = 0;
				for (int i = 1; i < route.size(); i++) {
					if (golem.distanceToSqr(Vec3.atCenterOf(route.get(i)))
							< golem.distanceToSqr(Vec3.atCenterOf(route.get(best)))) {
						best = i;
					}
				}
				waypoint = best;
			}
			goal = route.get(waypoint);
			// Reached means within 2.5 blocks, which is 6.25 squared. It also moves on after about
			// 100 calls without arriving, so an unreachable waypoint is skipped.
			if (golem.distanceToSqr(goal.getX() + 0.5D, goal.getY(), goal.getZ() + 0.5D)
					< REACHED * REACHED || stuck > 200) {
				if (loop) {
					// A closed loop wraps around; with four waypoints, 3 goes to 0.
					waypoint = (waypoint + 1) % route.size();
				} else {
					// An open route: walk it out and back, never fall off an end.
					if (waypoint + step < 0 || waypoint + step >= route.size()) {
						step = -step;
					}
					waypoint = Math.max(0, Math.min(route.size() - 1, waypoint + step));
				}
				stuck = 0;
				goal = route.get(waypoint);
			}
		} else {
			goal = post();
			if (goal == null) {
				return;
			}
		}

		// Grows by 2 per call; the reset after a waypoint change starts the count again.
		stuck += 2;
		// Re-issues the path when navigation finishes, and also every 40 ticks of golem age while
		// it is still walking.
		if (golem.getNavigation().isDone() || golem.tickCount % 40 == 0) {
			golem.getNavigation().moveTo(goal.getX() + 0.5D, goal.getY(), goal.getZ() + 0.5D, SPEED);
		}
	}
}
