/*
 * Builds the operator-only friendlyenderman talk command tree, whose subcommands forward to
 * HeartTalks and EndrinaSettings and report back in chat. One numbered testN literal is generated
 * for each entry of HeartTalks.talks(), in list order, so the numbers follow that list's order.
 * idOf and the tab-completion provider use the same numbering to turn testN back into a talk id
 * for ask. HeartTalks calls that return a String report their outcome through it, and result turns
 * that into a chat message and a command result of 0 or 1.
 */
package net.quaneria.friendlyenderman.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.HeartTalks;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The tests. Every talk has its own test command, and the debug switch
 * shows every step in the chat.
 *
 *   friendlyenderman talk on         -> heart-to-heart talks ON (until restart)
 *   friendlyenderman talk off        -> heart-to-heart talks OFF
 *   friendlyenderman talk status     -> the talk status, line by line
 *   friendlyenderman talk list       -> every heart talk
 *   friendlyenderman talk testN      -> run talk N now
 *   friendlyenderman talk ask [id]   -> she asks you to talk now; then look
 *                                       at her and press the talk key (set
 *                                       it in Controls). [id] picks a talk.
 *   friendlyenderman talk stop       -> end the talk now
 *   friendlyenderman talk reset      -> forget every talk and the one-a-day limit
 *   friendlyenderman talk remember   -> she brings up an old talk
 *   friendlyenderman talk debug on   -> show every step in the chat
 *   friendlyenderman talk debug off  -> quiet
 */
public final class HeartTalkCommand {

    private HeartTalkCommand() {
    }

    public static void register() {
        // The tree is built inside Fabric's command registration event, so the talk list is read
        // whenever commands are registered.
        CommandRegistrationCallback.EVENT.register(HeartTalkCommand::register);
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                 CommandBuildContext registryAccess, Commands.CommandSelection environment) {
        LiteralArgumentBuilder<CommandSourceStack> talk = Commands.literal("talk");
        List<HeartTalks.Talk> talks = HeartTalks.talks();
        // Index i becomes testN with N = i + 1, so the third talk is test3; id and title are
        // copied into locals so each lambda keeps its own talk.
        for (int i = 0; i < talks.size(); i++) {
            String id = talks.get(i).id();
            String title = talks.get(i).title();
            talk.then(Commands.literal("test" + (i + 1))
                    .executes(c -> result(c,
                            HeartTalks.forceStart(c.getSource().getPlayerOrException(), id),
                            "Talk: " + title)));
        }

        // The permission check sits on the root literal, so it covers every subcommand, including
        // the generated test literals.
        dispatcher.register(Commands.literal("friendlyenderman")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(talk
                        .then(Commands.literal("on").executes(c -> enable(c, true)))
                        .then(Commands.literal("off").executes(c -> enable(c, false)))
                        .then(Commands.literal("status").executes(c -> lines(c,
                                HeartTalks.status(c.getSource().getPlayerOrException()))))
                        .then(Commands.literal("list").executes(c -> lines(c,
                                HeartTalks.list(c.getSource().getPlayerOrException()))))
                        .then(Commands.literal("ask")
                                .executes(c -> result(c, HeartTalks.forceAsk(
                                                c.getSource().getPlayerOrException(), null),
                                        "She asks to talk. Look at her and press the talk key (set it in Controls)."))
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests(HeartTalkCommand::ids)
                                        .executes(c -> result(c, HeartTalks.forceAsk(
                                                        c.getSource().getPlayerOrException(),
                                                        idOf(StringArgumentType.getString(c, "id"))),
                                                "She asks to talk. Look at her and press the talk key (set it in Controls)."))))
                        .then(Commands.literal("stop").executes(c -> {
                            // The command returns 1 whether or not a talk was running; only the
                            // message differs.
                            boolean any = HeartTalks.stop(c.getSource().getPlayerOrException());
                            c.getSource().sendSuccess(() -> Component.literal(
                                    any ? "Talk stopped." : "No talk going on."), false);
                            return 1;
                        }))
                        .then(Commands.literal("reset").executes(c -> {
                            HeartTalks.reset(c.getSource().getPlayerOrException());
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "She forgot every talk (and the one-a-day limit)."), false);
                            return 1;
                        }))
                        .then(Commands.literal("remember")
                                .executes(c -> result(c, HeartTalks.callbackNow(
                                        c.getSource().getPlayerOrException()),
                                        "She brings up an old talk.")))
                        .then(Commands.literal("debug")
                                .then(Commands.literal("on").executes(c -> debug(c, true)))
                                .then(Commands.literal("off").executes(c -> debug(c, false))))));
    }

    /** Tab completion: test1, test2, ... */
    private static CompletableFuture<Suggestions> ids(CommandContext<CommandSourceStack> c,
                                                      SuggestionsBuilder b) {
        // Rebuilt on every request from the current list size, for example test1 to test3 when
        // there are three talks.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < HeartTalks.talks().size(); i++) {
            names.add("test" + (i + 1));
        }
        return SharedSuggestionProvider.suggest(names, b);
    }

    /** Maps test1 to the talk's real id. */
    static String idOf(String name) {
        List<HeartTalks.Talk> talks = HeartTalks.talks();
        // Traces: test2 gives talks.get(1).id(); test0 or a number past the list size returns the
        // name unchanged; test alone or testx makes parseInt throw, and the name is returned
        // unchanged; any name without the prefix is passed through as is.
        if (name.startsWith("test")) {
            try {
                int n = Integer.parseInt(name.substring(4));
                if (n < 1 || n > talks.size()) return name;
                return talks.get(n - 1).id();
            } catch (NumberFormatException e) {
                return name;
            }
        }
        return name;
    }

    private static int enable(CommandContext<CommandSourceStack> c, boolean on) {
        EndrinaSettings.setHeartTalks(on);
        // Passing true to sendSuccess also sends the message to other operators and the server
        // log.
        c.getSource().sendSuccess(() -> Component.literal(
                "Heart-to-heart talks " + (on
                        ? "ON until the game restarts: when it's safe, once a Minecraft day, Endrina asks to talk. She never asks for the test talks (start those with test1, test2...)."
                        : "OFF.")), true);
        return 1;
    }

    private static int debug(CommandContext<CommandSourceStack> c, boolean on) throws CommandSyntaxException {
        HeartTalks.setDebug(c.getSource().getPlayerOrException(), on);
        c.getSource().sendSuccess(() -> Component.literal("Talk debug "
                + (on ? "on: every step shows in your chat." : "off.")), false);
        return 1;
    }

    private static int result(CommandContext<CommandSourceStack> c, String error, String ok) {
        // An empty message counts as success; any other text is sent as the failure message and
        // the command returns 0.
        if (error.isEmpty()) {
            c.getSource().sendSuccess(() -> Component.literal(ok), false);
            return 1;
        }
        c.getSource().sendFailure(Component.literal(error));
        return 0;
    }

    /** Prints a status/list dump line by line. */
    private static int lines(CommandContext<CommandSourceStack> c, List<String> lines) {
        // Each line goes out as its own grey chat message, and the command returns 1 even when the
        // list is empty.
        for (String line : lines) {
            c.getSource().sendSuccess(() -> Component.literal(line)
                    .withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    static ServerPlayer player(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return c.getSource().getPlayerOrException();
    }
}
