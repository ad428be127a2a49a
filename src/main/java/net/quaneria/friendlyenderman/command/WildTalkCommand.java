/*
 * Registers an operator-only command tree that looks up a conversation or reaction by the typed
 * word, gathers endermen from the entity selector or from around the player, and hands them to
 * WildTalkManager or WildReactManager to run a talk, say a reaction or set a hush. Each branch
 * reports to the command source and returns a count as the command result: 1 for a started talk,
 * the number of endermen that reacted or were hushed, or the number of running talks. Every
 * failure returns 0. register() must be called once during mod setup, so the callback adds the
 * tree each time the server builds its dispatcher.
 */
package net.quaneria.friendlyenderman.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.quaneria.friendlyenderman.entity.WildReactManager;
import net.quaneria.friendlyenderman.entity.WildTalkManager;
import net.quaneria.friendlyenderman.entity.speech.WildReactions;
import net.quaneria.friendlyenderman.entity.speech.WildTalk;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Operator commands for testing the wild enderers' talks and reactions:
 *
 *   friendlyenderman wild talk <conversation> [version [targets]]
 *                                  -> run a conversation between the nearest fitting pair,
 *                                     or between exactly two targeted endermen
 *   friendlyenderman wild react <targets> <reaction> [variant]
 *                                  -> the targets say a reaction now
 *   friendlyenderman wild hush <targets> <seconds>
 *                                  -> the targets make no comments for that long
 *   friendlyenderman wild running  -> how many wild talks are running
 */
public final class WildTalkCommand {

    private WildTalkCommand() {}

    /**
     * Hooks into Fabric's command registration event instead of registering directly, so the tree
     * is added to each dispatcher the server builds.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> register(dispatcher));
    }

    /**
     * Each optional argument is its own node with its own executes. A talk with only a
     * conversation passes version 0, and only the targets node passes targets as true; a react
     * without a variant passes 0. The argument types already keep version and variant at 1 or more
     * and seconds within 0 to 3600, so the handlers never see values outside those ranges.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check on the root literal covers every subcommand below it.
        dispatcher.register(Commands.literal("friendlyenderman").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("wild")
                        .then(Commands.literal("talk")
                                .then(Commands.argument("conversation", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(WildTalk.all().keySet(), b))
                                        .executes(c -> talk(c, 0, false))
                                        .then(Commands.argument("version", IntegerArgumentType.integer(1))
                                                .executes(c -> talk(c, IntegerArgumentType.getInteger(c, "version"), false))
                                                .then(Commands.argument("targets", EntityArgument.entities())
                                                        .executes(c -> talk(c,
                                                                IntegerArgumentType.getInteger(c, "version"), true))))))
                        .then(Commands.literal("react")
                                .then(Commands.argument("targets", EntityArgument.entities())
                                        .then(Commands.argument("reaction", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                        WildReactions.all().keySet(), b))
                                                .executes(c -> react(c, 0))
                                                .then(Commands.argument("variant", IntegerArgumentType.integer(1))
                                                        .executes(c -> react(c,
                                                                IntegerArgumentType.getInteger(c, "variant")))))))
                        .then(Commands.literal("hush")
                                .then(Commands.argument("targets", EntityArgument.entities())
                                        .then(Commands.argument("seconds", IntegerArgumentType.integer(0, 3600))
                                                .executes(WildTalkCommand::hush))))
                        .then(Commands.literal("running").executes(c -> {
                            // The count itself is the command's result, so it is 0 when no wild
                            // talk is running.
                            int n = WildTalkManager.running();
                            c.getSource().sendSuccess(() -> Component.literal("Wild talks running: " + n), false);
                            return n;
                        }))));
    }

    /**
     * Version 0 (none given) lets the talk pick a fitting one. Without targets the pair is the
     * first fitting one among the wild endermen within 16 blocks of the player, nearest first.
     */
    private static int talk(CommandContext<CommandSourceStack> c, int version, boolean targets) throws CommandSyntaxException {
        // Suggestions come from WildTalk.all(), but any single word may be typed, so the lookup
        // below can fail.
        String id = StringArgumentType.getString(c, "conversation");
        WildTalk.Conversation conv = WildTalk.get(id);
        if (conv == null) {
            c.getSource().sendFailure(Component.literal("Unknown conversation: " + id));
            return 0;
        }
        // Versions are 1-based here: with 3 versions, v3 passes and v4 fails. Version 0 always
        // passes this check.
        if (version > conv.versions().size()) {
            c.getSource().sendFailure(Component.literal(id + " has " + conv.versions().size() + " versions"));
            return 0;
        }
        EnderMan x, y;
        if (targets) {
            // Selector order sets the roles: the first enderman becomes x and the second y.
            // Non-endermen are dropped first, so a selection of two endermen and one player still
            // counts as two.
            List<EnderMan> two = endermen(c);
            if (two.size() != 2) {
                c.getSource().sendFailure(Component.literal(
                        "It needs exactly two endermen as targets (got " + two.size() + ")"));
                return 0;
            }
            x = two.get(0);
            y = two.get(1);
        } else {
            // Without targets a player must be the source; from the console getPlayerOrException
            // throws, and Brigadier reports the error.
            ServerPlayer player = c.getSource().getPlayerOrException();
            ServerLevel level = c.getSource().getLevel();
            Vec3 at = player.position();
            // Copied into an ArrayList so it can be sorted in place. The box is a cube reaching
            // HEAR_RANGE from the player on each axis, so its corners reach farther than that
            // range.
            List<EnderMan> near = new ArrayList<>(level.getEntitiesOfClass(EnderMan.class,
                    new AABB(at, at).inflate(WildTalkManager.HEAR_RANGE), e -> true));
            // Squared distance is enough to order them and needs no square root.
            near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(at)));
            EnderMan[] pair = WildTalkManager.fittingPair(near, conv.who(), level.getRandom());
            if (pair == null) {
                c.getSource().sendFailure(Component.literal("No wild pair for " + id + " (" + conv.who()
                        + ") within 16 blocks: give two endermen as targets"));
                return 0;
            }
            x = pair[0];
            y = pair[1];
        }
        // This test also binds level for the calls below; on a level that is not a ServerLevel the
        // command stops silently with 0.
        if (!(x.level() instanceof ServerLevel level)) {
            return 0;
        }
        // The relation is only used for the success message; null is shown as "no relation".
        String rel = WildTalkManager.relation(x, y, level.getRandom());
        // The talk is pinned to a version index; -1 lets it pick one.
        WildTalkManager.test(level, x, y, conv, version - 1);
        // With version 0 the message names no version, because the one the talk picks is not
        // reported back here.
        c.getSource().sendSuccess(() -> Component.literal("Wild talk " + id
                + (version > 0 ? " v" + version : "") + " between " + x.getName().getString()
                + " and " + y.getName().getString() + " (" + (rel == null ? "no relation" : rel) + ")"), false);
        return 1;
    }

    /** Variant 0 (none given) lets the reaction pick one at random. */
    private static int react(CommandContext<CommandSourceStack> c, int variant) throws CommandSyntaxException {
        String id = StringArgumentType.getString(c, "reaction");
        // This is an exact key match against the same map the suggestions come from.
        WildReactions.Reaction r = WildReactions.all().get(id);
        if (r == null) {
            c.getSource().sendFailure(Component.literal("Unknown reaction: " + id));
            return 0;
        }
        // The same 1-based rule as talk versions: with 2 variants, v2 passes and v3 fails, and 0
        // always passes.
        if (variant > r.variants().size()) {
            c.getSource().sendFailure(Component.literal(id + " has " + r.variants().size() + " variants"));
            return 0;
        }
        // Counts only endermen for which WildReactManager.test returned true, so the result counts
        // speakers, not targets. For example, three targets where one is refused give 2.
        int done = 0;
        for (EnderMan e : endermen(c)) {
            if (e.level() instanceof ServerLevel level && WildReactManager.test(level, e, r, variant - 1)) {
                done++;
            }
        }
        if (done == 0) {
            c.getSource().sendFailure(Component.literal("Nobody said it: it needs an enderman"));
            return 0;
        }
        // The count is copied into an effectively final local so the message lambda can capture
        // it.
        int n = done;
        c.getSource().sendSuccess(() -> Component.literal("Reaction " + id
                + (variant > 0 ? " v" + variant : "") + " from " + n + " enderman(s)"), false);
        return done;
    }

    /** Zero seconds lifts a hush. */
    private static int hush(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        int seconds = IntegerArgumentType.getInteger(c, "seconds");
        List<EnderMan> all = endermen(c);
        if (all.isEmpty()) {
            c.getSource().sendFailure(Component.literal("Nobody to hush: it needs an enderman"));
            return 0;
        }
        // Seconds become ticks at 20 per second, as a long: 3600 s gives 72000 ticks, and 0 passes
        // 0.
        all.forEach(e -> WildReactManager.hush(e, seconds * 20L));
        c.getSource().sendSuccess(() -> Component.literal("No comments for " + seconds + " s from "
                + all.size() + " enderman(s)"), false);
        // The result is the number of endermen hushed, not the number of seconds.
        return all.size();
    }

    /** Targets that are not endermen are dropped silently. */
    private static List<EnderMan> endermen(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Keeps the selector's order, which talk relies on to choose x and y.
        List<EnderMan> all = new ArrayList<>();
        for (Entity e : EntityArgument.getEntities(c, "targets")) {
            if (e instanceof EnderMan en) {
                all.add(en);
            }
        }
        return all;
    }
}
