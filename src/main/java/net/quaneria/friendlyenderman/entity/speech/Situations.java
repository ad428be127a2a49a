package net.quaneria.friendlyenderman.entity.speech;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

import net.quaneria.friendlyenderman.FriendlyEnderman;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.EndyDialogue;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

/*
 * Endrina's lines: a library of "situations", loaded from
 * data/friendlyenderman/endrina_situations.json, with the picking and the memory of
 * what she has already said.
 */
public final class Situations {

    /**
     * The leading slash makes the path resolve from the classpath root, not from this class's
     * package.
     */
    public static final String FILE = "/data/friendlyenderman/endrina_situations.json";

    // Gestures a line can carry, by index; "none" is a line spoken without gesturing.
    public static final List<String> GESTURES = List.of(
    "none", "nod", "shake", "look_away", "tilt", "wave",
    "point", "cross_arms", "cover_face", "shrug", "bounce", "sigh",
    "squabble", "separate");

    /** Ticks before a line she said may be used again (20 min). */
    public static final long REPEAT_AFTER = 24_000;

    /** Cooldown for a situation in one of the short sections (about 45 seconds). */
    public static final long SHORT_COOLDOWN = 900;
    /** Cooldown for every other situation, about 2.5 minutes. */
    public static final long LONG_COOLDOWN = 3_000;

    /** Situations in these sections use the short cooldown. */
    private static final Set<String> SHORT_SECTIONS = Set.of(
        "Bond", "Your condition", "Raids and danger", "Ender language", "Memories");

    /** Old situation ids, routed to their current ones. */
    private static final Map<String, String> ALIASES = Map.of(
        "chain_dying", "death_again",
        "chain_hit_endy", "hit_by_you",
        "chain_lava", "in_lava",
        "chain_jumping", "fall_far",
        "chain_no_sleep", "no_sleep",
        "chain_lost", "lost_far",
        "chain_full_inventory", "full_inventory",
        "chain_creeper_run", "creeper_close",
        "chain_eating", "eat",
        "chain_building", "building");

    /**
     * For a situation without steps, a step of {@code ONE_LINE + slot} picks that exact line.
     */
    public static final int ONE_LINE = 1000;

    // A line's mood is an index into EndyDialogue.VOICES.
    private static final int FACTS = 1;
    private static final int PERSONAL = 2;
    private static final int GUARD = 3;
    private static final int PLAYFUL = 4;
    private static final int SHY = 5;

    /** One line of a situation. */
    public record Line(
        String text,
        int weight,                      // how often she uses it vs the others
        int mood,                        // index into EndyDialogue.VOICES
        int gesture,                     // index into GESTURES
        // Trust band the line is for; -1000..1000 means untagged.
        int minTrust,
        int maxTrust
    ) {
        public Line(final String text, final int weight, final int mood, final int gesture) 
        {
            // Without a band the line spans -1000..1000, which fits() treats as untagged.
            this(text, weight, mood, gesture, -1000, 1000);
        }

        /** Whether a player at {@code trust} is allowed to hear it. */
        public boolean fits(final int trust) 
        {
            // A trust outside the band never fits, so even an untagged line rejects trust below
            // -1000 or above 1000.
            if (trust < this.minTrust || trust > this.maxTrust) 
            {
                return false;
            }

            // Any band that reaches both ends counts as untagged, including one written out as min
            // -1000, max 1000.
            final boolean untagged = this.minTrust <= -1000 && this.maxTrust >= 1000;

            if (trust < 0) 
            {
                // Below zero, a tagged line whose band holds the trust passes, but an untagged
                // line passes only in the facts or guard voice.
                return !untagged || this.mood == FACTS || this.mood == GUARD;
            }

            // From 0 to 24, untagged personal and shy lines are held back. A tagged band that
            // holds the trust still lets them through.
            if (trust < 25 && untagged && (this.mood == PERSONAL || this.mood == SHY)) 
            {
                return false;
            }
            return true;
        }

        /** The speaking voice, as a key into EndyDialogue.VOICES. */
        public String moodName() { return EndyDialogue.VOICES.get(this.mood); }
    }

    /**
     *  One situation: its id, a readable name, the section it sits under, a trigger
     *  description, the language of its lines ("common" by default, or "ender" / "reply"),
     *  its lines, and its steps for a chain (where each step's lines are alternatives and
     *  the steps run in order).
     */
    public record Situation(String id, String name, String section, String trigger,
                     String lang, List<Line> lines, List<List<Line>> steps) {

        /**
         * Any step makes this a chain, and the plain lines are then ignored by all() and pick().
         */
        public boolean chain() { return !this.steps.isEmpty(); }

        /** Every line in the situation, steps flattened. */
        public List<Line> all() {
            // For a chain the steps are flattened in order, so with steps of sizes 2 and 3 the
            // second step's lines are indexes 2..4. Line indexes everywhere refer to this
            // flattened order.
            if (!chain()) return this.lines;
            final List<Line> all = new ArrayList<>();
            this.steps.forEach(all::addAll);
            return all;
        }

        /** Whether the lines are in the ender language. */
        public boolean ender() { return this.lang.equals("ender"); }

        /** Whether the situation is a reply. */
        public boolean reply() { return this.lang.equals("reply"); }

        /** How soon she may repeat herself here. */
        public long cooldown() { return SHORT_SECTIONS.contains(this.section) ? SHORT_COOLDOWN : LONG_COOLDOWN; }
    }

    /** What {@link #pick} came back with: the situation, the chosen index and line. */
    public record Choice(Situation situation, int index, Line line) {}

    /** The memory this picks from and updates. */
    public interface Memory {
        Map<String, Long> said();
        Map<String, Deque<Integer>> recent();
    }

    private Situations() {}

    /** The current id for a key, with any old name routed to its current one. */
    public static String resolve(final String key) { return ALIASES.getOrDefault(key, key); }

    /**
     * Aliases are followed one hop only, and an unknown key resolves to itself.
     */
    public static boolean has(final String key ) { return all().containsKey(resolve(key)); }

    public static @Nullable Situation get(final String key) { return all().get(resolve(key)); }

    private static  @Nullable Map<String, Situation> all;

    public static  Map<String, Situation> all() {
        // Loaded on first use and then kept. A failed load still leaves a map (empty or partial),
        // and it is never retried.
        if (all == null) all = load();
        return all;
    }

    private static Map<String, Situation> load() {
        final Map<String, Situation> map = new LinkedHashMap<>();

        try (InputStream in = Situations.class.getResourceAsStream(FILE)) {
            if (in == null) {
                FriendlyEnderman.LOGGER.error("Endrina's line file is missing: {}", FILE);
            }
            else {
                // Any malformed JSON throws into the catch below. Situations read before the error
                // stay in the map.
                final JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (final Map.Entry<String, JsonElement> e : root.getAsJsonObject("situations").entrySet()) {
                    final JsonObject o = e.getValue().getAsJsonObject();
                    // A situation may have neither lines nor steps; pick() then returns null for
                    // it.
                    final List<Line> lines = o.has("lines") ? lines(o.getAsJsonArray("lines")) : List.of();

                    final List<List<Line>> steps = new ArrayList<>();
                    if (o.has("steps")) {
                        for (final JsonElement step : o.getAsJsonArray("steps")) steps.add(lines(step.getAsJsonArray()));
                    }

                    // The JSON key becomes the id. A missing name, section or trigger is stored as
                    // an empty string.
                    map.put(e.getKey(), new Situation(e.getKey(), str(o, "name"), str(o, "section"),
                     str(o, "trigger"), o.has("lang") ? o.get("lang").getAsString() : "common", lines, List.copyOf(steps)));
                }

                FriendlyEnderman.LOGGER.info("Loaded {} situations for Endrina", map.size());
            }

        }
        catch (Exception ex) 
        {
            // A read or parse error is logged and swallowed, so callers always get a map.
            FriendlyEnderman.LOGGER.error("Couldn't read Endrina's lines from {}", FILE, ex);
        }
        return map;
    }

    private static String str(final JsonObject o, final String key) 
    { 
        return o.has(key) ? o.get(key).getAsString() : ""; 
    }

    private static List<Line> lines(final JsonArray array) 
    {
        final List<Line> list = new ArrayList<>();
        for (final JsonElement e : array) 
        {
            final JsonObject l = e.getAsJsonObject();

            final int mood = Math.max(0, EndyDialogue.VOICES.indexOf(str(l, "mood"))); // unknown mood falls back to voice 0
            // An unknown or missing gesture falls back to index 0, "none".
            final int gesture = Math.max(0, GESTURES.indexOf(str(l, "gesture")));

            // Weight defaults to 10, and a missing min or max leaves that side of the band open at
            // -1000 or 1000.
            list.add(new Line(str(l, "t"), l.has("w") ? l.get("w").getAsInt() : 10,
            mood, gesture, l.has("min") ? l.get("min").getAsInt() : -1000, l.has("max") ? l.get("max").getAsInt() : 1000));
        }
        return List.copyOf(list);
    }

    /**
     * The next thing Endrina should say, or {@code null} if there's nothing left to say.
     * For a chain the lines come from the given step, otherwise from all lines; the pick
     * is a weighted draw, preferring lines she hasn't said recently.
     */
    public static @Nullable Choice pick(final RandomSource random, final Memory memory, final String key, final int step,
     @Nullable final String mood, final long clock, final boolean force) {
        // With anyTrust true the trust value 0 is never looked at.
        return pick(random, memory, key, step, mood, clock, force, 0, true);
    }

    /**
     *
     * @param anyTrust true: trust is never a gate. False: only lines that fit {@code trust}
     *                 are used, and playful lines weigh more at high trust.
     */
    public static @Nullable Choice pick(final RandomSource random, final Memory memory, final String key,
        final int step, @Nullable final String mood, final long clock, final boolean force,
        final int trust, final boolean anyTrust) {
        final Situation s = get(key);
        if (s == null) return null;

        final List<Integer> options = new ArrayList<>();
        if (s.chain()) 
        {
            
            // The step is clamped: a negative step uses step 0, and step 7 on a 3-step chain uses
            // step 2.
            final int st = Math.max(0, Math.min(step, s.steps().size() - 1));

            int offset = 0;
            // Offsets follow all(): with steps of sizes 2, 3 and 4, step 2 gives options 5..8.
            for (int k = 0; k < st; k++) offset += s.steps().get(k).size();
            for (int i = 0; i < s.steps().get(st).size(); i++) options.add(offset + i);
        }
        else 
        {
            if (step >= ONE_LINE && (step - ONE_LINE) < s.lines().size()) return new Choice(s, step - ONE_LINE, s.lines().get(step - ONE_LINE));
            for (int i = 0; i < s.lines().size(); i++) options.add(i);
        }

        final List<Line> lines = s.all();
        // Filtering happens before the freshness tiers, so trust can empty the options even when
        // lines are free.
        if (!anyTrust) options.removeIf(option -> !lines.get(option).fits(trust));
        if (options.isEmpty()) return null; // nothing for this trust level

        // The default deque is not stored; only markSaid() adds a situation to memory.
        final Deque<Integer> recent = memory.recent().getOrDefault(s.id(), new ArrayDeque<>());

        // nothing unused and outside the recent lines
        // none unused at all
        // for a chain or when forced: anything outside the recent lines, else anything
        // otherwise: nothing
        List<Integer> free = filter(options, o -> !recent.contains(o) && isFree(memory, s.id(), o, clock));

        if (free.isEmpty())
        {
            // Second tier: lines outside the REPEAT_AFTER lock, even if recent.
            free = filter(options, o -> isFree(memory, s.id(), o, clock));
        }

        // Third tier ignores the lock entirely. Only chains and forced picks get here.
        if (free.isEmpty() && (s.chain() || force)) 
        {
            free = filter(options, o -> !recent.contains(o));
            if (free.isEmpty()) free = options;
        }

        // A plain, unforced situation with every line locked says nothing.
        if (free.isEmpty()) return null;

        // A null or unknown mood gives -1, which matches no line, so no line is boosted.
        final int moodIndex = mood == null ? -1 : EndyDialogue.VOICES.indexOf(mood);
        final double rare = EndrinaSettings.rareFactor(); // scales lines of weight 1 or less
        double total = 0;
        final double[] weights = new double[free.size()];

        for (int k = 0; k < free.size(); k++) 
        {
            final Line line = lines.get(free.get(k));
            // Weights of 1 or less are scaled by the rare factor. Weight 1 with a factor of 0.5
            // gives 0.5, while weight 10 stays 10.
            double w = (line.weight() <= 1) ? line.weight() * rare : line.weight();
            if (line.mood() == moodIndex) w *= 3;

            // bolder around someone she clearly trusts
            if (!anyTrust && trust >= 75 && line.mood() == PLAYFUL) w *= 2;
            // The 0.01 floor keeps weight-0 or negative lines drawable but very unlikely. A mood
            // match turns 10 into 30.
            weights[k] = Math.max(0.01, w);
            total += weights[k];
        }

        // The roll falls in [0, total). With weights 10 and 30, a roll below 10 picks the first
        // line.
        double roll = random.nextDouble() * total;
        // This is the fallback if rounding leaves the roll at or above zero after the last
        // subtraction.
        int chosen = free.get(free.size() - 1);
        for (int k = 0; k < free.size(); k++) 
        {
            roll -= weights[k];
            if (roll < 0) 
            {
                chosen = free.get(k);
                break;
            }
        }

        return new Choice(s, chosen, lines.get(chosen));
    }

    /**
     * Records a line as said at {@code clock} and moves it to the end of the situation's
     * recent lines.
     */
    public static void markSaid(final Memory memory, final Choice choice, final long clock) {
        // The lock is per line: the situation id plus its flattened index.
        memory.said().put(lockKey(choice.situation().id(), choice.index()), clock);

        final Deque<Integer> recent = memory.recent().computeIfAbsent(choice.situation().id(), k -> new ArrayDeque<>());
        // Removing first moves a repeated index to the newest end instead of storing it twice.
        recent.remove(choice.index());
        recent.addLast(choice.index());

        // remember at most 3 recent lines, and no more than half the situation's lines
        final int keep = Math.max(1, Math.min(3, choice.situation().all().size() / 2));
        // The window is at least 1 and at most 3 lines, and no more than half the lines. 8 lines
        // keep 3, 4 keep 2, 1 keeps 1.
        while (recent.size() > keep) 
        {
            recent.removeFirst();
        }
    }

    /** Whether any line in the situation is free to be said. */
    public static boolean hasFreeLine(final Memory memory, final String key, final long clock) {
        // Only the REPEAT_AFTER lock counts here. Recent lines and trust are ignored.
        final Situation s = get(key);
        if (s == null) return false;

        for (int i = 0; i < s.all().size(); i++) 
        {
            if (isFree(memory, s.id(), i, clock)) return true;
        }
        return false;
    }

    private static boolean isFree(final Memory memory, final String id, final int index, final long clock) 
    {
        final Long said = memory.said().get(lockKey(id, index));
        // A said time later than the clock also counts as free, so a clock that went back never
        // locks a line.
        return said == null || clock - said >= REPEAT_AFTER || clock < said;
    }

    // One lock per line.
    private static String lockKey(final String id, final int index) {
        // For example "s:eat#2". Reordering a situation's lines in the file shifts which line an
        // old lock refers to.
        return "s:" + id + "#" + index;
    }

    private static List<Integer> filter(final List<Integer> in, final IntPredicate keep) 
    {
        final List<Integer> out = new ArrayList<>();
        for (final int i : in) 
        {
            if (keep.test(i)) out.add(i);
        }
        return out;
    }

    /** Situation ids grouped by section name, in file order. */
    public static Map<String, List<String>> bySection() {
        // Sections keep the order in which they are first seen. A situation without a section is
        // grouped under the empty string.
        final java.util.LinkedHashMap<String, List<String>> map = new java.util.LinkedHashMap<>();
        for (final Situation s : all().values()) {
            map.computeIfAbsent(s.section(), k -> new ArrayList<>()).add(s.id());
        }
        // The lists are read-only, but the returned map itself can be changed.
        map.replaceAll((k, v) -> Collections.unmodifiableList(v));
        return map;
    }
}
