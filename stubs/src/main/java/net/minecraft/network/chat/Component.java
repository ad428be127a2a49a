// Stand-in for the game's net.minecraft.network.chat.Component: a chat text (literal or
// translatable) with a style and sibling texts.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    MutableComponent copy();

    MutableComponent plainCopy();

    static MutableComponent literal(String text) {
        return MutableComponent.create(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
