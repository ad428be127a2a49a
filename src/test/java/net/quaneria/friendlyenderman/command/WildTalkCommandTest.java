/*
 * Exercises the wild talk commands end to end on a freshly booted host: wild() spawns a wild
 * FEnderman under a dirt roof, each command is typed as chat, and its replies are read back with
 * newMessages. Where a command should make endermen speak, bubbleShows keeps ticking the host and
 * scans the texts of the last drawn GUI frame for the exact line. Each test boots its own host and
 * spawns its own pair of endermen before typing anything.
 */
package net.quaneria.friendlyenderman.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.server.StandInServerMain;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.quaneria.friendlyenderman.entity.ModEntities;
import net.quaneria.friendlyenderman.entity.WildTalkManager;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import org.junit.jupiter.api.Test;

/** The wild talk test commands, with two wild endermen in front of the player. */
class WildTalkCommandTest {
    /** One of them, under a roof so the daylight doesn't send it teleporting off. */
    private static FEnderman wild(StandInServerMain host, double x) {
        // Lays dirt over the 17 by 17 square from -8 to 8 at y 70, six blocks above the endermen
        // standing at y 64; the second call places the same blocks again.
        for (BlockPos p : BlockPos.betweenClosed(-8, 70, -8, 8, 70, 8)) {
            host.level.setBlockAndUpdate(p, Blocks.DIRT.defaultBlockState());
        }
        FEnderman e = ModEntities.FENDERMAN.create(host.level, EntitySpawnReason.COMMAND);
        // Puts the enderman at the given x, y 64 and z 4.5, with yaw and pitch 0, before it joins
        // the level.
        e.snapTo(x, 64, 4.5, 0, 0);
        host.level.addFreshEntity(e);
        return e;
    }

    /** Ticks until a speech bubble with this text is drawn on the player's screen. */
    private static boolean bubbleShows(StandInServerMain host, String text) {
        // Gives the speech up to 300 ticks; each tick the newest frame is checked for a text equal
        // to the whole line, so a partial line never counts.
        for (int i = 0; i < 300; i++) {
            host.tick();
            // No frame may have been drawn yet, so lastGui is checked for null before its texts
            // are read.
            GuiGraphicsExtractor gui = Minecraft.getInstance().lastGui;
            if (gui != null && gui.texts.stream().anyMatch(t -> t.text().equals(text))) {
                return true;
            }
        }
        return false;
    }

    @Test
    void talkStartsTheConversationAndRunningCountsIt() {
        StandInServerMain host = StandInServerMain.boot();
        // Two endermen two blocks apart, at x -0.5 and 1.5, so the talk has a pair standing
        // together.
        wild(host, -0.5);
        wild(host, 1.5);
        // Talks of earlier hosts' levels stay counted.
        int before = WildTalkManager.running();
        host.type("/friendlyenderman wild talk strangers_idle");
        List<String> reply = host.newMessages();
        assertEquals(1, reply.size(), reply.toString());
        assertTrue(reply.get(0).startsWith("Wild talk strangers_idle between "), reply.toString());
        host.type("/friendlyenderman wild running");
        // Only the change is asserted: the count read as before goes up by exactly the one talk
        // just started.
        assertEquals(List.of("Wild talks running: " + (before + 1)), host.newMessages());
        // Both of its lines go out as bubbles, one after the other.
        assertTrue(bubbleShows(host, "Nice night."));
        // This wait begins only once the first line has shown.
        assertTrue(bubbleShows(host, "It is."));
    }

    @Test
    void reactQueuesTheReactionFromTheTarget() {
        StandInServerMain host = StandInServerMain.boot();
        FEnderman e = wild(host, 0.5);
        wild(host, 2.5);
        // The reaction is aimed at e by its UUID, so the reply counts one enderman though a second
        // stands at x 2.5.
        host.type("/friendlyenderman wild react " + e.getUUID() + " break_bed");
        assertEquals(List.of("Reaction break_bed from 1 enderman(s)"), host.newMessages());
        assertTrue(bubbleShows(host, "You broke the bed."));
    }

    @Test
    void unknownNamesAreRefused() {
        StandInServerMain host = StandInServerMain.boot();
        FEnderman e = wild(host, 0.5);
        wild(host, 2.5);
        host.type("/friendlyenderman wild talk no_such_talk");
        assertEquals(List.of("Unknown conversation: no_such_talk"), host.newMessages());
        host.type("/friendlyenderman wild react " + e.getUUID() + " no_such_reaction");
        assertEquals(List.of("Unknown reaction: no_such_reaction"), host.newMessages());
    }
}
