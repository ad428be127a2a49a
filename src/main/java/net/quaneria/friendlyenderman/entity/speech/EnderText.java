package net.quaneria.friendlyenderman.entity.speech;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

/**
 * Endrina's lines, typeset.
 *
 * <p>Letters and spaces in her script are drawn with the alternate font. Text between
 * {@link #OPEN} and {@link #CLOSE} is a lesson piece in her script, and names marked with
 * {@link #NAME_OPEN} and {@link #NAME_CLOSE} are drawn plainly in {@link #NAME_COLOR}.
 */
public final class EnderText {

    private EnderText() {
    }

    /** The alternate font, in the default namespace. */
    public static final Identifier ALT_FONT = Identifier.withDefaultNamespace("alt");

    /**
     * Both markers are two characters long, and mixed skips past them with next + 2.
     */
    public static final String OPEN = "[[";
    public static final String CLOSE = "]]";
    /**
     * The name markers are single characters, skipped with open + 1 and close + 1.
     */
    public static final char NAME_OPEN = '\ue000';
    public static final char NAME_CLOSE = '\ue001';
    public static final int NAME_COLOR = 0xFFD86B;

    /** {@code name}, marked as a name. */
    public static String mark(String name) {
        return NAME_OPEN + name + NAME_CLOSE;
    }

    /** Plain text, with marked names coloured and their markers removed. */
    public static MutableComponent plain(String text) {
        // When there is no name opener, stray closers are simply removed.
        if (text.indexOf(NAME_OPEN) < 0) {
            return Component.literal(text.replace(String.valueOf(NAME_CLOSE), ""));
        }
        MutableComponent out = Component.empty();
        int i = 0;
        while (i < text.length()) {
            int open = text.indexOf(NAME_OPEN, i);
            if (open < 0) {
                out.append(Component.literal(text.substring(i)));
                break;
            }
            if (open > i) {
                out.append(Component.literal(text.substring(i, open)));
            }
            int close = text.indexOf(NAME_CLOSE, open);
            // A name with no closer runs to the end of the text.
            String name = text.substring(open + 1, close < 0 ? text.length() : close);
            out.append(Component.literal(name).withColor(NAME_COLOR));
            i = close < 0 ? text.length() : close + 1;
        }
        return out;
    }

    /**
     * Typeset {@code text} in her script: runs of letters and spaces in the alternate font,
     * everything else as it is. Lesson brackets are dropped.
     */
    public static MutableComponent of(String text) {
        // Lesson brackets are removed first, so they never appear in the script.
        String literal = text.replace(OPEN, "").replace(CLOSE, "");
        // Marked names are drawn plainly, in colour; the text around them is typeset as usual.
        if (literal.indexOf(NAME_OPEN) >= 0) {
            MutableComponent out = Component.empty();
            int i = 0;
            while (i < literal.length()) {
                int open = literal.indexOf(NAME_OPEN, i);
                if (open < 0) {
                    // This piece has no name opener, so the recursion goes straight to the run
                    // typesetting below.
                    out.append(of(literal.substring(i)));
                    break;
                }
                if (open > i) {
                    out.append(of(literal.substring(i, open)));
                }
                int close = literal.indexOf(NAME_CLOSE, open);
                out.append(Component.literal(literal.substring(open + 1,
                        close < 0 ? literal.length() : close)).withColor(NAME_COLOR));
                i = close < 0 ? literal.length() : close + 1;
            }
            return out;
        }
        MutableComponent out = Component.empty();
        int i = 0;
        while (i < literal.length()) {
            boolean letter = isLetter(literal.charAt(i));
            int j = i;
            // Splits the text into maximal runs. For "hi, you" the runs are "hi" (alt), ","
            // (plain) and " you" (alt).
            while (j < literal.length() && isLetter(literal.charAt(j)) == letter) {
                j++;
            }
            MutableComponent run = Component.literal(literal.substring(i, j));
            out.append(letter ? run.withStyle(s -> s.withFont(new FontDescription.Resource(ALT_FONT))) : run);
            i = j;
        }
        return out;
    }

    private static boolean isLetter(char c) {
        // Only ASCII letters and the space count. Digits, punctuation and accented letters keep
        // the default font.
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == ' ';
    }

    /**
     * Typeset {@code text}: all of it in her script when {@code alt}; otherwise only the lesson
     * pieces between brackets, the rest as plain text.
     */
    public static MutableComponent mixed(String text, boolean alt) {
        if (alt) {
            return of(text);
        }
        // With no brackets, plain still colours any marked names.
        if (!text.contains(OPEN) && !text.contains(CLOSE)) {
            return plain(text);
        }
        MutableComponent out = Component.empty();
        boolean ender = false;
        int i = 0;
        while (i < text.length()) {
            // Alternates between looking for OPEN outside a lesson and CLOSE inside one. An
            // unclosed OPEN typesets the rest of the text in her script.
            int next = text.indexOf(ender ? CLOSE : OPEN, i);
            String piece = text.substring(i, next < 0 ? text.length() : next);
            if (!piece.isEmpty()) {
                // A stray CLOSE outside a lesson is removed before the piece is drawn plainly.
                out.append(ender ? of(piece) : plain(piece.replace(CLOSE, "")));
            }
            if (next < 0) {
                break;
            }
            i = next + 2;
            ender = !ender;
        }
        return out;
    }

    /** {@code text} without lesson brackets or name markers. */
    public static String strip(String text) {
        return text.replace(OPEN, "")
                  .replace(CLOSE, "")
                  .replace(String.valueOf(NAME_OPEN), "")
                  .replace(String.valueOf(NAME_CLOSE), "");
    }

    /** Whether {@code text} has a lesson piece in it. */
    public static boolean hasLesson(String text) {
        return text.contains(OPEN);
    }
}
