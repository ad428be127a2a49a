/*
 * Moves an enderman toward its family leader when they drift apart. canUse looks the leader up at
 * most once per ten calls and starts when she is past 8 blocks away. Following continues until she
 * is within 4 blocks, the leader dies, she gets a target or she starts courting. tick repaths on
 * an interval and hands off to FamilyManager.landNear when the leader is more than 24 blocks away.
 */
package net.quaneria.friendlyenderman.entity.custom;

import java.util.EnumSet;

import net.quaneria.friendlyenderman.entity.CourtshipManager;
import net.quaneria.friendlyenderman.entity.FamilyManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.EnderMan;

import org.jspecify.annotations.Nullable;

/** Keeps an enderman close to its family leader. */
public class FollowMateGoal extends Goal {
    private final EnderMan self;
    private @Nullable EnderMan leader;
    private int cooldown;
    private int repath;

    public FollowMateGoal(EnderMan self) {
        this.self = self;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // cooldown is decremented before the other checks run, so the leader lookup happens at
        // most every tenth call.
        if (--cooldown > 0 || self.getTarget() != null || CourtshipManager.isCourting(self) || !(self.level() instanceof ServerLevel sl))
            return false;

        cooldown = 10;
        leader = FamilyManager.leaderOf(sl, self);

        return leader != null && self.distanceTo(leader) > 8;
    }

    @Override
    public boolean canContinueToUse() {
        return leader != null && leader.isAlive() && self.getTarget() == null && !CourtshipManager.isCourting(self)
                && self.distanceTo(leader) > 4;
    }

    @Override
    public void start() {
        // Starting at zero makes the first tick's --repath fall to -1, so she paths at once.
        repath = 0;
    }

    @Override
    public void stop() {
        leader = null;
        self.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (leader == null || --repath > 0)
            return;

        repath = adjustedTickDelay(10);

        // too far away: land her near the leader rather than walking
        if (self.distanceTo(leader) > 24 && self.level() instanceof ServerLevel sl) {
            FamilyManager.landNear(sl, self, leader);
            return;
        }

        self.getNavigation().moveTo(leader, 1.0);
    }
}
