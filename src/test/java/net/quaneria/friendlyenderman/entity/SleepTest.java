/*
 * Tests sleep for wild endermen, both plain vanilla ones tagged as nitwits and the mod's
 * FEnderman, and for Endrina. Most tests set the EndrinaSettings they depend on before booting,
 * build a room or an open floor, place the sleepers, set the day time and then tick with tickUntil
 * until the asleep check holds. The settings are static setters, so each test sets the values it
 * needs and does not rely on an earlier test. Bed clicks are checked through host.useBlock and the
 * action bar text, and the rain remark through watch, which collects the speakers' lines.
 */
package net.quaneria.friendlyenderman.entity;

import static net.quaneria.friendlyenderman.entity.WildTestScene.fe;
import static net.quaneria.friendlyenderman.entity.WildTestScene.room;
import static net.quaneria.friendlyenderman.entity.WildTestScene.tickUntil;
import static net.quaneria.friendlyenderman.entity.WildTestScene.watch;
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
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import org.junit.jupiter.api.Test;

/** Sleep: wild endermen of both kinds sleep at night, going to cover, a mate or a free bed first; an occupied bed refuses the click; rain starting is remarked on. */
class SleepTest {

    private static EnderMan nitwit(StandInServerMain host, double x, double z) {
        // A vanilla enderman carrying NITWIT_TAG, placed on the floor at y 64; NitwitData answers
        // whether such a tagged one is asleep.
        EnderMan e = EntityType.ENDERMAN.create(host.level, EntitySpawnReason.NATURAL);
        e.addTag(EndermanReplacer.NITWIT_TAG);
        e.snapTo(x, 64, z, 0, 0);
        host.level.addFreshEntity(e);
        return e;
    }

    @Test
    void wildEndermenOfBothKindsSleepAtNightAndAHitWakesThem() {
        EndrinaSettings.setWildSleep(true);
        EndrinaSettings.setWildTalk(false);
        StandInServerMain host = StandInServerMain.boot();
        room(host);
        EnderMan plain = nitwit(host, -4, 6);
        FEnderman mod = fe(host, 4, 6, false, false);
        host.level.setDayTime(14000);
        // The test counts any tickUntil result below 0 as the condition never holding within 600
        // ticks.
        assertTrue(tickUntil(host, 600, () -> NitwitData.isAsleep(plain) && mod.isAsleep()) >= 0);

        // a hit wakes the plain one, which stays up a while
        plain.hurtServer(host.level, host.level.damageSources().playerAttack(host.player), 1);
        host.tick();
        assertFalse(NitwitData.isAsleep(plain));
        // It must still be awake after 100 more night ticks, so a hit keeps it up for some time
        // and not just for one tick.
        for (int i = 0; i < 100; i++) host.tick();
        assertFalse(NitwitData.isAsleep(plain));

        // by day, or with the setting off, nobody sleeps
        EnderMan late = nitwit(host, 0, 9);
        // With the setting off, a newcomer placed at night must stay awake for 200 ticks.
        EndrinaSettings.setWildSleep(false);
        for (int i = 0; i < 200; i++) host.tick();
        assertFalse(NitwitData.isAsleep(late));
        EndrinaSettings.setWildSleep(true);
        // With the setting back on but the time set to 1000, the newcomer stays awake and the mod
        // one, asleep until now, must be awake too.
        host.level.setDayTime(1000);
        for (int i = 0; i < 100; i++) host.tick();
        assertFalse(NitwitData.isAsleep(late) || mod.isAsleep());
    }

    @Test
    void clickingABedAnEndermanSleepsInIsRefused() {
        StandInServerMain host = StandInServerMain.boot();
        room(host);
        BlockPos foot = new BlockPos(3, 64, 3);
        BlockPos head = foot.relative(Direction.NORTH);
        // Foot and head halves are set by hand, both facing north, so the head lies one block
        // north of the foot at (3, 64, 2).
        host.level.setBlockAndUpdate(foot, Blocks.RED_BED.defaultBlockState()
                .setValue(BedBlock.FACING, Direction.NORTH).setValue(BedBlock.PART, BedPart.FOOT));
        host.level.setBlockAndUpdate(head, Blocks.RED_BED.defaultBlockState()
                .setValue(BedBlock.FACING, Direction.NORTH).setValue(BedBlock.PART, BedPart.HEAD));
        // an empty bed is used as usual
        assertEquals(InteractionResult.PASS, host.useBlock(foot));
        // The sleeper is put straight into the bed by its head position, skipping any walk there.
        FEnderman sleeper = fe(host, 3, 2, true, false);
        sleeper.startSleeping(head);
        // Clears earlier messages, so only the refusal is collected next.
        host.newMessages();
        // The same click now returns SUCCESS instead of PASS, and the action bar names the
        // sleeper.
        assertEquals(InteractionResult.SUCCESS, host.useBlock(foot));
        assertEquals(List.of("[action bar] " + sleeper.getName().getString() + " is sleeping in this bed"),
                host.newMessages());
    }

    /** An open stone floor from -12 to 12 at y 63, with a roof at y 67 over x 6..9, z -8..-4. */
    private static void openFloorWithARoofedCorner(StandInServerMain host) {
        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 12; z++) {
                host.level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
                // x 6 to 9 and z -8 to -4 inclusive is a 4 by 5 patch; with the roof at y 67 over
                // a floor at 63, three open blocks (y 64 to 66) stay beneath it.
                if (x >= 6 && x <= 9 && z >= -8 && z <= -4) {
                    host.level.setBlockAndUpdate(new BlockPos(x, 67, z), Blocks.STONE.defaultBlockState());
                }
            }
        }
    }

    @Test
    void atNightAPlainOneWalksUnderARoofAndAMaleToHisMateBeforeSleeping() {
        EndrinaSettings.setWildSleep(true);
        EndrinaSettings.setWildTalk(false);
        StandInServerMain host = StandInServerMain.boot();
        openFloorWithARoofedCorner(host);
        // The player waits in a far corner, away from the sleepers.
        host.player.setPos(-11.5, 64, 11.5);
        EnderMan plain = nitwit(host, 1.5, -5.5);
        FEnderman mate = fe(host, 8.5, 8.5, true, false);
        // The mate holds still, so the male has a fixed spot to walk to.
        mate.setNoAi(true);
        FEnderman male = fe(host, -8.5, 8.5, false, false);
        MateData.link(mate, male);
        host.level.setDayTime(14000);
        // The plain one starts at (1.5, -5.5) under open sky, so it has to move to sleep covered.
        assertTrue(host.level.canSeeSky(plain.blockPosition()));
        assertTrue(tickUntil(host, 900, () -> NitwitData.isAsleep(plain) && male.isAsleep()) >= 0,
                plain.position() + " " + male.position());
        // within a block and a half of the covered spot nearest to where it stood (x 6, z -6)
        assertTrue(plain.distanceToSqr(6.5, 64, -5.5) <= 2.25, "asleep at " + plain.position());
        assertTrue(male.distanceTo(mate) < 2.5, "asleep " + male.distanceTo(mate) + " from his mate");
    }

    @Test
    void endrinaAllowedToSleepWalksToAFreeBedNotHerOwnersAndSleepsInIt() {
        EndrinaSettings.setEndySleepAsk(false);
        StandInServerMain host = StandInServerMain.boot();
        openFloorWithARoofedCorner(host);
        host.type("/friendlyenderman endrina spawn");
        FEnderman endy = host.level.getEntitiesOfClass(FEnderman.class, host.player.getBoundingBox().inflate(4),
                FEnderman::isEndy).get(0);
        BlockPos own = new BlockPos(3, 64, 0);
        BlockPos free = new BlockPos(-9, 64, 8);
        // Two beds facing north, the foot one block south of the head: the owner's at (3, 64, 0)
        // and the free one at (-9, 64, 8).
        for (BlockPos head : List.of(own, free)) {
            host.level.setBlockAndUpdate(head, Blocks.RED_BED.defaultBlockState()
                    .setValue(BedBlock.FACING, Direction.NORTH).setValue(BedBlock.PART, BedPart.HEAD));
            host.level.setBlockAndUpdate(head.relative(Direction.SOUTH), Blocks.RED_BED.defaultBlockState()
                    .setValue(BedBlock.FACING, Direction.NORTH).setValue(BedBlock.PART, BedPart.FOOT));
        }
        // Setting the player's respawn point at the first bed makes it the owner's bed, which she
        // must pass over.
        host.player.setRespawnPosition(new ServerPlayer.RespawnConfig(new LevelData.RespawnData(
                GlobalPos.of(Level.OVERWORLD, own), 0, 0), false), false);
        host.level.setDayTime(15000);
        assertTrue(tickUntil(host, 1200, endy::isSleeping) >= 0, "not in a bed; at " + endy.position());
        // The sleeping position is the head block passed to the bed, so it must equal free
        // exactly.
        assertEquals(free, endy.getSleepingPos().orElseThrow());
        // She must also be asleep within 2 blocks of the free bed's bottom centre (squared
        // distance below 4).
        assertTrue(endy.isAsleep() && endy.distanceToSqr(Vec3.atBottomCenterOf(free)) < 4);
    }

    @Test
    void rainStartingIsRemarkedOn() {
        EndrinaSettings.setWildReactions(true);
        EndrinaSettings.setWildTalk(false);
        StandInServerMain host = StandInServerMain.boot();
        room(host);
        // the weather is first seen dry, with no one about to make an aside yet
        for (int i = 0; i < 21; i++) host.tick();
        FEnderman e = fe(host, 0.5, 6.5, true, false);
        // Rain starts only after the weather was seen dry, so the change is what she remarks on.
        host.level.setRaining(true);
        List<String> seen = new ArrayList<>();
        // The condition lets watch stop as soon as the line shows; the list is checked again
        // after, since 60 ticks can pass without it.
        watch(host, 60, seen, () -> seen.stream().anyMatch(s -> s.contains("Rain. Everyone find cover!")), e);
        assertTrue(seen.stream().anyMatch(s -> s.contains("Rain. Everyone find cover!")), seen.toString());
    }
}
