// Stand-in for the game's net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor: changes
// a template's block as it is placed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public abstract class StructureProcessor {
    /** The state to place at the world position, or null to place nothing there. */
    public abstract @Nullable BlockState processBlock(BlockPos worldPos, BlockState state, StructurePlaceSettings settings);
}
