/*
 * Builds a Brigadier command tree under "friendlyenderman" for gamemaster-level operators, letting
 * them test Endrina's speech, spawn enderers, set trust and change server settings. The public
 * register() hooks Fabric's command registration event, which hands the dispatcher to the private
 * register(); each leaf then calls a static handler here. The speech handlers keep only targets
 * that are FEnderman with isEndy() and isTame() in a ServerLevel, and pass EndyEvents.sayNow a
 * step that is either a zero-based chain step or Situations.ONE_LINE plus a zero-based line index.
 * Handlers report through sendSuccess or sendFailure and return the number of entities acted on,
 * with 0 on failure.
 */
package net.quaneria.friendlyenderman.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Map;

import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.quaneria.friendlyenderman.entity.EndyManager;
import net.quaneria.friendlyenderman.entity.ModEntities;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.speech.EnderText;
import net.quaneria.friendlyenderman.entity.speech.Situations;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Operator commands for testing Endrina's speech and spawning enderers.
 *
 * /friendlyenderman say <targets> <situation> [step] has her say a situation
 * /friendlyenderman sayline <targets> <situation> <line> has her say one line of it
 * /friendlyenderman lesson <targets> [number] gives a language lesson
 * /friendlyenderman lessons lists the lessons
 * /friendlyenderman firstwords <targets> [music] starts her first words scene
 * /friendlyenderman situations [section] lists the situations
 * /friendlyenderman endrina tied | spawn [trust] [player] spawns Endrina
 * /friendlyenderman spawn enderwoman | enderman ... spawns a test enderer
 * /friendlyenderman trust <value> [player] sets her trust
 * /friendlyenderman secretbook gives her book of secrets
 * /friendlyenderman phrasebook gives Endrina's Phrasebook
 * /friendlyenderman settings ... shows or changes the server settings
 */
public final class SpeechCommand {

    /**
     * Situation key whose lines are the language lessons, read by both lesson() and lessons().
     */
    private static final String LESSON = "language_lesson";

    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private SpeechCommand() {}

    /**
     * Each call adds another listener to the event, so calling it more than once would register
     * the tree more than once.
     */
    public static void register() {
        // The registry access and environment parameters are ignored, so the tree is registered in
        // every command environment.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) ->
                register(dispatcher));
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check sits on the root literal, so it guards every subcommand below it.
        // Defaults are filled in here. "say" without a step calls say(c, 1), which becomes chain
        // step 0. "lesson" without a number passes 0. Argument ranges are enforced by Brigadier
        // before any handler runs: say steps 1 to 5, lines and lesson numbers at least 1, and
        // trust values -100 to 100.
        dispatcher.register(Commands.literal("friendlyenderman")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("secretbook")
                        .executes(SpeechCommand::secretBook))
                .then(Commands.literal("say")
                        .then(Commands.argument("targets", EntityArgument.entities())
                                .then(Commands.argument("situation", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                Situations.all().keySet(), b))
                                        .executes(c -> say(c, 1))
                                        .then(Commands.argument("step", IntegerArgumentType.integer(1, 5))
                                                .executes(c -> say(c,
                                                        IntegerArgumentType.getInteger(c, "step")))))))
                .then(Commands.literal("sayline")
                        .then(Commands.argument("targets", EntityArgument.entities())
                                .then(Commands.argument("situation", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                Situations.all().keySet(), b))
                                        .then(Commands.argument("line", IntegerArgumentType.integer(1))
                                                .executes(SpeechCommand::sayLine)))))
                .then(Commands.literal("lesson")
                        .then(Commands.argument("targets", EntityArgument.entities())
                                .executes(c -> lesson(c, 0))
                                .then(Commands.argument("number", IntegerArgumentType.integer(1))
                                        .executes(c -> lesson(c,
                                                IntegerArgumentType.getInteger(c, "number"))))))
                .then(Commands.literal("firstwords")
                        .then(Commands.argument("targets", EntityArgument.entities())
                                .executes(SpeechCommand::firstWords)
                                .then(Commands.literal("music")
                                        .executes(SpeechCommand::firstWordsMusic))))
                .then(Commands.literal("lessons").executes(SpeechCommand::lessons))
                .then(Commands.literal("phrasebook")
                        .executes(context -> {
                            // getPlayerOrException throws a CommandSyntaxException when the source
                            // is not a player, for example the server console, and Brigadier shows
                            // that as the command's error.
                            net.quaneria.friendlyenderman.entity.speech.Phrasebook.give(
                                    context.getSource().getPlayerOrException());
                            // The false flag keeps the confirmation from being broadcast to other
                            // operators, since only the caller got the book.
                            context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component
                                    .literal("Gave you Endrina's Phrasebook"), false);
                            // Reports one success, the book given to the caller.
                            return 1;
                        }))
                .then(Commands.literal("situations")
                        .executes(SpeechCommand::sections)
                        .then(Commands.argument("section", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        Situations.bySection().keySet().stream()
                                                .map(SpeechCommand::slug).toList(), b))
                                .executes(SpeechCommand::section)))
                .then(Commands.literal("endrina")
                        .then(Commands.literal("tied")
                                .executes(context -> spawnTied(context,
                                        context.getSource().getPlayerOrException())))
                        .then(Commands.literal("spawn")
                                .executes(context -> spawn(context,
                                        context.getSource().getPlayerOrException()))
                                .then(Commands.argument("trust", IntegerArgumentType.integer(-100, 100))
                                        .executes(context -> spawn(context,
                                                context.getSource().getPlayerOrException(),
                                                IntegerArgumentType.getInteger(context, "trust")))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(c -> spawn(c,
                                                        EntityArgument.getPlayer(c, "player"),
                                                        IntegerArgumentType.getInteger(c, "trust")))))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(c -> spawn(c,
                                                EntityArgument.getPlayer(c, "player"))))))
                .then(Commands.literal("spawn")
                        .then(Commands.literal("enderwoman")
                                .then(Commands.literal("tamed")
                                        .executes(c -> spawnTamed(c, c.getSource().getPlayerOrException(),
                                                true, false))
                                        .then(Commands.literal("NoAI")
                                                .executes(c -> spawnTamed(c,
                                                        c.getSource().getPlayerOrException(), true, true))))
                                .then(Commands.literal("hair")
                                        .then(Commands.argument("hair", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                        HAIR_NAMES.stream()
                                                                .filter(n -> !n.equals("side_lock")), b))
                                                .executes(c -> spawnHair(c,
                                                        c.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(c, "hair"), false))
                                                .then(Commands.literal("NoAI")
                                                        .executes(c -> spawnHair(c,
                                                                c.getSource().getPlayerOrException(),
                                                                StringArgumentType.getString(c, "hair"),
                                                                true))))))
                        .then(Commands.literal("enderman")
                                .then(Commands.literal("tamed")
                                        .executes(c -> spawnTamed(c, c.getSource().getPlayerOrException(),
                                                false, false))
                                        .then(Commands.literal("NoAI")
                                                .executes(c -> spawnTamed(c,
                                                        c.getSource().getPlayerOrException(), false, true))))))
                .then(Commands.literal("trust")
                        .then(Commands.argument("value", IntegerArgumentType.integer(-100, 100))
                                .executes(c -> setTrust(c, c.getSource().getPlayerOrException()))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(c -> setTrust(c,
                                                EntityArgument.getPlayer(c, "player"))))))
                .then(Commands.literal("settings")
                        .executes(SpeechCommand::showSettings)
                        .then(Commands.literal("chattiness")
                                .then(Commands.argument("value", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                EndrinaSettings.CHATTINESS, b))
                                        .executes(c -> set(c, EndrinaSettings.CHATTINESS, true))))
                        .then(Commands.literal("rare_lines")
                                .then(Commands.argument("value", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                EndrinaSettings.RARE_LINES, b))
                                        .executes(c -> set(c, EndrinaSettings.RARE_LINES, false))))
                        .then(Commands.literal("endrina_name")
                                .then(Commands.argument("on", com.mojang.brigadier.arguments.BoolArgumentType.bool())
                                        .executes(c -> {
                                            // The bool argument accepts only true or false, so no
                                            // other validation is needed here.
                                            boolean on = com.mojang.brigadier.arguments.BoolArgumentType
                                                    .getBool(c, "on");
                                            // Changes the server-wide setting at once, for every
                                            // Endrina.
                                            EndrinaSettings.setNameAlways(on);
                                            // Broadcasts with true so other operators see that a
                                            // shared setting changed.
                                            c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component
                                                    .literal(on
                                                            ? "Endrina's name always shows above her now"
                                                            : "Endrina's name shows only when you look at her"), true);
                                            // Always reports one success once the setting is
                                            // stored.
                                            return 1;
                                        })))
                        .then(Commands.literal("protect_tamed")
                                .then(Commands.argument("on", com.mojang.brigadier.arguments.BoolArgumentType.bool())
                                        .executes(c -> {
                                            // Read the same way as endrina_name above: a plain
                                            // true or false from the command line.
                                            boolean on = com.mojang.brigadier.arguments.BoolArgumentType.getBool(c, "on");
                                            // Stored server-wide, so it affects every player's
                                            // tamed enderers, not only the caller's.
                                            EndrinaSettings.setProtectTamed(on);
                                            // Broadcast to operators, as with the other setting
                                            // changes.
                                            c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component
                                                    .literal(on
                                                            ? "Your hits won't hurt your tamed enderers now"
                                                            : "Your hits can hurt your tamed enderers again"), true);
                                            // Always reports one success.
                                            return 1;
                                        })))));
    }

    private static int say(CommandContext<CommandSourceStack> context, int step) throws CommandSyntaxException {
        // A word argument can hold any single token, so it still has to be checked against the
        // known situations.
        String key = StringArgumentType.getString(context, "situation");
        // The key is validated once, before the targets are looked at, so an unknown situation
        // gives one clear message instead of a silent "nobody said it".
        if (!Situations.has(key)) {
            context.getSource().sendFailure(Component.literal(
                    "Unknown situation: " + key + ". /friendlyenderman situations lists them"));
            // Returning 0 tells Brigadier the command did nothing.
            return 0;
        }
        // Counts only targets for which sayNow reported success, and that count becomes the
        // command result.
        int done = 0;
        // EntityArgument.getEntities throws when the selector matches no entity, so an empty
        // selection ends the command with Minecraft's own error before this loop.
        for (Entity entity : EntityArgument.getEntities(context, "targets")) {
            // The conditions short-circuit in order, so sayNow runs only for a tamed FEnderman
            // with isEndy() true whose level is a ServerLevel. A false return from sayNow simply
            // leaves that target uncounted.
            if (entity instanceof FEnderman endy && endy.isEndy() && endy.isTame()
                    && endy.level() instanceof ServerLevel level
                    && EndyEvents.sayNow(level, endy, key, step - 1)) {
                // Counted only after sayNow has reported success.
                done++;
            }
        }
        // Zero means every target was filtered out or declined. The message lists the conditions
        // checked here plus the 16-block rule for ender language lines.
        if (done == 0) {
            context.getSource().sendFailure(Component.literal(
                    "Nobody said it: it needs a freed, tamed Endrina (ender language lines also need another enderer"
                            + " within 16 blocks)"));
            // Reports failure after the explanation is sent.
            return 0;
        }
        // For example, two eligible Endrinas that both speak give a result of 2.
        return done;
    }

    /**
     * Has each matching target say one numbered line of a non-chain situation, then reports that
     * line's trust window. Unlike say(), it looks up the Situation itself so it can check the
     * chain flag and the line count.
     */
    private static int sayLine(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Raw token from the command line; it is checked against Situations below.
        String key = StringArgumentType.getString(context, "situation");
        // Brigadier guarantees line is at least 1; the upper bound is checked below.
        int line = IntegerArgumentType.getInteger(context, "line");
        // A null result means the key is unknown, and that is handled next.
        Situations.Situation s = Situations.get(key);
        // Unknown keys stop the command before any target is touched.
        if (s == null) {
            context.getSource().sendFailure(Component.literal("Unknown situation: " + key));
            // Nothing was said, so the result is 0.
            return 0;
        }
        // Chain situations are addressed by step through "say", so single-line selection is
        // refused for them.
        if (s.chain()) {
            context.getSource().sendFailure(Component.literal(
                    key + " is a chain: use /friendlyenderman say <targets> " + key + " <step>"));
            // Stops before any target speaks.
            return 0;
        }
        if (line > s.lines().size()) {
            context.getSource().sendFailure(Component.literal(
                    key + " has " + s.lines().size() + " lines"));
            // Out of range, so no target speaks.
            return 0;
        }
        // Count of targets that actually spoke this line.
        int done = 0;
        // Same filtering as say(); an empty selector throws before the loop.
        for (Entity entity : EntityArgument.getEntities(context, "targets")) {
            if (entity instanceof FEnderman endy && endy.isEndy() && endy.isTame()
                    && endy.level() instanceof ServerLevel level
                    && EndyEvents.sayNow(level, endy, key, Situations.ONE_LINE + line - 1)) {
                // Only successful sayNow calls are counted.
                done++;
            }
        }
        // The summary below is sent only when at least one target spoke.
        if (done == 0) {
            context.getSource().sendFailure(Component.literal("Nobody said it: it needs a freed, tamed Endrina"));
            // Failure leaves no summary message.
            return 0;
        }
        // Safe to index, since line was checked to lie between 1 and size.
        Situations.Line l = s.lines().get(line - 1);
        // Bounds at or beyond ±1000 are treated as open ends. For example, min -1000 and max 40
        // gives "trust ..40", min 20 and max 1000 gives "trust 20..", and both open gives "any
        // trust".
        String trust = (l.minTrust() <= -1000 && l.maxTrust() >= 1000)
                ? "any trust"
                : "trust " + (l.minTrust() <= -1000 ? "" : l.minTrust())
                        + ".." + (l.maxTrust() >= 1000 ? "" : l.maxTrust());
        // Not broadcast; only the caller sees which line and trust window was used.
        context.getSource().sendSuccess(() -> Component.literal(
                key + " #" + line + " of " + s.lines().size() + " (" + trust + ")"), false);
        // Result is the number of targets that spoke.
        return done;
    }

    /**
     * Has each target give a language lesson. A number of 0, used when the argument is left out,
     * passes step 0 to sayNow; a number n passes ONE_LINE + n - 1. For example, lesson 3 sends
     * ONE_LINE + 2.
     */
    private static int lesson(CommandContext<CommandSourceStack> context, int number) throws CommandSyntaxException {
        // The lessons live in the situation named by LESSON.
        Situations.Situation s = Situations.get(LESSON);
        // A missing or empty lesson situation is reported as a data problem rather than as "nobody
        // said it".
        if (s == null || s.lines() == null || s.lines().isEmpty()) {
            context.getSource().sendFailure(Component.literal("No lessons: is endrina_situations.json up to date?"));
            // Nothing to say, so the result is 0.
            return 0;
        }
        // Brigadier only enforces the lower bound of 1, so the upper bound is checked against the
        // loaded lesson count.
        if (number > s.lines().size()) {
            context.getSource().sendFailure(Component.literal(
                    "There are only " + s.lines().size() + " lessons. /friendlyenderman lessons lists them"));
            // Too high a number stops before any target speaks.
            return 0;
        }
        // Zero keeps its own meaning as step 0 instead of being shifted into the ONE_LINE range.
        int step = number == 0 ? 0 : Situations.ONE_LINE + (number - 1);
        // Count of targets that gave the lesson.
        int done = 0;
        // Same target filtering as say().
        for (Entity entity : EntityArgument.getEntities(context, "targets")) {
            // sayNow is reached only after every type and state check passes.
            if (entity instanceof FEnderman endy && endy.isEndy() && endy.isTame()
                    && endy.level() instanceof ServerLevel level
                    && EndyEvents.sayNow(level, endy, LESSON, step)) {
                // Counted on success only.
                done++;
            }
        }
        // No target spoke, so the command fails.
        if (done == 0) {
            context.getSource().sendFailure(Component.literal("Nobody said it: it needs a freed, tamed Endrina"));
            // Failure result.
            return 0;
        }
        // Result is the number of targets that spoke.
        return done;
    }

    /**
     * Starts the first-words scene for each matching target. Success is judged by the scene being
     * active after tryStart runs, so a target whose scene was already active also counts.
     */
    private static int firstWords(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Count of targets whose scene is active after the call.
        int done = 0;
        // An empty selector throws before the loop, as in say().
        for (Entity entity : EntityArgument.getEntities(context, "targets")) {
            // The ServerLevel pattern binds level for the tryStart call.
            if (entity instanceof FEnderman endy && endy.isEndy() && endy.isTame()
                    && endy.level() instanceof ServerLevel level) {
                // The third argument is passed as true on every call from this command.
                net.quaneria.friendlyenderman.entity.custom.FirstWordsScene.tryStart(level, endy, true);
                // Checked after the call because the start itself can fail, for example on
                // distance or space, as the failure message describes.
                if (endy.firstWords.active()) {
                    // Counts an active scene.
                    done++;
                }
            }
        }
        // The message lists the conditions under which the scene can start.
        if (done == 0) {
            context.getSource().sendFailure(Component.literal(
                    "Couldn't start it: it needs a freed, tamed Endrina within 16 blocks of her owner,"
                            + " and room for her (3 blocks high) in front of them"));
            // Failure result.
            return 0;
        }
        // Result is the number of targets with an active scene.
        return done;
    }

    /**
     * Starts the scene's music for each matching target and counts only targets where
     * startWithMusic returns true.
     */
    private static int firstWordsMusic(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Count of targets whose music started.
        int done = 0;
        // Same selector handling as the other speech commands.
        for (Entity entity : EntityArgument.getEntities(context, "targets")) {
            // startWithMusic runs only after the type and state checks pass.
            if (entity instanceof FEnderman endy && endy.isEndy() && endy.isTame()
                    && endy.level() instanceof ServerLevel level
                    && net.quaneria.friendlyenderman.entity.custom.FirstWordsScene.startWithMusic(level, endy)) {
                // Counted only when startWithMusic succeeded.
                done++;
            }
        }
        // Zero means no target could start the music.
        if (done == 0) {
            context.getSource().sendFailure(Component.literal(
                    "Couldn't start it: it needs a freed, tamed Endrina whose owner is online in the same dimension"));
            // Failure result.
            return 0;
        }
        // Sent once for the whole command, however many targets started.
        context.getSource().sendSuccess(() -> Component.literal(
                "Music started: the scene begins in 43.5 seconds"), false);
        // Result is the number of targets whose music started.
        return done;
    }

    /**
     * Lists every lesson with its 1-based number, its lower trust bound or "any" when the bound is
     * at or below -1000, and its text. EnderText.strip runs first, then "{name}" is replaced with
     * the caller's text name. Returns the lesson count, which is 0 for an empty list even though
     * the heading is still sent.
     */
    private static int lessons(CommandContext<CommandSourceStack> context) {
        // Same situation lookup as lesson().
        Situations.Situation s = Situations.get(LESSON);
        // Unlike lesson(), an empty list is not refused here; it just prints the heading.
        if (s == null || s.lines() == null) {
            context.getSource().sendFailure(Component.literal("No lessons: is endrina_situations.json up to date?"));
            return 0;
        }
        // The heading shows the syntax for asking for one lesson.
        StringBuilder text = new StringBuilder("Endrina's lessons (/friendlyenderman lesson <target> <number>):");
        // i is zero-based, so the printed number i + 1 matches the number that the lesson command
        // expects.
        for (int i = 0; i < s.lines().size(); i++) {
            // Only minTrust is shown; maxTrust is not listed.
            Situations.Line l = s.lines().get(i);
            text.append("\n").append(i + 1).append(". [")
                    .append(l.minTrust() > -1000 ? (l.minTrust() + "+") : "any").append("] ")
                    .append(EnderText.strip(l.text()).replace("{name}", context.getSource().getTextName()));
        }
        // The whole list goes out as one multi-line message to the caller only.
        context.getSource().sendSuccess(() -> Component.literal(text.toString()), false);
        // Result is the number of lessons.
        return s.lines().size();
    }

    /**
     * Spawns a freed Endrina without touching her trust: the null trust skips setTrustForTest.
     */
    private static int spawn(CommandContext<CommandSourceStack> context, ServerPlayer owner) {
        // Delegates to the three-argument spawn().
        return spawn(context, owner, null);
    }

    /**
     * Looks up the player's Endrina through EndyEvents.endyOf and sets her trust to the command
     * value, which Brigadier keeps within -100 to 100.
     */
    private static int setTrust(CommandContext<CommandSourceStack> context, ServerPlayer who) {
        // The argument range already limits the value to -100 through 100.
        int value = IntegerArgumentType.getInteger(context, "value");
        // A null result means the player has no Endrina that can be found now.
        FEnderman endy = EndyEvents.endyOf(who);
        // The failure names the player so the caller knows whose Endrina was missing.
        if (endy == null) {
            context.getSource().sendFailure(Component.literal(
                    who.getName().getString() + " has no Endrina nearby (she has to be freed by them and loaded)"));
            // Nothing was changed, so the result is 0.
            return 0;
        }
        // Replaces her trust with the command's value.
        endy.setTrustForTest(value);
        // Broadcast so other operators see the change and whose Endrina it was.
        context.getSource().sendSuccess(() -> Component.literal(
                "Endrina's trust: " + value + " (" + who.getName().getString() + ")"), true);
        // One Endrina was changed.
        return 1;
    }

    /** Hair style names; the style number is the index plus one. */
    public static final java.util.List<String> HAIR_NAMES =
            java.util.List.of("bald", "side_lock", "bob", "long", "long_locks",
                    "ponytail", "bun", "short", "streaks", "ears");

    /** Spawns a tamed enderwoman or enderman two blocks in front of the player, owned by them.
     *  {@code noAi} pins it like a statue. */
    private static int spawnTamed(CommandContext<CommandSourceStack> context, ServerPlayer owner,
                                  boolean female, boolean noAi) {
        // A non-server level returns 0 without any message.
        if (!(owner.level() instanceof ServerLevel level)) {
            return 0;
        }
        // create can return null, and that case is handled just below.
        FEnderman endy = ModEntities.FENDERMAN.create(level,
                net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        // No entity is added when creation fails.
        if (endy == null) {
            context.getSource().sendFailure(Component.literal("Couldn't make an enderwoman"));
            // Failure result.
            return 0;
        }
        // Gender is set from the subcommand: true for "enderwoman", false for "enderman".
        endy.setFemale(female);
        // Cleared so every spawned test enderer is not a nitwit.
        endy.setNitwit(false);
        // Tames it to the owner, which the spawn message calls "yours".
        endy.tameForTest(owner);
        // Only the "NoAI" variants set this.
        if (noAi) {
            // Freezes the entity in place, as the method comment describes.
            endy.setNoAi(true);
        }
        // With pitch 0 this is a horizontal unit vector along the player's yaw. At yaw 0 it is (0,
        // 0, 1), so the entity lands at z + 2.
        net.minecraft.world.phys.Vec3 direction = net.minecraft.world.phys.Vec3.directionFromRotation(0.0F, owner.getYRot());
        // Yaw + 180 turns the entity to face back toward the player.
        endy.snapTo(owner.getX() + direction.x * 2.0, owner.getY(), owner.getZ() + direction.z * 2.0,
                owner.getYRot() + 180.0F, 0.0F);
        // Head yaw is set as well, so the entity faces the player from its first tick.
        endy.setYHeadRot(owner.getYRot() + 180.0F);
        // Body yaw is set the same way, so body and head agree.
        endy.setYBodyRot(owner.getYRot() + 180.0F);
        // Added only after every property and the position are set.
        level.addFreshEntity(endy);
        // Broadcast so other operators see the spawn.
        context.getSource().sendSuccess(() -> Component.literal(
                "Tamed " + (female ? "enderwoman" : "enderman") + " spawned (yours)" + (noAi ? ", no AI" : "")), true);
        // One entity spawned.
        return 1;
    }

    /** Spawns an enderwoman with a set hair style in front of the player. */
    private static int spawnHair(CommandContext<CommandSourceStack> context, ServerPlayer owner,
                                 String name, boolean noAi) {
        // The lookup is case-insensitive, and the index plus one is the style number. For example,
        // "Bob" gives index 2, which becomes style 3.
        int style = HAIR_NAMES.indexOf(name.toLowerCase(java.util.Locale.ROOT));
        // "side_lock" is in HAIR_NAMES but is refused here, and it is also left out of the
        // suggestions.
        if (style < 0 || "side_lock".equals(name.toLowerCase(java.util.Locale.ROOT))) {
            // The failure lists the accepted names so the caller can retry.
            context.getSource().sendFailure(
                    Component.literal("Unknown hair: " + name + " (" + String.join(", ", HAIR_NAMES) + ")"));
            // Nothing is spawned for an unknown name.
            return 0;
        }
        // Checked after the name, so a bad name is reported even from a non-server level.
        if (!(owner.level() instanceof ServerLevel level)) {
            // A non-server level returns 0 without a message.
            return 0;
        }
        // Created with the COMMAND spawn reason, as in the other spawn handlers.
        FEnderman endy = ModEntities.FENDERMAN.create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        // A null entity stops the command before anything is changed.
        if (endy == null) {
            context.getSource().sendFailure(Component.literal("Couldn't make an enderwoman"));
            // Failure result.
            return 0;
        }
        // Always female, since hair styles are only offered under "enderwoman".
        endy.setFemale(true);
        // Cleared, as in spawnTamed.
        endy.setNitwit(false);
        // Stores the 1-based style number from the lookup above.
        endy.setHairStyle(style + 1);
        endy.setPersistenceRequired(); // keeps her from despawning
        // Only the "NoAI" variant sets this.
        if (noAi) {
            endy.setNoAi(true); // stands still
        }
        // Same two-blocks-in-front placement as spawnTamed. Unlike there, the spawned enderwoman
        // is not tamed and her body yaw is not set.
        net.minecraft.world.phys.Vec3 look = net.minecraft.world.phys.Vec3.directionFromRotation(0.0F, owner.getYRot());
        // Yaw + 180 makes her face the player.
        endy.snapTo(owner.getX() + look.x * 2.0, owner.getY(), owner.getZ() + look.z * 2.0,
                owner.getYRot() + 180.0F, 0.0F);
        // Head yaw is set so she looks at the player straight away.
        endy.setYHeadRot(owner.getYRot() + 180.0F);
        // Added after her hair, persistence and position are set.
        level.addFreshEntity(endy);
        // HAIR_NAMES.get(style) prints the canonical lowercase name, whatever case was typed.
        context.getSource().sendSuccess(() -> Component.literal(
                "Enderwoman spawned: hair " + HAIR_NAMES.get(style) + (noAi ? ", no AI" : "")), true);
        // One enderwoman spawned.
        return 1;
    }

    /**
     * Spawns Endrina at a random point 1.5 blocks from the owner and makes her the owner's freed
     * Endrina. When trust is non-null, it is set after the other setup steps, so the command's
     * value is what this method leaves in place.
     */
    private static int spawn(CommandContext<CommandSourceStack> context, ServerPlayer owner, Integer trust) {
        // A non-server level returns 0 without a message.
        if (!(owner.level() instanceof ServerLevel level)) {
            return 0;
        }
        // create may return null, and that is checked just below.
        FEnderman endy = ModEntities.FENDERMAN.create(level,
                net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        // Failure here leaves the world unchanged.
        if (endy == null) {
            context.getSource().sendFailure(Component.literal("Couldn't make Endrina"));
            // Failure result.
            return 0;
        }
        // The angle is random in 0 to 2π. An angle of 0, for example, puts her 1.5 blocks along +x
        // at the player's z.
        double angle = owner.getRandom().nextDouble() * Math.PI * 2.0;
        // She faces the player's yaw + 180, which is the way the player faces turned around, not
        // necessarily toward the player.
        endy.snapTo(owner.getX() + Math.cos(angle) * 1.5, owner.getY(), owner.getZ() + Math.sin(angle) * 1.5,
                owner.getYRot() + 180.0F, 0.0F);
        // She is added to the level before becoming the owner's freed Endrina and before
        // EndyManager is told about her.
        level.addFreshEntity(endy);
        // Makes her the player's freed Endrina.
        endy.becomeFreeEndyOf(level, owner);
        // EndyManager is notified after she is in the level and bound to the owner.
        EndyManager.onEndySpawned(level, endy);
        // A null trust means the command gave no trust value.
        if (trust != null) {
            // Applied last, after spawning and registration.
            endy.setTrustForTest(trust);
        }
        // Adds the trust to the message only when one was given.
        String with = trust == null ? "" : ", trust " + trust;
        // Broadcast to operators with the owner's name.
        context.getSource().sendSuccess(() -> Component.literal(
                "Endrina is here, with " + owner.getName().getString() + with), true);
        // One Endrina spawned.
        return 1;
    }

    /** A captive Endrina tied up in a boat in front of the player. */
    private static int spawnTied(CommandContext<CommandSourceStack> context, ServerPlayer owner) {
        // A non-server level returns 0 without a message.
        if (!(owner.level() instanceof ServerLevel level)) {
            return 0;
        }
        // Both entities are created before either is checked, so neither is added if one of them
        // fails.
        FEnderman endy = ModEntities.FENDERMAN.create(level,
                net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        // The boat she rides is a dark oak boat.
        net.minecraft.world.entity.vehicle.boat.Boat boat = EntityType.DARK_OAK_BOAT.create(level,
                net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        // One failure check covers both entities.
        if (endy == null || boat == null) {
            context.getSource().sendFailure(Component.literal("Couldn't make Endrina"));
            // Failure result.
            return 0;
        }
        // Two blocks in front of the player, facing them.
        net.minecraft.world.phys.Vec3 direction =
                net.minecraft.world.phys.Vec3.directionFromRotation(0.0F, owner.getYRot());
        // The position and yaw are computed once and shared, so the boat and Endrina line up
        // exactly.
        double sx = owner.getX() + direction.x * 2.0;
        // z uses the same two-block offset along the look direction.
        double sz = owner.getZ() + direction.z * 2.0;
        // Facing the player, as the comment above says.
        float yaw = owner.getYRot() + 180.0F;

        // The boat is placed and added first, so it is in the level when she mounts it.
        boat.snapTo(sx, owner.getY(), sz, yaw, 0.0F);
        // The boat now exists in the level.
        level.addFreshEntity(boat);
        // She starts at the boat's position, so mounting does not move her far.
        endy.snapTo(sx, owner.getY(), sz, yaw, 0.0F);
        // Her captive state is set before she enters the level.
        endy.becomeCaptiveEndy();
        // She is added before startRiding, so both entities are in the level when she mounts.
        level.addFreshEntity(endy);
        // Seats her in the boat.
        endy.startRiding(boat, true, true);
        // EndyManager is notified last, once she is seated.
        EndyManager.onEndyCaptiveSpawned(level, endy);
        // Broadcast so operators see the spawn.
        context.getSource().sendSuccess(() -> Component.literal("Endrina is tied up in a boat in front of you"), true);
        // One Endrina spawned.
        return 1;
    }

    /**
     * Prints each section with its situation count and the total of s.all().size() over its ids.
     * An id with no Situation adds 0 lines. The result is the number of situations in
     * Situations.all(), not the sum over sections.
     */
    private static int sections(CommandContext<CommandSourceStack> context) {
        // Running total of lines across all sections.
        int lines = 0;
        // Collects one line of text per section.
        StringBuilder text = new StringBuilder();
        // Walks each section with its list of situation ids.
        for (Map.Entry<String, List<String>> section : Situations.bySection().entrySet()) {
            // Line count for the current section only.
            int n = 0;
            // Looks up each id to count its lines.
            for (String id : section.getValue()) {
                // Missing ids return null and are counted as 0 on the next step.
                Situations.Situation s = Situations.get(id);
                // Adds every line of the situation, as given by all().
                n += s == null ? 0 : s.all().size();
            }
            // Adds this section's lines to the grand total.
            lines += n;
            // Section names are shown slugged, matching what the "situations <section>" argument
            // accepts.
            text.append("\n").append(slug(section.getKey())).append(": ")
                    .append(section.getValue().size()).append(" situations, ").append(n).append(" lines");
        }
        // Copied into an effectively final local so the lambda below can use it.
        int total = lines;
        // One message: totals first, then the per-section lines.
        context.getSource().sendSuccess(() -> Component.literal(
                Situations.all().size() + " situations, " + total + " lines:" + text), false);
        // Result is the number of situations.
        return Situations.all().size();
    }

    /**
     * Finds the section whose slug equals the typed word and lists its raw situation ids. For
     * example, a key such as "Quiet Moments" is matched by "quiet_moments". The comparison is
     * exact, so the typed word must already be lowercase.
     */
    private static int section(CommandContext<CommandSourceStack> context) {
        // The typed section word, compared against slugs below.
        String wanted = StringArgumentType.getString(context, "section");
        // Scans every section until one matches.
        for (Map.Entry<String, List<String>> section : Situations.bySection().entrySet()) {
            // Slugs are built the same way as in the suggestions.
            if (slug(section.getKey()).equals(wanted)) {
                // Shows the original key followed by its ids.
                context.getSource().sendSuccess(() -> Component.literal(
                        section.getKey() + ": " + String.join(", ", section.getValue())), false);
                // Result is the number of situations in that section.
                return section.getValue().size();
            }
        }
        // Reached only when no slug matched.
        context.getSource().sendFailure(Component.literal("Unknown section: " + wanted));
        // Failure result.
        return 0;
    }

    /**
     * CHATTINESS and RARE_LINES are lists of names, and the stored settings are indexes into them,
     * so get() turns each index back into its name.
     */
    private static int showSettings(CommandContext<CommandSourceStack> context) {
        // The message is sent to the caller only.
        context.getSource().sendSuccess(() -> Component.literal(
                "Chattiness: " + EndrinaSettings.CHATTINESS.get(EndrinaSettings.chattiness())
                        + ", rare lines: " + EndrinaSettings.RARE_LINES.get(EndrinaSettings.rareLines())
                        + ", protect tamed: " + (EndrinaSettings.protectTamed() ? "on" : "off")
                        + ", Endrina's name always: " + (EndrinaSettings.nameAlways() ? "on" : "off")
                        + " (subtitles are each player's own setting, in Mod Menu)"), false);
        // Always one success.
        return 1;
    }

    /**
     * Matches the value exactly, case-sensitively, against the list and stores its index; the
     * chattiness flag picks which setting is written. For example, the third name in the list
     * stores 2. It then shows all settings, so the result is 1.
     */
    private static int set(CommandContext<CommandSourceStack> context, List<String> values, boolean chattiness) {
        // Raw word; it must match a list entry exactly.
        String value = StringArgumentType.getString(context, "value");
        // indexOf returns -1 when there is no exact match.
        int index = values.indexOf(value);
        // A value not in the list is refused before anything is stored.
        if (index < 0) {
            // The list is printed so the caller sees the allowed values.
            context.getSource().sendFailure(Component.literal("Use one of " + values));
            // Failure result.
            return 0;
        }
        // Chooses which setting receives the index.
        if (chattiness) {
            // Writes the chattiness index.
            EndrinaSettings.setChattiness(index);
        } else {
            // Writes the rare-lines index.
            EndrinaSettings.setRareLines(index);
        }
        // Echoes the new state, so showSettings supplies the return value of 1.
        return showSettings(context);
    }

    /**
     * Locale.ROOT keeps the lowercasing the same on every system locale. Only spaces become
     * underscores.
     */
    private static String slug(String section) {
        // For example, "A B" becomes "a_b".
        return section.toLowerCase(java.util.Locale.ROOT).replace(' ', '_');
    }

    /**
     * Gives the calling player the book of secrets.
     */
    private static int secretBook(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // A negative n means no Endrina was found loaded near the player; otherwise n is the count
        // shown in the message.
        int n = EndyEvents.giveSecretBook(context.getSource().getPlayerOrException());
        // Checked before anything is reported as given.
        if (n < 0) {
            context.getSource().sendFailure(Component.literal("Your Endrina isn't loaded near you."));
            // Failure result.
            return 0;
        }
        // Shown only to the caller, in light purple.
        context.getSource().sendSuccess(() -> Component.literal(
                "Her book of secrets: " + n + " said so far.")
                .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE), false);
        // One book given.
        return 1;
    }

}
