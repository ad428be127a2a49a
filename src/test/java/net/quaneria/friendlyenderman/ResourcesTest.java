package net.quaneria.friendlyenderman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.StandInServerMain;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.level.block.Blocks;
import net.quaneria.friendlyenderman.client.BubbleClient;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.BabyPlay;
import net.quaneria.friendlyenderman.entity.HeartTalks;
import net.quaneria.friendlyenderman.entity.ModEntities;
import net.quaneria.friendlyenderman.entity.Traits;
import net.quaneria.friendlyenderman.entity.WildTalkManager;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.speech.Situations;
import net.quaneria.friendlyenderman.entity.speech.WildReactions;
import net.quaneria.friendlyenderman.entity.speech.WildTalk;
import org.junit.jupiter.api.Test;

/** The shipped resources: the readers take in all of them, and the jobs that rest on them run. */
class ResourcesTest {
    private static JsonObject file(String name) {
        return JsonParser.parseReader(new InputStreamReader(
                ResourcesTest.class.getResourceAsStream("/data/friendlyenderman/" + name),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    void eachReaderLoadsAllOfItsFile() {
        StandInServerMain.boot();
        // A reader that hits an error stops with what it read so far; a missing file leaves it empty.
        assertEquals(file("endrina_situations.json").getAsJsonObject("situations").size(), Situations.all().size());
        assertTrue(Situations.get("language_lesson").lines().size() >= 67);
        assertEquals(file("wild_talk.json").getAsJsonObject("conversations").size(), WildTalk.all().size());
        assertEquals(file("wild_reactions.json").getAsJsonObject("reactions").size(), WildReactions.all().size());
        assertEquals(file("heart_talks.json").getAsJsonArray("talks").size(), HeartTalks.talks().size());
        for (JsonElement s : file("baby_play.json").getAsJsonArray("stories")) {
            assertNotNull(BabyPlay.story(s.getAsJsonObject().get("id").getAsString()));
        }
        assertTrue(!BabyPlay.sleepAsk.isEmpty() && !BabyPlay.endyWalkaway.isEmpty());
    }

    @Test
    void endrinaSpeaksASituationAndTheListsShowTheShippedLines() {
        StandInServerMain host = StandInServerMain.boot();
        host.type("/friendlyenderman endrina spawn");
        host.newMessages();
        FEnderman endy = host.level.getEntitiesOfClass(FEnderman.class,
                host.player.getBoundingBox().inflate(4), FEnderman::isEndy).get(0);
        host.type("/friendlyenderman say " + endy.getUUID() + " idle");
        assertEquals(List.of(), host.newMessages());
        boolean said = false;
        for (int i = 0; i < 100 && !said; i++) {
            host.tick();
            said = endy.getSubtitle() != null && endy.getSubtitle().getString().equals("It's quiet.");
        }
        assertTrue(said);

        host.type("/friendlyenderman situations");
        String[] listing = host.newMessages().get(0).split("\n");
        assertTrue(listing[0].startsWith(Situations.all().size() + " situations, "), listing[0]);
        assertEquals(Situations.bySection().size(), listing.length - 1);
        assertTrue(List.of(listing).contains("idle_talk: 28 situations, 28 lines"), String.join("\n", listing));

        host.type("/friendlyenderman talk list");
        List<String> talks = host.newMessages();
        assertEquals(HeartTalks.talks().size(), talks.size());
        assertTrue(talks.get(0).startsWith("test1 - The camp ("), talks.toString());
    }

    @Test
    void wildEndermenNearThePlayerTalk() {
        // The settings' defaults (other tests change them).
        EndrinaSettings.setWildTalk(true);
        EndrinaSettings.setWildPace(1);
        StandInServerMain host = StandInServerMain.boot();
        // A roof keeps the daylight from sending them teleporting off, and boats keep them from
        // wandering apart before their first chance to talk.
        for (BlockPos p : BlockPos.betweenClosed(-8, 70, -8, 8, 70, 8)) {
            host.level.setBlockAndUpdate(p, Blocks.DIRT.defaultBlockState());
        }
        List<FEnderman> wild = new ArrayList<>();
        for (double x : new double[] {-1.5, 2.5}) {
            Boat boat = EntityType.DARK_OAK_BOAT.create(host.level, EntitySpawnReason.NATURAL);
            boat.snapTo(x, 64, 4.5, 0, 0);
            host.level.addFreshEntity(boat);
            FEnderman e = ModEntities.FENDERMAN.create(host.level, EntitySpawnReason.NATURAL);
            e.snapTo(x, 64, 4.5, 0, 0);
            // Cheerful ones chat most (a shy or grumpy pair may never start a talk).
            e.setTrait(Traits.CHEERFUL);
            host.level.addFreshEntity(e);
            e.startRiding(boat, true, true);
            wild.add(e);
        }
        // Talks of earlier hosts' levels stay counted: a new one here raises the count.
        int before = WildTalkManager.running();
        // Their first chance to talk comes within 1400 ticks of the player being seen.
        boolean talked = false;
        for (int i = 0; i < 3000 && !talked; i++) {
            host.tick();
            talked = WildTalkManager.running() > before;
        }
        assertTrue(talked);
        // What they say reaches the player's client as speech bubbles.
        boolean bubble = false;
        for (int i = 0; i < 40 && !bubble; i++) {
            host.tick();
            bubble = wild.stream().anyMatch(e -> BubbleClient.talkAmount(e.getId(), 1F) > 0);
        }
        assertTrue(bubble);
    }

    @Test
    void findingEndrinaGrantsItsAdvancement() {
        StandInServerMain host = StandInServerMain.boot();
        AdvancementHolder foundHer = host.server.getAdvancements()
                .get(Identifier.fromNamespaceAndPath("friendlyenderman", "found_her"));
        assertNotNull(foundHer);
        host.type("/friendlyenderman endrina tied");
        for (int i = 0; i < 120; i++) {
            host.tick();
        }
        assertTrue(host.player.getAdvancements().getOrStartProgress(foundHer).isDone());
    }
}
