/*
 * Runs nitwits and FEndermen under a stone roof to check family movement and courtship. Wild talk
 * is switched off before each test and its old value put back afterwards. A teleport is forced by
 * hurting the mob with magic damage, which has no living attacker, until it has moved three
 * blocks. The tests check that a female lands beside her teleporting mate and that a baby is
 * pulled to its far-off mother. They also check that a courting pair neither sleeps nor teleports
 * until being hurt ends the courtship.
 */
package net.quaneria.friendlyenderman.mixinjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.StandInServerMain;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.CourtshipManager;
import net.quaneria.friendlyenderman.entity.EndermanReplacer;
import net.quaneria.friendlyenderman.entity.MateData;
import net.quaneria.friendlyenderman.entity.ModEntities;
import net.quaneria.friendlyenderman.entity.NitwitData;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Mates follow and are brought along, a mother's teleport brings her baby, courting holds teleports and the AI. */
class FamilyAndCourtshipMixinsTest {
    /**
     * The wild talk setting as found before the test; it is read and set through static calls, so
     * it is put back for the tests that follow.
     */
    private boolean wildTalk;

    /** No talks among the endermen: a talk holds its speakers' teleports too. */
    @BeforeEach
    void quiet() {
        wildTalk = EndrinaSettings.wildTalk();
        EndrinaSettings.setWildTalk(false);
    }

    @AfterEach
    void restore() {
        EndrinaSettings.setWildTalk(wildTalk);
    }

    /** A roof at y 70 over the area, so daylight sends nobody teleporting. */
    private static void roof(StandInServerMain host) {
        // An 81 by 81 slab from -40 to 40 on x and z, which covers every spot used here, the far
        // corner included.
        for (int x = -40; x <= 40; x++) {
            for (int z = -40; z <= 40; z++) {
                host.level.setBlockAndUpdate(new BlockPos(x, 70, z), Blocks.STONE.defaultBlockState());
            }
        }
    }

    /** A vanilla enderman already made a nitwit (as one loaded from a save), so the replacer leaves it. */
    private static EnderMan nitwit(StandInServerMain host, double x, double z, boolean female) {
        EnderMan e = EntityType.ENDERMAN.create(host.level, EntitySpawnReason.NATURAL);
        e.setPos(x, 64, z);
        // The tag is added before the entity joins the level, so the replacer already sees a
        // nitwit when it arrives.
        e.addTag(EndermanReplacer.NITWIT_TAG);
        NitwitData.setFemale(e, female);
        host.level.addFreshEntity(e);
        return e;
    }

    /** Hurt by something that is not a living attacker, until its random teleport moves it; where it went. */
    private static Vec3 hurtUntilItTeleports(StandInServerMain host, EnderMan e) {
        Vec3 from = e.position();
        // Each hit deals 0.5 damage. Up to forty hits are tried, and the loop stops as soon as the
        // mob is three blocks or more from where it began; the assert fails the test if it never
        // moved that far.
        for (int i = 0; i < 40 && e.position().distanceTo(from) < 3; i++) {
            e.hurtServer(host.level, new DamageSource(DamageTypes.MAGIC), 0.5F);
        }
        assertTrue(e.position().distanceTo(from) >= 3);
        return e.position();
    }

    @Test
    void theFemaleFollowsHerMateAndIsBroughtAlongWhenHeTeleports() {
        StandInServerMain host = StandInServerMain.boot();
        roof(host);
        EnderMan male = nitwit(host, 20.5, 0.5, false);
        EnderMan female = nitwit(host, 20.5, 14.5, true);
        MateData.setMate(male, female.getUUID());
        MateData.setMate(female, male.getUUID());
        // They start 14 blocks apart on z, and she has up to 200 ticks to walk within 4 blocks of
        // him.
        for (int i = 0; i < 200 && female.distanceTo(male) > 4; i++) host.tick();
        assertTrue(female.distanceTo(male) <= 4, "she walked up to him: " + female.distanceTo(male));

        Vec3 at = hurtUntilItTeleports(host, male);
        // she lands beside him at once (two blocks at most each way, at his height)
        assertTrue(female.distanceTo(male) < 3, "distance " + female.distanceTo(male) + " at " + at);
        assertEquals(male.getY(), female.getY(), 1e-9);
    }

    @Test
    void aMothersTeleportBringsHerBabyFromAfar() {
        StandInServerMain host = StandInServerMain.boot();
        roof(host);
        FEnderman mother = ModEntities.FENDERMAN.create(host.level, EntitySpawnReason.NATURAL);
        mother.setFemale(true);
        mother.snapTo(0.5, 64, 10.5, 0, 0);
        host.level.addFreshEntity(mother);
        FEnderman baby = ModEntities.FENDERMAN.create(host.level, EntitySpawnReason.NATURAL);
        baby.setBabyEnderman(true);
        // The mother is at (0.5, 10.5) and the baby at (39.5, -39.5), so dx is 39 and dz is 50.
        // That puts them about 63.4 blocks apart, well past 48.
        baby.snapTo(39.5, 64, -39.5, 0, 0);
        host.level.addFreshEntity(baby);
        baby.setMother(mother.getUUID());
        assertTrue(baby.distanceTo(mother) > 60);

        hurtUntilItTeleports(host, mother);
        // more than 48 blocks off, so not the family's bring-along: her own teleport hook
        assertTrue(baby.distanceTo(mother) < 2, "distance " + baby.distanceTo(mother));
    }

    @Test
    void aCourtingPairRefusesTeleportsAndStandsFrozen() {
        StandInServerMain host = StandInServerMain.boot();
        roof(host);
        EnderMan female = nitwit(host, 16.5, 0.5, true);
        EnderMan male = nitwit(host, 20.5, 0.5, false);
        // the five-minute check rolls for her until a courtship starts
        for (int k = 1; k <= 400 && !CourtshipManager.isCourting(female); k++) {
            host.level.setGameTime(6000L * k - 1);
            host.tick();
        }
        // The male four blocks away is the one drawn in, so courting is checked on him as well.
        assertTrue(CourtshipManager.isCourting(male));
        for (int i = 0; i < 700 && !CourtshipManager.isFrozen(female); i++) host.tick();
        assertTrue(CourtshipManager.isFrozen(female));

        // night falls: a free nitwit goes to sleep, the frozen pair's AI does not run
        host.level.setDayTime(18000L);
        // A control nitwit on the far side of the roof, added after night falls; it must sleep
        // within 60 ticks while the frozen pair stays awake.
        EnderMan free = nitwit(host, -16.5, 0.5, true);
        for (int i = 0; i < 60; i++) host.tick();
        assertTrue(NitwitData.isAsleep(free));
        assertFalse(NitwitData.isAsleep(female));
        assertFalse(NitwitData.isAsleep(male));
        assertTrue(CourtshipManager.isFrozen(female));

        // hurt while courting: no random teleport
        Vec3 stays = female.position();
        // Ten hits in one go leave her exactly where she was, with the Vec3 compared by value.
        for (int i = 0; i < 10; i++) {
            female.hurtServer(host.level, new DamageSource(DamageTypes.MAGIC), 0.5F);
        }
        assertEquals(stays, female.position());
        // being hurt ended the dance; now she teleports
        host.tick();
        assertFalse(CourtshipManager.isCourting(female));
        hurtUntilItTeleports(host, female);
    }
}
