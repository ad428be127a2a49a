// Stand-in for the game's net.minecraft.client.resources.sounds.SimpleSoundInstance: a sound event
// played in a category.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance implements SoundInstance {
    private final Identifier identifier;
    private final SoundSource source;

    public SimpleSoundInstance(Identifier identifier, SoundSource source) {
        this.identifier = identifier;
        this.source = source;
    }

    /**
     * Only the event id and the MUSIC category are kept, whereas the game's instance also carries
     * volume, pitch and position.
     */
    public static SimpleSoundInstance forMusic(SoundEvent sound) {
        return new SimpleSoundInstance(sound.location(), SoundSource.MUSIC);
    }

    @Override
    public Identifier getIdentifier() {
        return identifier;
    }

    @Override
    public SoundSource getSource() {
        return source;
    }
}
