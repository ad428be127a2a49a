/*
 * Exercises the NPC talk from the player's side by ticking a StandInServerMain host and reading
 * what the client last drew and what sounds the level recorded. The rusk helper places a named,
 * guard-tagged, persistent pillager 6 blocks from the player. The until helper advances ticks
 * until a text shows, press taps a wheel key for one tick, and murmurs pulls the pillager voice
 * sounds out of the level's sound log. The first test follows a talk through its subtitles, voice,
 * wheel picks and a locked question. The second cancels the talk by distance and then by
 * disconnect.
 */
package net.quaneria.friendlyenderman.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.StandInServerMain;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.quaneria.friendlyenderman.client.HeartTalkClient;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.camp.CampManager;
import net.quaneria.friendlyenderman.entity.camp.CampStory;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The NPC talk framework as the player sees it (start, lines, wheel, end on the client) and the murmuring voices. */
class NpcTalkTest {

    /** A camp captain loaded near the player, his crew gone: he opens a talk 300 ticks later. */
    static Pillager rusk(StandInServerMain host) {
        // Position, name, tag and persistence are all set before addFreshEntity, so he enters the
        // level already complete.
        Pillager rusk = EntityType.PILLAGER.create(host.level, EntitySpawnReason.STRUCTURE);
        rusk.snapTo(6.5, 64, 0.5, 0, 0);
        rusk.setCustomName(Component.literal("Rusk"));
        rusk.addTag(CampManager.GUARD);
        rusk.setPersistenceRequired();
        host.level.addFreshEntity(rusk);
        return rusk;
    }

    static boolean drawn(String text) {
        return Minecraft.getInstance().lastGui.texts.stream().anyMatch(t -> t.text().equalsIgnoreCase(text));
    }

    /**
     * Checks after every tick, so it returns on the first tick the text appears and runs at most n
     * ticks; on failure the error lists every text drawn instead.
     */
    static void until(StandInServerMain host, String text, int n) {
        for (int i = 0; i < n; i++) {
            host.tick();
            if (drawn(text)) return;
        }
        throw new AssertionError("never drawn: " + text + " in " + Minecraft.getInstance().lastGui.texts.stream().map(t -> t.text()).toList());
    }

    static void press(StandInServerMain host, int slot) {
        // Slots 0 to 3 are up, down, left and right. A wheelKeys() value of 1 selects the arrow
        // keys and any other value the keypad 8/2/4/6, so slot 0 is UP or KP_8.
        int[] keys = EndrinaSettings.wheelKeys() == 1
                ? new int[]{GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT}
                : new int[]{GLFW.GLFW_KEY_KP_8, GLFW.GLFW_KEY_KP_2, GLFW.GLFW_KEY_KP_4, GLFW.GLFW_KEY_KP_6};
        Minecraft.getInstance().pressKey(keys[slot]);
        // The key stays held across exactly one host tick and is then released, so a later press
        // of the same slot starts from a released key.
        host.tick();
        Minecraft.getInstance().releaseKey(keys[slot]);
    }

    static List<String> murmurs(StandInServerMain host) {
        // Sound entries are matched by substring; the pitch is the last space-separated token of
        // each entry.
        return host.level.sounds.stream().filter(s -> s.contains("pillager.ambient neutral")).toList();
    }

    /** Job: the talk opens on the client (mode 3), lines show as subtitles (4), the wheel (5) takes a key pick. */
    @Test
    void talkOpensShowsLinesAndWheelAndCarriesOnAfterAPick() {
        StandInServerMain host = StandInServerMain.boot();
        Pillager rusk = rusk(host);
        assertFalse(HeartTalkClient.cinematic());
        host.level.sounds.clear();
        // 420 ticks leaves room beyond the 300-tick delay before he opens the talk.
        until(host, "Rusk: So. You beat my crew.", 420);
        assertTrue(HeartTalkClient.cinematic(), "the talk shot is on");
        assertNotNull(NpcTalk.of(host.player));
        assertTrue(NpcTalk.talkingWith(rusk));

        // his spoken line is voiced: murmurs every 9-15 ticks at a pillager's pitch while the line
        // lasts (33 ticks for these 21 letters), then quiet through the pause after it
        host.level.sounds.clear();
        for (int i = 0; i < 40; i++) host.tick();
        List<String> voice = murmurs(host);
        // Worked case: 33 voiced ticks with one murmur every 9 to 15 ticks gives 2 to 4 murmurs
        // inside the 40-tick window.
        assertTrue(voice.size() >= 2 && voice.size() <= 4, voice.toString());
        for (String m : voice) {
            // The pitch is read from the text after the last space of the sound entry.
            float pitch = Float.parseFloat(m.substring(m.lastIndexOf(' ') + 1));
            assertTrue(pitch >= 0.9F && pitch <= 1.15F, m);
        }
        host.level.sounds.clear();
        for (int i = 0; i < 50; i++) host.tick();
        // These 50 ticks fall in the pause after the line, so no murmur may be recorded.
        assertEquals(List.of(), murmurs(host));

        // Waits for the first wheel, whose other three options are checked on the next line.
        until(host, "I have questions.", 400);
        for (String r : List.of("I don't want to fight.", "Your crew was easy.", "Your head.")) assertTrue(drawn(r), r);
        press(host, 0);
        // the player's own line, then the next wheel: the questions, with "back" until one is asked
        until(host, "Steve: I have questions.", 20);
        until(host, "Where did the iron come from?", 200);
        assertTrue(drawn("Enough questions."));
        // Slot 0 on the questions wheel is the iron question, which Rusk answers next.
        press(host, 0);
        until(host, "Rusk: She was worth a lot to the right buyer.", 200);
        until(host, "Why camp here?", 300);
        // an asked question stays on the wheel, locked: its key does nothing
        press(host, 0);
        for (int i = 0; i < 30; i++) host.tick();
        assertTrue(drawn("Why camp here?"), "the wheel is still open");
        // No subtitle starting with "Steve:" shows that the locked pick produced no player line.
        assertTrue(Minecraft.getInstance().lastGui.texts.stream().noneMatch(t -> t.text().startsWith("Steve:")));
    }

    /** Walking away past 40 blocks or disconnecting cancels the talk: the client closes it (mode 6). */
    @Test
    void leavingOrDisconnectingCancelsTheTalk() {
        StandInServerMain host = StandInServerMain.boot();
        Pillager rusk = rusk(host);
        // 800 ticks covers the opening delay plus the lines before the first wheel.
        until(host, "I have questions.", 800);
        // x 60.5 is 54 blocks from Rusk at x 6.5, beyond the 40-block reach.
        host.player.setPos(60.5, 64, 0.5);
        host.tick();
        // The server side is already cancelled after this single tick.
        assertNull(NpcTalk.of(host.player));
        assertFalse(NpcTalk.talkingWith(rusk));
        // The client state is checked only after one more tick.
        host.tick();
        assertFalse(HeartTalkClient.cinematic(), "closed on the client");
        assertFalse(drawn("I have questions."));
        // with nobody talking to him he goes back to watching
        for (int i = 0; i < 20; i++) host.tick();
        assertEquals(CampStory.WATCH, CampStory.state(rusk));

        // he reopens it once the player is back in reach; a disconnect then cancels it
        host.player.setPos(0.5, 64, 0.5);
        // x 0.5 is 6 blocks from Rusk, inside reach, so the opening runs again from the start.
        until(host, "I have questions.", 800);
        assertTrue(NpcTalk.talkingWith(rusk));
        // Removing the player cancels the talk at once, with no tick in between; the client closes
        // it on the next tick.
        host.server.getPlayerList().remove(host.player);
        assertFalse(NpcTalk.talkingWith(rusk));
        host.tick();
        assertFalse(HeartTalkClient.cinematic());
    }
}
