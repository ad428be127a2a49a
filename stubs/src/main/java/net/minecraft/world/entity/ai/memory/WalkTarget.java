// Stand-in for the game's net.minecraft.world.entity.ai.memory.WalkTarget: where a brain-driven
// mob should walk, how fast and how close.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;

public record WalkTarget(BlockPos target, float speedModifier, int closeEnoughDist) {
}
