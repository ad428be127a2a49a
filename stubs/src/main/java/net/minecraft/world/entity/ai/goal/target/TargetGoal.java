// Stand-in for the game's net.minecraft.world.entity.ai.goal.target.TargetGoal: a TARGET goal that
// keeps its mob's target while it lives and stays in range.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * With mustSee, it drops the target as soon as sight is lost, while the game allows a short unseen
 * grace time.
 */
public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected final boolean mustSee;

    public TargetGoal(Mob mob, boolean mustSee) {
        this.mob = mob;
        this.mustSee = mustSee;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    protected double getFollowDistance() {
        return mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive()) return false;
        double range = getFollowDistance();
        if (mob.distanceToSqr(target) > range * range) return false;
        return !mustSee || mob.hasLineOfSight(target);
    }

    @Override
    public void stop() {
        mob.setTarget(null);
    }
}
