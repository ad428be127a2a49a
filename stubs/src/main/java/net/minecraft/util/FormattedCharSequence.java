// Stand-in for the game's net.minecraft.util.FormattedCharSequence: styled text as a sequence of code points.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(Sink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            // A lone surrogate is passed on as its own code point here, whereas the game sends
            // U+FFFD instead.
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    @FunctionalInterface
    interface Sink {
        boolean accept(int position, Style style, int codePoint);
    }
}
