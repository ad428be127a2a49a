// Stand-in for the game's block render state held by a render state (the enderman's carried block).
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class BlockModelRenderState {
    public @Nullable BlockState blockState;

    public void set(BlockState state) {
        this.blockState = state;
    }

    public boolean isEmpty() {
        return blockState == null;
    }

    public void clear() {
        blockState = null;
    }
}
