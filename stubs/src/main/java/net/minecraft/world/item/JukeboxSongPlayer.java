// Stand-in for the game's net.minecraft.world.item.JukeboxSongPlayer: whether a jukebox plays, and
// since which game time.
package net.minecraft.world.item;

import java.util.function.LongSupplier;

public class JukeboxSongPlayer {
    private final LongSupplier gameTime;
    private long startedAt = -1;

    public JukeboxSongPlayer(LongSupplier gameTime) {
        this.gameTime = gameTime;
    }

    /**
     * Unlike the game's JukeboxSongPlayer, this takes no song and never stops by itself when a
     * song ends.
     */
    public void play() {
        startedAt = gameTime.getAsLong();
    }

    public void stop() {
        startedAt = -1;
    }

    public boolean isPlaying() {
        return startedAt >= 0;
    }

    public long getTicksSinceSongStarted() {
        return isPlaying() ? gameTime.getAsLong() - startedAt : 0;
    }
}
