// Stand-in for the game's net.minecraft.world.level.block.StainedGlassPaneBlock: a stained glass pane.
package net.minecraft.world.level.block;

public class StainedGlassPaneBlock extends Block {
    public StainedGlassPaneBlock(Properties properties) {
        super(properties.noOcclusion());
    }
}
