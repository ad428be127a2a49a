// Stand-in for the game's net.minecraft.world.entity.ai.targeting.TargetingConditions: only the
// Selector test target goals take.
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Only Selector; no range or sight checks.
 */
public final class TargetingConditions {
    private TargetingConditions() {
    }

    @FunctionalInterface
    public interface Selector {
        boolean test(LivingEntity target, ServerLevel level);
    }
}
