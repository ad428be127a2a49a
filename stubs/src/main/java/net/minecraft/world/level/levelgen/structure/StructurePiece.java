// Stand-in for the game's net.minecraft.world.level.levelgen.structure.StructurePiece: one part of a structure,
// with its box.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

public abstract class StructurePiece {
    protected BoundingBox boundingBox;

    protected StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /** Places the part of this piece that lies inside the area. */
    public abstract void postProcess(Level level, RandomSource random, BoundingBox area, BlockPos pivot);
}
