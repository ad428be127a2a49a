// Stand-in for the game's net.minecraft.world.level.chunk.ChunkGenerator: a flat generator (ground at a fixed
// height, a sea level) and the nearest generated structure of a set.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jspecify.annotations.Nullable;

public class ChunkGenerator {
    private final int groundHeight;
    private final int seaLevel;

    public ChunkGenerator(int groundHeight, int seaLevel) {
        this.groundHeight = groundHeight;
        this.seaLevel = seaLevel;
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    /** The height generation gives a column: the ground, or the sea's surface for the surface heightmaps. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelReader level, RandomState random) {
        boolean floor = type == Heightmap.Types.OCEAN_FLOOR_WG || type == Heightmap.Types.OCEAN_FLOOR;
        return floor ? groundHeight : Math.max(groundHeight, seaLevel);
    }

    /** The generated start nearest to the position, of a structure in the set, within the radius in chunks. */
    public @Nullable Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level,
            HolderSet<Structure> structures, BlockPos pos, int radius, boolean skipKnownStructures) {
        // skipKnownStructures is ignored here; when it is true the game skips starts an earlier
        // search already referenced and marks each one it returns.
        Pair<BlockPos, Holder<Structure>> best = null;
        double bestDist = Double.MAX_VALUE;
        int cx = SectionPos.blockToSectionCoord(pos.getX());
        int cz = SectionPos.blockToSectionCoord(pos.getZ());
        for (Holder<Structure> holder : structures) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    SectionPos section = SectionPos.of(new BlockPos((cx + dx) << 4, pos.getY(), (cz + dz) << 4));
                    for (StructureStart start : level.structureManager().startsForStructure(section, holder.value())) {
                        BlockPos at = start.getChunkPos().getWorldPosition().atY(pos.getY());
                        double d = at.distSqr(pos);
                        if (d < bestDist) {
                            bestDist = d;
                            best = Pair.of(at, level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                                    .wrapAsHolder(holder.value()));
                        }
                    }
                }
            }
        }
        return best;
    }
}
