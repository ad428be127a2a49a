/*
 * Exercises Endrina's bedtime questions and the babies' games on a booted host. endrina() spawns
 * her by command and finds her, heard() ticks while recording each new subtitle she shows, and
 * askingToSleep and offeringStory set the night scene until her question and its chat prompt
 * appear, so tests can answer with /endrinasleep or /endrinastory and listen to what follows.
 * Other tests adjust the story timers and pauses she keeps, or set up a mother and two babies and
 * watch BabyPlay's playing and busy states through a game.
 */
package net.quaneria.friendlyenderman.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.StandInServerMain;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.storage.LevelData;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import org.junit.jupiter.api.Test;

/** Endrina asking to sleep and offering bedtime stories, and the babies' games. */
class BabyPlayTest {
    /**
     * A bed block made here with default properties; its default state is the foot, facing north,
     * which is why the foot goes one block south of the head.
     */
    private static final BedBlock BED = new BedBlock(Block.Properties.of());
    /**
     * The refusal shown when an answer comes with no question pending.
     */
    private static final String NOT_ASKING = "Endrina isn't asking you anything right now";

    private static void bed(StandInServerMain host, BlockPos head) {
        host.level.setBlockAndUpdate(head, BED.defaultBlockState().setValue(BedBlock.PART, BedPart.HEAD));
        host.level.setBlockAndUpdate(head.relative(Direction.SOUTH), BED.defaultBlockState());
    }

    /**
     * Drains the spawn reply, then takes the first FEnderman within 4 blocks of the player that is
     * Endrina; get(0) throws if none is found.
     */
    private static FEnderman endrina(StandInServerMain host) {
        host.type("/friendlyenderman endrina spawn");
        host.newMessages();
        return host.level.getEntitiesOfClass(FEnderman.class, host.player.getBoundingBox().inflate(4),
                FEnderman::isEndy).get(0);
    }

    /** Ticks, collecting what her subtitles show, sentence by sentence. */
    private static String heard(StandInServerMain host, FEnderman endy, int ticks) {
        // A sentence is recorded only when the subtitle changes to it, so one shown for many ticks
        // counts once; subtitles A, A, none, B give "A B".
        List<String> said = new ArrayList<>();
        String last = null;
        for (int i = 0; i < ticks; i++) {
            host.tick();
            String now = endy.getSubtitle() == null ? null : endy.getSubtitle().getString();
            if (now != null && !now.equals(last)) {
                said.add(now);
            }
            last = now;
        }
        return String.join(" ", said);
    }

    /** Late at night (past the story hour), by her owner's bed with a free one nearby: she asks to sleep. */
    private static FEnderman askingToSleep(StandInServerMain host) {
        // Late night here is day time 15000, after the 12800 used for the story offer.
        EndrinaSettings.setEndySleepAsk(true);
        FEnderman endy = endrina(host);
        host.level.setDayTime(15000);
        bed(host, new BlockPos(3, 64, 0));
        bed(host, new BlockPos(-3, 64, 0));
        // Setting the respawn point at the bed at x 3 makes it the owner's bed, leaving the one at
        // x -3 free for her.
        host.player.setRespawnPosition(new ServerPlayer.RespawnConfig(new LevelData.RespawnData(
                GlobalPos.of(Level.OVERWORLD, new BlockPos(3, 64, 0)), 0, 0), false), false);
        // She must ask within 200 ticks, and the chat prompt must follow as a single message.
        assertTrue(heard(host, endy, 200).contains("Can I "));
        assertEquals(List.of("Endrina is tired and wants to sleep. Let her? [Yes] [No]"), host.newMessages());
        return endy;
    }

    @Test
    void sleepYesPutsHerToBedWithHerThanks() {
        StandInServerMain host = StandInServerMain.boot();
        FEnderman endy = askingToSleep(host);
        host.type("/endrinasleep yes");
        // Answering gives no chat reply; her answer comes only as a subtitle.
        assertEquals(List.of(), host.newMessages());
        assertTrue(heard(host, endy, 300).contains("Thank you. Goodnight."));
        assertTrue(endy.isAsleep() && endy.isSleeping());
        // The question is answered now.
        host.type("/endrinasleep no");
        // The yes cleared the question, so a second answer is refused.
        assertEquals(List.of(NOT_ASKING), host.newMessages());
    }

    @Test
    void sleepNoKeepsHerUp() {
        StandInServerMain host = StandInServerMain.boot();
        FEnderman endy = askingToSleep(host);
        host.type("/endrinasleep no");
        assertEquals(List.of(), host.newMessages());
        assertTrue(heard(host, endy, 300).contains("Alright. I'll stay up with you."));
        assertFalse(endy.isAsleep() || endy.isSleeping());
    }

    @Test
    void answersWithNoQuestionPendingAreRefused() {
        StandInServerMain host = StandInServerMain.boot();
        endrina(host);
        host.type("/endrinasleep yes");
        host.type("/endrinastory yes");
        // Both refusals arrive, in the order typed.
        assertEquals(List.of(NOT_ASKING, NOT_ASKING), host.newMessages());
    }

    /** Early in the night, with a bed near the player: she offers a story. */
    private static FEnderman offeringStory(StandInServerMain host) {
        // Stories set to 1 lets her offer them; the bed by the player is part of this offer's
        // setting.
        EndrinaSettings.setStories(1);
        FEnderman endy = endrina(host);
        host.level.setDayTime(12800);
        bed(host, new BlockPos(3, 64, 0));
        assertTrue(heard(host, endy, 100).contains("Want to hear a story?"));
        assertEquals(List.of("Endrina wants to tell you a story. Want to hear it? [Yes] [No]"), host.newMessages());
        return endy;
    }

    @Test
    void storyYesTellsItLineByLine() {
        StandInServerMain host = StandInServerMain.boot();
        FEnderman endy = offeringStory(host);
        host.type("/endrinastory yes");
        assertEquals(List.of(), host.newMessages());
        // 1200 ticks, a minute, of listening for the whole story.
        String heard = heard(host, endy, 1200);
        // One of her (not the kids', not the Nether's) stories, title first, then each line in order.
        BabyPlay.Story told = null;
        // Whichever of her two stories is told is found by its title followed by a full stop.
        for (String id : List.of("the_lost_pearl", "the_quiet_block")) {
            if (heard.contains(BabyPlay.story(id).title() + ".")) {
                told = BabyPlay.story(id);
            }
        }
        assertTrue(told != null, heard);
        // Each line must appear after the previous one, starting after her opening words, so lines
        // out of order or missing fail.
        int at = heard.indexOf("Good. Sit close.");
        for (String line : told.lines()) {
            int next = heard.indexOf(line, at);
            assertTrue(next > at, line + " in " + heard);
            at = next;
        }
        assertTrue(heard.indexOf("Sleep well.", at) > at, heard);
        // The id of the story told is recorded on her.
        assertTrue(endy.storiesTold.contains(told.id()));
    }

    @Test
    void storyNoDeclines() {
        StandInServerMain host = StandInServerMain.boot();
        FEnderman endy = offeringStory(host);
        host.type("/endrinastory no");
        assertEquals(List.of(), host.newMessages());
        String heard = heard(host, endy, 600);
        assertTrue(heard.contains("Another night, then."), heard);
        assertTrue(endy.storiesTold.isEmpty());
        // One refusal in a row is counted, toward the pause after three.
        assertEquals(1, endy.storyNoStreak);
    }

    @Test
    void restingStillBesideHerForThirtySecondsBringsAStory() {
        StandInServerMain host = StandInServerMain.boot();
        EndrinaSettings.setStories(1);
        FEnderman endy = endrina(host);
        // moving away after 20 s starts the wait again
        assertFalse(heard(host, endy, 400).contains("Want to hear a story?"));
        // After 20 seconds the player moves to x 3.5, which restarts her 30-second count.
        host.player.snapTo(3.5, 64, 0.5, 0, 0);
        assertFalse(heard(host, endy, 400).contains("Want to hear a story?"));
        // 20 seconds here are not enough, but within 35 the 30 seconds since the move have passed.
        assertTrue(heard(host, endy, 300).contains("Want to hear a story?"));
        assertEquals(List.of("Endrina wants to tell you a story. Want to hear it? [Yes] [No]"), host.newMessages());
        host.type("/endrinastory yes");
        assertTrue(heard(host, endy, 300).contains("Good. Sit close."));
    }

    @Test
    void theThreeDayPauseAfterThreeRefusalsHoldsForRestStoriesToo() {
        StandInServerMain host = StandInServerMain.boot();
        EndrinaSettings.setStories(1);
        FEnderman endy = endrina(host);
        // as her third refusal in a row leaves it
        endy.storyPauseUntil = host.level.getOverworldClockTime() / 24000L + 3;
        // 700 ticks pass the 600 ticks of stillness that would bring a rest story, yet none comes.
        assertFalse(heard(host, endy, 700).contains("Want to hear a story?"));
        endy.storyPauseUntil = -1L;
        // With the pause cleared, the player has rested long enough already, so the offer follows
        // within 100 ticks.
        assertTrue(heard(host, endy, 100).contains("Want to hear a story?"));
    }

    @Test
    void babiesPlayAGameAndAreBusyWhileTheyDo() {
        StandInServerMain host = StandInServerMain.boot();
        // Under a roof, so the daylight doesn't send them teleporting off; their mother keeps them
        // near (she stays put in a boat).
        for (BlockPos p : BlockPos.betweenClosed(-24, 70, -24, 24, 70, 24)) {
            // Dirt over the 49 by 49 square at y 70 covers the boat, the mother and both babies.
            host.level.setBlockAndUpdate(p, Blocks.DIRT.defaultBlockState());
        }
        Boat boat = EntityType.DARK_OAK_BOAT.create(host.level, EntitySpawnReason.NATURAL);
        boat.snapTo(4.5, 64, 6.5, 0, 0);
        host.level.addFreshEntity(boat);
        FEnderman mother = ModEntities.FENDERMAN.create(host.level, EntitySpawnReason.NATURAL);
        mother.setFemale(true);
        // A cheerful mother lets them play most (two times in three).
        mother.setTrait(Traits.CHEERFUL);
        mother.snapTo(4.5, 64, 6.5, 0, 0);
        host.level.addFreshEntity(mother);
        // Riding the boat keeps the mother still, so the babies' home point does not move.
        mother.startRiding(boat, true, true);
        FEnderman a = ModEntities.FENDERMAN.create(host.level, EntitySpawnReason.NATURAL);
        FEnderman b = ModEntities.FENDERMAN.create(host.level, EntitySpawnReason.NATURAL);
        for (FEnderman kid : List.of(a, b)) {
            kid.setBabyEnderman(true);
            kid.setMother(mother.getUUID());
            kid.setTrait(Traits.CHEERFUL);
        }
        a.snapTo(3.5, 64, 3.5, 0, 0);
        b.snapTo(5.5, 64, 3.5, 0, 0);
        host.level.addFreshEntity(a);
        host.level.addFreshEntity(b);
        // Each looks for a game every 5 s, then waits 30 s after a refused roll.
        int ticks = 0;
        // Up to 4000 ticks for a game to start; ticks counts only the ticks actually taken.
        while (!BabyPlay.playing(a) && ticks++ < 4000) {
            host.tick();
        }
        // Once the first baby plays, the second must be playing with it in the same tick.
        assertTrue(BabyPlay.playing(a) && BabyPlay.playing(b));
        assertTrue(BabyPlay.busy(a) && BabyPlay.busy(b));
        // A game lasts at most a minute, and then they are free to do other things.
        for (int i = 0; i < 1300 && BabyPlay.playing(a); i++) {
            host.tick();
        }
        assertFalse(BabyPlay.playing(a) || BabyPlay.playing(b));
    }
}
