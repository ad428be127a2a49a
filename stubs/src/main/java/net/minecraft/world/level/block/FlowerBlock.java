// Stand-in for the game's net.minecraft.world.level.block.FlowerBlock: a small flower.
package net.minecraft.world.level.block;

public class FlowerBlock extends Block {
    public FlowerBlock(Properties properties) {
        super(properties.noCollision());
    }
}
