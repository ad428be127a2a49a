/*
 * Holds the mod's user settings as static fields, stores them in a pretty-printed JSON file in the
 * Fabric config directory, and turns some of them into timing factors. load reads the file,
 * falling back to a default for each missing key and clamping every numeric value into its range.
 * When the file is missing, load writes the defaults instead. Most setters clamp their input and
 * then call save, which rewrites the whole file from the current fields. The scaling helpers
 * derive tick counts and multipliers from the stored levels, and resetTab and resetAll restore
 * defaults one section at a time.
 */
package net.quaneria.friendlyenderman.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.quaneria.friendlyenderman.FriendlyEnderman;
import net.quaneria.friendlyenderman.entity.Pronouns;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Static-only holder: the private constructor prevents instances, and all state lives in the
 * static fields below.
 */
public final class EndrinaSettings {

    /**
     * Labels for chattiness levels 0 to 3; the clamp ranges in load and setChattiness match these
     * four entries, and level 0 ("off") makes talks() return false.
     */
    public static final List<String> CHATTINESS = List.of("off", "quiet", "normal", "chatty");
    /**
     * Labels for rareLines levels 0 to 2, which rareFactor maps to 0.4, 1.0 and 3.0.
     */
    public static final List<String> RARE_LINES = List.of("fewer", "normal", "more");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class initializes; both load and save read and write this one file.
     */
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("friendlyenderman.json");

    /**
     * Index into CHATTINESS; the default 2 is "normal", which leaves scaleCooldown and scaleIdle
     * unchanged.
     */
    private static int chattiness = 2;
    private static int rareLines = 1;
    private static boolean subtitles = true;
    private static boolean debugLog = false;

    private static boolean wildTalk = true;
    private static int wildPace = 1;
    private static boolean wildReactions = true;

    private static boolean tamedPickBlocks = true;
    /**
     * Ranges from 0 to 3; value 3 is kept only while both customSubject and customObject are
     * non-blank (see load and setCustom).
     */
    private static int pronouns = 0;
    private static String customSubject = "";
    private static String customObject = "";
    private static String nickname = "";
    private static String callName = "";
    private static boolean nameAlways = true;
    private static boolean protectTamed = false;

    /**
     * Labels for wildPace levels 0 to 2, matching the clamp range used for that field.
     */
    public static final List<String> WILD_PACE = List.of("rare", "normal", "lively");
    /**
     * Bounds for courseMinutes, applied both when loading and in setCourseMinutes.
     */
    public static final int COURSE_MINUTES_MIN = 1;
    public static final int COURSE_MINUTES_MAX = 120;

    private static int courseMinutes = 10;
    private static boolean wildSleep = true;
    private static boolean endySleepAsk = true;
    private static int stories = 1;

    private static boolean traitParticles = true;

    private static int bubbleSize = 1;
    private static boolean heartTalks = false;
    private static int wheelStyle = 0;
    private static int wheelKeys = 0;
    /**
     * Default wheel color as 24-bit RGB; resetTab(0) restores it.
     */
    public static final int WHEEL_GREEN = 0x2EFF6A;
    private static int wheelColor = WHEEL_GREEN;
    private static int wheelCaps = 0;

    private EndrinaSettings() {}

    public static synchronized void load() {
        if (!Files.exists(PATH)) {
            save();
            return;
        }
        try (Reader in = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
            JsonObject o = GSON.fromJson(in, JsonObject.class);
            // An empty file parses to null; returning here keeps the current values.
            if (o == null) return;
            // Each numeric key falls back to its default when absent and is then clamped, so a
            // stored chattiness of 7 becomes 3.
            chattiness = clamp(o.has("chattiness") ? o.get("chattiness").getAsInt() : 2, 0, 3);
            rareLines = clamp(o.has("rareLines") ? o.get("rareLines").getAsInt() : 1, 0, 2);
            // Settings that default to true use !has || value, so a missing key means true; those
            // that default to false (debugLog, protectTamed) use has && value.
            subtitles = !o.has("subtitles") || o.get("subtitles").getAsBoolean();
            debugLog = o.has("debugLog") && o.get("debugLog").getAsBoolean();
            wildTalk = !o.has("wildTalk") || o.get("wildTalk").getAsBoolean();
            wildPace = clamp(o.has("wildPace") ? o.get("wildPace").getAsInt() : 1, 0, 2);
            wildReactions = !o.has("wildReactions") || o.get("wildReactions").getAsBoolean();
            tamedPickBlocks = !o.has("tamedPickBlocks") || o.get("tamedPickBlocks").getAsBoolean();
            protectTamed = o.has("protectTamed") && o.get("protectTamed").getAsBoolean();
            nameAlways = !o.has("nameAlways") || o.get("nameAlways").getAsBoolean();
            pronouns = clamp(o.has("pronouns") ? o.get("pronouns").getAsInt() : 0, 0, 3);
            customSubject = o.has("customSubject") ? o.get("customSubject").getAsString() : "";
            customObject = o.has("customObject") ? o.get("customObject").getAsString() : "";
            callName = o.has("callName") ? o.get("callName").getAsString() : "";
            nickname = o.has("nickname") ? o.get("nickname").getAsString() : "";
            // This check runs after both custom strings are read; custom pronouns (3) with either
            // string blank fall back to 0.
            if (pronouns == 3 && (customSubject.isBlank() || customObject.isBlank())) pronouns = 0;
            courseMinutes = clamp(o.has("courseMinutes") ? o.get("courseMinutes").getAsInt() : 10, COURSE_MINUTES_MIN, COURSE_MINUTES_MAX);
            wildSleep = !o.has("wildSleep") || o.get("wildSleep").getAsBoolean();
            endySleepAsk = !o.has("endySleepAsk") || o.get("endySleepAsk").getAsBoolean();
            stories = clamp(o.has("stories") ? o.get("stories").getAsInt() : 1, 0, 2);
            traitParticles = !o.has("traitParticles") || o.get("traitParticles").getAsBoolean();
            bubbleSize = clamp(o.has("bubbleSize") ? o.get("bubbleSize").getAsInt() : 1, 0, 2);
            heartTalks = false;
            wheelStyle = clamp(o.has("wheelStyle") ? o.get("wheelStyle").getAsInt() : 0, 0, 1);
            wheelKeys = clamp(o.has("wheelKeys") ? o.get("wheelKeys").getAsInt() : 0, 0, 1);
            // Masking keeps only the low 24 RGB bits, so a stored 0xFF2EFF6A loads as 0x2EFF6A.
            wheelColor = o.has("wheelColor") ? o.get("wheelColor").getAsInt() & 0xFFFFFF : WHEEL_GREEN;
            wheelCaps = clamp(o.has("wheelCaps") ? o.get("wheelCaps").getAsInt() : 0, 0, 1);
        } catch (Exception e) {
            FriendlyEnderman.LOGGER.warn("Couldn't read {}, using the defaults", PATH, e);
        }
    }

    public static synchronized void save() {
        JsonObject o = new JsonObject();
        o.addProperty("chattiness", chattiness);
        o.addProperty("rareLines", rareLines);
        o.addProperty("subtitles", subtitles);
        o.addProperty("debugLog", debugLog);
        o.addProperty("wildTalk", wildTalk);
        o.addProperty("wildPace", wildPace);
        o.addProperty("wildReactions", wildReactions);
        o.addProperty("tamedPickBlocks", tamedPickBlocks);
        o.addProperty("protectTamed", protectTamed);
        o.addProperty("nameAlways", nameAlways);
        o.addProperty("pronouns", pronouns);
        o.addProperty("customSubject", customSubject);
        o.addProperty("customObject", customObject);
        o.addProperty("callName", callName);
        o.addProperty("nickname", nickname);
        o.addProperty("courseMinutes", courseMinutes);
        o.addProperty("wildSleep", wildSleep);
        o.addProperty("endySleepAsk", endySleepAsk);
        o.addProperty("stories", stories);
        o.addProperty("traitParticles", traitParticles);
        o.addProperty("bubbleSize", bubbleSize);
        o.addProperty("wheelStyle", wheelStyle);
        o.addProperty("wheelKeys", wheelKeys);
        o.addProperty("wheelColor", wheelColor);
        o.addProperty("wheelCaps", wheelCaps);
        try {
            // Creates the config directory if needed so the first write on a fresh install can
            // succeed; failures are logged rather than thrown, so callers never see an exception
            // from saving.
            Files.createDirectories(PATH.getParent());
            try (Writer out = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(o, out);
            }
        } catch (Exception e) {
            FriendlyEnderman.LOGGER.warn("Couldn't save {}", PATH, e);
        }
    }

    public static int chattiness() { return chattiness; }
    public static int rareLines() { return rareLines; }
    public static boolean subtitles() { return subtitles; }

    /**
     * Setters clamp to the same ranges that load uses and then persist at once, so every change
     * rewrites the entire file.
     */
    public static void setChattiness(int value) { chattiness = clamp(value, 0, 3); save(); }
    public static void setRareLines(int value) { rareLines = clamp(value, 0, 2); save(); }

    public static int courseMinutes() { return courseMinutes; }
    public static void setCourseMinutes(int value) {
        courseMinutes = clamp(value, COURSE_MINUTES_MIN, COURSE_MINUTES_MAX);
        save();
    }

    /**
     * Converts minutes to game ticks at 20 ticks per second; the cast to long before multiplying
     * avoids int overflow. For example, 10 minutes gives 10*60*20 = 12000 ticks, and the maximum
     * of 120 gives 144000.
     */
    public static long courseEveryTicks() {
        return (long) courseMinutes * 60L * 20L;
    }

    public static boolean tamedPickBlocks() { return tamedPickBlocks; }
    public static void setTamedPickBlocks(boolean value) { tamedPickBlocks = value; save(); }

    public static int pronouns() { return pronouns; }
    public static void setPronouns(int value) { pronouns = clamp(value, 0, 3); save(); }
    /** El nombre opcional con que Endy llama al jugador (vacío = ninguno). */
    public static String callName() { return callName; }
    /**
     * The raw text passes through Pronouns.cleanName before it is stored and saved.
     */
    public static void setCallName(String value) { callName = Pronouns.cleanName(value); save(); }
    public static String nickname() { return nickname; }
    public static void setNickname(String value) { nickname = Pronouns.cleanName(value); save(); }

    public static String customSubject() { return customSubject; }
    public static String customObject() { return customObject; }

    /**
     * Stores both strings as given, then selects custom pronouns (3) only if both are non-blank;
     * otherwise a current choice of 3 reverts to 0, and any other choice stays as it is.
     */
    public static void setCustom(String subject, String object) {
        customSubject = subject;
        customObject = object;
        if (!subject.isBlank() && !object.isBlank()) pronouns = 3;
        else if (pronouns == 3) pronouns = 0;
        save();
    }
    public static boolean nameAlways() { return nameAlways; }
    public static void setNameAlways(boolean value) { nameAlways = value; save(); }

    public static boolean protectTamed() { return protectTamed; }
    public static void setProtectTamed(boolean value) { protectTamed = value; save(); }

    public static boolean wildTalk() { return wildTalk; }
    public static void setWildTalk(boolean value) { wildTalk = value; save(); }
    public static int wildPace() { return wildPace; }
    public static void setWildPace(int value) { wildPace = clamp(value, 0, 2); save(); }
    /**
     * Maps the pace level to a multiplier: rare (0) gives 2.0, lively (2) gives 0.5 and normal
     * gives 1.0.
     */
    public static float wildPaceFactor() { return wildPace == 0 ? 2.0F : (wildPace == 2 ? 0.5F : 1.0F); }
    public static boolean wildReactions() { return wildReactions; }
    public static void setWildReactions(boolean value) { wildReactions = value; save(); }

    public static boolean debugLog() { return debugLog; }
    public static void setDebugLog(boolean value) { debugLog = value; save(); }
    /**
     * The message uses the logger's {} placeholders; nothing is logged unless debugLog is on.
     */
    public static void debug(String message, Object... args) {
        if (debugLog) FriendlyEnderman.LOGGER.info(message, args);
    }
    public static void setSubtitles(boolean value) { subtitles = value; save(); }
    /** Si Endy puede hablar; con "off" queda callada. */
    public static boolean talks() { return chattiness > 0; }

    /**
     * Quiet (1) doubles the cooldown, saturating at Long.MAX_VALUE instead of overflowing once
     * ticks exceed half of it. Chatty (3) divides by five with rounding but never goes below 1, so
     * 100 gives 20, and 2 gives round(0.4) = 0, which is raised to 1. Off and normal return ticks
     * unchanged.
     */
    public static long scaleCooldown(long ticks) {
        return switch (chattiness) {
            case 1 -> ticks > Long.MAX_VALUE / 2 ? Long.MAX_VALUE : ticks * 2L;
            case 3 -> Math.max(1L, Math.round(ticks / 5.0));
            default -> ticks;
        };
    }

    /**
     * Quiet doubles the idle time; chatty halves it with a floor of 20 ticks, so 30 gives 15,
     * raised to 20, while 200 gives 100.
     */
    public static long scaleIdle(long ticks) {
        return switch (chattiness) {
            case 1 -> ticks * 2L;
            case 3 -> Math.max(20L, ticks / 2L);
            default -> ticks;
        };
    }

    /**
     * Multiplier for rare lines: fewer gives 0.4, more gives 3.0 and normal gives 1.0.
     */
    public static double rareFactor() {
        return switch (rareLines) {
            case 0 -> 0.4;
            case 2 -> 3.0;
            default -> 1.0;
        };
    }

    public static boolean wildSleep() { return wildSleep; }
    public static void setWildSleep(boolean value) { wildSleep = value; save(); }

    public static boolean endySleepAsk() { return endySleepAsk; }
    public static void setEndySleepAsk(boolean value) { endySleepAsk = value; save(); }

    /** Nivel de cuentos: 0 a 2 (1 por defecto). */
    public static int stories() { return stories; }
    public static void setStories(int value) { stories = clamp(value, 0, 2); save(); }

    public static boolean traitParticles() { return traitParticles; }
    public static void setTraitParticles(boolean value) { traitParticles = value; save(); }
    public static boolean heartTalks() { return heartTalks; }
    public static void setHeartTalks(boolean value) { heartTalks = value; save(); }
    public static int wheelStyle() { return wheelStyle; }
    public static void setWheelStyle(int value) { wheelStyle = clamp(value, 0, 1); save(); }
    public static int wheelKeys() { return wheelKeys; }
    public static void setWheelKeys(int value) { wheelKeys = clamp(value, 0, 1); save(); }
    /** Color del menú (RGB). Por defecto el verde de Endy. */
    public static int wheelColor() { return wheelColor; }
    public static void setWheelColor(int rgb) { wheelColor = rgb & 0xFFFFFF; }
    public static int wheelCaps() { return wheelCaps; }
    public static void setWheelCaps(int value) { wheelCaps = clamp(value, 0, 1); save(); }
    public static int bubbleSize() { return bubbleSize; }
    public static void setBubbleSize(int value) { bubbleSize = clamp(value, 0, 2); save(); }

    /** Restaura a lo predeterminado solo la sección indicada (0 a 3), y guarda. */
    public static synchronized void resetTab(int tab) {
        // Tab 0 resets the general talk and wheel options, tab 1 the wild behavior, and tab 2 the
        // names and pronouns. Tab 3, and any other value, falls to the default branch, which
        // resets the tamed-block, protection and debug settings.
        switch (tab) {
            case 0 -> {
                chattiness = 2; rareLines = 1; subtitles = true; nameAlways = true; courseMinutes = 10; endySleepAsk = true; stories = 1;
                wheelStyle = 0; wheelKeys = 0; wheelColor = WHEEL_GREEN; wheelCaps = 0;
            }
            case 1 -> {
                wildTalk = true; wildPace = 1; wildReactions = true; wildSleep = true; traitParticles = true; bubbleSize = 1;
            }
            case 2 -> {
                pronouns = 0; customSubject = ""; customObject = ""; callName = ""; nickname = "";
            }
            default -> {
                tamedPickBlocks = true; protectTamed = false; debugLog = false;
            }
        }
        save();
    }

    /** Restaura todas las secciones y guarda. */
    public static synchronized void resetAll() {
        // Each resetTab call saves, so this writes the file four times; the last write holds the
        // fully reset state.
        for (int t = 0; t < 4; t++) resetTab(t);
    }

    /**
     * Bounds a value to the range min to max: clamp(5, 0, 3) is 3 and clamp(-1, 0, 3) is 0.
     * Expects min to be no greater than max.
     */
    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
