/*
 * Drives the heart-to-heart talk subcommands through a booted StandInServerMain. Each command is
 * typed as its player, Steve, and the test compares the chat lines that come back. Each test first
 * spawns Endrina with a trust level, because every talk command needs a loaded, tamed Endrina near
 * her owner. The first test walks the on/off switch, status, list, start, stop, ask, debug, reset
 * and remember in order. Its finally block turns the switch off again because EndrinaSettings is
 * shared by all tests. The second test checks each refusal.
 */
package net.quaneria.friendlyenderman.command;

import static net.quaneria.friendlyenderman.command.SpeechCommandTest.join;
import static net.quaneria.friendlyenderman.command.SpeechCommandTest.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.StandInServerMain;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import org.junit.jupiter.api.Test;

/** HeartTalkCommand's /friendlyenderman talk subcommands, typed as the player at the start. */
class HeartTalkCommandTest {
    /**
     * Second reply line of talk ask, after her spoken request, kept as one constant so the
     * expected list stays exact.
     */
    static final String ASKS = "She asks to talk. Look at her and press the talk key (set it in Controls).";

    @Test
    void talkSwitchStatusTestAskStopAndDebug() {
        StandInServerMain host = StandInServerMain.boot();
        // Trust 80 is above the thresholds the list shows for all three test talks (25, 50 and
        // 75), so any of them can start.
        type(host, "/friendlyenderman endrina spawn 80");
        try {
            assertEquals(List.of("Heart-to-heart talks ON until the game restarts: when it's safe, once a Minecraft day,"
                    + " Endrina asks to talk. She never asks for the test talks (start those with test1, test2...)."),
                    type(host, "/friendlyenderman talk on"));
            // The switch is a static setting, which is why the finally block must turn it off
            // again.
            assertTrue(EndrinaSettings.heartTalks());
            List<String> status = type(host, "/friendlyenderman talk status");
            assertEquals("Heart-to-heart talks: ON, debug off, 3 talks loaded", status.get(0));
            // Spawn places her 1.5 blocks from the player, the same distance SpeechCommandTest
            // measures.
            assertTrue(status.contains("Endrina: trust 80.0, 1.5 blocks away"), status.toString());
            assertEquals(List.of("test1 - The camp (the past, trust 25): not done",
                    "test2 - Home (the End, trust 50): not done", "test3 - Us (you and me, trust 75): not done"),
                    type(host, "/friendlyenderman talk list"));

            assertEquals(List.of("Talk: The camp"), type(host, "/friendlyenderman talk test1"));
            status = type(host, "/friendlyenderman talk status");
            // The third status line follows the talk state: "In a talk" while one runs, "She's
            // asking to talk" after ask.
            assertTrue(status.get(2).startsWith("In a talk: '"), status.toString());
            assertEquals(List.of("Talk stopped."), type(host, "/friendlyenderman talk stop"));
            // A second stop answers with a notice rather than failing, so stop can be typed in any
            // state.
            assertEquals(List.of("No talk going on."), type(host, "/friendlyenderman talk stop"));

            // test2 maps to the second talk's id
            assertEquals(List.of("Endrina: Steve, can we talk for a moment?", ASKS),
                    type(host, "/friendlyenderman talk ask test2"));
            status = type(host, "/friendlyenderman talk status");
            assertTrue(status.get(2).startsWith("She's asking to talk ('"), status.toString());
            assertEquals(List.of("Talk stopped."), type(host, "/friendlyenderman talk stop"));

            assertEquals(List.of("Talk debug on: every step shows in your chat."),
                    type(host, "/friendlyenderman talk debug on"));
            // With debug on, each talk step also comes back as a chat line prefixed "[Talk] ".
            List<String> started = type(host, "/friendlyenderman talk test3");
            assertTrue(started.contains("Talk: Us"), started.toString());
            assertTrue(started.stream().anyMatch(m -> m.startsWith("[Talk] ")), started.toString());
            // Stopped so the next start is not refused as already in a talk.
            type(host, "/friendlyenderman talk stop");
            assertEquals(List.of("Talk debug off."), type(host, "/friendlyenderman talk debug off"));
            assertFalse(type(host, "/friendlyenderman talk test3").stream().anyMatch(m -> m.startsWith("[Talk] ")));
            type(host, "/friendlyenderman talk stop");

            assertEquals(List.of("She forgot every talk (and the one-a-day limit)."),
                    type(host, "/friendlyenderman talk reset"));
            // After reset no finished talk is left, so remember has nothing to say.
            assertEquals(List.of("No finished talk with a callback left to say."),
                    type(host, "/friendlyenderman talk remember"));
        } finally {
            assertEquals(List.of("Heart-to-heart talks OFF."), type(host, "/friendlyenderman talk off"));
            assertFalse(EndrinaSettings.heartTalks());
        }
    }

    @Test
    void talkRefusals() {
        StandInServerMain host = StandInServerMain.boot();
        // Alex joins with permission 0 at x 3.5; Steve is still the one typing.
        join(host, "Alex", 3.5, 0);
        // Alex's Endrina is not Steve's
        type(host, "/friendlyenderman endrina spawn Alex");
        String notLoaded = "Your Endrina isn't loaded (she has to be freed, tamed and nearby).";
        assertEquals(List.of(notLoaded), type(host, "/friendlyenderman talk test1"));
        assertEquals(List.of(notLoaded), type(host, "/friendlyenderman talk ask"));
        assertEquals(List.of("Your Endrina isn't loaded."), type(host, "/friendlyenderman talk remember"));
        // Status still answers while she is missing and reports her as not loaded.
        assertTrue(type(host, "/friendlyenderman talk status").contains("Endrina: not loaded (freed, tamed and nearby?)"));

        // Once Steve has his own Endrina, the same start succeeds.
        type(host, "/friendlyenderman endrina spawn 80");
        assertEquals(List.of("Talk: The camp"), type(host, "/friendlyenderman talk test1"));
        String busy = "You're already in a talk (/friendlyenderman talk stop).";
        assertEquals(List.of(busy), type(host, "/friendlyenderman talk test2"));
        assertEquals(List.of(busy), type(host, "/friendlyenderman talk ask"));
        // The talk is stopped first so the distance check, not the busy check, gives the refusal
        // below.
        type(host, "/friendlyenderman talk stop");
        // further than 16 blocks from her
        host.player.setPos(30.5, 64, 0.5);
        assertEquals(List.of("She has to be within 16 blocks."), type(host, "/friendlyenderman talk test2"));
    }
}
