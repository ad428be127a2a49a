/*
 * Loads the wild enderers' two-speaker conversations once, on the first call to all or get, from a
 * JSON resource into an id-keyed map in file order. Each conversation has one or more versions,
 * and each version is a list of lines with a speaker flag, text, emote, gesture index and action.
 * Empty versions, and conversations left with none, are dropped while loading. A missing file or a
 * read error is logged, the map keeps what was parsed before it, and it is not reloaded.
 */
package net.quaneria.friendlyenderman.entity.speech;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.quaneria.friendlyenderman.FriendlyEnderman;

import org.jspecify.annotations.Nullable;

/*
 * The wild enderers' conversations, loaded from data/friendlyenderman/wild_talk.json.
 *
 * Each conversation is a scene between two speakers, "A" and "B", with one or more
 * versions of its lines.
 */
public final class WildTalk {

    public static final String FILE = "/data/friendlyenderman/wild_talk.json";

    /**
     * One spoken line: whether speaker A says it ({@code a} is true unless the speaker is
     * "B"), the text, its emote, its gesture and its action.
     */
    public record Line(boolean a, String text, String emote, int gesture, String action) {};

    /** One conversation: who it's with, when it happens, its weight, its versions and the speakers' traits. */
    public record Conversation(String id, String who, String when, int weight, List<List<Line>> versions, String ta, String tb) 
    {
        /**
         * True when either speaker's trait string is non-empty, since a missing trait loads as an
         * empty string.
         */
        public boolean hasTraits()
        {
            return !this.ta.isEmpty() || !this.tb.isEmpty();
        }

        public int lineCount() 
        {
            // Sums lines over all versions rather than giving the length of one version, so
            // versions of 3 and 4 lines give 7.
            return this.versions.stream().mapToInt(List::size).sum();
        }
    }

    private static  @Nullable Map<String, Conversation> all;

    private WildTalk() {}

    public static Map<String, Conversation> all() {
        if (all == null) all = load();
        return all;
    }

    /**
     * Returns null for an unknown id, which includes ids dropped for having no versions.
     */
    public  static @Nullable Conversation get(String id) { return all().get(id); }


    private static Map<String, Conversation> load()
    {
        final Map<String, Conversation> map = new LinkedHashMap<>();

        try (InputStream in = WildTalk.class.getResourceAsStream(FILE))
        {
            if (in == null) { FriendlyEnderman.LOGGER.error("The wild enderers' lines are missing: {}", FILE); }
            else 
            {
                final JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();

                int lines = 0;
                for (final Map.Entry<String, JsonElement> e : root.getAsJsonObject("conversations").entrySet())
                {
                    final JsonObject o = e.getValue().getAsJsonObject();
                    final List<List<Line>> versions = new ArrayList<>();

                    // Each conversation needs a "versions" array, because without one this loop
                    // throws and the catch ends loading, keeping only the earlier conversations.
                    for (final JsonElement v : o.getAsJsonArray("versions"))
                    {
                        final List<Line> list = new ArrayList<>();
                        for (final JsonElement l : v.getAsJsonArray()) 
                        {
                            final JsonObject lo = l.getAsJsonObject();

                            // Any speaker value other than exactly "B", including a missing one,
                            // makes the line speaker A's, and an unknown gesture name falls back
                            // to index 0.
                            list.add(new Line(!"B".equals(str(lo, "s")), str(lo, "t"), 
                            str(lo, "e"), Math.max(0, Situations.GESTURES.indexOf(str(lo, "g"))), str(lo, "a")));
                        }

                        // Empty versions are skipped and not counted, so every kept version has at
                        // least one line.
                        if (!list.isEmpty()) 
                        {
                            versions.add(List.copyOf(list));
                            lines += list.size();
                        }
                    }

                    if (!versions.isEmpty()) 
                    {
                        // Weight defaults to 10, and who, when and both traits default to empty
                        // strings.
                        map.put(e.getKey(), new Conversation(e.getKey(), str(o, "who"), str(o, "when"),
                        o.has("w") ? o.get("w").getAsInt() : 10, List.copyOf(versions), str(o, "ta"), str(o, "tb")));
                    }
                }

                // The count covers only the lines in kept versions.
                FriendlyEnderman.LOGGER.info("Loaded {} wild conversations ({} lines)", map.size(), lines);
            }
        }
        catch (Exception ex) 
        {
            FriendlyEnderman.LOGGER.error("Couldn't read the wild enderers' lines from {}", FILE, ex);
        }
        return map;
    }

    private static String str(final JsonObject o, final String key)
    { 
        return o.has(key) ? o.get(key).getAsString() : ""; 
    }
    
}
