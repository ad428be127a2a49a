/*
 * registers two sound events under the friendlyenderman namespace while the class initialises; the
 * empty register method exists only so a caller can force that loading
 */
package net.quaneria.friendlyenderman.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

//sound events of the mod
public final class ModSounds {

    public static final SoundEvent ENDY_KISS = register("endy_kiss");

    public static final SoundEvent FIRST_WORDS_MUSIC = register("first_words_music");

    private ModSounds() {
    }

    private static SoundEvent register(String name) {
        // one id serves as both the registry name and the sound location
        Identifier id = Identifier.fromNamespaceAndPath("friendlyenderman", name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id,
                SoundEvent.createVariableRangeEvent(id));
    }

    //loads this class so the static registrations above run
    public static void register() {
    }
}
