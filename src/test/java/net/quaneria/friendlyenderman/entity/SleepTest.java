package net.quaneria.friendlyenderman.entity;

import static net.quaneria.friendlyenderman.entity.WildTestScene.fe;
import static net.quaneria.friendlyenderman.entity.WildTestScene.room;
import static net.quaneria.friendlyenderman.entity.WildTestScene.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.StandInServerMain;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import org.junit.jupiter.api.Test;

/** Sleep: wild endermen of both kinds sleep at night; an occupied bed refuses the click. */
class SleepTest {

    private static EnderMan nitwit(StandInServerMain host, double x, double z) {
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
        assertTrue(tickUntil(host, 600, () -> NitwitData.isAsleep(plain) && mod.isAsleep()) >= 0);

        // a hit wakes the plain one, which stays up a while
        plain.hurtServer(host.level, host.level.damageSources().playerAttack(host.player), 1);
        host.tick();
        assertFalse(NitwitData.isAsleep(plain));
        for (int i = 0; i < 100; i++) host.tick();
        assertFalse(NitwitData.isAsleep(plain));

        // by day, or with the setting off, nobody sleeps
        EnderMan late = nitwit(host, 0, 9);
        EndrinaSettings.setWildSleep(false);
        for (int i = 0; i < 200; i++) host.tick();
        assertFalse(NitwitData.isAsleep(late));
        EndrinaSettings.setWildSleep(true);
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
        host.level.setBlockAndUpdate(foot, Blocks.RED_BED.defaultBlockState()
                .setValue(BedBlock.FACING, Direction.NORTH).setValue(BedBlock.PART, BedPart.FOOT));
        host.level.setBlockAndUpdate(head, Blocks.RED_BED.defaultBlockState()
                .setValue(BedBlock.FACING, Direction.NORTH).setValue(BedBlock.PART, BedPart.HEAD));
        // an empty bed is used as usual
        assertEquals(InteractionResult.PASS, host.useBlock(foot));
        FEnderman sleeper = fe(host, 3, 2, true, false);
        sleeper.startSleeping(head);
        host.newMessages();
        assertEquals(InteractionResult.SUCCESS, host.useBlock(foot));
        assertEquals(List.of("[action bar] " + sleeper.getName().getString() + " is sleeping in this bed"),
                host.newMessages());
    }
}
