/*
 * Runs two timed activities for baby endermen from a per-level server tick: games between two
 * babies (tag, hide, race) held in GAMES, and bedtime stories told by a parent held in SCENES.
 * Per-baby timers live in RETURN, NEXT_GAME and STORY_DAY. Each baby's PlayGoal starts these
 * through tryStart and then moves the baby every tick, while the static tick referees games with
 * step(Game) and advances stories with step(Scene). finish sends the babies back to their parent,
 * queues an after-game talk or, at bedtime, starts a story. All state is static and shared by
 * every level, so each game and scene records its level and the tick only touches entries for the
 * level being ticked.
 */
package net.quaneria.friendlyenderman.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.quaneria.friendlyenderman.FriendlyEnderman;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Baby Endermen at play: two babies play tag, hide-and-seek or a race, watched by a parent;
 * when bedtime nears the parent calls them in and tells them a story, then sings a lullaby.
 * After a game the pair walks back to the parent and may talk about it
 * ({@link WildTalkManager#later}, the after_* talks).
 *
 * Also holds the stories and the line pools Endrina uses for her bedtime stories
 * ({@link EndyStories}) and for asking to sleep ({@link Sleep}), loaded from
 * data/friendlyenderman/baby_play.json, and the /endrinasleep and /endrinastory commands.
 */
public final class BabyPlay {
    /**
     * Read from the classpath by load() once, when the class initialises, rather than through the
     * server's data pack resources.
     */
    public static final String FILE = "/data/friendlyenderman/baby_play.json";

    /** A friend to play with is looked for within this many blocks. */
    private static final double FRIEND_RANGE = 8.0;
    /** A game runs 30 to 60 seconds. */
    private static final int GAME_MIN = 600;
    /**
     * Together with GAME_MIN this gives the game length in ticks: tryStart adds nextInt(GAME_MAX -
     * GAME_MIN) to GAME_MIN, so a game lasts 600 to 1199 ticks.
     */
    private static final int GAME_MAX = 1200;
    /** After a game, or a refused roll, a baby waits before the next one. */
    private static final int GAME_GAP = 1200;
    /**
     * ROLL_GAP is the wait after a refused gameRoll. After a finished game the wait is GAME_GAP
     * plus up to GAME_GAP more, so 1200 to 2399 ticks.
     */
    private static final int ROLL_GAP = 600;
    /** Beyond 12 blocks from the parent a baby has strayed (16 would be too far for the told_off talk). */
    private static final double STRAY = 12.0;
    /** The walk back to the parent after a game gives up after this many ticks. */
    private static final int RETURN_TICKS = 300;
    /** A story gathers the parent's babies within this range, and is heard this far away. */
    private static final double STORY_RANGE = 16.0;
    /**
     * These are navigation speed multipliers. WALK is used by the seeker and on the walk back; RUN
     * is used for chasing, fleeing, hiding and racing.
     */
    private static final double WALK = 1.0;
    private static final double RUN = 1.4;

    /** One story: its id, its title and its lines. Kids' stories are told by a parent; nether ones in the Nether. */
    public record Story(String id, String title, List<String> lines, boolean kids, boolean nether) {}

    /**
     * Filled once by load() and only read afterwards. The public pools below are filled the same
     * way, and a pool whose key is absent stays empty.
     */
    private static final List<Story> STORIES = new ArrayList<>();
    public static final List<String> sleepAsk = new ArrayList<>();
    public static final List<String> sleepYes = new ArrayList<>();
    public static final List<String> sleepNo = new ArrayList<>();
    public static final List<String> endyAsk = new ArrayList<>();
    public static final List<String> endyYes = new ArrayList<>();
    public static final List<String> endyNo = new ArrayList<>();
    public static final List<String> endyPause = new ArrayList<>();
    public static final List<String> endyIntro = new ArrayList<>();
    public static final List<String> endyRetell = new ArrayList<>();
    public static final List<String> endyOutro = new ArrayList<>();
    public static final List<String> endyWalkaway = new ArrayList<>();

    static {
        // Runs when the class is first used, so the stories exist before any suggestion or pick. A
        // failed load leaves the lists empty or partly filled and is only logged.
        load();
    }

    /**
     * key is spliced into reaction and talk ids, such as "kid_game_" + key and "after_" + key.
     */
    private enum Kind {
        TAG("tag"), HIDE("hide"), RACE("race");
        final String key;
        Kind(String key) { this.key = key; }
    }

    /** How a game ended. */
    private enum End { QUIET, DONE, NAP, TOLD_OFF, BEDTIME, SCARED }

    /**
     * Mutable referee state for one game, read by both babies' goals and by the level tick. kind
     * can still change from HIDE or RACE to TAG while tryStart builds the game, and it moves to
     * the other baby on every tag.
     */
    private static final class Game {
        final ServerLevel level;
        final FEnderman a, b;
        final @Nullable UUID parent;
        /**
         * An absolute game time, not a duration.
         */
        final long end;
        Kind kind;
        /** Tag: who is "it". Hide: the seeker. */
        FEnderman it;
        /** The chaser counts, the seeker counts, or the race waits for "go" until then. */
        long freeUntil;
        /** Hide: the hiding spot. Race: the finish. */
        @Nullable Vec3 spot;
        /**
         * Set once the hider has crouched. The seeker can only find it after that.
         */
        boolean hidden;
        /** The parent only decides once per game whether to tell a straying baby off. */
        boolean strayChecked;

        Game(ServerLevel level, FEnderman a, FEnderman b, @Nullable UUID parent, Kind kind, long end) {
            this.level = level; this.a = a; this.b = b; this.parent = parent; this.kind = kind; this.end = end;
            // The starter begins as "it": the tagger in tag, or the seeker in hide, while the
            // friend hides.
            this.it = a;
        }

        /**
         * Identity comparison, so a game is tied to these two entity objects rather than to their
         * UUIDs.
         */
        boolean has(Entity e) { return e == a || e == b; }
        /**
         * Any argument other than a returns a, so callers pass only a or b.
         */
        FEnderman other(FEnderman f) { return f == a ? b : a; }
    }

    /** A parent telling its babies a bedtime story. */
    private static final class Scene {
        final ServerLevel level;
        final EnderMan teller;
        final List<FEnderman> kids;
        final Story story;
        final boolean fromGame;
        // -2 the opening beat, -1 the title, then the lines, then the lullaby
        int line = -2;
        /**
         * The game time of the next beat; step(Scene) keeps the pose but says nothing until then.
         */
        long next;

        Scene(ServerLevel level, EnderMan teller, List<FEnderman> kids, Story story, boolean fromGame, long next) {
            this.level = level; this.teller = teller; this.kids = kids; this.story = story;
            this.fromGame = fromGame; this.next = next;
        }

        boolean has(Entity e) { return e == teller || kids.contains(e); }
    }

    /**
     * Plain lists scanned in full by gameOf and sceneOf on every busy check.
     */
    private static final List<Game> GAMES = new ArrayList<>();
    private static final List<Scene> SCENES = new ArrayList<>();
    /** Baby -> game time until which it walks back to its parent after a game. */
    private static final Map<UUID, Long> RETURN = new HashMap<>();
    /** Baby -> game time before which it starts no game. */
    private static final Map<UUID, Long> NEXT_GAME = new HashMap<>();
    /** Baby -> day index of its last bedtime story, one a night. */
    private static final Map<UUID, Long> STORY_DAY = new HashMap<>();

    private BabyPlay() {}

    /** Call once: the level tick for games, stories and Endrina's stories, and the answer commands. */
    public static void register() {
        // In each level's end tick, Endrina's stories advance before the games and scenes.
        ServerTickEvents.END_LEVEL_TICK.register(level -> {
            EndyStories.tick(level);
            tick(level);
        });
        // The answer commands are registered through the same callback as the other command trees,
        // each time a dispatcher is built.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> commands(dispatcher));
    }

    // ---- commands ----

    private static void commands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The [Yes]/[No] chat buttons run these, so any player may use them.
        dispatcher.register(Commands.literal("endrinasleep")
                .then(Commands.literal("yes").executes(c -> answered(c,
                        Sleep.answer(c.getSource().getPlayerOrException(), true))))
                .then(Commands.literal("no").executes(c -> answered(c,
                        Sleep.answer(c.getSource().getPlayerOrException(), false)))));
        dispatcher.register(Commands.literal("endrinastory")
                .then(Commands.literal("yes").executes(c -> answered(c,
                        EndyStories.answer(c.getSource().getPlayerOrException(), true))))
                .then(Commands.literal("no").executes(c -> answered(c,
                        EndyStories.answer(c.getSource().getPlayerOrException(), false))))
                // Starting one now skips the bedtime checks, so it is a game master's test, like
                // the other test commands.
                .then(Commands.literal("start")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(c -> started(c, EndyStories.startNow(c.getSource().getPlayerOrException(), null)))
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        STORIES.stream().map(Story::id).toList(), b))
                                .executes(c -> started(c, EndyStories.startNow(c.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(c, "id")))))));
    }

    /** Null means the answer was taken, and she answers for herself; otherwise the error is shown. */
    private static int answered(CommandContext<CommandSourceStack> c, @Nullable String error) {
        if (error == null) return 1;
        c.getSource().sendFailure(Component.literal(error));
        return 0;
    }

    private static int started(CommandContext<CommandSourceStack> c, String result) {
        // startNow returns "Started ..." on success and the reason otherwise.
        if (result.startsWith("Started")) {
            c.getSource().sendSuccess(() -> Component.literal(result), false);
            return 1;
        }
        c.getSource().sendFailure(Component.literal(result));
        return 0;
    }

    // ---- state queries ----

    private static @Nullable Game gameOf(Entity e) {
        // Returns the first match. tryStart checks busy on both babies before adding a game, so a
        // baby is in at most one game.
        for (Game g : GAMES) if (g.has(e)) return g;
        return null;
    }

    private static @Nullable Scene sceneOf(Entity e) {
        for (Scene s : SCENES) if (s.has(e)) return s;
        return null;
    }

    /** In a game, in a story, or walking back to its parent after a game. */
    public static boolean busy(Entity e) {
        // After a game a baby stays busy until its RETURN time passes, even before its goal clears
        // the entry; an expired entry just gives false.
        if (gameOf(e) != null || e instanceof EnderMan en && inStory(en)) return true;
        Long back = RETURN.get(e.getUUID());
        return back != null && back > e.level().getGameTime();
    }

    /** A parent watching its babies play, or telling them a story. */
    public static boolean parentBusy(UUID parent) {
        // Written as parent.equals(g.parent) because g.parent is null when a game has no parent.
        for (Game g : GAMES) if (parent.equals(g.parent)) return true;
        for (Scene s : SCENES) if (s.teller.getUUID().equals(parent)) return true;
        return false;
    }

    public static boolean playing(EnderMan e) {
        return gameOf(e) != null;
    }

    /** Telling or hearing a bedtime story: a parent's to its babies, or Endrina's to her owner. */
    public static boolean inStory(EnderMan e) {
        // Endrina counts as in a story whenever EndyStories.telling says so, even without a Scene.
        return sceneOf(e) != null || e instanceof FEnderman f && f.isEndy() && EndyStories.telling(f);
    }

    /** Within earshot of a story it is not part of. */
    public static boolean nearStory(Entity e) {
        for (Scene s : SCENES) {
            // Compares squared distance with STORY_RANGE squared (256), so earshot is a 16-block
            // sphere around the teller. The teller and the listening kids are never counted as
            // near their own scene.
            if (s.level == e.level() && !s.has(e) && s.teller.distanceToSqr(e) < STORY_RANGE * STORY_RANGE) return true;
        }
        return EndyStories.nearTelling(e);
    }

    /** Ends the walk back after a game and hands back when it would have ended, or null. */
    public static @Nullable Long endReturn(EnderMan e) {
        // Returns the stored end time so a caller can pause the walk and put it back with
        // restoreReturn; the time may already have passed.
        return RETURN.remove(e.getUUID());
    }

    /** Puts back a walk ended by {@link #endReturn}. */
    public static void restoreReturn(EnderMan e, @Nullable Long until) {
        // A null value means there was no walk, and nothing is put back.
        if (until != null) RETURN.put(e.getUUID(), until);
    }

    /** A player hurt an Enderman: games and stories around that player break up. */
    public static void playerHitEnderer(ServerPlayer player) {
        // Iterates a copy because finish removes the game from GAMES. A game breaks up when either
        // baby is within 24 blocks of the player; a scene goes when its teller is that close, and
        // it is dropped without any lullaby or end lines.
        for (Game g : new ArrayList<>(GAMES)) {
            if (g.level == player.level() && (g.a.distanceToSqr(player) < 24 * 24 || g.b.distanceToSqr(player) < 24 * 24)) {
                finish(g, End.SCARED, null, player);
            }
        }
        SCENES.removeIf(s -> s.level == player.level() && s.teller.distanceToSqr(player) < 24 * 24);
    }

    // ---- stories and pools ----

    public static @Nullable Story story(String id) {
        for (Story s : STORIES) if (s.id().equals(id)) return s;
        return null;
    }

    /** One of Endrina's overworld stories not yet in {@code told}, or null when all were told. */
    public static @Nullable Story pickUntold(RandomSource random, Set<String> told) {
        // Kids' stories and Nether stories are never picked here; the told set is only read.
        List<Story> left = STORIES.stream().filter(s -> !s.kids() && !s.nether() && !told.contains(s.id())).toList();
        return left.isEmpty() ? null : left.get(random.nextInt(left.size()));
    }

    public static @Nullable Story pickStory(RandomSource random, boolean kids) {
        return pickStory(random, kids, false);
    }

    /** A kids' story (told by a parent) or one of Endrina's; in the Nether a Nether one when there is one. */
    public static @Nullable Story pickStory(RandomSource random, boolean kids, boolean nether) {
        // For example, a kids' story in the Nether with no kids' Nether story falls back to the
        // overworld kids' stories. With nether false there is no fallback, so Nether stories are
        // only told in the Nether.
        List<Story> fit = STORIES.stream().filter(s -> s.kids() == kids && s.nether() == nether).toList();
        if (fit.isEmpty() && nether) fit = STORIES.stream().filter(s -> s.kids() == kids && !s.nether()).toList();
        return fit.isEmpty() ? null : fit.get(random.nextInt(fit.size()));
    }

    private static void load() {
        // Any exception, such as a story without id or title, aborts the rest of the load. Stories
        // added before it stay, and all the pools stay empty because they are read after the
        // stories.
        try (InputStream in = BabyPlay.class.getResourceAsStream(FILE)) {
            if (in == null) {
                FriendlyEnderman.LOGGER.error("The stories and play lines are missing: {}", FILE);
                return;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : root.getAsJsonArray("stories")) {
                JsonObject o = e.getAsJsonObject();
                // id, title and lines are required; kids and nether default to false.
                STORIES.add(new Story(o.get("id").getAsString(), o.get("title").getAsString(),
                        List.copyOf(strings(o.getAsJsonArray("lines"))),
                        o.has("kids") && o.get("kids").getAsBoolean(),
                        o.has("nether") && o.get("nether").getAsBoolean()));
            }
            // A missing pool stays empty, and its caller says its built-in line.
            sleepAsk.addAll(strings(root.getAsJsonArray("sleep_ask")));
            sleepYes.addAll(strings(root.getAsJsonArray("sleep_yes")));
            sleepNo.addAll(strings(root.getAsJsonArray("sleep_no")));
            endyAsk.addAll(strings(root.getAsJsonArray("endy_ask")));
            endyYes.addAll(strings(root.getAsJsonArray("endy_yes")));
            endyNo.addAll(strings(root.getAsJsonArray("endy_no")));
            endyPause.addAll(strings(root.getAsJsonArray("endy_pause")));
            endyIntro.addAll(strings(root.getAsJsonArray("endy_intro")));
            endyRetell.addAll(strings(root.getAsJsonArray("endy_retell")));
            endyOutro.addAll(strings(root.getAsJsonArray("endy_outro")));
            endyWalkaway.addAll(strings(root.getAsJsonArray("endy_walkaway")));
            FriendlyEnderman.LOGGER.info("Loaded {} stories", STORIES.size());
        } catch (Exception ex) {
            FriendlyEnderman.LOGGER.error("Couldn't read the stories and play lines from {}", FILE, ex);
        }
    }

    /**
     * A null array, from a key missing in the JSON, gives an empty list.
     */
    private static List<String> strings(@Nullable JsonArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }

    // ---- games ----

    /** Free to start or keep playing: an awake baby, wild or tame and wandering, with nothing else to do. */
    private static boolean canPlay(FEnderman f) {
        // Used for the starter, for the friend and for siblings gathered for a story. The lazy-sit
        // time must have passed, and the WildTalkManager checks keep a game from overlapping a
        // talk or time-out.
        return f.isBabyEnderman() && f.isAlive() && !f.isRemoved() && !f.isNoAi()
                && (!f.isTame() || f.getMode() == FEnderman.Mode.WANDER)
                && !f.inScene() && !f.isCaptive() && !f.isLeaving() && !f.isAsleep() && !f.isSleeping()
                && f.getLazySitUntil() <= f.level().getGameTime()
                && f.getTarget() == null && f.getFleeFrom() == null && !f.isHoldingFlower()
                && !f.isPassenger() && !f.isInWater()
                && !WildTalkManager.busy(f) && !WildTalkManager.inTimeOut(f);
    }

    /** From a goal's canUse: a bedtime story near night, otherwise maybe a game with a friend nearby. */
    private static boolean tryStart(ServerLevel level, FEnderman baby) {
        // The order matters: bedtime is checked before NEXT_GAME, so a baby still waiting between
        // games can be called to a story.
        long now = level.getGameTime();
        if (!canPlay(baby) || busy(baby)) return false;
        // No games once bedtime is near; a story instead.
        if (Sleep.bedtimeSoon(level, baby)) return startStory(level, baby, false);
        if (NEXT_GAME.getOrDefault(baby.getUUID(), 0L) > now) return false;
        // Picks the nearest baby within FRIEND_RANGE of this one's box that could itself play now.
        // Its own NEXT_GAME must have passed, and its bedtime must not be near.
        FEnderman friend = level.getEntitiesOfClass(FEnderman.class, baby.getBoundingBox().inflate(FRIEND_RANGE),
                        f -> f != baby && canPlay(f) && !busy(f)
                                && NEXT_GAME.getOrDefault(f.getUUID(), 0L) <= now
                                && !Sleep.bedtimeSoon(level, f)).stream()
                .min(java.util.Comparator.comparingDouble(f -> f.distanceToSqr(baby))).orElse(null);
        if (friend == null) return false;
        // A refused roll only delays this baby by ROLL_GAP; the friend's timer is untouched.
        if (!Traits.gameRoll(level, baby)) {
            NEXT_GAME.put(baby.getUUID(), now + ROLL_GAP);
            return false;
        }
        RandomSource r = level.getRandom();
        EnderMan parent = WildReactManager.parentOf(level, baby);
        // Each kind is equally likely before any fallback to tag.
        Kind kind = Kind.values()[r.nextInt(Kind.values().length)];
        // For example, at now = 1000 with nextInt(600) = 250, end is 1850, which is a 42.5-second
        // game.
        Game g = new Game(level, baby, friend, parent == null ? null : parent.getUUID(), kind,
                now + GAME_MIN + r.nextInt(GAME_MAX - GAME_MIN));
        if (kind == Kind.HIDE) {
            // The friend hides away from the seeker while the seeker counts.
            g.spot = DefaultRandomPos.getPosAway(friend, 10, 4, baby.position());
            // The seeker counts for 100 ticks, which is 5 seconds.
            g.freeUntil = now + 100;
        } else if (kind == Kind.RACE) {
            // The finish is a random spot around the starter, and both babies run to it after a
            // 40-tick wait for "go".
            g.spot = DefaultRandomPos.getPos(baby, 14, 4);
            g.freeUntil = now + 40;
        }
        // No spot to hide or race to: play tag. "It" counts a moment before chasing.
        if (kind != Kind.TAG && g.spot == null) g.kind = Kind.TAG;
        if (g.kind == Kind.TAG) g.freeUntil = now + 30;
        GAMES.add(g);
        // Any leftover walk back is cleared, so from now on busy holds because of the game.
        RETURN.remove(baby.getUUID());
        RETURN.remove(friend.getUUID());
        // The starter announces the kind actually played, after any fallback to tag.
        WildReactManager.react(level, baby, "kid_game_" + g.kind.key, friend);
        return true;
    }

    /** Still able to go on with a game. */
    private static boolean stillPlays(FEnderman f, ServerLevel level) {
        // Looser than canPlay: a running game survives being wet, holding a flower, a lazy sit or
        // a WildTalk, and busy is not checked because the game itself makes the babies busy.
        return f.isAlive() && !f.isRemoved() && f.level() == level && f.getTarget() == null
                && f.getFleeFrom() == null && !f.inScene() && !f.isCaptive() && !f.isLeaving()
                && !f.isAsleep() && !f.isSleeping() && !f.isNoAi() && !f.isPassenger()
                && (!f.isTame() || f.getMode() == FEnderman.Mode.WANDER);
    }

    private static void tick(ServerLevel level) {
        long now = level.getGameTime();
        // Iterates a copy because step(Game) can remove the game through finish.
        for (Game g : new ArrayList<>(GAMES)) if (g.level == level) step(g, now);
        Iterator<Scene> it = SCENES.iterator();
        while (it.hasNext()) {
            Scene s = it.next();
            // Scenes are removed here through the iterator when step returns false;
            // playerHitEnderer removes them directly instead.
            if (s.level == level && !step(s, now)) it.remove();
        }
    }

    /** Referees one game: tags, finds, the finish line, straying, bedtime and the end. */
    private static void step(Game g, long now) {
        ServerLevel level = g.level;
        // Checked first on every tick: babies more than 24 blocks apart (576 squared) end the game
        // quietly, with no lines and no walk back.
        if (!stillPlays(g.a, level) || !stillPlays(g.b, level) || g.a.distanceToSqr(g.b) > 24 * 24) {
            finish(g, End.QUIET, null, null);
            return;
        }
        // Bedtime is checked before any tag, find or finish line, so an approaching night beats a
        // win on the same tick.
        if (Sleep.bedtimeSoon(level, g.a) || Sleep.bedtimeSoon(level, g.b)) {
            finish(g, End.BEDTIME, null, null);
            return;
        }
        FEnderman other = g.other(g.it);
        switch (g.kind) {
            case TAG -> {
                // A tag needs the pair within about 1.41 blocks (2.0 squared) after the 30-tick
                // count. The new "it" then counts again, so the pair can't tag straight back.
                if (now >= g.freeUntil && g.it.distanceToSqr(other) < 2.0) {
                    // Tagged: the other one is "it" now and counts a moment before chasing.
                    FEnderman was = g.it;
                    g.it = other;
                    g.freeUntil = now + 30;
                    WildReactManager.react(level, other, "kid_game_tagged", was);
                }
            }
            case HIDE -> {
                // A find needs the hider crouched, within 2 blocks (4.0 squared) and in sight of
                // the seeker, after the count.
                if (now >= g.freeUntil && g.hidden && g.it.distanceToSqr(other) < 4.0 && g.it.hasLineOfSight(other)) {
                    WildReactManager.react(level, g.it, "kid_game_found", other);
                    finish(g, End.DONE, g.it, null);
                    return;
                }
            }
            case RACE -> {
                // a is checked first, so when both reach the 1.5-block radius (2.25 squared) on
                // the same tick, a wins.
                for (FEnderman f : new FEnderman[] { g.a, g.b }) {
                    if (now >= g.freeUntil && g.spot != null && f.position().distanceToSqr(g.spot) < 2.25) {
                        finish(g, End.DONE, f, null);
                        return;
                    }
                }
            }
        }
        // Once a second: a parent may tell off a baby that strayed too far.
        if (now % 20 == 0 && !g.strayChecked && g.parent != null
                && level.getEntity(g.parent) instanceof EnderMan parent && parent.isAlive()) {
            // a is checked before b, so only one baby is named even when both strayed.
            FEnderman far = parent.distanceToSqr(g.a) > STRAY * STRAY ? g.a
                    : parent.distanceToSqr(g.b) > STRAY * STRAY ? g.b : null;
            if (far != null) {
                g.strayChecked = true;
                if (Traits.toldOffRoll(parent)) {
                    finish(g, End.TOLD_OFF, null, null);
                    // The game ends before the told_off talk is queued, with delay argument 10,
                    // between the parent and the baby that strayed.
                    WildTalkManager.later(level, "told_off", parent, far, 10);
                    return;
                }
            }
        }
        // When time is up the winner comes from winner(). A race with no spot has no winner, so no
        // win or lose lines are said.
        if (now >= g.end) finish(g, End.DONE, winner(g), null);
    }

    /** At the whistle: tag is won by whoever isn't "it", hide by the hider, a race by whoever is nearer. */
    private static @Nullable FEnderman winner(Game g) {
        // A race tie goes to a, because the comparison is less-or-equal.
        return switch (g.kind) {
            case TAG -> g.other(g.it);
            case HIDE -> g.other(g.it);
            case RACE -> g.spot == null ? null
                    : g.a.position().distanceToSqr(g.spot) <= g.b.position().distanceToSqr(g.spot) ? g.a : g.b;
        };
    }

    /**
     * Lines are said first, then the game is dropped, both babies stop and get a new NEXT_GAME,
     * and the outcome then decides the walk back, the after talk or a story.
     */
    private static void finish(Game g, End how, @Nullable FEnderman winner, @Nullable Entity cause) {
        ServerLevel level = g.level;
        long now = level.getGameTime();
        RandomSource r = level.getRandom();
        // cause is the baby that dozed off (NAP) or the player who hit someone (SCARED).
        FEnderman napper = how == End.NAP && cause instanceof FEnderman f ? f : null;
        // The game lines come first, while the pair still counts as playing: a tame baby may say
        // kid_game_* lines only then.
        switch (how) {
            case DONE -> {
                if (winner != null) {
                    WildReactManager.react(level, winner, "kid_game_win", g.other(winner));
                    WildReactManager.react(level, g.other(winner), "kid_game_lose", winner);
                }
            }
            case NAP -> {
                if (napper != null) WildReactManager.react(level, g.other(napper), "kid_game_nap", napper);
            }
            case SCARED -> {
                WildReactManager.react(level, g.a, "kid_game_scared", cause);
                WildReactManager.react(level, g.b, "kid_game_scared", cause);
            }
            default -> { }
        }
        GAMES.remove(g);
        // Both babies get the crouch cleared and a new gap, even one that died. For example,
        // nextInt(1200) = 300 blocks a new game until now + 1500.
        for (FEnderman f : new FEnderman[] { g.a, g.b }) {
            f.setHideCrouch(false);
            f.getNavigation().stop();
            NEXT_GAME.put(f.getUUID(), now + GAME_GAP + r.nextInt(GAME_GAP));
        }
        switch (how) {
            case DONE -> {
                // lostGame takes the loser first and the winner second.
                if (winner != null) Traits.lostGame(g.other(winner), winner);
                walkBack(level, g.a, now);
                walkBack(level, g.b, now);
                // The pair may talk about the game on the way back.
                FEnderman first = winner != null ? winner : g.a;
                // The after talk is queued with a delay argument of 20 to 59.
                WildTalkManager.later(level, "after_" + g.kind.key, first, g.other(first), 20 + r.nextInt(40));
            }
            case NAP -> {
                // The napper stays where it dozed off; only the awake baby walks back.
                if (napper != null) walkBack(level, g.other(napper), now);
            }
            case TOLD_OFF -> {
                walkBack(level, g.a, now);
                walkBack(level, g.b, now);
            }
            case BEDTIME -> {
                // The parent calls them in for a story; without one they just go back.
                if (!startStory(level, g.a, true)) {
                    walkBack(level, g.a, now);
                    walkBack(level, g.b, now);
                }
            }
            default -> { }
        }
    }

    /** Sends a baby back to its parent for a while, if it has one that isn't right here. */
    private static void walkBack(ServerLevel level, FEnderman baby, long now) {
        EnderMan parent = WildReactManager.parentOf(level, baby);
        // Within 3 blocks (9.0 squared) no walk is set. RETURN holds an absolute time, now + 300.
        if (baby.isAlive() && parent != null && parent.distanceToSqr(baby) > 9.0) {
            RETURN.put(baby.getUUID(), now + RETURN_TICKS);
        }
    }

    // ---- bedtime stories ----

    /** From a while before night (Sleep.NO_GAMES_BEFORE) until night starts. */
    private static boolean storyTime(ServerLevel level, FEnderman kid) {
        // Tame babies use NIGHT_START and wild ones WILD_NIGHT_START. t is the time of day from 0
        // to 23999, and the window is start - NO_GAMES_BEFORE up to but not including start, so a
        // baby asking after night has begun gets no story.
        long start = kid.isTame() ? Sleep.NIGHT_START : Sleep.WILD_NIGHT_START;
        long t = level.getOverworldClockTime() % 24000L;
        return Sleep.bedtimeSoon(level, kid) && t >= start - Sleep.NO_GAMES_BEFORE && t < start;
    }

    private static boolean tellerFree(EnderMan e) {
        // A tame parent in a scene, captive, leaving or being Endrina can't tell a story.
        // parentBusy rules out a parent already watching a game or telling another story.
        return e.isAlive() && e.getTarget() == null && !e.isCreepy() && !WildTalkManager.asleep(e)
                && !WildTalkManager.silenced(e) && !WildTalkManager.busy(e) && !busy(e) && !parentBusy(e.getUUID())
                && !(e instanceof FEnderman f && (f.inScene() || f.isCaptive() || f.isLeaving() || f.isEndy()));
    }

    /** Once a night, a parent tells this baby, and its brothers and sisters nearby, a story. */
    private static boolean startStory(ServerLevel level, FEnderman kid, boolean fromGame) {
        // The day index comes from the overworld clock, for example 50000 gives day 2. The -1
        // default means a baby with no story yet always qualifies.
        long day = level.getOverworldClockTime() / 24000L;
        if (STORY_DAY.getOrDefault(kid.getUUID(), -1L) == day || !storyTime(level, kid)) return false;
        EnderMan parent = WildReactManager.parentOf(level, kid);
        // The parent must be within 16 blocks of the baby that asked.
        if (parent == null || parent.distanceToSqr(kid) > STORY_RANGE * STORY_RANGE || !tellerFree(parent)) return false;
        Story story = pickStory(level.getRandom(), true, level.dimension() == Level.NETHER);
        if (story == null) return false;
        List<FEnderman> kids = new ArrayList<>();
        kids.add(kid);
        // Siblings are gathered around the parent, not the baby, and must be free to play. Each
        // gets today's STORY_DAY below, so none of them starts its own story tonight.
        for (FEnderman b : level.getEntitiesOfClass(FEnderman.class, parent.getBoundingBox().inflate(STORY_RANGE),
                b -> b != kid && WildTalkManager.isParentOf(parent, b) && canPlay(b) && !busy(b))) {
            kids.add(b);
        }
        for (FEnderman b : kids) {
            STORY_DAY.put(b.getUUID(), day);
            // Any walk back is cleared so the kid stays put for the story instead of walking.
            RETURN.remove(b.getUUID());
        }
        // The first beat comes 20 ticks after the story starts.
        SCENES.add(new Scene(level, parent, kids, story, fromGame, level.getGameTime() + 20));
        return true;
    }

    /** Advances one story. False ends it. */
    private static boolean step(Scene s, long now) {
        ServerLevel level = s.level;
        EnderMan teller = s.teller;
        // Any of these ends the story at once, with no lullaby and no end lines; even a hurt
        // teller stops it.
        if (!teller.isAlive() || teller.isRemoved() || teller.level() != level || teller.getTarget() != null
                || teller.hurtTime > 0 || WildTalkManager.asleep(teller)) return false;
        // Kids drop out one by one. The story goes on while at least one is left, and the teller
        // faces whichever kid is first.
        s.kids.removeIf(k -> !k.isAlive() || k.isRemoved() || k.level() != level || k.getTarget() != null
                || k.getFleeFrom() != null || k.hurtTime > 0 || k.distanceToSqr(teller) > STORY_RANGE * STORY_RANGE);
        if (s.kids.isEmpty()) return false;
        // The teller stays put, facing the little ones.
        teller.getNavigation().stop();
        teller.getLookControl().setLookAt(s.kids.get(0), 30, 30);
        // The stop and the look are held on every tick, but a beat only happens at next.
        if (now < s.next) return true;
        RandomSource r = level.getRandom();
        FEnderman first = s.kids.get(0);

        if (s.line == -2) {
            // Called in from a game, or a baby asks for one.
            if (s.fromGame) WildReactManager.react(level, teller, "game_story_call", first);
            else WildReactManager.react(level, first, "kid_story_ask", teller);
            s.line = -1;
            s.next = now + 60;
            return true;
        }
        if (s.line >= s.story.lines().size()) {
            WildReactManager.react(level, teller, "parent_lullaby", first);
            for (FEnderman k : s.kids) WildReactManager.react(level, k, "kid_story_end", teller);
            return false;
        }
        String text = s.line == -1 ? s.story.title() + "." : s.story.lines().get(s.line);
        // speak returns how many ticks the line takes, and the teller is marked as speaking until
        // now + ticks.
        int ticks = WildTalkManager.speak(level, teller, text, "", 0);
        WildReactManager.speaking(teller, now + ticks);
        // Sometimes one of them pipes up between lines.
        if (s.line >= 0 && r.nextInt(3) == 0) {
            WildReactManager.react(level, s.kids.get(r.nextInt(s.kids.size())), "kid_story_react", teller);
        }
        s.line++;
        // The next beat comes at least 50 ticks later: a 30-tick line waits 50, and a 90-tick line
        // waits 100.
        s.next = now + Math.max(50, ticks + 10);
        return true;
    }

    // ==========================================================================

    /**
     * A baby's part in play: it starts games and stories, runs and hides during a game, sits
     * still for a story, and walks back to its parent afterwards.
     */
    public static class PlayGoal extends Goal {
        /**
         * repath counts down the ticks until the next path request, so moveTo is not called on
         * every tick.
         */
        private final FEnderman mob;
        private int repath;

        public PlayGoal(FEnderman mob) {
            this.mob = mob;
            // With MOVE and LOOK set, the goal selector keeps other goals that use those flags
            // from running at the same time.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Only babies on a server level use this goal at all.
            if (!mob.isBabyEnderman() || !(mob.level() instanceof ServerLevel level)) return false;
            // Already in a game (a friend may have started it), a story or the walk back.
            if (busy(mob)) return true;
            // Looking for a game is staggered by entity id, once every 100 ticks.
            if ((mob.tickCount + mob.getId()) % 100 != 0) return false;
            // Returns true only when a game or story was started.
            return tryStart(level, mob);
        }

        @Override
        public boolean canContinueToUse() {
            // The goal lasts while the baby is busy. Once a game ends with no walk back, or the
            // walk expires, it stops and stop() halts the navigation.
            return mob.isAlive() && busy(mob);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // tick must run every tick, because repath and the game counts are measured in ticks.
            return true;
        }

        @Override
        public void start() {
            // Set to 0 so the first tick that needs a path requests one at once.
            repath = 0;
        }

        @Override
        public void stop() {
            mob.getNavigation().stop();
        }

        @Override
        public void tick() {
            if (!(mob.level() instanceof ServerLevel level)) return;
            long now = level.getGameTime();
            // A game comes first, then a scene, and otherwise the walk back.
            Game g = gameOf(mob);
            if (g != null) {
                play(g, now);
                return;
            }
            Scene s = sceneOf(mob);
            if (s != null) {
                mob.getNavigation().stop();
                mob.getLookControl().setLookAt(s.teller, 30, 30);
                return;
            }
            Long back = RETURN.get(mob.getUUID());
            EnderMan parent = WildReactManager.parentOf(level, mob);
            // The walk ends when its time runs out, the parent is gone or the baby is within 3
            // blocks. Removing the entry ends busy, so the goal stops at its next check.
            if (back == null || now >= back || parent == null || mob.distanceToSqr(parent) < 9.0) {
                RETURN.remove(mob.getUUID());
                mob.getNavigation().stop();
                return;
            }
            // During the walk back the path to the parent is renewed every 10 ticks.
            if (--repath <= 0) {
                repath = 10;
                mob.getNavigation().moveTo(parent, WALK);
            }
        }

        private void play(Game g, long now) {
            // A lazy one may doze off in the middle of it.
            if (Traits.napsMidGame(mob)) {
                finish(g, End.NAP, null, mob);
                return;
            }
            FEnderman other = g.other(mob);
            switch (g.kind) {
                case TAG -> {
                    if (mob == g.it) {
                        // "It" counts for 30 ticks, then renews its path to the other every 5
                        // ticks, twice as often as the runner's 10.
                        if (now < g.freeUntil) {
                            mob.getNavigation().stop();
                            mob.getLookControl().setLookAt(other, 30, 30);
                        } else if (--repath <= 0) {
                            repath = 5;
                            mob.getNavigation().moveTo(other, RUN);
                        }
                    } else if (--repath <= 0) {
                        repath = 10;
                        // The runner flees up to 8 blocks from "it". When no position is found it
                        // keeps its last path.
                        Vec3 away = DefaultRandomPos.getPosAway(mob, 8, 4, g.it.position());
                        if (away != null) mob.getNavigation().moveTo(away.x, away.y, away.z, RUN);
                    }
                }
                case HIDE -> {
                    if (mob == g.it) {
                        // Counting: stands still until it's time to look.
                        if (now < g.freeUntil) mob.getNavigation().stop();
                        else if (--repath <= 0) {
                            repath = 10;
                            mob.getNavigation().moveTo(other, WALK);
                        }
                    } else if (!g.hidden) {
                        // Hides at the spot, or wherever it got to when the counting is over.
                        if (g.spot == null || now >= g.freeUntil || mob.position().distanceToSqr(g.spot) < 1.5) {
                            mob.getNavigation().stop();
                            mob.setHideCrouch(true);
                            g.hidden = true;
                        } else if (--repath <= 0) {
                            repath = 10;
                            mob.getNavigation().moveTo(g.spot.x, g.spot.y, g.spot.z, RUN);
                        }
                    } else {
                        // Once hidden it stays still until it is found or the game ends; finish
                        // clears the crouch.
                        mob.getNavigation().stop();
                    }
                }
                case RACE -> {
                    // Both racers wait here for "go" until freeUntil, then run to the same spot.
                    if (now < g.freeUntil) {
                        mob.getNavigation().stop();
                    } else if (g.spot != null && --repath <= 0) {
                        repath = 10;
                        mob.getNavigation().moveTo(g.spot.x, g.spot.y, g.spot.z, RUN);
                    }
                }
            }
        }
    }
}
