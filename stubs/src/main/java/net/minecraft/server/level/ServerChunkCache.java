// Stand-in for the game's net.minecraft.server.level.ServerChunkCache: a server level's chunk source; the
// generator and random state are a flat one at sea level unless the host sets others; every chunk counts as loaded.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

import org.jspecify.annotations.Nullable;

public class ServerChunkCache {
    private final ServerLevel level;
    private ChunkGenerator generator;
    private RandomState randomState;

    public ServerChunkCache(ServerLevel level, long seed) {
        this.level = level;
        this.generator = new ChunkGenerator(level.getSeaLevel(), level.getSeaLevel());
        this.randomState = new RandomState(seed);
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    /**
     * Never null here, and a new chunk on every call, unlike the game, which gives null for a
     * chunk that is not loaded.
     */
    public @Nullable LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return new LevelChunk(level, new ChunkPos(chunkX, chunkZ));
    }
}
