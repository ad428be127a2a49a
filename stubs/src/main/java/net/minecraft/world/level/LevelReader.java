// Stand-in for the game's net.minecraft.world.level.LevelReader: a readable world with heights.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    int getMinY();

    int getMaxY();

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }
}
