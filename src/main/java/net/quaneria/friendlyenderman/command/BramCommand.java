/*
 * Places the villager Bram near the player. In hut, he goes to the smith hut of the first nearby
 * camp that has both a campfire and a smith hut, or to the player's feet when no camp qualifies,
 * and the player is handed the blade. In free, he spawns two blocks ahead and BramStory's freeing
 * path runs. Both first discard any Bram found around the new spot, and both send a failure
 * message and return 0 when CampManager.bram returns null.
 */
package net.quaneria.friendlyenderman.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.quaneria.friendlyenderman.entity.camp.CampManager;
import net.quaneria.friendlyenderman.npc.BramStory;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Operator commands that place Bram: at the nearest camp's smith hut, or freed beside the player. */
public final class BramCommand {

    private BramCommand() {
    }

    public static void register() {
        // registers nothing: the bram commands are switched off
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                 CommandBuildContext registryAccess, Commands.CommandSelection environment) {
        dispatcher.register(Commands.literal("friendlyenderman")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("bram")
                        .then(Commands.literal("hut").executes(BramCommand::hut))
                        .then(Commands.literal("free").executes(BramCommand::free))));
    }

    /** Removes every Bram within 96 blocks, before a new one is placed. */
    private static void removeOthers(ServerLevel level, Vec3 near) {
        // The box is a zero-size box at near inflated by 96 on every axis, so it is a 192-block
        // cube rather than a sphere; only villagers that pass BramStory.isBram are discarded.
        for (Villager v : level.getEntitiesOfClass(Villager.class,
                new AABB(near, near).inflate(96), BramStory::isBram)) {
            v.discard();
        }
    }

    private static int hut(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        ServerLevel level = player.level();
        // use the first nearby camp that has both a campfire and a smith hut
        BlockPos fire = null;
        BlockPos spot = null; // smith hut floor = Bram's position
        Structure camp = CampManager.structure(level);
        // A null camp means CampManager found no camp structure for this level; the search is then
        // skipped and the fallback below applies.
        if (camp != null) {
            for (StructureStart start : CampManager.campsNear(level, player.blockPosition(), camp)) {
                BlockPos f = CampManager.campfire(level, start);
                Vec3 hut = CampManager.smithHut(start);
                // Camps missing either piece are skipped, and the loop stops at the first one that
                // has both, in the order campsNear returns them.
                if (f != null && hut != null) {
                    fire = f;
                    spot = BlockPos.containing(hut);
                    break;
                }
            }
        }
        // Assigned once, so the success message lambda below can read it.
        boolean inCamp = fire != null;
        if (!inCamp) {
            // no camp found: Bram stands at the player's feet, his campfire
            // 6 blocks ahead
            spot = player.blockPosition();
            // getDirection is the player's horizontal facing, so the campfire is six blocks along
            // it at the player's own height.
            fire = player.blockPosition().relative(player.getDirection(), 6);
        }
        // Old copies are removed before spawning, so the new Bram is not caught in the same sweep.
        removeOthers(level, Vec3.atCenterOf(spot));
        Villager b = CampManager.bram(level, spot, fire);
        if (b == null) {
            c.getSource().sendFailure(Component.literal("No room for Bram here."));
            return 0;
        }
        // If the inventory cannot take the blade, a second blade from CampManager.blade is dropped
        // at the player's position instead.
        if (!player.getInventory().add(CampManager.blade(level))) {
            player.spawnAtLocation(level, CampManager.blade(level));
        }
        c.getSource().sendSuccess(() -> Component.literal(inCamp
                        ? "Bram is locked in his hut, and you have Kynneskeper. Clear the guards and break his fence, then give it back to him."
                        : "No camp near you: Bram is a captive at your feet (his campfire is 6 blocks ahead) and frees himself. You have Kynneskeper to give back."),
                false);
        return 1;
    }

    private static int free(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        ServerLevel level = player.level();
        BlockPos fire = player.blockPosition();
        // Bram stands two blocks ahead of the player, and the player's own block serves as his
        // campfire position.
        BlockPos spot = fire.relative(player.getDirection(), 2);
        removeOthers(level, player.position());
        Villager b = CampManager.bram(level, spot, fire);
        if (b == null) {
            c.getSource().sendFailure(Component.literal("No room for Bram here."));
            return 0;
        }
        // The rest of the freeing, including the fresh blade, is handed to BramStory.commandFree.
        BramStory.commandFree(level, b, player, CampManager.blade(level));
        c.getSource().sendSuccess(() -> Component.literal(
                "Bram is free, with Kynneskeper back. Talk with him on the wheel."), false);
        return 1;
    }
}
