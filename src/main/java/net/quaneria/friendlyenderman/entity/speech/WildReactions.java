/*
 * Loads the wild enderers' reactions once, on first use, from a JSON resource and keeps three
 * views of them: reactions by id, reactions grouped under their trigger, and kid replies by
 * reaction id. Each public getter calls load while its view is still unset, and load assigns all
 * three fields together at its end, so one call fills them all. A missing file or a read error is
 * logged and leaves whatever was parsed before it, possibly nothing. The fields are then non-null,
 * so loading is not tried again.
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

/**
 * The wild enderers' reactions, loaded from data/friendlyenderman/wild_reactions.json and
 * grouped by trigger.
 */
public final class WildReactions {

    public static final String FILE = "/data/friendlyenderman/wild_reactions.json";

    /**
     * One line, with its emote and gesture.
     */

    public record Part(String text, String emote, int gesture) {}

    /** One reaction: its trigger, who says it, whether it's urgent, its weight, its line variants and replies. */
    public record Reaction(
        String id, String trigger, String who, boolean urgent, int weight, List<List<Part>> variants, List<Part> replies) {};

    /**
     * Null until load runs, and never null afterwards, even when loading failed.
     */
    private static @Nullable Map<String, Reaction> all;
    private static @Nullable Map<String, List<Reaction>> byTrigger;
    /**
     * Starts as an empty map rather than null, so kidReplies checks all instead to decide whether
     * to load.
     */
    private static Map<String, List<Part>> kidReplies = Map.of();

    private WildReactions() {}

    public static Map<String, Reaction> all() { if (all == null) load(); return all; }

    /** Every reaction registered under a trigger. */
    public static List<Reaction> forTrigger(final String trigger) 
    {
        if (byTrigger == null) load();
        // A trigger with no reaction gives an empty list, and each stored list keeps the reactions
        // in file order.
        return byTrigger.getOrDefault(trigger, List.of());
    }

    public static List<Part> kidReplies(final String id) 
    {
        if (all == null) load(); 
        return kidReplies.getOrDefault(id, List.of()); 
    }

    public static boolean has(String trigger) { return !forTrigger(trigger).isEmpty(); }

    private static void load() 
    {
        final Map<String, Reaction> map = new LinkedHashMap<>();
        final Map<String, List<Reaction>> triggers = new LinkedHashMap<>();
        final Map<String, List<Part>> kids = new LinkedHashMap<>();

        try (InputStream in = WildReactions.class.getResourceAsStream(FILE)) 
        {
            if (in == null) { FriendlyEnderman.LOGGER.error("The wild enderers' reactions are missing: {}", FILE); }
            else 
            {
                final JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();

                int lines = 0;
                for (final Map.Entry<String, JsonElement> e : root.getAsJsonObject("reactions").entrySet()) 
                {
                    final JsonObject o = e.getValue().getAsJsonObject();

                    final List<List<Part>> variants = new ArrayList<>();
                    for (final JsonElement v : o.getAsJsonArray("lines")) 
                    {
                        final List<Part> parts = new ArrayList<>();
                        for (final JsonElement p : v.getAsJsonArray()) parts.add(part(p.getAsJsonObject()));

                        variants.add(List.copyOf(parts));
                        // Parts from every variant, reply and kid reply are counted only for the
                        // log line, and reactions skipped below for having no variants still add
                        // to the count.
                        lines += parts.size();
                    }

                    final List<Part> replies = new ArrayList<>();
                    if (o.has("replies")) 
                    {
                        for (final JsonElement r : o.getAsJsonArray("replies"))  replies.add(part(r.getAsJsonObject()));
                        lines += replies.size();
                    }

                    // Kid replies are stored before the empty-variants check, so a reaction with
                    // no variants can still have kid replies reachable by its id, though it is
                    // absent from all.
                    if (o.has("kid_replies"))
                    {
                        final List<Part> kr = new ArrayList<>();
                        for (final JsonElement r : o.getAsJsonArray("kid_replies")) kr.add(part(r.getAsJsonObject()));

                        lines += kr.size();
                        kids.put(e.getKey(), List.copyOf(kr));
                    }

                    // A reaction whose "lines" array holds no variants goes into neither map,
                    // while a variant that is an empty array is still kept.
                    if (variants.isEmpty()) continue;

                    // A missing "who" becomes "any", a missing "urgent" false, a missing weight 10
                    // and a missing trigger an empty string.
                    final Reaction r = new Reaction(e.getKey(), str(o, "trigger"), o.has("who") ? str(o, "who") : "any",
                    o.has("urgent") && o.get("urgent").getAsBoolean(), o.has("w") ? o.get("w").getAsInt() : 10, List.copyOf(variants), List.copyOf(replies));
                    map.put(r.id(), r);

                    triggers.computeIfAbsent(r.trigger(), k -> new ArrayList<>()).add(r);
                }

                FriendlyEnderman.LOGGER.info("Loaded {} wild reactions ({} triggers, {} lines)",map.size(), triggers.size(), lines);
            }

        }

        catch (final Exception ex) { FriendlyEnderman.LOGGER.error("Couldn't read the wild enderers' reactions from {}", FILE, ex); }

        // These are assigned even after an exception, so a partial read stays in place and no
        // reload happens.
        all = map;
        byTrigger = triggers;
        kidReplies = kids;
    }

    private static Part part(final JsonObject o)
    { 
        // An unknown or missing gesture name falls back to index 0, "none", and a missing text or
        // emote becomes an empty string.
        return new Part(str(o, "t"), str(o, "e"), Math.max(0, Situations.GESTURES.indexOf(str(o, "g")))); 
    }
    private static String str(final JsonObject o, final String key)
    { 
        return o.has(key) ? o.get(key).getAsString() : ""; 
    }
    
}
