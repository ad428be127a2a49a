// Stand-in for the game's net.minecraft.world.level.block.TallFlowerBlock: a two-block-tall flower.
package net.minecraft.world.level.block;

public class TallFlowerBlock extends Block {
    public TallFlowerBlock(Properties properties) {
        super(properties.noCollision());
    }
}
