// Stand-in for the game's net.minecraft.network.chat.MutableComponent: a literal or translatable
// text with its style and appended siblings. A translatable text reads its English line from the
// en_us.json language files on the class path, or shows its key.
package net.minecraft.network.chat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static Map<String, String> english;

    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    static MutableComponent create(String text, String key, Object[] args) {
        return new MutableComponent(text, key, args);
    }

    /** The translation key, or null for a literal text. */
    public String getKey() {
        return key;
    }

    private String contents() {
        if (key == null) {
            return text;
        }
        String format = english().getOrDefault(key, key);
        if (args.length == 0) {
            return format;
        }
        // Arguments go through String.format, so any Java format specifier works and Component
        // arguments are flattened to plain strings; the game's translatable text only understands
        // %s and %1$s-style slots and keeps each argument as a styled component.
        Object[] shown = Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : a).toArray();
        try {
            return String.format(format, shown);
        } catch (RuntimeException e) {
            return format;
        }
    }

    private static synchronized Map<String, String> english() {
        if (english == null) {
            english = new HashMap<>();
            try {
                Enumeration<URL> assets = MutableComponent.class.getClassLoader().getResources("assets");
                while (assets.hasMoreElements()) {
                    URL root = assets.nextElement();
                    // Only language files under file: roots are read, so en_us.json files packed
                    // inside jars are skipped; the game takes its lines from its loaded language
                    // instead.
                    if (!root.getProtocol().equals("file")) {
                        continue;
                    }
                    java.io.File[] namespaces = new java.io.File(root.toURI()).listFiles();
                    for (java.io.File ns : namespaces == null ? new java.io.File[0] : namespaces) {
                        java.io.File lang = new java.io.File(ns, "lang/en_us.json");
                        if (lang.isFile()) {
                            try (InputStream in = new java.io.FileInputStream(lang)) {
                                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                                        .getAsJsonObject();
                                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                                    english.put(e.getKey(), e.getValue().getAsString());
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // no language files: translatable texts show their keys
            }
        }
        return english;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    public MutableComponent withStyle(Style style) {
        this.style = style.applyTo(this.style);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        this.style = change.apply(this.style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        this.style = style.applyFormat(format);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        this.style = style.applyFormats(formats);
        return this;
    }

    public MutableComponent withColor(int rgb) {
        this.style = style.withColor(rgb);
        return this;
    }

    @Override
    public MutableComponent plainCopy() {
        return new MutableComponent(text, key, args);
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = plainCopy();
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public <T> Optional<T> visit(ContentConsumer<T> consumer) {
        Optional<T> result = consumer.accept(contents());
        if (result.isPresent()) {
            return result;
        }
        for (Component sibling : siblings) {
            result = sibling.visit(consumer);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style own = style.applyTo(parent);
        Optional<T> result = consumer.accept(own, contents());
        if (result.isPresent()) {
            return result;
        }
        for (Component sibling : siblings) {
            result = sibling.visit(consumer, own);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(text, c.text) && Objects.equals(key, c.key)
                && Arrays.equals(args, c.args) && style.equals(c.style) && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, style, siblings);
    }

    @Override
    public String toString() {
        return getString();
    }
}
