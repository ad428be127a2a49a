// Stand-in for the game's net.minecraft.world.level.block.SaplingBlock: a sapling.
package net.minecraft.world.level.block;

public class SaplingBlock extends Block {
    public SaplingBlock(Properties properties) {
        super(properties.noCollision());
    }
}
