/*
 * Checks that wild endermen say lines in answer to what the player does or is wearing. Before each
 * test a host is booted with reactions on and wild talk off, and a room is built. Tests place
 * listeners with fe, cause an event or a state, and call shows to tick until the line appears
 * among the speakers' lines. The seen list is shared by every watch in a test and is cleared
 * before each, so a check only sees lines from its own run. A spoken line keeps the area quiet for
 * a while, so a test that needs another aside waits through quietSpell or starts again with
 * freshListeners, which boots a new host.
 */
package net.quaneria.friendlyenderman.entity;

import static net.quaneria.friendlyenderman.entity.WildTestScene.fe;
import static net.quaneria.friendlyenderman.entity.WildTestScene.room;
import static net.quaneria.friendlyenderman.entity.WildTestScene.watch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.StandInServerMain;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.quaneria.friendlyenderman.client.BubbleClient;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Wild reactions: event hooks and per-second watchers make a nearby wild enderman say a line. */
class WildReactTest {
    private StandInServerMain host;
    private final List<String> seen = new ArrayList<>();

    @BeforeEach
    void scene() {
        EndrinaSettings.setWildReactions(true);
        // no talks between the endermen, so only reactions speak
        EndrinaSettings.setWildTalk(false);
        host = StandInServerMain.boot();
        room(host);
    }

    /** Ticks until the line shows in a bubble (the player turning to the speaker); true if it did. */
    private boolean shows(String line, int max, Entity... speakers) {
        seen.clear();
        // one who knows the player calls them by name instead of "the human"
        String named = line.replace("the human", host.player.getName().getString());
        // The condition lets watch stop early, and the same test runs again on the list, so a run
        // that ends without the line returns false.
        watch(host, max, seen, () -> seen.stream().anyMatch(s -> s.contains(line) || s.contains(named)), speakers);
        return seen.stream().anyMatch(s -> s.contains(line) || s.contains(named));
    }

    /** Asides off while the area's quiet time runs out, then on again (the day clock held still meanwhile). */
    private void quietSpell() {
        EndrinaSettings.setWildReactions(false);
        long day = host.level.getDayTime();
        // 320 ticks with the day time put back after each, so game time moves on but the day clock
        // does not.
        for (int i = 0; i < 320; i++) {
            host.tick();
            host.level.setDayTime(day);
        }
        EndrinaSettings.setWildReactions(true);
    }

    @Test
    void playerActionsAndStatesAreRemarkedOnByTheNearestWildEnderman() {
        // several listeners: each goes quiet for a while after a line of its own
        FEnderman[] near = new FEnderman[5];
        // Five listeners at x -4 to 4 in steps of 2, with z alternating between 8 and 9 and the
        // third argument alternating too.
        for (int i = 0; i < near.length; i++) near[i] = fe(host, -4 + 2 * i, 8 + (i % 2), i % 2 == 0, false);
        // a pearl thrown (the use-item event as the game fires it), before any aside could start
        host.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.ENDER_PEARL));
        // The event is fired through its invoker just as the game would on use, with no tick
        // before it.
        UseItemCallback.EVENT.invoker().interact(host.player, host.level, InteractionHand.MAIN_HAND);
        assertTrue(shows("Hey, that pearl is one of ours!", 40, near), seen.toString());
        // An ambient enderman sound must come with the line.
        assertTrue(host.level.sounds.stream()
                .anyMatch(s -> s.startsWith("minecraft:entity.enderman.ambient")));
        // holding the pearl too is not remarked on while the area is quiet after a line
        assertFalse(shows("Is that one of our pearls?", 100, near));

    }

    /** A fresh world with wild endermen more than 6 blocks off (no greeting); the change is made before any aside can start. */
    private FEnderman[] freshListeners() {
        // Boots a new host in place of the old one, so the quiet time left by the last line is
        // gone.
        host = StandInServerMain.boot();
        room(host);
        FEnderman[] near = new FEnderman[3];
        // Three listeners at x -6, 0 and 6, with z 10 or 11.
        for (int i = 0; i < near.length; i++) near[i] = fe(host, -6 + 6 * i, 10 + (i % 2), i % 2 == 0, false);
        return near;
    }

    @Test
    void watchedStatesAndBrokenBlocksAreRemarkedOn() {
        FEnderman[] near = freshListeners();
        host.player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CARVED_PUMPKIN));
        assertTrue(shows("A pumpkin head. How strange.", 40, near), seen.toString());

        near = freshListeners();
        // Both the shift flag and the crouching pose are set for the sneaking check.
        host.player.setShiftKeyDown(true);
        host.player.setPose(Pose.CROUCHING);
        assertTrue(shows("Why is the human sneaking?", 40, near), seen.toString());

        near = freshListeners();
        BlockPos stone = new BlockPos(2, 63, 2);
        // Breaks the floor stone at (2, 63, 2).
        host.breakBlock(stone);
        assertTrue(shows("Stone is hard work.", 40, near), seen.toString());
        // the same trigger is not said again within 2400 ticks, even once the area is quiet again
        quietSpell();
        host.breakBlock(stone.east());
        assertFalse(shows("Stone is hard work.", 40, near));
    }

    @Test
    void aHurtEndermanCriesOutAngryAndCalmsDownLater() {
        FEnderman e = fe(host, 3, 5, true, false);
        // The player hits e with 1 damage through the host.
        host.attack(e, 1);
        // the line for a player's blow, angry
        assertTrue(shows("Stop punching me!", 20, e), seen.toString());
        // Three angry villager particles must show with the cry.
        assertTrue(host.level.particles.stream()
                .anyMatch(p -> p.startsWith("minecraft:angry_villager x3")));
        assertTrue(WildReactManager.upsetNear(host.level, host.player));
        // 600 ticks after the last hurt it says it is calm again
        // (the player keeps near it, wherever a hit sent it)
        seen.clear();
        // Every tick of the 700 puts the player 3 blocks off e on +x and -z, keeping it near,
        // until the calm line shows.
        watch(host, 700, seen, () -> {
            host.player.setPos(e.getX() + 3, e.getY(), e.getZ() - 3);
            return seen.stream().anyMatch(t -> t.contains("Okay. I am calm now."));
        }, e);
        assertTrue(seen.stream().anyMatch(t -> t.contains("Okay. I am calm now.")), seen.toString());
    }

    @Test
    void aStaredAtEndermanSaysSo() {
        // e stands at (0.5, 8.5), straight ahead of a view with yaw 0, which faces +z.
        FEnderman e = fe(host, 0.5, 8.5, false, false);
        // another one, nearer, remarks on a pearl thrown first, which keeps the area free of asides
        fe(host, -3, -3, true, false);
        host.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.ENDER_PEARL));
        // The nearer one's pearl line quiets the area, and the hand is then emptied before the
        // stare.
        UseItemCallback.EVENT.invoker().interact(host.player, host.level, InteractionHand.MAIN_HAND);
        host.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        LocalPlayer me = Minecraft.getInstance().player;
        // looking level, a little under its eyes: inside the 10 degree cone, not the eye-to-eye
        // stare that angers an enderman
        me.setYRot(0);
        me.setXRot(0);
        // Up to 100 ticks, holding e in place each tick, until the client counts talk from it; a
        // count above 0 shows the look was noticed.
        for (int i = 0; i < 100 && BubbleClient.talkAmount(e.getId(), 0) == 0; i++) {
            e.setPos(0.5, 64, 8.5);
            host.tick();
        }
        assertTrue(BubbleClient.talkAmount(e.getId(), 0) > 0);
        // No target: the look did not anger it.
        assertNull(e.getTarget());
        assertTrue(shows("Do not look at me like that!", 60, e), seen.toString());
    }

    @Test
    void aStrayBabyMissesItsMotherAndAFamousPlayerGetsNamed() {
        // more than 12 blocks from its mother (under 16, so she does not come for it)
        FEnderman mother = fe(host, -6, 4, true, false);
        FEnderman baby = fe(host, 6, 10, false, true);
        baby.setMother(mother.getUUID());
        // 25 ticks with both pinned 12 blocks apart on x and 6 on z, about 13.4 blocks, between
        // the 12 and 16 in the comment above.
        for (int i = 0; i < 25; i++) {
            baby.setPos(6, 64, 10);
            mother.setPos(-6, 64, 4);
            host.tick();
        }
        assertTrue(shows("Where is my mom?", 40, baby), seen.toString());
        // both held apart while the baby's own quiet time after a line runs out (asides off
        // meanwhile, the day clock still)
        EndrinaSettings.setWildReactions(false);
        long day = host.level.getDayTime();
        // 1800 ticks with both pinned apart and the day clock put back after each tick.
        for (int i = 0; i < 1800; i++) {
            baby.setPos(6, 64, 10);
            mother.setPos(-6, 64, 4);
            host.tick();
            host.level.setDayTime(day);
        }
        EndrinaSettings.setWildReactions(true);
        // one more, nearest the player, remarks on a thrown pearl: no aside from the mother then
        fe(host, 3, -3, false, false);
        host.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.ENDER_PEARL));
        UseItemCallback.EVENT.invoker().interact(host.player, host.level, InteractionHand.MAIN_HAND);
        // the baby comes back to her (both held there till the next check)
        seen.clear();
        // The baby is held 1.5 blocks from its mother each tick until the found line shows.
        watch(host, 40, seen, () -> {
            baby.setPos(-6, 64, 5.5);
            mother.setPos(-6, 64, 4);
            return seen.stream().anyMatch(t -> t.contains("Found you, mom!"));
        }, baby);
        assertTrue(seen.stream().anyMatch(t -> t.contains("Found you, mom!")), seen.toString());

        // a player thirty days into the world is famous: an enderman learns the name, once
        assertFalse(Pronouns.announced(host.player));
        // With 24000 ticks to a day, this is 1000 ticks into day 30 of the world.
        host.level.setDayTime(30 * 24000L + 1000);
        // checked every 200 ticks; a newcomer who has not spoken yet comes along just before
        while (host.level.getGameTime() % 200 != 199) host.tick();
        FEnderman newcomer = fe(host, -3, 7, false, false);
        assertTrue(shows("So the human is called", 40, mother, baby, newcomer), seen.toString());
        // The announced line must hold the profile name Steve.
        assertTrue(seen.stream().anyMatch(s -> s.contains("Steve")), seen.toString());
        assertTrue(Pronouns.announced(host.player));
    }
}
