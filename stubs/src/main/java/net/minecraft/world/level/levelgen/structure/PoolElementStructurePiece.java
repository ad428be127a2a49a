// Stand-in for the game's net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece: a template
// placed at a position with a rotation.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class PoolElementStructurePiece extends StructurePiece {
    private final StructureTemplate template;
    private final BlockPos position;
    private final Rotation rotation;

    public PoolElementStructurePiece(StructureTemplate template, BlockPos position, Rotation rotation) {
        super(template.getBoundingBox(new StructurePlaceSettings().setRotation(rotation), position));
        this.template = template;
        this.position = position;
        this.rotation = rotation;
    }

    public BlockPos getPosition() {
        return position;
    }

    public Rotation getRotation() {
        return rotation;
    }

    @Override
    public void postProcess(Level level, RandomSource random, BoundingBox area, BlockPos pivot) {
        // Ignores the pivot and places the template with only the rotation and area, not through a
        // pool element and its processors.
        template.placeInWorld(level, position, position,
                new StructurePlaceSettings().setRotation(rotation).setBoundingBox(area), random, 2);
    }
}
