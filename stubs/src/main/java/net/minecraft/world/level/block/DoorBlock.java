// Stand-in for the game's net.minecraft.world.level.block.DoorBlock: a door half, open or shut.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class DoorBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public DoorBlock(Properties properties) {
        super(properties.noOcclusion());
        // The game's door state also has HINGE and POWERED, and its constructor takes a
        // BlockSetType. Neither exists here.
        registerDefaultState(defaultBlockState().with(FACING, Direction.NORTH).with(OPEN, false)
                .with(HALF, DoubleBlockHalf.LOWER));
    }
}
