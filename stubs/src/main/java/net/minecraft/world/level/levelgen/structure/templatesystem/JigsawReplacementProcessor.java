// Stand-in for the game's net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor:
// turns jigsaw blocks into what they stand for; the stand-in templates hold no jigsaw blocks, so every other
// block passes unchanged.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class JigsawReplacementProcessor extends StructureProcessor {
    public static final JigsawReplacementProcessor INSTANCE = new JigsawReplacementProcessor();

    private JigsawReplacementProcessor() {
    }

    @Override
    public BlockState processBlock(BlockPos worldPos, BlockState state, StructurePlaceSettings settings) {
        return state;
    }
}
