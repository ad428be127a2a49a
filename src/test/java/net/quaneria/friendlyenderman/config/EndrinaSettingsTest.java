/*
 * Checks how EndrinaSettings reads and writes config/friendlyenderman.json: a missing file is
 * written with every default, keys left out read as defaults, values out of range are clamped, and
 * a file that fails to parse is logged and replaced by defaults. Settings live in static state
 * shared by every test, so each test loads its own file and the AfterEach hook resets the defaults
 * and saves them. Where the values matter to players, the test also types "/friendlyenderman
 * settings" on a booted host and compares the reply line.
 */
package net.quaneria.friendlyenderman.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.StandInServerMain;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** config/friendlyenderman.json, read by EndrinaSettings.load() as the main entry point calls it at start. */
class EndrinaSettingsTest {
    /**
     * Resolved through the loader's config directory, the same path load and save use.
     */
    static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("friendlyenderman.json");

    /**
     * Drains any earlier messages first, so the list returned holds only the replies to this one
     * line.
     */
    static List<String> type(StandInServerMain host, String line) {
        host.newMessages();
        host.type(line);
        return host.newMessages();
    }

    /** A start whose settings are still the built-in defaults, as in a fresh game. */
    static void freshDefaults() throws Exception {
        // The config folder may not exist yet; an empty JSON object leaves every key to its
        // default when load runs.
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, "{}");
        EndrinaSettings.load();
    }

    @AfterEach
    void backToDefaults() throws Exception {
        // Settings are static, so without this a value loaded by one test would leak into the
        // next; save then leaves a full default file on disk.
        freshDefaults();
        EndrinaSettings.save();
    }

    @Test
    void firstStartWritesDefaultsAndTheNextReadsThemBack() throws Exception {
        StandInServerMain host = StandInServerMain.boot();
        // the loader's config folder is config/ in the game's working directory
        assertEquals(Path.of("config", "friendlyenderman.json").toAbsolutePath(), FILE.toAbsolutePath().normalize());
        freshDefaults();
        // Deleting the file and loading again is a first start: load must write the file, since it
        // is read straight after.
        Files.delete(FILE);
        EndrinaSettings.load();
        JsonObject saved = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
        // 25 keys are written, and heartTalks is not among them because it never outlives the
        // game.
        assertEquals(25, saved.size(), saved.toString());
        assertEquals(2, saved.get("chattiness").getAsInt());
        assertEquals(1, saved.get("rareLines").getAsInt());
        assertTrue(saved.get("subtitles").getAsBoolean() && saved.get("nameAlways").getAsBoolean());
        assertFalse(saved.get("protectTamed").getAsBoolean() || saved.get("debugLog").getAsBoolean());
        assertEquals(10, saved.get("courseMinutes").getAsInt());
        assertEquals(0x2EFF6A, saved.get("wheelColor").getAsInt());
        assertEquals("", saved.get("nickname").getAsString());
        assertFalse(saved.has("heartTalks"));

        Files.writeString(FILE, """
                {"chattiness": 0, "rareLines": 2, "protectTamed": true, "nameAlways": false, "courseMinutes": 30,
                 "pronouns": 3, "customSubject": "xe", "customObject": "xem", "nickname": "Sunny", "wildPace": 2}
                """);
        EndrinaSettings.load();
        assertEquals(List.of("Chattiness: off, rare lines: more, protect tamed: on, Endrina's name always: off"
                + " (subtitles are each player's own setting, in Mod Menu)"), type(host, "/friendlyenderman settings"));
        // 30 minutes times 60 seconds times 20 ticks gives 36000 ticks between courses.
        assertEquals(36000L, EndrinaSettings.courseEveryTicks());
        assertEquals(3, EndrinaSettings.pronouns());
        assertEquals("xem", EndrinaSettings.customObject());
        assertEquals("Sunny", EndrinaSettings.nickname());
        // A wild pace of 2 reads back as a factor of 0.5.
        assertEquals(0.5F, EndrinaSettings.wildPaceFactor());
        // keys the file leaves out read as their defaults
        assertTrue(EndrinaSettings.subtitles() && EndrinaSettings.wildTalk());
        assertEquals(1, EndrinaSettings.stories());
    }

    @Test
    void loadClampsWhatIsOutOfRange() throws Exception {
        StandInServerMain host = StandInServerMain.boot();
        type(host, "/friendlyenderman talk on");
        assertTrue(EndrinaSettings.heartTalks());
        Files.writeString(FILE, """
                {"chattiness": 9, "rareLines": -4, "wildPace": 7, "pronouns": 3, "customSubject": " ",
                 "customObject": "them", "courseMinutes": 0, "stories": 5, "bubbleSize": -1, "wheelStyle": 3,
                 "wheelKeys": -2, "wheelColor": -1, "wheelCaps": 4, "heartTalks": true}
                """);
        EndrinaSettings.load();
        // Each value is pulled to the nearest end of its range: chattiness 9 becomes 3, rare lines
        // -4 becomes 0, wild pace 7 becomes 2, course minutes 0 becomes 1, stories 5 becomes 2.
        assertEquals(3, EndrinaSettings.chattiness());
        assertEquals(0, EndrinaSettings.rareLines());
        assertEquals(2, EndrinaSettings.wildPace());
        // custom pronouns with a blank form fall back to the first choice
        assertEquals(0, EndrinaSettings.pronouns());
        assertEquals(1, EndrinaSettings.courseMinutes());
        assertEquals(2, EndrinaSettings.stories());
        assertEquals(0, EndrinaSettings.bubbleSize());
        assertEquals(1, EndrinaSettings.wheelStyle());
        assertEquals(0, EndrinaSettings.wheelKeys());
        // A wheel colour of -1 reads back as 0xFFFFFF.
        assertEquals(0xFFFFFF, EndrinaSettings.wheelColor());
        assertEquals(1, EndrinaSettings.wheelCaps());
        // heart talks last until the game restarts, whatever the file says
        assertFalse(EndrinaSettings.heartTalks());
        assertTrue(type(host, "/friendlyenderman settings").get(0).startsWith("Chattiness: chatty, rare lines: fewer,"));

        Files.writeString(FILE, "{\"courseMinutes\": 500}");
        EndrinaSettings.load();
        // The upper end of course minutes is 120, so 500 is cut down to it.
        assertEquals(120, EndrinaSettings.courseMinutes());
    }

    @Test
    void aBrokenFileIsLoggedAndTheDefaultsUsed() throws Exception {
        StandInServerMain host = StandInServerMain.boot();
        freshDefaults();
        // The JSON stops after a key, so parsing fails.
        Files.writeString(FILE, "{\"chattiness\": 0, \"rareLines\": ");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // The warning goes to standard error; it is captured here and the old stream is put back
        // in finally even if load throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            EndrinaSettings.load();
        } finally {
            System.setErr(err);
        }
        String logged = log.toString(StandardCharsets.UTF_8);
        assertTrue(logged.contains("WARN friendlyenderman - Couldn't read " + FILE + ", using the defaults"), logged);
        assertEquals(List.of("Chattiness: normal, rare lines: normal, protect tamed: off, Endrina's name always: on"
                + " (subtitles are each player's own setting, in Mod Menu)"), type(host, "/friendlyenderman settings"));

        // the next change writes a whole file again
        type(host, "/friendlyenderman settings chattiness quiet");
        JsonObject saved = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
        // All 25 keys are written, with the typed quiet as 1 and rare lines at its default 1, not
        // the partial values of the broken file.
        assertEquals(25, saved.size());
        assertEquals(1, saved.get("chattiness").getAsInt());
        assertEquals(1, saved.get("rareLines").getAsInt());
    }
}
