// Stand-in for the game's net.minecraft.world.level.block.FallingBlock: a block that falls when unsupported.
package net.minecraft.world.level.block;

public class FallingBlock extends Block {
    public FallingBlock(Properties properties) {
        super(properties);
    }
}
