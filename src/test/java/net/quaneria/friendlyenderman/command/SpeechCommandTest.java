/*
 * Drives the mod's speech, Endrina, settings and spawn subcommands through a booted
 * StandInServerMain as its player, Steve. Each test checks the chat replies, the entities left in
 * the level, the inventory and the text drawn on screen. The static helpers here are reused by the
 * other command tests through static imports. type drains the message queue before and after each
 * command, so every assertion sees only that command's output. Tests that change the global
 * EndrinaSettings restore them in a finally block.
 */
package net.quaneria.friendlyenderman.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.suggestion.Suggestion;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.StandInServerMain;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.Blocks;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import org.junit.jupiter.api.Test;

/** SpeechCommand's /friendlyenderman subcommands, typed as the player at the start. */
class SpeechCommandTest {
    /**
     * Matches every FEnderman in the level by entity type id; with two of them loaded, a command
     * reaches both.
     */
    static final String FE = "@e[type=friendlyenderman:enderman]";

    /**
     * Drops whatever messages were already queued, runs the line, then returns only what arrived
     * since. Calls that ignore the result still leave the queue empty for the next check.
     */
    static List<String> type(StandInServerMain host, String line) {
        host.newMessages();
        host.type(line);
        return host.newMessages();
    }

    /**
     * FEnderman instances still in the level, skipping removed ones, in the level's own entity
     * order. Tests index into this list, so spawn order decides which one is get(0).
     */
    static List<FEnderman> enderers(StandInServerMain host) {
        return host.level.getAllEntities().stream().filter(e -> e instanceof FEnderman && !e.isRemoved())
                .map(e -> (FEnderman) e).toList();
    }

    /**
     * Asks Brigadier's dispatcher for completions of a line as the player and blocks on the future
     * with join. The line has no leading slash, and only the suggested texts are returned.
     */
    static List<String> suggestions(StandInServerMain host, String line) {
        return host.server.getCommands().getDispatcher()
                .getCompletionSuggestions(line, host.player.createCommandSourceStack()).join()
                .getList().stream().map(Suggestion::getText).toList();
    }

    /**
     * Texts the client last drew on its GUI, used for lines shown as on-screen captions instead of
     * chat. The tests call host.tick() first so the capture is current.
     */
    static List<String> drawn() {
        return Minecraft.getInstance().lastGui.texts.stream().map(GuiGraphicsExtractor.Text::text).toList();
    }

    /**
     * Places another player at (x, 64, 0.5) with the given permission level through the player
     * list. A random UUID keeps each profile distinct. Permission 0 makes the player a
     * non-operator, as selectorsPlayersAndOperatorLevel needs.
     */
    static ServerPlayer join(StandInServerMain host, String name, double x, int permission) {
        ServerPlayer p = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), name));
        p.setPos(x, 64, 0.5);
        p.setPermissionLevel(permission);
        host.server.getPlayerList().placeNewPlayer(p);
        return p;
    }

    static String bookTitle(ServerPlayer player, int index) {
        // Only stacks holding written-book content count, so index 0 is the first such book in
        // inventory order, not slot 0. An index past the books throws.
        List<ItemStack> books = player.getInventory().getNonEquipmentItems().stream()
                .filter(s -> s.has(DataComponents.WRITTEN_BOOK_CONTENT)).toList();
        WrittenBookContent content = books.get(index).get(DataComponents.WRITTEN_BOOK_CONTENT);
        return content.title().raw();
    }

    @Test
    void endrinaSpawnTrustAndBooks() {
        StandInServerMain host = StandInServerMain.boot();
        // A spawn with a number sets her trust and makes her Steve's: tamed, marked as Endrina and
        // not captive.
        assertEquals(List.of("Endrina is here, with Steve, trust 40"), type(host, "/friendlyenderman endrina spawn 40"));
        FEnderman endy = enderers(host).get(0);
        assertTrue(endy.isEndy() && endy.isTame() && !endy.isCaptive());
        assertSame(host.player, endy.getOwnerPlayer());
        assertEquals(40, endy.getTrust());
        assertEquals(1.5, Math.sqrt(endy.distanceToSqr(host.player.position())), 1e-6);

        // trust sets the value outright, from 40 to 77 here.
        assertEquals(List.of("Endrina's trust: 77 (Steve)"), type(host, "/friendlyenderman trust 77"));
        assertEquals(77, endy.getTrust());

        List<String> book = type(host, "/friendlyenderman secretbook");
        // The count of lines said so far varies, so only the shape of the reply is matched.
        assertTrue(book.get(0).matches("Her book of secrets: \\d+ said so far\\."), book.toString());
        assertEquals("Things I Said", bookTitle(host.player, 0));
        // The phrasebook is given after the secret book, so it is the second written book in the
        // inventory.
        assertEquals(List.of("Gave you Endrina's Phrasebook"), type(host, "/friendlyenderman phrasebook"));
        assertEquals("Endrina's Phrasebook", bookTitle(host.player, 1));

        assertEquals(List.of("Endrina is tied up in a boat in front of you"),
                type(host, "/friendlyenderman endrina tied"));
        // tied adds a second, captive FEnderman rather than changing the first one.
        FEnderman tied = enderers(host).stream().filter(e -> e != endy).findFirst().orElseThrow();
        assertTrue(tied.isCaptive());
        assertTrue(tied.getVehicle() instanceof Boat, String.valueOf(tied.getVehicle()));
        // Z 2.5 is two blocks ahead of the player at z 0.5 looking along +Z, the same spot
        // testEnderersSpawnInFront checks.
        assertEquals(2.5, tied.getZ(), 1e-6);
    }

    @Test
    void sayLessonsAndSituations() {
        StandInServerMain host = StandInServerMain.boot();
        // from trust 75 she speaks plain lines, not Ender
        type(host, "/friendlyenderman endrina spawn 80");
        // step 3 of the chain, targeted the way the game's selector picks the nearest enderer; a line
        // without a lesson is a caption on the player's screen, not a chat line
        assertEquals(List.of(),
                type(host, "/friendlyenderman say @e[type=friendlyenderman:enderman,limit=1,sort=nearest] creeper_close 3"));
        // The caption is only drawn on the next tick, so drawn() is read after host.tick().
        host.tick();
        assertTrue(drawn().contains("Endrina: Why do they keep finding you?"), drawn().toString());
        // sayline answers in chat with her line, then a line giving the situation, the line's
        // number out of 67 and its trust range.
        assertEquals(List.of("Endrina: Danger is kafen.", "language_lesson #21 of 67 (trust 50..)"),
                type(host, "/friendlyenderman sayline " + FE + " language_lesson 21"));
        assertEquals(List.of("Endrina: Goodbye is renlo."), type(host, "/friendlyenderman lesson " + FE + " 2"));

        // lessons comes back as one message with newline-separated entries, each tagged with its
        // trust threshold.
        String lessons = type(host, "/friendlyenderman lessons").get(0);
        assertTrue(lessons.startsWith("Endrina's lessons (/friendlyenderman lesson <target> <number>):\n"
                + "1. [25+] Hello is vamiren.\n2. [25+] Goodbye is renlo.\n"), lessons);
        assertTrue(lessons.contains("\n21. [50+] Danger is kafen.\n"), lessons);

        // situations without a section gives one message: the total first, then one line per
        // section with its count.
        String all = type(host, "/friendlyenderman situations").get(0);
        assertTrue(all.startsWith("1028 situations, "), all);
        assertTrue(all.contains("\nender_language: 15 situations, "), all);
        // A section id lists that section's situation ids under its display name.
        String section = type(host, "/friendlyenderman situations ender_language").get(0);
        assertTrue(section.startsWith("Ender language: course_explain, "), section);
        assertTrue(section.contains("language_lesson"), section);
    }

    @Test
    void speechRefusals() {
        StandInServerMain host = StandInServerMain.boot();
        // no Endrina yet
        assertEquals(List.of("Your Endrina isn't loaded near you."), type(host, "/friendlyenderman secretbook"));
        assertEquals(List.of("Steve has no Endrina nearby (she has to be freed by them and loaded)"),
                type(host, "/friendlyenderman trust 10"));
        type(host, "/friendlyenderman endrina spawn");
        String nobody = "Nobody said it: it needs a freed, tamed Endrina (ender language lines also need another"
                + " enderer within 16 blocks)";
        // a reply needs another enderer within 16 blocks to give it
        assertEquals(List.of(nobody), type(host, "/friendlyenderman say " + FE + " ender_reply"));
        type(host, "/friendlyenderman spawn enderwoman tamed NoAI");
        // With the tamed enderwoman as a second enderer within 16 blocks, the same reply is said
        // and nothing comes back in chat.
        assertEquals(List.of(), type(host, "/friendlyenderman say " + FE + " ender_reply"));
        // the tamed enderwoman 2 blocks ahead (Endrina stands 1.5 away) and the player are not hers
        String notHers = "@e[type=friendlyenderman:enderman,distance=1.9..]";
        // distance=1.9.. skips Endrina at 1.5 blocks and matches only the enderwoman at 2, so
        // nobody qualifies.
        assertEquals(List.of(nobody), type(host, "/friendlyenderman say " + notHers + " creeper_close"));
        assertEquals(List.of(nobody), type(host, "/friendlyenderman say @s creeper_close"));
        // lesson and sayline refusals omit the 16-block clause, which the say message ties to
        // ender language lines.
        assertEquals(List.of("Nobody said it: it needs a freed, tamed Endrina"),
                type(host, "/friendlyenderman lesson " + notHers + " 1"));
        assertEquals(List.of("Nobody said it: it needs a freed, tamed Endrina"),
                type(host, "/friendlyenderman sayline @s language_lesson 1"));

        assertEquals(List.of("Unknown situation: nosuch. /friendlyenderman situations lists them"),
                type(host, "/friendlyenderman say " + FE + " nosuch"));
        assertEquals(List.of("Unknown situation: nosuch"), type(host, "/friendlyenderman sayline " + FE + " nosuch 1"));
        // A chain situation is refused by sayline, which points to say with a step number.
        assertEquals(List.of("creeper_close is a chain: use /friendlyenderman say <targets> creeper_close <step>"),
                type(host, "/friendlyenderman sayline " + FE + " creeper_close 1"));
        // 67 lines means 68 is the first number out of range.
        assertEquals(List.of("language_lesson has 67 lines"),
                type(host, "/friendlyenderman sayline " + FE + " language_lesson 68"));
        assertEquals(List.of("There are only 67 lessons. /friendlyenderman lessons lists them"),
                type(host, "/friendlyenderman lesson " + FE + " 68"));
        // Section names match case-sensitively: the lowercase id works above, this spelling does
        // not.
        assertEquals(List.of("Unknown section: Ender_Language"),
                type(host, "/friendlyenderman situations Ender_Language"));
        // With Endrina spawned, trust accepts a negative value and echoes it.
        assertEquals(List.of("Endrina's trust: -100 (Steve)"), type(host, "/friendlyenderman trust -100"));
    }

    @Test
    void firstWordsWithAndWithoutMusic() {
        StandInServerMain host = StandInServerMain.boot();
        // Trust 0 still lets the first-words scene be started by command.
        type(host, "/friendlyenderman endrina spawn 0");
        FEnderman endy = enderers(host).get(0);
        // The music variant stores the owner's entity id as her scene music and starts the scene
        // 43.5 seconds later, so the scene is not active yet.
        assertEquals(List.of("Music started: the scene begins in 43.5 seconds"),
                type(host, "/friendlyenderman firstwords " + FE + " music"));
        assertEquals(host.player.getId(), endy.getSceneMusic());
        assertFalse(endy.firstWords.active());

        String room = "Couldn't start it: it needs a freed, tamed Endrina within 16 blocks of her owner, and room"
                + " for her (3 blocks high) in front of them";
        // nothing to stand on yet
        assertEquals(List.of(room), type(host, "/friendlyenderman firstwords " + FE));
        assertFalse(endy.firstWords.active());
        // A 9 by 9 stone floor at y 63, from -4 to 4 on x and z, gives her ground in front of the
        // player.
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                host.level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
            }
        }
        // Now the scene starts at once with no chat reply.
        assertEquals(List.of(), type(host, "/friendlyenderman firstwords " + FE));
        assertTrue(endy.firstWords.active());
        // one scene at a time
        assertEquals(List.of("Couldn't start it: it needs a freed, tamed Endrina whose owner is online in the same"
                + " dimension"), type(host, "/friendlyenderman firstwords " + FE + " music"));
    }

    @Test
    void testEnderersSpawnInFront() {
        StandInServerMain host = StandInServerMain.boot();
        // tamed makes the player the owner, and NoAI turns off her AI.
        assertEquals(List.of("Tamed enderwoman spawned (yours), no AI"),
                type(host, "/friendlyenderman spawn enderwoman tamed NoAI"));
        assertEquals(List.of("Tamed enderman spawned (yours)"), type(host, "/friendlyenderman spawn enderman tamed"));
        assertEquals(List.of("Enderwoman spawned: hair bob"), type(host, "/friendlyenderman spawn enderwoman hair bob"));
        // "Ears" is accepted with a capital letter and reported in lower case.
        assertEquals(List.of("Enderwoman spawned: hair ears, no AI"),
                type(host, "/friendlyenderman spawn enderwoman hair Ears NoAI"));
        // Four were spawned in command order, so the indexes below follow the four commands.
        List<FEnderman> all = enderers(host);
        assertEquals(4, all.size());
        FEnderman woman = all.get(0);
        FEnderman man = all.get(1);
        assertTrue(woman.isFemale() && woman.isTame() && woman.isNoAi() && !woman.isEndy());
        assertSame(host.player, woman.getOwnerPlayer());
        assertTrue(!man.isFemale() && man.isTame() && !man.isNoAi());
        for (FEnderman e : all) {
            // two blocks ahead of a player looking along +Z, turned to face him
            assertEquals(0.5, e.getX(), 1e-6);
            assertEquals(2.5, e.getZ(), 1e-6);
            assertEquals(180.0F, e.getYRot(), 1e-4);
        }
        // bob is stored as hair style 3 and ears as 10.
        assertEquals(3, all.get(2).getHairStyle());
        assertFalse(all.get(2).isNoAi());
        assertEquals(10, all.get(3).getHairStyle());
        assertTrue(all.get(3).isNoAi());

        String names = "(bald, side_lock, bob, long, long_locks, ponytail, bun, short, streaks, ears)";
        assertEquals(List.of("Unknown hair: side_lock " + names),
                type(host, "/friendlyenderman spawn enderwoman hair side_lock"));
        assertEquals(List.of("Unknown hair: curly " + names), type(host, "/friendlyenderman spawn enderwoman hair curly"));
        // Both refused spawns added nothing, so the count stays at 4.
        assertEquals(4, enderers(host).size());
    }

    @Test
    void settingsShowAndSet() throws Exception {
        StandInServerMain host = StandInServerMain.boot();
        try {
            // Sets a known baseline first, since the settings are global and the summary below
            // lists all four.
            type(host, "/friendlyenderman settings chattiness normal");
            type(host, "/friendlyenderman settings rare_lines normal");
            type(host, "/friendlyenderman settings protect_tamed false");
            type(host, "/friendlyenderman settings endrina_name true");
            assertEquals(List.of("Chattiness: normal, rare lines: normal, protect tamed: off, Endrina's name always: on"
                    + " (subtitles are each player's own setting, in Mod Menu)"), type(host, "/friendlyenderman settings"));

            // chattiness and rare_lines answer with the whole summary, while protect_tamed and
            // endrina_name answer with one sentence.
            assertEquals(List.of("Chattiness: chatty, rare lines: normal, protect tamed: off, Endrina's name always: on"
                    + " (subtitles are each player's own setting, in Mod Menu)"),
                    type(host, "/friendlyenderman settings chattiness chatty"));
            assertEquals(List.of("Chattiness: chatty, rare lines: fewer, protect tamed: off, Endrina's name always: on"
                    + " (subtitles are each player's own setting, in Mod Menu)"),
                    type(host, "/friendlyenderman settings rare_lines fewer"));
            assertEquals(List.of("Your hits won't hurt your tamed enderers now"),
                    type(host, "/friendlyenderman settings protect_tamed true"));
            assertEquals(List.of("Endrina's name shows only when you look at her"),
                    type(host, "/friendlyenderman settings endrina_name false"));
            // Each choice is stored as its position in the list the refusal shows: chatty is 3 of
            // [off, quiet, normal, chatty], and fewer is 0 of [fewer, normal, more].
            assertEquals(3, EndrinaSettings.chattiness());
            assertEquals(0, EndrinaSettings.rareLines());
            assertTrue(EndrinaSettings.protectTamed());
            assertFalse(EndrinaSettings.nameAlways());
            // each setter saves the file
            String saved = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("friendlyenderman.json"));
            assertTrue(saved.contains("\"chattiness\": 3") && saved.contains("\"rareLines\": 0")
                    && saved.contains("\"protectTamed\": true") && saved.contains("\"nameAlways\": false"), saved);

            // the match is exact and case-sensitive; nothing changes
            assertEquals(List.of("Use one of [off, quiet, normal, chatty]"),
                    type(host, "/friendlyenderman settings chattiness Normal"));
            // A number is not accepted in place of a name either.
            assertEquals(List.of("Use one of [fewer, normal, more]"), type(host, "/friendlyenderman settings rare_lines 2"));
            assertEquals(3, EndrinaSettings.chattiness());
            assertEquals(0, EndrinaSettings.rareLines());
        } finally {
            // Restores the defaults so later tests do not inherit these values.
            EndrinaSettings.resetAll();
        }
    }

    @Test
    void selectorsPlayersAndOperatorLevel() {
        StandInServerMain host = StandInServerMain.boot();
        // Alex stands at x 40.5, far from Steve, so selectors and distances can tell their
        // Endrinas apart.
        ServerPlayer alex = join(host, "Alex", 40.5, 0);
        // a non-operator is refused the whole tree
        host.server.getCommands().performPrefixedCommand(alex.createCommandSourceStack(), "/friendlyenderman settings");
        assertEquals("Unknown or incomplete command, see below for error", alex.messages.get(0).getString());
        // A non-operator gets no completions for the tree either.
        assertEquals(List.of(), host.server.getCommands().getDispatcher().getCompletionSuggestions(
                "friendlyenderman ", alex.createCommandSourceStack()).join().getList());

        // a player named in the command owns her
        assertEquals(List.of("Endrina is here, with Alex, trust 30"),
                type(host, "/friendlyenderman endrina spawn 30 Alex"));
        FEnderman hers = enderers(host).get(0);
        assertSame(alex, hers.getOwnerPlayer());
        assertEquals(1.5, Math.sqrt(hers.distanceToSqr(alex.position())), 1e-6);
        // Without a number the reply names the owner and leaves out trust.
        assertEquals(List.of("Endrina is here, with Steve"), type(host, "/friendlyenderman endrina spawn Steve"));
        FEnderman mine = enderers(host).stream().filter(e -> e != hers).findFirst().orElseThrow();
        assertSame(host.player, mine.getOwnerPlayer());
        // The lowercase "alex" still finds Alex.
        assertEquals(List.of("Endrina's trust: 60 (Alex)"), type(host, "/friendlyenderman trust 60 alex"));
        assertEquals(60, hers.getTrust());
        // @p typed by Steve picks Steve.
        assertEquals(List.of("Endrina's trust: 20 (Steve)"), type(host, "/friendlyenderman trust 20 @p"));
        assertEquals(20, mine.getTrust());

        // distance picks Steve's Endrina only; Alex hears nothing
        int alexHeard = alex.messages.size();
        assertEquals(List.of("Endrina: Hello is vamiren."),
                type(host, "/friendlyenderman lesson @e[type=friendlyenderman:enderman,distance=..5] 1"));
        // Alex's count of messages is unchanged, so the line reached only Steve.
        assertEquals(alexHeard, alex.messages.size());
        // No enderer is 100 or more blocks away, so the selector itself fails.
        assertEquals(List.of("No entity was found"),
                type(host, "/friendlyenderman lesson @e[type=friendlyenderman:enderman,distance=100..] 1"));
        // both of them at once
        type(host, "/friendlyenderman lesson " + FE + " 1");
        // Alex hears his own Endrina's line when FE selects both.
        assertEquals("Endrina: Hello is vamiren.", alex.messages.get(alex.messages.size() - 1).getString());
    }

    @Test
    void suggestionsOfferTheModsOwnNames() {
        StandInServerMain host = StandInServerMain.boot();
        // Situation ids are offered by prefix.
        assertTrue(suggestions(host, "friendlyenderman say @s creeper_c").contains("creeper_close"));
        assertTrue(suggestions(host, "friendlyenderman situations ender_").contains("ender_language"));
        List<String> gestures = suggestions(host, "friendlyenderman gesture @s ");
        // Gesture completions include "all" and the gesture names but not "none", which the
        // gesture command refuses.
        assertTrue(gestures.containsAll(List.of("all", "nod", "separate")) && !gestures.contains("none"), gestures.toString());
        // talk ask completes exactly to the three test talk ids.
        assertEquals(List.of("test1", "test2", "test3"), suggestions(host, "friendlyenderman talk ask "));
    }
}
