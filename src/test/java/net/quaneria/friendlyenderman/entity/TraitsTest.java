/*
 * Exercises the eight personalities of FEnderman, each test on its own booted host. Helpers build
 * a roofed room, spawn a grown or baby enderman with a chosen trait or none, and tick in bulk.
 * Each test lets the first ticks apply the trait modifiers before it checks attack damage,
 * targets, gestures, movement, naps or baby behaviour. The last test runs on the client level and
 * switches the trait particle setting through the real settings screen: it opens the wild tab,
 * scrolls until the row's label is drawn and clicks the button on that row. It ends with the
 * setting on, because EndrinaSettings is static and later tests read it.
 */
package net.quaneria.friendlyenderman.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.server.StandInServerMain;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.quaneria.friendlyenderman.client.EndrinaConfigScreen;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import org.junit.jupiter.api.Test;

/** The eight personalities: stats, anger, combat hooks, reactions, naps, babies and client particles. */
class TraitsTest {

    /** Stone floor at y 63 and a roof at y 67 around the spawn, so nothing sees the sky. */
    static void room(ServerLevel level, int half) {
        // Floor and roof over every column from -half to half on both axes; room(level, 20) covers
        // 41 by 41 columns.
        for (int x = -half; x <= half; x++) {
            for (int z = -half; z <= half; z++) {
                level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
                level.setBlockAndUpdate(new BlockPos(x, 67, z), Blocks.STONE.defaultBlockState());
            }
        }
    }

    static FEnderman spawn(ServerLevel level, double x, double z, int trait, boolean baby) {
        // setNitwit(false) makes it a mod enderman and not a plain one; a trait is set only when
        // it is 0 or more, so lower values leave the spawned trait alone.
        FEnderman f = ModEntities.FENDERMAN.create(level, EntitySpawnReason.NATURAL);
        f.snapTo(x, 64, z, 0, 0);
        f.setNitwit(false);
        if (baby) f.setBabyEnderman(true);
        if (trait >= 0) f.setTrait(trait);
        f.setOnGround(true);
        level.addFreshEntity(f);
        return f;
    }

    static void ticks(StandInServerMain host, int n) {
        for (int i = 0; i < n; i++) host.tick();
    }

    /** Job: a player hits an enderman; grumpy friends get angry (+1 damage), cheerful ones gasp; anger fades. */
    @Test
    void hitEndermanRalliesFriendsByTraitAndAngerFades() {
        StandInServerMain host = StandInServerMain.boot();
        room(host.level, 20);
        FEnderman victim = spawn(host.level, 8.5, 0.5, Traits.GENTLE, false);
        FEnderman grumpy = spawn(host.level, 10.5, 2.5, Traits.GRUMPY, false);
        FEnderman cheerful = spawn(host.level, 10.5, -2.5, Traits.CHEERFUL, false);
        FEnderman unrolled = spawn(host.level, 12.5, 0.5, Traits.UNSET, false);
        // 20 ticks give every enderman its first trait tick, where an unset trait is rolled and
        // damage modifiers are applied.
        ticks(host, 20);
        // first server ticks: an unrolled one gets one of the eight, modifiers follow the trait
        assertTrue(unrolled.getTrait() >= 1 && unrolled.getTrait() <= 8, "rolled " + unrolled.getTrait());
        // Grumpy's 8 and cheerful's 5 are the base 7 plus 1 and minus 2, the same values as the
        // table in the next test.
        assertEquals(8.0, grumpy.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9);
        assertEquals(5.0, cheerful.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9);

        // The hurt call runs on the server directly, so the reactions happen inside it and the
        // targets can be checked with no tick in between.
        victim.hurtServer(host.level, host.level.damageSources().playerAttack(host.player), 1.0F);
        assertSame(host.player, grumpy.getTarget(), "grumpy joins in");
        assertNull(cheerful.getTarget());
        assertEquals(8, cheerful.getGesture(), "cheerful gasps");

        // grumpy's anger fades after 600 ticks, no kill needed; and not before
        ticks(host, 400);
        assertSame(host.player, grumpy.getTarget());
        ticks(host, 260);
        assertNull(grumpy.getTarget(), "calmed down");
    }

    /** Damage deltas by trait and tameness; gentle shoves after a hit; shy blinks away twice then stands. */
    @Test
    void damageModifiersAndCombatHooks() {
        StandInServerMain host = StandInServerMain.boot();
        room(host.level, 20);
        // Attack damage by trait id 0 to 8: the base 7, with 2 taken off for ids 1, 6 and 8 and 1
        // added for ids 2 and 5.
        double[] expected = {7, 5, 8, 7, 7, 8, 5, 7, 5};
        List<FEnderman> all = new ArrayList<>();
        // One of each trait id 0 to 8, three blocks apart along x from -15.5 to 8.5, at z 12.5.
        for (int t = 0; t <= 8; t++) all.add(spawn(host.level, -15.5 + t * 3, 12.5, t, false));
        FEnderman tame = spawn(host.level, 15.5, 15.5, Traits.GRUMPY, false);
        tame.tameForTest(host.player);
        ticks(host, 20);
        for (int t = 0; t <= 8; t++) {
            assertEquals(expected[t], all.get(t).getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9, Traits.NAMES.get(t));
        }
        assertEquals(7.0, tame.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9, "tame: no trait damage");
        // the modifier follows a changed trait (replaced, not stacked)
        all.get(1).setTrait(Traits.BRAVE);
        ticks(host, 20);
        // 8.0 shows the old -2 was removed and the +1 put in its place; stacking both would give
        // 6.
        assertEquals(8.0, all.get(1).getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9);

        // gentle lands a hit: the player is shoved away and she means to calm down 20 ticks later
        FEnderman gentle = all.get(Traits.GENTLE);
        // With the player 2 blocks on the -x side, the shove shows as x velocity below -1.
        host.player.setPos(gentle.getX() - 2, 64, gentle.getZ());
        gentle.setTarget(host.player);
        assertTrue(gentle.doHurtTarget(host.level, host.player));
        assertTrue(host.player.getDeltaMovement().x < -1.0, "shoved: " + host.player.getDeltaMovement());
        assertTrue(host.player.needsSync);
        // calmAt holds the game time at which gentle will drop her target, 20 ticks after the hit.
        assertEquals(host.level.getGameTime() + 20, gentle.traitMem.calmAt);

        // shy: each of the first two hits blinks her away; the third within 600 ticks she stands
        FEnderman shy = all.get(Traits.SHY);
        host.player.setPos(shy.getX() - 2, 64, shy.getZ());
        for (int hit = 1; hit <= 3; hit++) {
            // Each round puts her back at z 12.5 while keeping x, and before records that x so the
            // third round can show she did not move.
            shy.snapTo(shy.getX(), 64, 12.5, 0, 0);
            double before = shy.getX();
            shy.setTarget(host.player);
            shy.hurtServer(host.level, host.level.damageSources().playerAttack(host.player), 1.0F);
            if (hit < 3) {
                // The first two hits clear her target as she blinks away.
                assertNull(shy.getTarget(), "hit " + hit);
            } else {
                assertSame(host.player, shy.getTarget(), "third hit: stands her ground");
                assertEquals(before, shy.getX(), 1e-9);
            }
            // 5 ticks between hits keep all three well inside the 600-tick window.
            ticks(host, 5);
        }
        // a wild grumpy one takes offence at a player closer than 3 blocks
        FEnderman grumpy = all.get(Traits.GRUMPY);
        // 2 blocks away on the +x side is inside the 3-block range, and 20 ticks give one trait
        // tick to notice.
        host.player.setPos(grumpy.getX() + 2, 64, grumpy.getZ());
        ticks(host, 20);
        assertSame(host.player, grumpy.getTarget(), "grumpy takes offence within 3 blocks");
    }

    /** Reactions to a player: a pearl in hand draws the curious one over; the shy one runs off. */
    @Test
    void reactionsToAPlayer() {
        StandInServerMain host = StandInServerMain.boot();
        room(host.level, 24);
        host.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.ENDER_PEARL));
        FEnderman curious = spawn(host.level, 7.5, 0.5, Traits.CURIOUS, false);
        FEnderman shy = spawn(host.level, -3.5, 0.5, Traits.SHY, false);
        // After 100 ticks curious must be within 3.5 blocks of the player and shy more than 6
        // away.
        ticks(host, 100);
        double near = curious.distanceTo(host.player);
        assertTrue(near <= 3.5, "the curious one came over: " + near);
        double far = shy.distanceTo(host.player);
        assertTrue(far > 6.0, "the shy one keeps away: " + far);
    }

    /** Lazy naps hold still and end when hurt; baby behaviours by trait. */
    @Test
    void lazyNapsAndBabyBehaviours() {
        StandInServerMain host = StandInServerMain.boot();
        room(host.level, 24);
        // The player waits in a far corner, so nothing reacts to it while the lazy ones nap.
        host.player.setPos(-20.5, 64, -20.5);
        List<FEnderman> lazy = new ArrayList<>();
        // Ten lazy ones along z 18.5, x 4.5 to 22.5, raise the chance that one naps within the
        // time allowed.
        for (int i = 0; i < 10; i++) lazy.add(spawn(host.level, 4.5 + i * 2, 18.5, Traits.LAZY, false));
        FEnderman napper = null;
        // Checks every 20 ticks for up to 2400 ticks and stops at the first one whose
        // getLazySitUntil is above 0, which marks a nap in progress.
        for (int i = 0; i < 2400 && napper == null; i += 20) {
            ticks(host, 20);
            napper = lazy.stream().filter(f -> f.getLazySitUntil() > 0).findFirst().orElse(null);
        }
        assertTrue(napper != null, "a lazy one naps");
        // until is the remaining nap length, expected between 380 and 1200 ticks.
        long until = napper.getLazySitUntil() - host.level.getGameTime();
        assertTrue(until >= 380 && until <= 1200, "nap length " + until);
        // A path 6 blocks east is asked for, and two ticks later the navigation must already be
        // done, showing that the nap stops it.
        napper.getNavigation().moveTo(napper.getX() + 6, 64, napper.getZ(), 1.0);
        ticks(host, 2);
        assertTrue(napper.getNavigation().isDone(), "napping: the sit goal stops any path");
        // the hit lands on the tick before her trait tick (every 20 ticks), while she still flinches
        while (napper.tickCount % 20 != 19) host.tick();
        napper.hurtServer(host.level, host.level.damageSources().playerAttack(host.player), 0.5F);
        // The next tick is her trait tick, which sees the hurt and sets the nap end back to 0.
        host.tick();
        assertEquals(0L, napper.getLazySitUntil(), "a hurt ends the nap");

        // a brave baby scares off a creeper close by
        FEnderman brave = spawn(host.level, -10.5, -5.5, Traits.BRAVE, true);
        Creeper creeper = EntityType.CREEPER.create(host.level, EntitySpawnReason.NATURAL);
        // The creeper stands 3 blocks east of the brave baby at (-10.5, -5.5).
        creeper.snapTo(-7.5, 64, -5.5, 0, 0);
        host.level.addFreshEntity(creeper);
        // a shy baby hides behind its mother when the player comes near
        FEnderman mum = spawn(host.level, 10.5, -10.5, Traits.GENTLE, false);
        mum.setFemale(true);
        // The mother holds still, so the shy baby has a fixed spot to hide behind.
        mum.setNoAi(true);
        FEnderman shy = spawn(host.level, 8.5, -10.5, Traits.SHY, true);
        shy.setMother(mum.getUUID());
        // With the player at x 5.5 and the mother at 10.5, hiding behind her means ending at a
        // larger x than hers.
        host.player.setPos(5.5, 64, -10.5);
        ticks(host, 60);
        assertSame(creeper, brave.getFleeFrom(), "brave baby scared the creeper off");
        assertTrue(shy.getX() > mum.getX(), "shy baby behind mum: " + shy.getX() + " vs " + mum.getX());
    }

    /** Client: a wild enderman shows its trait's particle now and then, only with the setting on. */
    @Test
    void traitParticlesFollowTheSetting() {
        StandInServerMain host = StandInServerMain.boot();
        Minecraft mc = Minecraft.getInstance();
        // The setting is switched on first if needed, so the test always starts with it on.
        if (!EndrinaSettings.traitParticles()) toggleTraitParticles(host);
        // Created in the client level, not the server's, because the particles are shown on the
        // client.
        FEnderman gentle = ModEntities.FENDERMAN.create(mc.level, EntitySpawnReason.EVENT);
        gentle.snapTo(3.5, 64, 0.5, 0, 0);
        gentle.setTrait(Traits.GENTLE);
        mc.level.addEntity(gentle);
        int before = mc.level.particles.size();
        // Up to 3000 ticks, stopping as soon as the client level's particle list grows.
        for (int i = 0; i < 3000 && mc.level.particles.size() == before; i++) host.tick();
        assertNotEquals(before, mc.level.particles.size());
        // Gentle's particle is expected to be a heart.
        assertTrue(mc.level.particles.getLast().contains("heart"), mc.level.particles.getLast());

        toggleTraitParticles(host);
        assertFalse(EndrinaSettings.traitParticles());
        int off = mc.level.particles.size();
        ticks(host, 3000);
        assertEquals(off, mc.level.particles.size(), "no particles with the setting off");
        // Switched back on so later tests find the setting as this one began.
        toggleTraitParticles(host);
    }

    /** Opens the settings screen, goes to the wild tab and clicks the "Trait particles" on/off button. */
    private static void toggleTraitParticles(StandInServerMain host) {
        Minecraft mc = Minecraft.getInstance();
        EndrinaConfigScreen screen = new EndrinaConfigScreen(null);
        mc.setScreen(screen);
        AbstractWidget tab = screen.children().stream().filter(w -> w.getMessage().getString().equals("Wild enderers"))
                .findFirst().orElseThrow();
        click(screen, tab);
        // the row sits low on the tab: scroll the panel down (wheel over the panel) until it shows
        Float labelY = null;
        // Up to 20 tries: each tick draws the screen into mc.lastGui, the label's y is looked up,
        // and if it is missing the panel is scrolled one notch down with the pointer just inside
        // the tab's left edge at mid-height.
        for (int notch = 0; notch < 20 && labelY == null; notch++) {
            host.tick();
            labelY = mc.lastGui.texts.stream().filter(t -> t.text().equals("Trait particles"))
                    .map(t -> t.y()).findFirst().orElse(null);
            if (labelY == null) screen.mouseScrolled(tab.getX() + 2, screen.height / 2.0, 0, -1);
        }
        // If 20 notches never show the label, labelY stays null and unboxing it throws, which
        // fails the test.
        float rowY = labelY;
        // The toggle is the first child whose height span holds the label's y, counting getY and
        // excluding getY plus the height.
        AbstractWidget toggle = screen.children().stream()
                .filter(w -> w.getY() <= rowY && rowY < w.getY() + w.getHeight())
                .findFirst().orElseThrow();
        click(screen, toggle);
        // The screen is closed so later ticks run without it.
        mc.setScreen(null);
    }

    private static void click(EndrinaConfigScreen screen, AbstractWidget w) {
        // Pressed at the widget's centre with button 0 and released at the same point, a full
        // click as the screen would get it.
        MouseButtonEvent at = new MouseButtonEvent(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0);
        screen.mouseClicked(at, false);
        screen.mouseReleased(at);
    }
}
