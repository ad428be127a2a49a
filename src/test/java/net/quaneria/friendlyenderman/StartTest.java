/*
 * Boots StandInServerMain, which runs both entry points, then types two mod commands and checks
 * their replies. reply.toString() is passed as the failure message, so a wrong first line prints
 * the whole reply.
 */
package net.quaneria.friendlyenderman;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.StandInServerMain;
import org.junit.jupiter.api.Test;

/** The start: both entry points run to their end and a typed command gets its reply. */
class StartTest {
    @Test
    void entryPointsRunAndTypedCommandsReply() {
        StandInServerMain host = StandInServerMain.boot();
        host.type("/friendlyenderman settings");
        List<String> reply = host.newMessages();
        assertTrue(reply.get(0).startsWith("Chattiness: normal"), reply.toString());
        // WildTalkCommand registers last in onInitialize
        host.type("/friendlyenderman wild running");
        reply = host.newMessages();
        // The second check needs exactly one line, so it depends on newMessages returning only
        // what arrived after the previous call.
        assertTrue(reply.size() == 1 && reply.get(0).startsWith("Wild talks running: "), reply.toString());
    }
}
