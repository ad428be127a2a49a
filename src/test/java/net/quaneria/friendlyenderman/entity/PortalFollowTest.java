/*
 * Moves a booted server player between levels and checks where the player's tame followers end up.
 * Each test boots its own host, adds the extra level it needs with addLevel, and lays stone floors
 * so arrivals have ground. followerAndSitter then spawns a follower and a sitter through typed
 * commands. The tests treat a level change as a portal trip only when the player's portalProcess
 * is set and a tick has run with it, so they set it, tick, teleport or move, and then clear it.
 * Teleports with no portalProcess, or made after a reconnect, are expected to leave the followers
 * where they were.
 */
package net.quaneria.friendlyenderman.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.StandInServerMain;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PortalProcessor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import org.junit.jupiter.api.Test;

/** Tame followers come along through portals, out of the End after a win, and not after a disconnect. */
class PortalFollowTest {

    static ServerLevel addLevel(StandInServerMain host, net.minecraft.resources.ResourceKey<Level> key) {
        // The new level is added to the server as well as returned, so the server's level list
        // holds it for the teleports below.
        ServerLevel level = new ServerLevel(host.server, key, 0L);
        host.server.addLevel(level);
        return level;
    }

    static void floor(ServerLevel level, int cx, int cz) {
        // Lays a 13 by 13 stone square at y 63, from cx-6 to cx+6 inclusive, so anything placed at
        // y 64 stands on it; floor(nether, 8, 8) covers x and z 2 to 14 around the arrival point
        // 8.5, 8.5.
        for (int x = cx - 6; x <= cx + 6; x++) {
            for (int z = cz - 6; z <= cz + 6; z++) {
                level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
            }
        }
    }

    /** Two tamed ones next to the owner: the first told to follow, the second left sitting. */
    static List<FEnderman> followerAndSitter(StandInServerMain host) {
        // The chat line comes between the two spawns, so the later enderman misses the order and
        // is expected to be in SIT mode.
        host.type("/friendlyenderman spawn enderwoman tamed");
        host.type("hey, follow me");
        host.type("/friendlyenderman spawn enderman tamed");
        // Both are found within 8 blocks of the player and by owner, then told apart by mode;
        // orElseThrow fails the test if either mode is missing.
        List<FEnderman> mine = host.player.level().getEntitiesOfClass(FEnderman.class,
                host.player.getBoundingBox().inflate(8), f -> f.isOwnedBy(host.player));
        FEnderman follower = mine.stream().filter(f -> f.getMode() == FEnderman.Mode.FOLLOW).findFirst().orElseThrow();
        FEnderman sitter = mine.stream().filter(f -> f.getMode() == FEnderman.Mode.SIT).findFirst().orElseThrow();
        // Fixed order: index 0 is the follower and index 1 the sitter, which the tests read with
        // getFirst and get(1).
        return List.of(follower, sitter);
    }

    /** Job: through a nether portal the follower arrives beside the owner; the sitter stays. */
    @Test
    void followerComesThroughANetherPortal() {
        StandInServerMain host = StandInServerMain.boot();
        ServerLevel nether = addLevel(host, Level.NETHER);
        floor(host.level, 0, 0);
        floor(nether, 8, 8);
        List<FEnderman> two = followerAndSitter(host);
        // A fresh PortalProcessor puts the player in a portal, and the tick lets the follower
        // logic see it before the level change.
        host.player.portalProcess = new PortalProcessor();
        host.tick();
        host.player.teleport(new TeleportTransition(nether, new Vec3(8.5, 64, 8.5), TeleportTransition.DO_NOTHING));
        // Cleared straight away, so the later command teleport runs with no portal state.
        host.player.portalProcess = null;

        // Searched in the nether within 16 blocks of the player's new box, so only an enderman
        // carried across can match.
        FEnderman follower = nether.getEntitiesOfClass(FEnderman.class,
                host.player.getBoundingBox().inflate(16), f -> f.isOwnedBy(host.player)).stream().findFirst().orElseThrow();
        assertEquals(two.getFirst().getUUID(), follower.getUUID());
        // The follower must land on the owner's exact spot, not merely nearby.
        assertEquals(new Vec3(8.5, 64, 8.5), follower.position());
        assertSame(host.level, two.get(1).level(), "the sitting one stays behind");

        // a level change without a portal (a command teleport) brings nobody
        host.tick();
        // portalProcess is null here, so going back to the overworld must leave the follower in
        // the nether.
        host.player.teleport(new TeleportTransition(host.level, new Vec3(0.5, 64, 0.5), TeleportTransition.DO_NOTHING));
        assertSame(nether, follower.level());
    }

    /** Winning in the End sends every owned one there home; a portal jump inside the End brings followers. */
    @Test
    void leavingTheEndAfterAWinAndJumpsInsideIt() {
        StandInServerMain host = StandInServerMain.boot();
        ServerLevel end = addLevel(host, Level.END);
        floor(end, 0, 0);
        floor(end, 100, 0);
        // The owner goes to the End first, so both endermen are spawned there beside the player.
        host.player.teleport(new TeleportTransition(end, new Vec3(0.5, 64, 0.5), TeleportTransition.DO_NOTHING));
        List<FEnderman> two = followerAndSitter(host);
        host.tick();

        // a jump of 100 blocks with a portal in use: the follower comes, the sitter does not
        host.player.portalProcess = new PortalProcessor();
        host.tick();
        // setPos instead of teleport keeps the jump inside one level; the follower must still come
        // along because a portal is in use.
        host.player.setPos(100.5, 64, 0.5);
        host.tick();
        host.player.portalProcess = null;
        assertEquals(new Vec3(100.5, 64, 0.5), two.getFirst().position());
        // The sitter, left near 0.5, 0.5, is more than 90 blocks from an owner now at 100.5.
        assertTrue(two.get(1).distanceTo(host.player) > 90);

        // the game is won: both go to the owner's respawn point in the overworld
        host.player.wonGame = true;
        host.tick();
        // Vec3.atBottomCenterOf adds 0.5 to x and z and keeps y, so a respawn block at (0, 64, 0)
        // means both are expected at (0.5, 64, 0.5).
        BlockPos spawn = host.level.getRespawnData().pos();
        for (FEnderman f : two) {
            assertSame(host.level, f.level());
            assertEquals(Vec3.atBottomCenterOf(spawn), f.position());
        }
    }

    /** A disconnect forgets the player's last portal state: a change right after rejoining brings nobody. */
    @Test
    void disconnectForgetsThePortalState() {
        StandInServerMain host = StandInServerMain.boot();
        ServerLevel nether = addLevel(host, Level.NETHER);
        floor(host.level, 0, 0);
        List<FEnderman> two = followerAndSitter(host);
        host.player.portalProcess = new PortalProcessor();
        host.tick();
        // Removing the player from the player list acts as the disconnect, after the portal state
        // was built up by a tick.
        host.server.getPlayerList().remove(host.player);

        // A new ServerPlayer object with the same UUID, so the followers still count it as their
        // owner, while the portalProcess was set only on the old object.
        ServerPlayer back = new ServerPlayer(host.server, host.level, new GameProfile(host.player.getUUID(), "Steve"));
        back.setPos(0.5, 64, 0.5);
        // Connected and placed like a real join before the teleport, so the rejoin path runs.
        ServerPlayNetworking.connect(back);
        host.server.getPlayerList().placeNewPlayer(back);
        // No tick between join and teleport; the follower is expected to stay because the
        // disconnect dropped the remembered portal state.
        back.teleport(new TeleportTransition(nether, new Vec3(8.5, 64, 8.5), TeleportTransition.DO_NOTHING));
        assertSame(host.level, two.getFirst().level(), "nobody followed");
    }
}
