/*
 * Registers an operator-only command tree for putting endermen into test states and spawning test
 * endermen. Most handlers follow the same path: they look up the typed name's index in a public
 * name list and fail with that list if it is missing. They then narrow the selected entities to
 * FEnderman with ours, apply the state (with durations converted from seconds to ticks), report
 * how many were affected and return that count as the command result. summon instead builds one
 * new entity in front of the calling player.
 */
package net.quaneria.friendlyenderman.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.quaneria.friendlyenderman.entity.EndyDialogue;
import net.quaneria.friendlyenderman.entity.ModEntities;
import net.quaneria.friendlyenderman.entity.NitwitData;
import net.quaneria.friendlyenderman.entity.custom.Expression;
import net.quaneria.friendlyenderman.entity.custom.Eyes;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.speech.Situations;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.phys.Vec3;

/**
 * Debug commands, gated behind gamemaster permission:
 *
 * <ul>
 *     <li>{@code /friendlyenderman pose <targets> <pose>} - hold a named {@link FEnderman#TEST_POSES
 *     debug pose} on the targeted endermen.</li>
 *     <li>{@code /friendlyenderman gesture <targets> <gesture>} - play a gesture from
 *     {@link Situations#GESTURES}. {@code all} plays them one after another in a row.</li>
 *     <li>{@code /friendlyenderman summon <kind> [noai]} - put a male, female, boy, girl or nitwit
 *     down in front of the player.</li>
 *     <li>{@code /friendlyenderman mood <targets> <mood> [seconds]} - have targeted endermen talk in
 *     the named {@link EndyDialogue#VOICES voice}.</li>
 *     <li>{@code /friendlyenderman expression <targets> <name> [seconds]} - show a {@link Expression
 *     named expression} on targeted endermen.</li>
 *     <li>{@code /friendlyenderman eyes <targets> <look> [seconds]} - show a named {@link Eyes eye look}
 *     on targeted endermen (only enderwomen have eyelids).</li>
 *     <li>{@code /friendlyenderman photo <targets> on|off} - switch photo mode on targeted endermen.</li>
 *     <li>{@code /friendlyenderman hair <targets> grow|cut} - grow or cut Endrina's hair on
 *     purpose.</li>
 * </ul>
 */
public final class TestPoseCommand {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private TestPoseCommand() {}

    /** Registers the commands through Fabric's command registration callback. */
    public static void register() {
        // The registry access and environment are ignored, so the same tree is registered for
        // every environment the callback reports.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> register(dispatcher));
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check sits on the root literal, so every subcommand inherits it.
        // Suggestions are only hints: word() accepts any single token, which is why each handler
        // checks the name again. Gesture suggestions skip entry 0 of GESTURES and add "all".
        // Without seconds, mood defaults to 6 and expression and eyes to 5; an explicit value is
        // limited to 1..120 by the argument type.
        dispatcher.register(Commands.literal("friendlyenderman").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("pose").then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("pose", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(FEnderman.TEST_POSES, b))
                                .executes(TestPoseCommand::pose))))
                .then(Commands.literal("gesture").then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("gesture", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                        Stream.concat(Situations.GESTURES.stream().skip(1), Stream.of("all")).toList(), b))
                                .executes(TestPoseCommand::gesture))))
                .then(Commands.literal("summon").then(Commands.argument("kind", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(KINDS, b))
                                .executes(c -> summon(c, false))
                                .then(Commands.literal("noai").executes(c -> summon(c, true)))))
                .then(Commands.literal("mood").then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("mood", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(EndyDialogue.VOICES, b))
                                .executes(c -> mood(c, 6))
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 120))
                                        .executes(c -> mood(c, IntegerArgumentType.getInteger(c, "seconds")))))))
                .then(Commands.literal("expression").then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("expression", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(Expression.NAMES, b))
                                .executes(c -> expression(c, 5))
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 120))
                                        .executes(c -> expression(c, IntegerArgumentType.getInteger(c, "seconds")))))))
                .then(Commands.literal("eyes").then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("look", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(Eyes.NAMES, b))
                                .executes(c -> eyes(c, 5))
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 120))
                                        .executes(c -> eyes(c, IntegerArgumentType.getInteger(c, "seconds")))))))
                .then(Commands.literal("photo").then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.literal("on").executes(c -> photo(c, true)))
                        .then(Commands.literal("off").executes(c -> photo(c, false)))))
                // Only Endrina's hair can be grown or cut.
                .then(Commands.literal("hair").then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.literal("grow").executes(c -> hair(c, true)))
                        .then(Commands.literal("cut").executes(c -> hair(c, false))))));
    }

    /**
     * The index in TEST_POSES is what setTestPose receives, so the third listed name sets pose 2.
     */
    private static int pose(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "pose");
        int pose = FEnderman.TEST_POSES.indexOf(name);
        if (pose < 0) {
            c.getSource().sendFailure(Component.literal("Unknown pose: " + name + ". Use one of " + FEnderman.TEST_POSES));
            return 0;
        }
        // If the selector matched no FEnderman, the list is empty, success is still reported with
        // a count of 0, and the command returns 0.
        List<FEnderman> all = ours(c);
        all.forEach(e -> e.setTestPose(pose));
        c.getSource().sendSuccess(() -> Component.literal("Pose " + name + " on " + all.size() + " enderman(s)"), false);
        return all.size();
    }

    /**
     * The index in VOICES is the mood id passed to testTalk.
     */
    private static int mood(CommandContext<CommandSourceStack> c, int seconds) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "mood");
        int mood = EndyDialogue.VOICES.indexOf(name);
        if (mood < 0) {
            c.getSource().sendFailure(Component.literal("Unknown mood: " + name + ". Use one of " + EndyDialogue.VOICES));
            return 0;
        }
        List<FEnderman> all = ours(c);
        // Seconds become ticks at 20 per second: the default 6 s gives 120 ticks, and the maximum
        // 120 s gives 2400.
        all.forEach(e -> e.testTalk(mood, seconds * 20));
        c.getSource().sendSuccess(() -> Component.literal("Talking " + name + " for " + seconds + " s: " + all.size()
                + " enderman(s)"), false);
        return all.size();
    }

    /**
     * No name to check here; on and off are separate literals that each fix the flag.
     */
    private static int photo(CommandContext<CommandSourceStack> c, boolean on) throws CommandSyntaxException {
        List<FEnderman> all = ours(c);
        all.forEach(e -> e.setPhotoMode(on));
        c.getSource().sendSuccess(() -> Component.literal("Photo mode " + (on ? "on" : "off") + " for " + all.size()
                + " enderman(s)"), false);
        return all.size();
    }

    /**
     * Unlike the other handlers, this one counts only the endermen the call actually changed, not
     * all matched targets.
     */
    private static int hair(CommandContext<CommandSourceStack> c, boolean grow) throws CommandSyntaxException {
        int done = 0;
        for (FEnderman e : ours(c)) {
            // The && short-circuits, so the grow or cut method is called only when the entity's
            // level is a ServerLevel. An enderman counts only if that method returns true.
            if (e.level() instanceof ServerLevel level && (grow ? e.growEndyHairNow(level) : e.cutEndyHairNow(level))) {
                done++;
            }
        }
        // With zero changes (no targets, or none eligible), a failure is sent and 0 returned
        // instead of an empty success.
        if (done == 0) {
            c.getSource().sendFailure(Component.literal(grow
                    ? "Nothing to grow: only Endrina has growing hair, and hers is already grown"
                    : "Nothing to cut: only Endrina's hair can be cut, and she has none right now"));
            return 0;
        }
        // done is changed in the loop, so it is copied into an effectively final local that the
        // message lambda can capture.
        int n = done;
        c.getSource().sendSuccess(() -> Component.literal("Endrina's hair " + (grow ? "grew" : "was cut")
                + (n > 1 ? " (" + n + ")" : "")), false);
        return done;
    }

    private static int expression(CommandContext<CommandSourceStack> c, int seconds) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "expression");
        // The position in NAMES is used directly as the id for byId.
        int id = Expression.NAMES.indexOf(name);
        if (id < 0) {
            c.getSource().sendFailure(Component.literal("Unknown expression: " + name + ". Use one of " + Expression.NAMES));
            return 0;
        }
        Expression e = Expression.byId(id);
        List<FEnderman> all = ours(c);
        all.forEach(f -> f.testExpression(e, seconds * 20));
        c.getSource().sendSuccess(() -> Component.literal("Expression " + name + " on " + all.size() + " enderman(s)"
                + (e.holds ? " for " + seconds + " s, then it fades" : "")), false);
        return all.size();
    }

    private static int eyes(CommandContext<CommandSourceStack> c, int seconds) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "look");
        // The position in Eyes.NAMES is passed straight to testEyes as the look id, together with
        // the duration in ticks.
        int id = Eyes.NAMES.indexOf(name);
        if (id < 0) {
            c.getSource().sendFailure(Component.literal("Unknown eye look: " + name + ". Use one of " + Eyes.NAMES));
            return 0;
        }
        List<FEnderman> all = ours(c);
        all.forEach(f -> f.testEyes(id, seconds * 20));
        c.getSource().sendSuccess(() -> Component.literal("Eyes " + name + " on " + all.size()
                + " enderman(s) for " + seconds + " s (only enderwomen have eyelids)"), false);
        return all.size();
    }

    /**
     * Keeps only FEnderman instances and silently drops vanilla endermen and any other selected
     * entities. Stream.toList returns an unmodifiable list.
     */
    private static List<FEnderman> ours(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return EntityArgument.getEntities(c, "targets").stream().filter(e -> e instanceof FEnderman)
                .map(e -> (FEnderman) e).toList();
    }

    /**
     * Serves both the suggestions and the check in summon. Kinds starting with "nitwit" take the
     * vanilla-enderman branch.
     */
    private static final List<String> KINDS = List.of("male", "female", "boy", "girl", "nitwit", "nitwit_female");

    private static int gesture(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "gesture");
        int[] list;
        if (name.equals("all")) {
            // "all" expands to every index except 0: a GESTURES list of size 5 gives {1, 2, 3, 4}.
            list = IntStream.range(1, Situations.GESTURES.size()).toArray();
        } else {
            int g = Situations.GESTURES.indexOf(name);
            // Checking g <= 0 rejects both an unknown name (-1) and the entry at index 0, which is
            // never offered.
            if (g <= 0) {
                c.getSource().sendFailure(Component.literal("Unknown gesture: " + name + ". Use all, or one of "
                        + Situations.GESTURES.subList(1, Situations.GESTURES.size())));
                return 0;
            }
            list = new int[] {g};
        }
        List<FEnderman> all = ours(c);
        all.forEach(e -> e.testGestures(list));
        c.getSource().sendSuccess(() -> Component.literal("Gesture " + name + " on " + all.size()
                + " enderman(s)" + (list.length > 1
                ? ", " + list.length + " in a row (" + list.length * FEnderman.TEST_GESTURE_TICKS / 20 + " s)" : "")), false);
        return all.size();
    }

    /** Puts up a couple of blocks ahead of the player, facing them - the same spot for every kind. */
    private static int summon(CommandContext<CommandSourceStack> c, boolean noAi) throws CommandSyntaxException {
        String kind = StringArgumentType.getString(c, "kind");
        if (!KINDS.contains(kind)) {
            c.getSource().sendFailure(Component.literal("Unknown kind: " + kind + ". Use one of " + KINDS));
            return 0;
        }
        // getPlayerOrException throws a CommandSyntaxException when the source is not a player, so
        // this subcommand needs a player to run it.
        ServerPlayer player = c.getSource().getPlayerOrException();
        ServerLevel level = c.getSource().getLevel();
        EnderMan e;
        // Nitwits are plain vanilla endermen marked by a tag, with their sex stored through
        // NitwitData instead of on an FEnderman.
        if (kind.startsWith("nitwit")) {
            e = EntityType.ENDERMAN.create(level, EntitySpawnReason.COMMAND);
            // If creation fails, 0 is returned without any message.
            if (e == null) {
                return 0;
            }
            e.addTag("friendlyenderman.nitwit");
            NitwitData.setFemale(e, kind.equals("nitwit_female"));
        } else {
            FEnderman f = ModEntities.FENDERMAN.create(level, EntitySpawnReason.COMMAND);
            if (f == null) {
                return 0;
            }
            // Both "female" and "girl" set female, and both "boy" and "girl" also become babies.
            f.setFemale(kind.equals("female") || kind.equals("girl"));
            if (kind.equals("boy") || kind.equals("girl")) {
                f.setBabyEnderman(true);
                // The age lock is tied to the noai option and applies only to babies.
                f.setAgeLocked(noAi);
            }
            e = f;
        }
        // With pitch 0 this is a horizontal unit vector from the player's yaw. At yaw 0 it is (0,
        // 0, 1), so the entity lands two blocks toward +Z at the player's feet height.
        Vec3 look = Vec3.directionFromRotation(0.0F, player.getYRot());
        // Adding 180 degrees to the player's yaw turns the entity to face back toward the player.
        // The head and body rotations below are set the same way.
        e.snapTo(player.getX() + look.x * 2.0, player.getY(), player.getZ() + look.z * 2.0, player.getYRot() + 180.0F, 0.0F);
        e.setYHeadRot(player.getYRot() + 180.0F);
        e.setYBodyRot(player.getYRot() + 180.0F);
        e.setNoAi(noAi);
        // Marks the entity as persistent so it is not despawned when players move away.
        e.setPersistenceRequired();
        // The entity is added to the level only after its position, rotation, AI flag and
        // persistence are set.
        level.addFreshEntity(e);
        c.getSource().sendSuccess(() -> Component.literal("Summoned a " + kind.replace('_', ' ')
                + (noAi ? " (no AI)" : "")), false);
        return 1;
    }
}
