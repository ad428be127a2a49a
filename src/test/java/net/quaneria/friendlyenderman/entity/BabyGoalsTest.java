/*
 * Exercises the couple and baby behaviours on a booted host: a linked mated pair shows hearts
 * together, a baby far from its mother waits instead of walking but still flees whoever hits it,
 * and a tamed baby picks a flower, shows it to its mother and then carries it to its owner. Each
 * test turns off wild talk (and wild reactions where the baby moves) so that speech cannot
 * interrupt the behaviour under test, and polls with tickUntil, treating a non-negative result as
 * the condition met in time.
 */
package net.quaneria.friendlyenderman.entity;

import static net.quaneria.friendlyenderman.entity.WildTestScene.fe;
import static net.quaneria.friendlyenderman.entity.WildTestScene.room;
import static net.quaneria.friendlyenderman.entity.WildTestScene.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.StandInServerMain;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.InteractionHand;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import org.junit.jupiter.api.Test;

/** Couples' hearts and the baby goals: wait for mother, flee, pick a flower and show it. */
class BabyGoalsTest {

    @Test
    void aCloseCoupleSharesHearts() {
        EndrinaSettings.setWildTalk(false);
        StandInServerMain host = StandInServerMain.boot();
        room(host);
        FEnderman mother = fe(host, 4.5, 8.5, true, false);
        FEnderman father = fe(host, 6.5, 8.5, false, false);
        // Without AI the pair never move, so the coordinates written into the expected particle
        // strings stay exact.
        mother.setNoAi(true);
        father.setNoAi(true);
        MateData.link(mother, father);
        // one in 60 a second: a few hundred checks
        String at = " at " + mother.getX() + ", " + (mother.getY() + mother.getBbHeight() + 0.3) + ", " + mother.getZ();
        assertTrue(tickUntil(host, 8000, () -> host.level.particles.contains("minecraft:heart x3" + at)) >= 0);
        // Checked right after the mother's hearts appear, so the father's must come in the same
        // burst.
        assertTrue(host.level.particles.contains("minecraft:heart x3 at " + father.getX() + ", "
                + (father.getY() + father.getBbHeight() + 0.3) + ", " + father.getZ()), host.level.particles.toString());
    }

    @Test
    void aBabyFarFromItsMotherWaitsButFleesWhoeverHurtsIt() {
        EndrinaSettings.setWildTalk(false);
        EndrinaSettings.setWildReactions(false);
        StandInServerMain host = StandInServerMain.boot();
        room(host);
        // the mother over 16 blocks off, held there (no AI: she does not come to fetch it)
        FEnderman mother = fe(host, -10.5, -10.5, true, false);
        mother.setNoAi(true);
        FEnderman baby = fe(host, 8.5, 8.5, false, true);
        baby.setMother(mother.getUUID());
        // the baby, told to walk, stays put
        for (int i = 0; i < 40; i++) {
            // The walk is ordered again every tick, so a single dropped path cannot explain the
            // baby staying still.
            baby.getNavigation().moveTo(2.5, 64, 8.5, 1.0);
            host.tick();
        }
        assertTrue(baby.isWaitingForMother());
        // Exactly its spawn point after 40 ticks: it has not moved at all.
        assertEquals(new Vec3(8.5, 64, 8.5), baby.position());
        // the player hits it: it runs away from him all the same
        host.player.setPos(6.5, 64, 6.5);
        double before = baby.distanceTo(host.player);
        host.attack(baby, 1);
        assertSame(host.player, baby.getFleeFrom());
        for (int i = 0; i < 30; i++) host.tick();
        // Within 30 ticks it must gain more than 3 blocks of distance on the player.
        assertTrue(baby.distanceTo(host.player) > before + 3, "fled to " + baby.position());
    }

    @Test
    void aTamedBabyPicksAFlowerShowsItToItsMotherThenBringsItToItsOwner() {
        EndrinaSettings.setWildTalk(false);
        EndrinaSettings.setWildReactions(false);
        StandInServerMain host = StandInServerMain.boot();
        room(host);
        FEnderman mother = fe(host, 5.5, 1.5, true, false);
        FEnderman baby = fe(host, 3.5, 2.5, false, true);
        baby.setMother(mother.getUUID());
        // the mother fed until she is tamed: her baby joins the household, following
        host.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.APPLE, 64));
        // Up to 40 feedings, each followed by 21 ticks; the player is put back two blocks west of
        // the mother every time, since she may wander between feeds.
        for (int i = 0; i < 40 && !mother.isTame(); i++) {
            host.player.setPos(mother.getX() - 2, 64, mother.getZ());
            host.use(mother, InteractionHand.MAIN_HAND);
            for (int t = 0; t < 21; t++) host.tick();
        }
        assertTrue(mother.isTame() && baby.isTame() && baby.getMode() == FEnderman.Mode.FOLLOW);
        host.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        // she sits beside a poppy; the baby and its owner stand close by
        mother.setPos(5.5, 64, 1.5);
        baby.setPos(3.5, 64, 2.5);
        host.player.setPos(6.5, 64, 3.5);
        // The poppy's block holds the point one block south of the mother, in z, and two blocks
        // east of the baby.
        BlockPos poppy = new BlockPos(5, 64, 2);
        host.level.setBlockAndUpdate(poppy, Blocks.POPPY.defaultBlockState());
        assertTrue(tickUntil(host, 300, () -> baby.getCarriedBlock() != null) >= 0, "at " + baby.position());
        assertTrue(host.level.getBlockState(poppy).isAir());
        assertEquals(Blocks.POPPY, baby.getCarriedBlock().getBlock());
        // shown to the mother first, with hearts over her
        assertTrue(tickUntil(host, 20, () -> baby.getFlowerStage() == 1) >= 0, "stage " + baby.getFlowerStage());
        assertTrue(host.level.particles.stream().anyMatch(p -> p.startsWith("minecraft:heart x5 at " + mother.getX())),
                host.level.particles.toString());
        // then it walks it over to its owner, who stands still some way off, and shows it
        host.player.setPos(-3.5, 64, 2.5);
        assertTrue(tickUntil(host, 400, () -> baby.getFlowerStage() == 3) >= 0,
                "stage " + baby.getFlowerStage() + " at " + baby.position());
        // The last stage ends with the baby within 2.5 blocks of its owner.
        assertTrue(baby.distanceTo(host.player) <= 2.5);
    }
}
