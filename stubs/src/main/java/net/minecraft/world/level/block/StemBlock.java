// Stand-in for the game's net.minecraft.world.level.block.StemBlock: a melon or pumpkin stem.
package net.minecraft.world.level.block;

public class StemBlock extends Block {
    public StemBlock(Properties properties) {
        super(properties.noCollision());
    }
}
