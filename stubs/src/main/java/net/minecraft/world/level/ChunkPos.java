// Stand-in for the game's net.minecraft.world.level.ChunkPos: a 16x16 column of the world.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static long pack(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    public long pack() {
        return pack(x, z);
    }

    public BlockPos getWorldPosition() {
        return new BlockPos(x << 4, 0, z << 4);
    }
}
