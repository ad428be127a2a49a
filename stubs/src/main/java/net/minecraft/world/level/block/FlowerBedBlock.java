// Stand-in for the game's net.minecraft.world.level.block.FlowerBedBlock: a bed of small flowers (pink petals).
package net.minecraft.world.level.block;

public class FlowerBedBlock extends Block {
    public FlowerBedBlock(Properties properties) {
        super(properties.noCollision().replaceable());
    }
}
