package net.quaneria.friendlyenderman.entity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.quaneria.friendlyenderman.FriendlyEnderman;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.custom.FirstWordsScene;
import net.quaneria.friendlyenderman.network.HeartTalkActionPayload;
import net.quaneria.friendlyenderman.network.HeartTalkPayload;
import net.quaneria.friendlyenderman.npc.NpcTalk;
import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Heart-to-heart talks with Endrina: when she's nearby and it's safe, at most once per Minecraft day she
 * may ask to talk. If the player accepts with the talk key, a scripted conversation plays out, and on
 * every turn the player picks a tone: <i>Ask her more / Kind / Joke / Cold</i>, where "ask" goes deeper
 * within the same turn. She remembers every talk per player.
 *
 * The talks are read from {@code /data/friendlyenderman/heart_talks.json}.
 */
public final class HeartTalks {
    public static final String FILE = "/data/friendlyenderman/heart_talks.json";
    /** The four tones, indexed by wheel direction (0..3). */
    public static final String[] TONES = {"ask", "kind", "joke", "cold"};
    static final double ASK_RANGE = 12.0;
    static final double START_RANGE = 8.0;
    static final double LEAVE_RANGE = 8.0;
    static final double DANGER_RANGE = 16.0;
    /**
     * 40 ticks is 2 seconds. The 6000-tick values are 5 minutes, 300 is 15 s and 600 is 30 s, at
     * 20 ticks per second.
     */
    static final long CHECK_EVERY = 40L;
    static final long ASK_AGAIN_TICKS = 6000L;
    static final long REMIND_TICKS = 6000L;
    static final long NUDGE_TICKS = 300L;
    static final long GIVE_UP_TICKS = 600L;
    static final int CALLBACK_CHANCE = 15;

    /** One answer you can give: what you say, her answer lines, and the trust it shifts her by. */
    public record Reply(String you, List<String> her, float trust) {}
    /** A turn: her lines, her mood, and the reply for each tone. */
    public record Turn(List<String> her, String mood, Reply[] replies) {}
    /** A conversation: the trust it needs, its turns, and closing and callback lines per overall tone. */
    public record Talk(String id, String title, String topic, int trust, List<Turn> turns,
                       Map<String, String> close, Map<String, String> callback, boolean test) {}

    private static final Gson GSON = new Gson();
    private static List<Talk> talks = null;
    private static Map<String, List<String>> pools;

    /** All loaded conversations. */
    public static synchronized List<Talk> talks() {
        // Loaded once, lazily. After a failed load the lists stay as far as they got and are never
        // re-read.
        if (talks == null) load();
        return talks;
    }

    private static List<String> pool(String name) {
        talks();
        // A pool missing from the file falls back to "...". A pool present but empty would make
        // pick() throw, since nextInt(0) is illegal.
        return pools.getOrDefault(name, List.of("..."));
    }

    /** The conversation with this id, or null. */
    public static @Nullable Talk talk(String id) {
        for (Talk t : talks()) if (t.id().equals(id)) return t;
        return null;
    }

    private static void load() {
        List<Talk> list = new ArrayList<>();
        Map<String, List<String>> poolMap = new HashMap<>();
        try (InputStream in = HeartTalks.class.getResourceAsStream(FILE)) {
            // A missing file is logged by the catch below and leaves no talks loaded.
            if (in == null) throw new IllegalStateException(FILE + " is missing");
            JsonObject root = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                // Every top-level array except "talks" is a line pool looked up by name, e.g.
                // "ask", "remind", "nudge", "hurt", "walked_away", "give_up".
                if (e.getValue().isJsonArray() && !e.getKey().equals("talks"))
                    poolMap.put(e.getKey(), strings(e.getValue().getAsJsonArray()));
            }
            for (JsonElement te : root.getAsJsonArray("talks")) {
                JsonObject t = te.getAsJsonObject();
                List<Turn> turns = new ArrayList<>();
                for (JsonElement ue : t.getAsJsonArray("turns")) {
                    JsonObject u = ue.getAsJsonObject();
                    // Every turn needs all four tone objects, each with "you" and "her". A missing
                    // one throws and stops the load at that talk.
                    Reply[] replies = new Reply[4];
                    for (int i = 0; i < 4; i++) {
                        JsonObject r = u.getAsJsonObject(TONES[i]);
                        replies[i] = new Reply(r.get("you").getAsString(),
                                strings(r.getAsJsonArray("her")),
                                r.has("trust") ? r.get("trust").getAsFloat() : 0f);
                    }
                    turns.add(new Turn(strings(u.getAsJsonArray("her")),
                            u.has("mood") ? u.get("mood").getAsString() : "personal", replies));
                }
                // id, title and turns are required. topic, trust, close, callback and test fall
                // back to defaults.
                list.add(new Talk(t.get("id").getAsString(), t.get("title").getAsString(),
                        t.has("topic") ? t.get("topic").getAsString() : "",
                        t.has("trust") ? t.get("trust").getAsInt() : 0, turns,
                        map(t.getAsJsonObject("close")), map(t.getAsJsonObject("callback")),
                        t.has("test") && t.get("test").getAsBoolean()));
            }
        } catch (Exception e) {
            FriendlyEnderman.LOGGER.error("Couldn't read the heart-to-heart talks ({})", FILE, e);
        }
        talks = list;
        pools = poolMap;
    }

    private static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : array) out.add(e.getAsString());
        return out;
    }

    private static Map<String, String> map(@Nullable JsonObject obj) {
        Map<String, String> out = new HashMap<>();
        // A missing close or callback object gives an empty map, so no line is said for that part.
        if (obj != null) for (Map.Entry<String, JsonElement> e : obj.entrySet()) out.put(e.getKey(), e.getValue().getAsString());
        return out;
    }

    // ---------------------------------------------------------------------------- persistence

    private static final AttachmentType<String> MEMORY = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("friendlyenderman", "heart_talks"),
            builder -> builder.persistent(Codec.STRING).copyOnDeath());

    private static Map<String, String> memory(Player player) {
        String s = player.getAttached(MEMORY);
        // Insertion order is kept, so saveMemory writes entries back in the order they were read.
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isBlank()) return m;
        // Memory is stored as "key=value;key=value". Keys are t.<id> (overall tone), d.<id> (day
        // it was had), c.<id> (callback said) and "day" (last talk's day). Ids and values must not
        // contain ';', and ids must not contain '='.
        for (String part : s.split(";")) {
            int eq = part.indexOf('=');
            // Splits at the first '=', so a value may contain '=' but a key may not. Parts with no
            // '=' or an empty key are dropped.
            if (eq > 0) m.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return m;
    }

    private static void saveMemory(Player player, Map<String, String> m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (!sb.isEmpty()) sb.append(';');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        player.setAttached(MEMORY, sb.toString());
    }

    private static long day(ServerLevel level) {
        // 24000 ticks per Minecraft day, e.g. clock time 50000 is day 2.
        return level.getOverworldClockTime() / 24000L;
    }

    /** The first conversation not had yet that this trust allows, or null. Test talks are skipped. */
    static @Nullable Talk nextTalk(Player player, int trust) {
        Map<String, String> m = memory(player);
        for (Talk t : talks()) {
            // Talks are tried in file order. A talk whose trust isn't reached is skipped, so a
            // later, lower-trust talk can come first.
            if (t.test() || m.containsKey("t." + t.id())) continue;
            if (trust >= t.trust()) return t;
        }
        return null;
    }

    // ---------------------------------------------------------------------------- state

    private static final class PlayerState {
        /** A question is pending (she's waiting for the key). */
        boolean asking;
        /**
         * Null until she has asked once.
         */
        String askTalk;          // which conversation she asked for
        /**
         * -1 means no one has asked yet.
         */
        int askEndy = -1;        // entity id of the one who asked
        long lastRemind, nextAsk;
        boolean debug;
        String lastWhy = "";
    }
    private static final Map<UUID, PlayerState> STATES = new HashMap<>();
    /** One live conversation per player. */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /** How long after a conversation ends afterglow() still holds. */
    static final long AFTERGLOW_TICKS = 30 * 20;

    private static PlayerState state(Player player) {
        return STATES.computeIfAbsent(player.getUUID(), u -> new PlayerState());
    }

    public static boolean busy(@Nullable Player player) {
        return player != null && SESSIONS.containsKey(player.getUUID());
    }

    /** Game time at which each player's last conversation ended. */
    private static final Map<UUID, Long> ENDED = new HashMap<>();
    /** A conversation is in progress, or one finished recently. */
    public static boolean afterglow(@Nullable Player player) {
        if (player == null) return false;
        if (busy(player)) return true;
        Long end = ENDED.get(player.getUUID());
        // AFTERGLOW_TICKS is 600 ticks, 30 seconds.
        return end != null && player.level().getGameTime() - end < AFTERGLOW_TICKS;
    }
    private static void ended(ServerPlayer player) {
        ENDED.put(player.getUUID(), player.level().getGameTime());
    }

    static void debug(ServerPlayer player, String message) {
        EndrinaSettings.debug("[heart talk] {}: {}", player.getGameProfile().name(), message);
        PlayerState st = state(player);
        if (st.debug)
            player.sendSystemMessage(Component.literal("[Talk] ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(message).withStyle(ChatFormatting.GRAY)));
    }

    // ---------------------------------------------------------------------------- a session

    /** One queued line: yours or hers, with her mood. */
    private record Line(boolean you, String text, String mood) {}
    private static final int PLAY = 0;   // speaking the queued lines
    private static final int WHEEL = 1;  // waiting for you to pick

    private static final int THEN_WHEEL = 0;   // after the lines: open the turn's wheel
    private static final int THEN_FINISH = 1;  // after the lines: the talk is over

    private static final class Session {
        final ServerPlayer player;
        final FEnderman endy;
        final Talk talk;
        int turn;
        int phase = PLAY;
        /** After the queue empties: open the next wheel, or finish. */
        int then = THEN_WHEEL;
        final Deque<Line> queue = new ArrayDeque<>();
        long until, wheelSince;
        boolean nudged, askedMore;
        /** Tones chosen so far; the closing line follows the dominant one. */
        final List<String> tones = new ArrayList<>();
        float trust;
        long startedAt;
        Session(ServerPlayer player, FEnderman endy, Talk talk) {
            this.player = player;
            this.endy = endy;
            this.talk = talk;
        }
    }

    /** Fill in the player's name, nick and pronouns. */
    private static String fill(String text, Player player) {
        // {name} and {nick} are replaced before Pronouns.fill handles the rest.
        return Pronouns.fill(text.replace("{name}", Pronouns.name(player)).replace("{nick}", Pronouns.nick(player)), player);
    }

    private static String endyName(FEnderman endy) {
        return endy.getCustomName() == null ? "Endrina" : endy.getCustomName().getString();
    }

    // ---------------------------------------------------------------------------- turns: play then wheel

    /** How long a line is on screen before the next comes (read time, capped). */
    private static int ticksFor(String text) {
        // 30 ticks plus 1.5 per character, held between 50 and 200. For example, 10 characters
        // give 45, raised to 50. 40 characters give 90. 150 characters give 255, capped to 200.
        return (int) Math.max(50, Math.min(200, 30 + text.length() * 1.5f));
    }

    private static String pick(FEnderman endy, List<String> lines) {
        return lines.get(endy.getRandom().nextInt(lines.size()));
    }

    /** Start a conversation. */
    private static void begin(ServerPlayer player, FEnderman endy, Talk talk) {
        PlayerState st = state(player);
        // Clears the HUD question on the client when she had asked. A forced start skips the
        // asking step.
        if (st.asking) HeartTalkPayload.send(player, HeartTalkPayload.ASK_OFF, -1, "", "", List.of(), 0, 0); // drop the pending question
        st.asking = false;
        Session s = new Session(player, endy, talk);
        s.startedAt = player.level().getGameTime();
        SESSIONS.put(player.getUUID(), s);
        // Open the screen and queue her first turn's lines.
        HeartTalkPayload.send(player, HeartTalkPayload.START, endy.getId(), endyName(endy), talk.title(), List.of(), 0, 0);
        // A talk must have at least one turn, or get(0) throws.
        queueHer(s, talk.turns().get(0));
        s.then = THEN_WHEEL;
        debug(player, "start '" + talk.id() + "' (" + talk.title() + "), her trust " + endy.shownTrust());
        next(s);
    }

    /** Put a turn's lines on the speaker queue. */
    private static void queueHer(Session s, Turn turn) {
        for (String line : turn.her()) s.queue.add(new Line(false, line, turn.mood()));
    }

    /** Speak the next line, or, when the queue runs dry, open the wheel or finish. */
    private static void next(Session s) {
        ServerLevel level = s.player.level();
        Line line = s.queue.poll();
        if (line != null) {
            String text = fill(line.text(), s.player);
            int ticks = ticksFor(text);
            s.phase = PLAY;
            s.until = level.getGameTime() + ticks;
            String speaker = line.you() ? Pronouns.name(s.player) : endyName(s.endy);
            // The flag is 1 for the player's own line and 0 for hers. Only her lines are also
            // spoken in the world.
            HeartTalkPayload.send(s.player, HeartTalkPayload.LINE, s.endy.getId(), speaker, text, List.of(), line.you() ? 1 : 0, ticks);
            if (!line.you())
                EndyEvents.speak(level, s.endy, s.player, text, line.mood(), true);
            return;
        }
        // Checked only once the queue is empty, so the closing line is spoken before the screen
        // closes.
        if (s.then == THEN_FINISH) {
            finish(s);
            return;
        }
        // The queue is empty: open the wheel for this turn.
        Turn turn = s.talk.turns().get(s.turn);
        List<String> replies = new ArrayList<>(4);
        for (Reply r : turn.replies()) replies.add(fill(r.you(), s.player));
        s.phase = WHEEL;
        s.wheelSince = level.getGameTime();
        s.nudged = false;
        HeartTalkPayload.send(s.player, HeartTalkPayload.WHEEL, s.endy.getId(), "", "", replies,
                s.askedMore ? 1 : 0, 0);
        debug(s.player, "turn " + (s.turn + 1) + "/" + s.talk.turns().size()
                + ": wheel" + (s.askedMore ? " (ask more greyed)" : ""));
    }

    /** dir: 0 ask .. 3 cold; anything else is ignored. */
    private static void choose(Session s, int dir) {
        // Ignores picks while a line is playing and out-of-range directions from the client.
        if (s.phase != WHEEL || dir < 0 || dir > 3) return;
        // askedMore is reset when the talk moves to the next turn.
        if (dir == 0 && s.askedMore) return; // greyed: only one "ask more" per turn
        Turn turn = s.talk.turns().get(s.turn);
        Reply r = turn.replies()[dir];
        // Your answer first, then her reply.
        s.queue.add(new Line(true, r.you(), ""));
        for (String her : r.her()) s.queue.add(new Line(false, her, turn.mood()));
        // Trust goes to her at once, so a talk cut short still keeps what was earned.
        if (r.trust() != 0) {
            s.endy.talkTrust(r.trust());
            s.trust += r.trust();
        }
        debug(s.player, "picked " + TONES[dir] + " (trust " + signed(r.trust())
                + ", talk total " + signed(s.trust) + ")");
        // "ask" is never added to tones, so it doesn't sway the closing or callback line.
        if (dir == 0) {
            // Ask-more stays on the same turn; the wheel opens again after her answer.
            s.askedMore = true;
            s.then = THEN_WHEEL;
        } else {
            // Move on to the next turn (or to her closing line when the turns are done).
            s.tones.add(TONES[dir]);
            s.askedMore = false;
            s.turn++;
            if (s.turn < s.talk.turns().size()) {
                queueHer(s, s.talk.turns().get(s.turn));
                s.then = THEN_WHEEL;
            } else {
                // Last answer: her closing, then the talk ends and the screen closes (with a trust summary).
                String close = s.talk.close().get(overallTone(s.tones));
                // No closing line for the dominant tone: the talk finishes as soon as the queued
                // lines are done.
                if (close != null) s.queue.add(new Line(false, close, "personal"));
                s.then = THEN_FINISH;
            }
        }
        next(s);
    }

    /** The dominant tone across the chosen answers (ties keep the earlier of kind, joke, cold). */
    static String overallTone(List<String> tones) {
        // bestN starts at -1, so an empty list (every answer was "ask", or no answers) yields
        // "kind". Strict '>' keeps the earlier tone on ties: one kind and one cold give "kind".
        String best = "kind";
        int bestN = -1;
        for (String t : new String[]{"kind", "joke", "cold"}) {
            int n = 0;
            for (String x : tones) if (x.equals(t)) n++;
            if (n > bestN) { bestN = n; best = t; }
        }
        return best;
    }

    /** "+2.5" / "-5" style signed number for the summary. */
    private static String signed(float v) {
        // Whole numbers print without a decimal, others round to one place: -5.0 gives "-5", 2.5
        // gives "+2.5", 0.25 gives "+0.3". Zero gets no sign.
        String n = v == Math.floor(v) ? String.valueOf((int) v) : String.valueOf(Math.round(v * 10f) / 10f);
        return v > 0 ? "+" + n : n;
    }

    /** The whole talk is done: record it, close the screen and show the trust change. */
    private static void finish(Session s) {
        // Removed first so busy() is false from here on. ended() starts the 30-second afterglow.
        SESSIONS.remove(s.player.getUUID());
        ended(s.player);
        ServerLevel level = s.player.level();
        String tone = overallTone(s.tones);
        Map<String, String> m = memory(s.player);
        m.put("t." + s.talk.id(), tone);
        m.put("d." + s.talk.id(), String.valueOf(day(level)));
        // Repeating a talk, e.g. through forceStart, lets its callback come again.
        m.remove("c." + s.talk.id()); // its callback is "new" again
        // This "day" entry is what limits natural talks to one per Minecraft day.
        m.put("day", String.valueOf(day(level)));
        saveMemory(s.player, m);
        // 6000 ticks is 5 minutes at 20 ticks per second.
        state(s.player).nextAsk = level.getGameTime() + ASK_AGAIN_TICKS;
        // An empty message means no trust summary is shown.
        String message = s.trust == 0 ? "" : endyName(s.endy) + "'s trust " + signed(s.trust);
        HeartTalkPayload.send(s.player, HeartTalkPayload.END, s.endy.getId(), "", message, List.of(), 0, 0);
        debug(s.player, "done '" + s.talk.id() + "': overall " + tone + ", trust " + signed(s.trust));
    }

    /** Cut a talk short: if {@code outcome} isn't null and she's alive, she says a line from that pool.
     *  She asks again in 5 minutes, and the trust already earned is kept. */
    private static void cancel(Session s, @Nullable String outcome, String why) {
        // Nothing is written to memory here, so the talk is still "not had" and its day isn't used
        // up. Only nextAsk delays the next question. Trust already passed to talkTrust stays
        // applied.
        SESSIONS.remove(s.player.getUUID());
        ended(s.player);
        ServerLevel level = s.player.level();
        // A null outcome, or her being dead, means she says nothing.
        if (outcome != null && s.endy.isAlive())
            EndyEvents.speak(level, s.endy, s.player, fill(pick(s.endy, pool(outcome)), s.player), "personal", true);
        PlayerState st = state(s.player);
        st.nextAsk = level.getGameTime() + ASK_AGAIN_TICKS;
        HeartTalkPayload.send(s.player, HeartTalkPayload.END, s.endy.getId(), "", "", List.of(), 0, 0);
        debug(s.player, "cut short: " + why + " (trust kept: " + signed(s.trust) + "); she asks again in 5 minutes");
    }

    // ---------------------------------------------------------------------------- ticker

    public static void register() {
        HeartTalkPayload.register();
        HeartTalkActionPayload.register();
        ServerTickEvents.END_SERVER_TICK.register(HeartTalks::tick);
    }

    private static void tick(MinecraftServer server) {
        // Sessions run every tick (timed lines, nudge, give-up, movement safety).
        for (Session s : new ArrayList<>(SESSIONS.values())) tickSession(server, s);

        long time = server.overworld().getGameTime();
        // Asking is checked every 40 ticks (2 s) of overworld time, but sessions run every tick.
        if (time % CHECK_EVERY != 0) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // A player mid-talk is never asked again.
            if (SESSIONS.containsKey(player.getUUID())) continue;
            check(player);
        }
        // State for an offline player without a session is dropped, including the debug flag.
        STATES.keySet().removeIf(u -> server.getPlayerList().getPlayer(u) == null && !SESSIONS.containsKey(u));
        ENDED.keySet().removeIf(u -> server.getPlayerList().getPlayer(u) == null);
    }

    private static void tickSession(MinecraftServer server, Session s) {
        ServerPlayer p = s.player;
        // A player who relogged or respawned has a new ServerPlayer object, so an identity
        // mismatch with the list's entry also ends the session.
        if (p.isRemoved() || server.getPlayerList().getPlayer(p.getUUID()) != p || !p.isAlive()) {
            // Quiet end (the player left or died): no line, no record.
            SESSIONS.remove(p.getUUID());
            return;
        }
        FEnderman endy = s.endy;
        // She's gone, dead or in another dimension: cut short without a line.
        if (endy.isRemoved() || !endy.isAlive() || endy.level() != p.level()) {
            cancel(s, null, "she's gone (died, teleported or unloaded)");
            return;
        }
        long now = p.level().getGameTime();
        // A short grace window ignores hurtTime left over from just before the talk started.
        if (now > s.startedAt + 5 && (p.hurtTime > 0 || endy.hurtTime > 0)) {
            cancel(s, "hurt", p.hurtTime > 0 ? "you got hurt" : "she got hurt");
            return;
        }
        // Checked every tick, at the same 8 blocks as accepting.
        if (endy.distanceTo(p) > LEAVE_RANGE) {
            cancel(s, "walked_away", "you walked more than 8 blocks away");
            return;
        }
        // Her navigation is stopped and her gaze set on every tick, so she stays facing the player
        // for the whole talk.
        endy.getNavigation().stop();
        endy.getLookControl().setLookAt(p.getX(), p.getEyeY(), p.getZ());
        if (s.phase == PLAY) {
            if (now >= s.until) next(s);
        } else if (s.phase == WHEEL) {
            // Nudge 300 ticks (15 s) after the wheel opens, give up 600 ticks after that (45 s in
            // total). The nudge shows as a line with flag 2.
            if (!s.nudged && now - s.wheelSince >= NUDGE_TICKS) {
                s.nudged = true;
                String text = fill(pick(endy, pool("nudge")), p);
                EndyEvents.speak(p.level(), endy, p, text, "curious", true);
                HeartTalkPayload.send(p, HeartTalkPayload.LINE, endy.getId(), endyName(endy), text, List.of(), 2, ticksFor(text));
                debug(p, "no answer for 15 s: nudge");
            } else if (now - s.wheelSince >= NUDGE_TICKS + GIVE_UP_TICKS) {
                cancel(s, "give_up", "no answer for 45 s");
            }
        }
    }

    // ---------------------------------------------------------------------------- "Should she ask?"

    private static void check(ServerPlayer player) {
        PlayerState st = state(player);
        FEnderman endy = EndyEvents.endyOf(player);
        long now = player.level().getGameTime();

        // Pending question -> remind every 5 minutes that she's waiting for the key.
        if (st.asking) {
            // While she's unloaded or in another dimension, the question stays pending but nothing
            // is resent.
            if (endy == null || endy.level() != player.level()) return;
            // Her entity id can change when she is reloaded. Following it keeps the talk key's
            // value (checked against her id) matching.
            if (st.askEndy != endy.getId()) st.askEndy = endy.getId();
            // Resend the question so the HUD keeps showing it.
            HeartTalkPayload.send(player, HeartTalkPayload.ASK, endy.getId(), endyName(endy), "", List.of(), 0, 0);
            // Reminders only come within 32 blocks, at most every 6000 ticks (5 minutes at 20
            // ticks per second).
            if (now - st.lastRemind >= REMIND_TICKS && endy.distanceTo(player) <= 32) {
                st.lastRemind = now;
                say(player, endy, fill(pick(endy, pool("remind")), player));
                debug(player, "reminder (still waiting for you to press the talk key)");
            }
            return;
        }
        // Talks switched off, or no Endrina: nothing to do.
        if (!EndrinaSettings.heartTalks() || endy == null) return;

        // A finished talk may be remembered first.
        if (callback(player, endy, false)) return;

        String why = whyNot(player, endy);
        if (!why.isEmpty()) {
            // Rate-limit the chat spam: only report a reason once, and again only when it CHANGES.
            String kind = why.replaceAll("[0-9.]+", "#"); // ignore changing numbers (distance, timers)
            if (!kind.equals(st.lastWhy)) {
                st.lastWhy = kind;
                debug(player, "won't ask: " + why);
            }
            return;
        }
        st.lastWhy = "";
        Talk talk = nextTalk(player, endy.getTrust());
        if (talk != null) ask(player, endy, talk);
    }

    /** A condition that's currently blocking a natural talk, or "" when she would ask. */
    static String whyNot(ServerPlayer player, FEnderman endy) {
        long now = player.level().getGameTime();
        PlayerState st = state(player);
        if (now < st.nextAsk) {
            // Ticks to whole seconds, rounded down: 130 ticks left gives "waiting 6 s".
            long left = (st.nextAsk - now) / 20;
            return "waiting " + left + " s after the last talk";
        }
        Map<String, String> m = memory(player);
        // Compared as text with the saved "day" value. A player whose memory has no "day" entry is
        // never blocked here.
        if (String.valueOf(day(player.level())).equals(m.get("day"))) return "already had a talk today (one per Minecraft day)";
        if (nextTalk(player, endy.getTrust()) == null)
            return "no talk left for her trust (" + endy.getTrust() + ")";
        // She may ask from up to ASK_RANGE (12) blocks, but accepting needs START_RANGE (8). The
        // player may have to walk closer.
        return unsafe(player, endy, ASK_RANGE);
    }

    /** Why it's too unsafe for a talk, or "" when it's safe. */
    static String unsafe(ServerPlayer player, FEnderman endy, double range) {
        if (endy.level() != player.level()) return "she's in another dimension";
        if (endy.distanceTo(player) > range) return "she's more than " + (int) range + " blocks away";
        if (player.isSpectator()) return "you're a spectator";
        if (!player.onGround()) return "you're not on the ground";
        if (player.isInWater() || endy.isInWater()) return "water";
        if (player.isPassenger() || endy.isPassenger()) return "someone is riding";
        if (player.isSleeping() || endy.isSleeping()) return "sleeping";
        if (player.hurtTime > 0 || endy.hurtTime > 0) return "someone was just hurt";
        if (endy.isCaptive() || endy.inScene() || endy.isKissing()) return "she's busy (tied up, a scene or a kiss)";
        List<Monster> near = player.level().getEntitiesOfClass(Monster.class,
                player.getBoundingBox().inflate(DANGER_RANGE),
                mob -> mob.isAlive() && !(mob instanceof EnderMan));
        if (!near.isEmpty()) return "a hostile mob within 16 blocks (" + near.get(0).getName().getString() + ")";
        return "";
    }

    private static void say(ServerPlayer player, FEnderman endy, String text) {
        player.sendSystemMessage(Component.literal(endyName(endy) + ": ")
                .withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.literal(text).withStyle(ChatFormatting.WHITE)));
        EndyEvents.speak(player.level(), endy, player, text, "shy", true);
    }

    private static void ask(ServerPlayer player, FEnderman endy, Talk talk) {
        PlayerState st = state(player);
        st.asking = true;
        st.askTalk = talk.id();
        st.askEndy = endy.getId();
        // Counts from the question, so the first reminder comes 5 minutes later.
        st.lastRemind = player.level().getGameTime();
        say(player, endy, fill(pick(endy, pool("ask")), player));
        // The question stays on the HUD until the player looks at her and presses the key.
        HeartTalkPayload.send(player, HeartTalkPayload.ASK, endy.getId(), endyName(endy), "", List.of(), 0, 0);
        debug(player, "she asks for '" + talk.id() + "'; look at her and press the talk key ("
                + (HeartTalkPayload.canSend(player) ? "client has the mod" : "NO MOD ON CLIENT") + ")");
    }

    /** Say the callback line of a finished talk whose callback hasn't come yet. Without {@code force} a
     *  day has to pass, it has to be safe, and it only comes by chance. */
    private static boolean callback(ServerPlayer player, FEnderman endy, boolean force) {
        Map<String, String> m = memory(player);
        long today = day(player.level());
        for (Talk t : talks()) {
            String tone = m.get("t." + t.id());
            if (tone == null || m.containsKey("c." + t.id())) continue;
            long done;
            try { done = Long.parseLong(m.getOrDefault("d." + t.id(), "0")); }
            catch (NumberFormatException e) { done = 0; }
            if (!force) {
                // A missing or unreadable d. entry counts as day 0, so from day 1 on it never
                // blocks.
                if (today < done + 1) continue; // a day has to pass after the talk
                if (!unsafe(player, endy, ASK_RANGE).isEmpty()) continue;
                // ~1 in CALLBACK_CHANCE per check.
                if (endy.getRandom().nextInt(CALLBACK_CHANCE) != 0) continue;
            }
            String line = t.callback().get(tone);
            // The callback is marked as said even when this tone has no line. The loop then moves
            // on, so talks without a matching callback line are used up silently.
            m.put("c." + t.id(), "1");
            saveMemory(player, m);
            if (line != null) {
                EndyEvents.speak(player.level(), endy, player, fill(line, player), "personal", true);
                debug(player, "remembered '" + t.id() + "' (" + tone + "): " + line);
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------- player actions (payload)

    /** A client action: 1 talk key (value = her entity id), 2 answer (value = direction), 3 skip the playing line. */
    public static void action(ServerPlayer player, int action, int value) {
        // NPC talks get the action first.
        if (NpcTalk.action(player, action, value)) return;
        // The first-words scene: while it's open, any answer goes to it.
        if (action == HeartTalkActionPayload.CHOOSE && FirstWordsScene.isLocked(player)) {
            FirstWordsScene.choose(player, value);
            return;
        }
        Session s = SESSIONS.get(player.getUUID());
        switch (action) {
            case HeartTalkActionPayload.START -> {
                // The talk key is ignored while a talk runs. Answers go through action 2.
                if (s != null) return; // mid-talk: pressing the key does nothing
                PlayerState st = state(player);
                FEnderman endy = EndyEvents.endyOf(player);
                // The key's value must be the entity id of her current Endrina.
                if (!st.asking || endy == null || endy.getId() != value) {
                    debug(player, "talk key: she isn't asking to talk");
                    return;
                }
                String why = unsafe(player, endy, START_RANGE);
                if (!why.isEmpty()) {
                    say(player, endy, "Not now. Somewhere safe.");
                    debug(player, "talk key: not safe: " + why);
                    return;
                }
                // The asked-for id may no longer be loaded. Then the next talk her trust allows is
                // taken.
                Talk talk = st.askTalk == null ? null : talk(st.askTalk);
                if (talk == null) talk = nextTalk(player, endy.getTrust());
                if (talk != null) begin(player, endy, talk);
            }
            case HeartTalkActionPayload.CHOOSE -> {
                if (s != null) choose(s, value);
            }
            case HeartTalkActionPayload.SKIP -> {
                if (s != null && s.phase == PLAY) next(s); // skip the line that is playing
            }
            default -> {
            }
        }
    }

    // ---------------------------------------------------------------------------- commands

    /** Turn the debug lines in chat on or off for this player. */
    public static void setDebug(ServerPlayer player, boolean on) {
        state(player).debug = on;
    }

    /** Is the debug log on for this player? */
    public static boolean debugOn(ServerPlayer player) {
        return state(player).debug;
    }

    /** Ask to talk right now, bypassing conditions and day limits. Returns an error message or "". */
    public static String forceAsk(ServerPlayer player, @Nullable String id) {
        FEnderman endy = EndyEvents.endyOf(player);
        if (endy == null) return "Your Endrina isn't loaded (she has to be freed, tamed and nearby).";
        if (SESSIONS.containsKey(player.getUUID())) return "You're already in a talk (/friendlyenderman talk stop).";
        // A trust of 1000 lets the next un-had talk through regardless of its requirement. With
        // none left, or an unknown id, the first talk in the file is used, even a test or finished
        // one.
        Talk talk = id == null ? nextTalk(player, 1000) : talk(id);
        if (talk == null) talk = talks().isEmpty() ? null : talks().get(0);
        if (talk == null) return "No talks loaded (/data/friendlyenderman/heart_talks.json).";
        ask(player, endy, talk);
        return "";
    }

    /** Start talk {@code id} immediately (testing one specific conversation). Returns an error or "". */
    public static String forceStart(ServerPlayer player, String id) {
        FEnderman endy = EndyEvents.endyOf(player);
        if (endy == null) return "Your Endrina isn't loaded (she has to be freed, tamed and nearby).";
        if (endy.level() != player.level() || endy.distanceTo(player) > DANGER_RANGE)
            return "She has to be within 16 blocks.";
        if (SESSIONS.containsKey(player.getUUID())) return "You're already in a talk (/friendlyenderman talk stop).";
        Talk talk = talk(id);
        if (talk == null) return "No talk '" + id + "'.";
        begin(player, endy, talk);
        return "";
    }

    /** Cancel whatever is pending or running. Returns true when there was something. */
    public static boolean stop(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        PlayerState st = state(player);
        boolean wasAsking = st.asking;
        st.asking = false;
        // The HUD question is always cleared, even when nothing was pending.
        HeartTalkPayload.send(player, HeartTalkPayload.ASK_OFF, -1, "", "", List.of(), 0, 0);
        if (s != null) { cancel(s, null, "stopped by command"); return true; }
        return wasAsking;
    }

    /** Forget all talks for this player (testing / fresh start). */
    public static void reset(ServerPlayer player) {
        // Clears every t., d., c. and "day" entry. A running session or pending question is left
        // as it is.
        saveMemory(player, new LinkedHashMap<>());
        PlayerState st = state(player);
        st.nextAsk = 0;
        st.lastWhy = "";
    }

    /** Say a callback now: the first finished talk whose callback hasn't come yet. Returns an error or "". */
    public static String callbackNow(ServerPlayer player) {
        FEnderman endy = EndyEvents.endyOf(player);
        if (endy == null) return "Your Endrina isn't loaded.";
        return callback(player, endy, true) ? "" : "No finished talk with a callback left to say.";
    }

    /** Status lines: what's loaded, what's pending and why she won't ask. */
    public static List<String> status(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        PlayerState st = state(player);
        FEnderman endy = EndyEvents.endyOf(player);
        Session s = SESSIONS.get(player.getUUID());
        out.add("Heart-to-heart talks: " + (EndrinaSettings.heartTalks() ? "ON" : "OFF (/friendlyenderman talk on)")
                + ", debug " + (st.debug ? "on" : "off") + ", " + talks().size() + " talks loaded");
        out.add("Your client has the mod: " + (HeartTalkPayload.canSend(player) ? "yes" : "NO"));
        if (s != null) {
            out.add("In a talk: '" + s.talk.id() + "', turn " + (s.turn + 1) + "/" + s.talk.turns().size()
                    + ", " + (s.phase == WHEEL ? "wheel open" : "a line playing")
                    + ", trust so far " + signed(s.trust));
        } else if (st.asking) {
            out.add("She's asking to talk ('" + st.askTalk + "'): look at her and press the talk key.");
        }
        if (endy == null) {
            out.add("Endrina: not loaded (freed, tamed and nearby?)");
        } else {
            out.add("Endrina: trust " + endy.shownTrust() + ", " + String.format("%.1f", endy.distanceTo(player))
                    + " blocks away");
            Talk next = nextTalk(player, endy.getTrust());
            out.add("Next talk: " + (next == null ? "none for her trust"
                    : "test" + (talks().indexOf(next) + 1) + " '" + next.title() + "' (needs trust " + next.trust() + ")"));
            if (s == null && !st.asking) {
                String why = whyNot(player, endy);
                out.add(why.isEmpty() ? "She would ask now (next check within 2 s)."
                        : "She won't ask yet: " + why);
            }
        }
        Map<String, String> m = memory(player);
        out.add("Today is day " + day(player.level()) + "; last talk on day " + m.getOrDefault("day", "-"));
        return out;
    }

    /** All talks with the tone given on each. */
    public static List<String> list(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        Map<String, String> m = memory(player);
        for (int i = 0; i < talks().size(); i++) {
            Talk t = talks().get(i);
            String tone = m.get("t." + t.id());
            out.add("test" + (i + 1) + " - " + t.title() + " (" + t.topic() + ", trust " + t.trust() + "): "
                    + (tone == null ? "not done" : "done, " + tone + (m.containsKey("c." + t.id()) ? ", remembered" : "")));
        }
        return out;
    }

    private HeartTalks() {}
}
