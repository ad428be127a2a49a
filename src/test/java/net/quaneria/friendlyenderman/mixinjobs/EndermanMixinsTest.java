/*
 * Drives a booted host tick by tick to check the mod's changes to the vanilla enderman. One test
 * puts a nitwit to sleep at night and lets the player stare at it without effect. A creeper then
 * explodes near the player, the noise wakes the nitwit, and the same stare makes it target the
 * player. The other test writes nitwit and mate fields through the save path and reads them back
 * into a fresh enderman.
 */
package net.quaneria.friendlyenderman.mixinjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.server.StandInServerMain;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.quaneria.friendlyenderman.entity.EndermanReplacer;
import net.quaneria.friendlyenderman.entity.MateData;
import net.quaneria.friendlyenderman.entity.NitwitData;
import org.junit.jupiter.api.Test;

/** The vanilla enderman as the mod changes it: sleep at night, calm while asleep, woken by a blast, saved data. */
class EndermanMixinsTest {
    /**
     * Points the player's body, head and pitch at the enderman's eyes. Yaw is -atan2(dx, dz) in
     * degrees, so an enderman straight along +z (dx 0, dz positive) gives yaw 0. Pitch is
     * -atan2(dy, horizontal distance), which is negative, looking up, when its eyes are higher. It
     * is called before every tick so the gaze is current when the tick runs.
     */
    private static void stareAt(StandInServerMain host, EnderMan e) {
        double dx = e.getX() - host.player.getX();
        double dy = e.getEyeY() - host.player.getEyeY();
        double dz = e.getZ() - host.player.getZ();
        float yaw = (float) -Math.toDegrees(Math.atan2(dx, dz));
        host.player.setYRot(yaw);
        host.player.setYHeadRot(yaw);
        host.player.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    @Test
    void asleepNitwitIgnoresTheStareUntilABlastWakesIt() {
        StandInServerMain host = StandInServerMain.boot();
        host.level.setDayTime(18000L);
        EnderMan nitwit = EntityType.ENDERMAN.create(host.level, EntitySpawnReason.NATURAL);
        nitwit.setPos(0.5, 64, 8.5);
        // already a nitwit (as one loaded from a save), so the replacer leaves it a plain enderman
        nitwit.addTag(EndermanReplacer.NITWIT_TAG);
        host.level.addFreshEntity(nitwit);
        // The loop is capped at 400 ticks so that, if it never sleeps, the test fails at the
        // assert below instead of looping forever.
        for (int i = 0; i < 400 && !NitwitData.isAsleep(nitwit); i++) host.tick();
        assertTrue(NitwitData.isAsleep(nitwit));

        // the player stares it in the eyes
        for (int i = 0; i < 40; i++) {
            // Forty ticks of direct staring must leave it with no target and still asleep.
            stareAt(host, nitwit);
            host.tick();
        }
        assertNull(nitwit.getTarget());
        assertTrue(NitwitData.isAsleep(nitwit));

        // a creeper blows up beside the player; the noise wakes it and the stare now counts
        Creeper creeper = EntityType.CREEPER.create(host.level, EntitySpawnReason.NATURAL);
        // The creeper is set to target the player so it walks up and explodes; the loop stops as
        // soon as it is gone, giving up after sixty ticks.
        creeper.setPos(-1.5, 64, -1.5);
        host.level.addFreshEntity(creeper);
        creeper.setTarget(host.player);
        for (int i = 0; i < 60 && creeper.isAlive(); i++) host.tick();
        assertFalse(creeper.isAlive());
        assertFalse(NitwitData.isAsleep(nitwit));
        // Once awake, the same stare loop must get it to target the player within forty ticks.
        for (int i = 0; i < 40 && nitwit.getTarget() == null; i++) {
            stareAt(host, nitwit);
            host.tick();
        }
        assertSame(host.player, nitwit.getTarget());
    }

    @Test
    void nitwitAndMateDataAreSavedAndLoaded() {
        StandInServerMain host = StandInServerMain.boot();
        EnderMan saved = EntityType.ENDERMAN.create(host.level, EntitySpawnReason.NATURAL);
        UUID mate = UUID.randomUUID();
        NitwitData.setFemale(saved, true);
        NitwitData.setAsleep(saved, true);
        MateData.setMate(saved, mate);
        MateData.setCourtshipCooldown(saved, 1234L);
        // Written without registry context and with problems discarded; the read side is given the
        // level's registries.
        TagValueOutput out = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        saved.saveWithoutId(out);

        EnderMan loaded = EntityType.ENDERMAN.create(host.level, EntitySpawnReason.NATURAL);
        loaded.load(TagValueInput.create(ProblemReporter.DISCARDING, host.level.registryAccess(), out.buildResult()));
        assertTrue(NitwitData.isFemale(loaded));
        // Asleep was set before saving but comes back false, while the female flag, the mate UUID
        // and the cooldown survive the round trip.
        assertFalse(NitwitData.isAsleep(loaded));
        assertEquals(mate, MateData.getMate(loaded));
        assertEquals(1234L, MateData.getCourtshipCooldown(loaded));
    }
}
