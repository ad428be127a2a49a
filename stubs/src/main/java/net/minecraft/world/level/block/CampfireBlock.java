// Stand-in for the game's net.minecraft.world.level.block.CampfireBlock: a campfire, lit or not.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

public class CampfireBlock extends Block {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public CampfireBlock(Properties properties) {
        // The game's CampfireBlock constructor also takes a particle flag and a fire damage, and
        // it extends BaseEntityBlock; this one takes only the properties.
        super(properties.noOcclusion().blockEntity(CampfireBlockEntity::new));
        // The game's campfire state also carries SIGNAL_FIRE and WATERLOGGED, which do not exist
        // on this block.
        registerDefaultState(defaultBlockState().with(LIT, true).with(FACING, Direction.NORTH));
    }

    /** Food used on a campfire goes onto it (on the server). */
    @Override
    public InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof CampfireBlockEntity campfire && level instanceof ServerLevel server
                && campfire.placeFood(server, player, stack)) {
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }
}
