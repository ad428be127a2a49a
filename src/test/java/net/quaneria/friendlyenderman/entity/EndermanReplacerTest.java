/*
 * Checks that vanilla endermen added to the level are each handled within one tick of the host.
 * Each one either stays as a vanilla enderman tagged EndermanReplacer.NITWIT_TAG or is removed in
 * favour of an entity of type ModEntities.FENDERMAN, and some females bring a baby placed exactly
 * on them. spawnVanilla lays the endermen out on a grid that must stay inside the box the first
 * test queries. The second test checks that an enderman already tagged a nitwit is never removed.
 * It also checks that endermen tagged NO_BABY_TAG leave no baby anywhere in the level.
 */
package net.quaneria.friendlyenderman.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.StandInServerMain;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.phys.AABB;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import org.junit.jupiter.api.Test;

/** EndermanReplacer: vanilla endermen that load become nitwits or the mod's enderman, with families. */
class EndermanReplacerTest {

    /**
     * Returns the endermen in spawn order so a test can later check whether each original was
     * removed or kept.
     */
    private static List<EnderMan> spawnVanilla(StandInServerMain host, int n, double x0) {
        List<EnderMan> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            EnderMan e = EntityType.ENDERMAN.create(host.level, EntitySpawnReason.NATURAL);
            // Lays the endermen 10 to a row, 3 blocks apart; for i = 23 and x0 = 200 this gives x
            // 209, z 46, and 60 endermen span x 200–227, z 40–55.
            e.snapTo(x0 + (i % 10) * 3, 64, 40 + (i / 10) * 3, 0, 0);
            host.level.addFreshEntity(e);
            out.add(e);
        }
        return out;
    }

    @Test
    void loadedEndermenBecomeNitwitsOrModEndermenAndSomeMothersBringBabies() {
        StandInServerMain host = StandInServerMain.boot();
        List<EnderMan> loaded = spawnVanilla(host, 60, 200);
        // The assertions below run after this single tick, so replacement and baby placement must
        // both be done by then.
        host.tick();

        // The box spans x 150–260 and z 0–100, which covers the grid with room to spare for
        // replacements and babies placed at their mothers.
        AABB area = new AABB(150, 0, 0, 260, 128, 100);
        List<EnderMan> all = host.level.getEntitiesOfClass(EnderMan.class, area, e -> true);
        int nitwits = 0, replaced = 0;
        for (EnderMan old : loaded) {
            // A removed original counts as replaced; a survivor must carry the nitwit tag.
            if (old.isRemoved()) {
                replaced++;
            } else {
                assertTrue(old.entityTags().contains(EndermanReplacer.NITWIT_TAG));
                nitwits++;
            }
        }
        // Both outcomes must occur more than 10 times among the 60, so neither may take nearly all
        // of them.
        assertTrue(nitwits > 10 && replaced > 10, nitwits + " nitwits, " + replaced + " replaced");
        // no untagged plain enderman is left, and every replacement is the mod's type
        for (EnderMan e : all) {
            if (e.getType() == EntityType.ENDERMAN) {
                assertTrue(e.entityTags().contains(EndermanReplacer.NITWIT_TAG));
            } else {
                assertEquals(ModEntities.FENDERMAN, e.getType());
            }
        }
        List<FEnderman> babies = host.level.getEntitiesOfClass(FEnderman.class, area, FEnderman::isBabyEnderman);
        assertFalse(babies.isEmpty());
        for (FEnderman baby : babies) {
            // The mother is cast only to EnderMan because she may be a tagged vanilla nitwit or an
            // FEnderman.
            EnderMan mother = (EnderMan) host.level.getEntity(baby.getMotherId());
            assertNotNull(mother);
            boolean nitwitMother = mother.getType() == EntityType.ENDERMAN;
            // A vanilla mother's sex is read through NitwitData, and a mod mother's sex through
            // FEnderman.isFemale.
            assertTrue(nitwitMother ? NitwitData.isFemale(mother) : ((FEnderman) mother).isFemale());
            // A baby is a nitwit exactly when its mother is one.
            assertEquals(nitwitMother, baby.isNitwit());
            assertEquals(mother.position(), baby.position());
        }
        // the mod's type carries the vanilla enderman attributes
        FEnderman any = host.level.getEntitiesOfClass(FEnderman.class, area, f -> !f.isBabyEnderman()).get(0);
        assertEquals(40.0, any.getAttribute(Attributes.MAX_HEALTH).getBaseValue());
        assertEquals(7.0, any.getAttribute(Attributes.ATTACK_DAMAGE).getBaseValue());
        assertEquals(64.0, any.getAttribute(Attributes.FOLLOW_RANGE).getBaseValue());
    }

    @Test
    void taggedEndermenAreSparedAndNoBabyTagKeepsFamiliesAway() {
        StandInServerMain host = StandInServerMain.boot();
        // an enderman already tagged a nitwit is not handled again
        EnderMan nitwit = EntityType.ENDERMAN.create(host.level, EntitySpawnReason.NATURAL);
        nitwit.addTag(EndermanReplacer.NITWIT_TAG);
        // At x -300 it lies well away from the no_baby grid, which runs x -200 to -173 and z -200
        // to -191.
        nitwit.snapTo(-300, 64, 0, 0, 0);
        host.level.addFreshEntity(nitwit);
        // no_baby endermen keep their tag and bring no babies
        List<EnderMan> noBaby = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            EnderMan e = EntityType.ENDERMAN.create(host.level, EntitySpawnReason.NATURAL);
            e.addTag(EndermanReplacer.NO_BABY_TAG);
            e.snapTo(-200 + (i % 10) * 3, 64, -200 + (i / 10) * 3, 0, 0);
            host.level.addFreshEntity(e);
            noBaby.add(e);
        }
        host.tick();
        assertFalse(nitwit.isRemoved());
        for (EnderMan e : noBaby) {
            // Either outcome is accepted for these endermen; only the absence of babies is checked
            // next.
            assertTrue(e.isRemoved() || e.entityTags().contains(EndermanReplacer.NITWIT_TAG));
        }
        // The scan covers every entity in the level rather than a box, so a baby placed anywhere
        // fails the test.
        assertTrue(host.level.getAllEntities().stream()
                .noneMatch(e -> e instanceof FEnderman f && f.isBabyEnderman()));
    }
}
