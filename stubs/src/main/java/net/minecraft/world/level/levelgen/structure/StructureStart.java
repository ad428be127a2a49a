// Stand-in for the game's net.minecraft.world.level.levelgen.structure.StructureStart: one generated structure,
// its chunk and pieces.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.jspecify.annotations.Nullable;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), List.of());

    private final @Nullable Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = pieces;
    }

    public @Nullable Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    public BoundingBox getBoundingBox() {
        BoundingBox box = pieces.getFirst().getBoundingBox();
        for (StructurePiece piece : pieces) box = box.encapsulate(piece.getBoundingBox());
        return box;
    }

    /** Places every piece's part inside the area (one chunk column). */
    public void placeInChunk(Level level, StructureManager structureManager, ChunkGenerator generator,
                             RandomSource random, BoundingBox area, ChunkPos chunk) {
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(area)) {
                // The pivot passed is the chunk's world position, where the game passes the first
                // piece's box centre at its bottom; no after-place step follows the pieces here.
                piece.postProcess(level, random, area, chunk.getWorldPosition());
            }
        }
    }
}
