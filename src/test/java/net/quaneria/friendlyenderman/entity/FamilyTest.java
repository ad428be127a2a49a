/*
 * Builds family scenes in a room from WildTestScene and checks family behaviour. Mates are linked
 * through MateData and babies through setMother and setFather. The tests check that a teleport
 * pulls the mate and baby along, that the father targets the player who hits his baby, that a
 * watched wild courtship produces a baby and an advancement, and that mate and baby follow. Each
 * test turns wild talk off in EndrinaSettings before booting its host.
 */
package net.quaneria.friendlyenderman.entity;

import static net.quaneria.friendlyenderman.entity.WildTestScene.fe;
import static net.quaneria.friendlyenderman.entity.WildTestScene.room;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.monster.EnderMan;

import net.minecraft.server.StandInServerMain;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import org.junit.jupiter.api.Test;

/** Family: a father turns on whoever hurts his baby or his mate. */
class FamilyTest {
    @Test
    void aFatherTurnsOnThePlayerWhoHurtHisBaby() {
        EndrinaSettings.setWildTalk(false);
        StandInServerMain host = StandInServerMain.boot();
        room(host);
        FEnderman mother = fe(host, 3, 6, true, false);
        FEnderman father = fe(host, 6, 6, false, false);
        FEnderman baby = fe(host, 4, 7, false, true);
        MateData.link(mother, father);
        baby.setMother(mother.getUUID());
        baby.setFather(father.getUUID());

        // the father teleports: his mate, who follows him, and their baby land beside him
        father.teleport(-8.5, 64, -8.5);
        assertEquals(-8.5, father.getX());
        assertTrue(mother.distanceTo(father) < 3 && baby.distanceTo(father) < 6,
                mother.position() + " " + baby.position());

        assertNull(father.getTarget());
        // One hit of 1 on the baby makes the player the father's target.
        host.attack(baby, 1);
        assertEquals(host.player, father.getTarget());
    }

    @Test
    void aWildPairCourtsNearAPlayerWhoWatchesAndABabyIsBorn() {
        EndrinaSettings.setWildTalk(false);
        EndrinaSettings.setWildSleep(false);
        StandInServerMain host = StandInServerMain.boot();
        room(host);
        // night: no daylight teleports; the player keeps more than 8 blocks off so no one turns on him
        host.level.setDayTime(14000);
        host.player.setPos(0.5, 64, -11.5);
        List<FEnderman> females = new ArrayList<>();
        // Twelve females, 6 to a row and 4 blocks apart, from x -10 to 10 at z 4 and 10; for i = 7
        // this gives x -6, z 10.
        for (int i = 0; i < 12; i++) females.add(fe(host, -10 + (i % 6) * 4, 4 + (i / 6) * 6, true, false));
        // courtships are tried every 6000 ticks, one in so many females at a time
        FEnderman[] pair = new FEnderman[2];
        for (int pass = 1; pass <= 20 && pair[0] == null; pass++) {
            // The game time is set one tick before each multiple of 6000, so the next tick lands
            // on it: pass 3 sets 17999 and ticks to 18000. Up to 20 passes are made, and the last
            // female found courting is kept.
            host.level.setGameTime(6000L * pass - 1);
            host.tick();
            for (FEnderman f : females) if (CourtshipManager.isCourting(f)) pair[0] = f;
        }
        FEnderman mother = pair[0];
        assertTrue(mother != null, "no courtship started");
        // the player watches the pair (at their middle, not in the eyes)
        LocalPlayer me = Minecraft.getInstance().player;
        int[] bornAt = {-1};
        for (int t = 0; t < 4200 && bornAt[0] < 0; t++) {
            // The aim is recomputed each tick because she moves. Yaw comes from atan2 of the
            // horizontal offset minus 90 degrees, and pitch from the height of her middle, 1 block
            // above her feet, over the horizontal distance.
            double dx = mother.getX() - me.getX(), dz = mother.getZ() - me.getZ();
            double dy = mother.getY() + 1.0 - me.getEyeY();
            me.setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90F);
            me.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
            host.tick();
            // Stops at the first tick on which a baby whose mother id is hers exists.
            if (host.level.getAllEntities().stream().anyMatch(e -> e instanceof FEnderman b && b.isBabyEnderman()
                    && mother.getUUID().equals(b.getMotherId()))) bornAt[0] = t;
        }
        int born = bornAt[0];
        // The baby may appear only after at least 3000 ticks of watching.
        assertTrue(born >= 3000, "born after " + born);
        FEnderman baby = (FEnderman) host.level.getAllEntities().stream().filter(e -> e instanceof FEnderman b
                && b.isBabyEnderman() && mother.getUUID().equals(b.getMotherId())).findFirst().orElseThrow();
        EnderMan father = FamilyManager.partner(host.level, mother);
        assertEquals(father.getUUID(), baby.getFatherId());
        assertEquals(mother.getUUID(), MateData.getMate(father));
        // Once the baby is born, her courtship is over and her cooldown lies after the current
        // game time.
        assertTrue(!CourtshipManager.isCourting(mother) && MateData.getCourtshipCooldown(mother) > host.level.getGameTime());
        var adv = host.server.getAdvancements().get(CourtshipManager.ADVANCEMENT);
        assertTrue(host.player.getAdvancements().getOrStartProgress(adv).isDone(),
                () -> "not awarded; mother at " + mother.position() + ", father at " + father.position() + ", born " + born);
    }

    @Test
    void aMateFollowsHerMaleAndABabyFollowsItsMother() {
        EndrinaSettings.setWildTalk(false);
        StandInServerMain host = StandInServerMain.boot();
        room(host);
        FEnderman mother = fe(host, -9, 2, true, false);
        FEnderman father = fe(host, 9, 2, false, false);
        FEnderman baby = fe(host, 9, 10, false, true);
        MateData.link(mother, father);
        baby.setMother(mother.getUUID());
        // The father is pinned at (9, 64, 2) every tick for 400 ticks. The mate starts 18 blocks
        // from him and must close to under FOLLOW_START, and the baby, which starts 8 blocks from
        // him, must end within 8 of her.
        for (int i = 0; i < 400; i++) {
            father.setPos(9, 64, 2);
            host.tick();
        }
        assertTrue(mother.distanceTo(father) < FamilyManager.FOLLOW_START, "mate at " + mother.distanceTo(father));
        assertTrue(baby.distanceTo(mother) < 8, "baby at " + baby.distanceTo(mother));
    }
}
