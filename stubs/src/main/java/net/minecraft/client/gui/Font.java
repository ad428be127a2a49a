// Stand-in for the game's net.minecraft.client.gui.Font: every character is 6 pixels wide and lines
// are 9 high; split wraps styled text at spaces to a width.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;

    /**
     * A formatting code such as §c counts as two characters here; the game reads it as a style
     * change and gives it no width.
     */
    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((position, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<Style> styles = new ArrayList<>();
        List<Integer> chars = new ArrayList<>();
        text.visit((style, piece) -> {
            piece.codePoints().forEach(cp -> {
                styles.add(style);
                chars.add(cp);
            });
            return Optional.empty();
        }, Style.EMPTY);
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start < chars.size()) {
            int end = start;
            int lastSpace = -1;
            while (end < chars.size() && chars.get(end) != '\n' && end - start < perLine) {
                if (chars.get(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            int next = end;
            if (end < chars.size() && chars.get(end) == '\n') {
                next = end + 1;
            } else if (end < chars.size() && chars.get(end) != ' ' && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else if (end < chars.size() && chars.get(end) == ' ') {
                next = end + 1;
            }
            lines.add(sequence(styles.subList(start, end), chars.subList(start, end)));
            start = next;
        }
        if (lines.isEmpty()) {
            lines.add(FormattedCharSequence.EMPTY);
        }
        return lines;
    }

    private static FormattedCharSequence sequence(List<Style> styles, List<Integer> chars) {
        List<Style> s = List.copyOf(styles);
        List<Integer> c = List.copyOf(chars);
        return sink -> {
            for (int i = 0; i < c.size(); i++) {
                if (!sink.accept(i, s.get(i), c.get(i))) {
                    return false;
                }
            }
            return true;
        };
    }

    /** The plain characters of a sequence. */
    public static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((position, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
