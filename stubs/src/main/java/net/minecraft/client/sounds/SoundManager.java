// Stand-in for the game's net.minecraft.client.sounds.SoundManager: the sounds playing now; a sound
// plays until stopped.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

import org.jspecify.annotations.Nullable;

public class SoundManager {
    public final List<SoundInstance> playing = new ArrayList<>();

    /** Starts the sound; true when it was not already playing. */
    public boolean play(SoundInstance sound) {
        if (playing.contains(sound)) {
            return false;
        }
        return playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    /** Stops the sounds with this id (any id when null) in this category (any when null). */
    public void stop(@Nullable Identifier id, @Nullable SoundSource source) {
        playing.removeIf(s -> (id == null || s.getIdentifier().equals(id)) && (source == null || s.getSource() == source));
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }
}
