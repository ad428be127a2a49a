// Stand-in for the game's net.minecraft.world.level.block.entity.JukeboxBlockEntity: the disc a jukebox holds.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSongPlayer;
import net.minecraft.world.level.block.state.BlockState;

public class JukeboxBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.EMPTY;
    private final JukeboxSongPlayer songPlayer = new JukeboxSongPlayer(() -> level == null ? 0L : level.getGameTime());

    public JukeboxBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public ItemStack getTheItem() {
        return item;
    }

    public JukeboxSongPlayer getSongPlayer() {
        return songPlayer;
    }

    /** A disc put in starts its song; taking it out stops it. */
    public void setTheItem(ItemStack stack) {
        this.item = stack;
        // Any non-empty stack starts playback here; the game plays only a stack that carries a
        // jukebox song.
        if (stack.isEmpty()) songPlayer.stop();
        else songPlayer.play();
        setChanged();
    }
}
