package net.quaneria.friendlyenderman.entity.custom;

import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;

/**
 * A vanilla random stroll with one rule on top: a tame Enderer only wanders
 * in WANDER mode or while resentful, and never while sheltering, staying or
 * wanting to look at its owner.
 */
public class EndererStrollGoal extends WaterAvoidingRandomStrollGoal {
    private final FEnderman enderer;

    public EndererStrollGoal(final FEnderman enderer) {
        // A probability of 0 means the stroll always picks a land target, never a water one.
        super(enderer, 1.0D, 0.0F);
        this.enderer = enderer;
    }

    /** A tame Enderer may wander only when it was told to (or is resentful). */
    private boolean allowed() {
        // Untamed Enderers may always stroll, except while sheltering or staying.
        return (!this.enderer.isTame()
                || this.enderer.getMode() == FEnderman.Mode.WANDER
                || this.enderer.isResentful())
                && !this.enderer.isSheltering()
                && !this.enderer.isStaying();
    }

    @Override
    public boolean canUse() {
        return this.allowed() && !this.enderer.wantsToLookAtOwner() && super.canUse();
    }

    @Override
    public boolean canContinueToUse() {
        // Checked again while running, so a mode change or sheltering ends a stroll partway.
        return this.allowed() && !this.enderer.wantsToLookAtOwner() && super.canContinueToUse();
    }
}
