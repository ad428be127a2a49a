// Stand-in for the game's net.minecraft.world.item.context.BlockPlaceContext: where a block item places its block
// (beside the clicked face).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    @Override
    public BlockPos getClickedPos() {
        // This always returns the block beside the clicked face. The game keeps the clicked block
        // itself when that block is replaceable.
        return getHitResult().getBlockPos().relative(getHitResult().getDirection());
    }
}
