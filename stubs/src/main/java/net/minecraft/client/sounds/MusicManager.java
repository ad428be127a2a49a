// Stand-in for the game's net.minecraft.client.sounds.MusicManager: the background music track (the
// stand-in game starts none).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

import org.jspecify.annotations.Nullable;

public class MusicManager {
    private final SoundManager soundManager;
    private @Nullable SoundInstance currentMusic;

    public MusicManager(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    /**
     * Nothing here ever sets currentMusic, so this stops nothing; the game's manager starts tracks
     * as it ticks.
     */
    public void stopPlaying() {
        if (currentMusic != null) {
            soundManager.stop(currentMusic);
            currentMusic = null;
        }
    }
}
