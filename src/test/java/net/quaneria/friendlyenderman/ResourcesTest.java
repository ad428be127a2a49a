/*
 * Checks that the mod's shipped resources load and drive behaviour in a booted host. It covers a
 * spoken situation line, wild endermen starting a talk that reaches the client as speech bubbles,
 * and an advancement granted once Endrina is found. Each test boots its own host and waits a
 * bounded number of ticks for the effect.
 */
package net.quaneria.friendlyenderman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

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
import net.quaneria.friendlyenderman.entity.ModEntities;
import net.quaneria.friendlyenderman.entity.Traits;
import net.quaneria.friendlyenderman.entity.WildTalkManager;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import org.junit.jupiter.api.Test;

/** The shipped resources: the jobs that rest on them run. */
class ResourcesTest {
    @Test
    void endrinaSpeaksAShippedSituation() {
        StandInServerMain host = StandInServerMain.boot();
        host.type("/friendlyenderman endrina spawn");
        // Draining the spawn command's chat output means the check below sees only what the say
        // command printed.
        host.newMessages();
        FEnderman endy = host.level.getEntitiesOfClass(FEnderman.class,
                host.player.getBoundingBox().inflate(4), FEnderman::isEndy).get(0);
        host.type("/friendlyenderman say " + endy.getUUID() + " idle");
        // An empty list means the say command reported nothing, not even an error.
        assertEquals(List.of(), host.newMessages());
        boolean said = false;
        // The loop stops at the first tick that shows the idle line and gives up after 100.
        for (int i = 0; i < 100 && !said; i++) {
            host.tick();
            said = endy.getSubtitle() != null && endy.getSubtitle().getString().equals("It's quiet.");
        }
        assertTrue(said);
    }

    @Test
    void wildEndermenNearThePlayerTalk() {
        // The settings' defaults (other tests change them).
        EndrinaSettings.setWildTalk(true);
        // These are set before booting so the new host starts with them, because the values carry
        // over from other tests.
        EndrinaSettings.setWildPace(1);
        StandInServerMain host = StandInServerMain.boot();
        // A roof keeps the daylight from sending them teleporting off, and boats keep them from
        // wandering apart before their first chance to talk.
        for (BlockPos p : BlockPos.betweenClosed(-8, 70, -8, 8, 70, 8)) {
            // The dirt roof covers 17 by 17 blocks at y 70, from -8 to 8.
            host.level.setBlockAndUpdate(p, Blocks.DIRT.defaultBlockState());
        }
        List<FEnderman> wild = new ArrayList<>();
        for (double x : new double[] {-1.5, 2.5}) {
            Boat boat = EntityType.DARK_OAK_BOAT.create(host.level, EntitySpawnReason.NATURAL);
            boat.snapTo(x, 64, 4.5, 0, 0);
            host.level.addFreshEntity(boat);
            // Each enderman is created straight from the entity type, not through the Endrina
            // spawn command.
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
        // Stops on the first tick where the running count passes the earlier one, with 3000 ticks
        // as the limit.
        for (int i = 0; i < 3000 && !talked; i++) {
            host.tick();
            talked = WildTalkManager.running() > before;
        }
        assertTrue(talked);
        // What they say reaches the player's client as speech bubbles.
        boolean bubble = false;
        for (int i = 0; i < 40 && !bubble; i++) {
            host.tick();
            // A talk amount above zero at partial tick 1 for either enderman's id counts as a
            // bubble shown.
            bubble = wild.stream().anyMatch(e -> BubbleClient.talkAmount(e.getId(), 1F) > 0);
        }
        assertTrue(bubble);
    }

    @Test
    void findingEndrinaGrantsItsAdvancement() {
        StandInServerMain host = StandInServerMain.boot();
        // The advancement is looked up by its id; null would mean the shipped advancement was not
        // loaded.
        AdvancementHolder foundHer = host.server.getAdvancements()
                .get(Identifier.fromNamespaceAndPath("friendlyenderman", "found_her"));
        assertNotNull(foundHer);
        host.type("/friendlyenderman endrina tied");
        // 120 ticks give the tied Endrina time to be found before the progress is read.
        for (int i = 0; i < 120; i++) {
            host.tick();
        }
        assertTrue(host.player.getAdvancements().getOrStartProgress(foundHer).isDone());
    }
}
