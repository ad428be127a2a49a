// Stand-in for the game's net.minecraft.world.level.StructureManager: the structures generated in a level (the
// host adds them) and which of them are at a place.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final Level level;
    private final List<StructureStart> starts = new ArrayList<>();

    public StructureManager(Level level) {
        this.level = level;
    }

    public void addStart(StructureStart start) {
        starts.add(start);
    }

    /** The starts of that structure whose box reaches into the section's chunk column. */
    public List<StructureStart> startsForStructure(SectionPos section, Structure structure) {
        // The game reads the chunk's stored structure references here, while this stub tests every
        // added start's box against the column instead.
        BoundingBox column = new BoundingBox(section.x() << 4, level.getMinY(), section.z() << 4,
                (section.x() << 4) + 15, level.getMaxY(), (section.z() << 4) + 15);
        List<StructureStart> out = new ArrayList<>();
        for (StructureStart start : starts) {
            if (start.getStructure() == structure && start.isValid() && start.getBoundingBox().intersects(column)) {
                out.add(start);
            }
        }
        return out;
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> predicate) {
        // Unlike the game, this scans every added start, not only those referenced by pos's chunk,
        // and does not skip invalid ones.
        for (StructureStart start : starts) {
            if (start.getStructure() == null || !predicate.test(holder(start.getStructure()))) continue;
            for (StructurePiece piece : start.getPieces()) {
                if (piece.getBoundingBox().isInside(pos)) return start;
            }
        }
        return StructureStart.INVALID_START;
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
        return getStructureWithPieceAt(pos, h -> h.is(tag));
    }

    private Holder<Structure> holder(Structure structure) {
        return level.registryAccess().lookupOrThrow(Registries.STRUCTURE).wrapAsHolder(structure);
    }
}
