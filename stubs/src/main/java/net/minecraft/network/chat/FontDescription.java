// Stand-in for the game's net.minecraft.network.chat.FontDescription: which font a text is drawn in.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    Resource DEFAULT = new Resource(Identifier.withDefaultNamespace("default"));

    record Resource(Identifier id) implements FontDescription {
    }
}
