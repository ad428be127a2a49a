// Stand-in for the game's net.minecraft.world.level.block.CropBlock: a crop with an age 0..7.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(Properties properties) {
        // This block never grows, since it has no random tick. The age changes only when a state
        // is set directly, unlike the game's crop.
        super(properties.noCollision());
        registerDefaultState(defaultBlockState().with(AGE, 0));
    }

    public int getMaxAge() {
        return 7;
    }

    public int getAge(BlockState state) {
        return state.getValue(AGE);
    }

    public boolean isMaxAge(BlockState state) {
        return getAge(state) >= getMaxAge();
    }
}
