// Stand-in for the game's net.minecraft.world.level.block.ConcretePowderBlock: concrete powder.
package net.minecraft.world.level.block;

/**
 * The game's constructor also takes the concrete block it hardens into; this one takes none.
 */
public class ConcretePowderBlock extends FallingBlock {
    public ConcretePowderBlock(Properties properties) {
        super(properties);
    }
}
