// Stand-in for the game's net.minecraft.client.resources.sounds.SoundInstance: a sound to play.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    Identifier getIdentifier();

    SoundSource getSource();
}
