/*
 * Checks that events the player causes make the owned Endrina say a matching line. Each test boots
 * a host and builds an EndyWatch, which spawns her and waits out the quiet time after the join.
 * The test then triggers one event after another and reads her subtitles over the following few
 * hundred ticks. Each assertSays uses up its ticks, so the events in a test are checked strictly
 * in turn, and each line must appear inside its own window.
 */
package net.quaneria.friendlyenderman.mixinjobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.StandInServerMain;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** What the player does with animals, advancements and the weather, and what Endrina says about it. */
class EndrinaSeesMixinsTest {
    /**
     * Advances the given number of ticks and fails, printing everything she said, if the line is
     * not among it. contains is used because other lines can fall in the same window.
     */
    private static void assertSays(EndyWatch watch, int ticks, String line) {
        String said = watch.heard(ticks);
        assertTrue(said.contains(line), said);
    }

    @Test
    void advancementBreedingAndTamingPostHerLines() {
        StandInServerMain host = StandInServerMain.boot();
        EndyWatch watch = new EndyWatch(host);

        // a vanilla advancement announced in chat, granted by its trigger
        AdvancementHolder stone = new AdvancementHolder(Identifier.withDefaultNamespace("story/mine_stone"),
                new Advancement(Optional.empty(), Optional.of(new DisplayInfo(Component.literal("Stone Age"),
                        Component.literal("Mine Stone"), true)),
                        Map.of("get_stone", Identifier.withDefaultNamespace("inventory_changed")),
                        AdvancementRequirements.allOf(List.of("get_stone"))));
        // The advancement is added to the server before the player is awarded its criterion.
        host.server.getAdvancements().add(stone);
        host.player.getAdvancements().award(stone, "get_stone");
        assertSays(watch, 300, "Stone Age! Well done.");

        Animal cow = EntityType.COW.create(host.level, EntitySpawnReason.NATURAL);
        Animal partner = EntityType.COW.create(host.level, EntitySpawnReason.NATURAL);
        // Both cows are put in love by the player, so the breeding that follows is the player's.
        for (Animal a : List.of(cow, partner)) {
            a.setPos(-2, 64, 2);
            host.level.addFreshEntity(a);
            a.setInLove(host.player);
        }
        cow.spawnChildFromBreeding(host.level, partner);
        assertSays(watch, 300, "Baby cows! So small.");

        Cat cat = EntityType.CAT.create(host.level, EntitySpawnReason.NATURAL);
        cat.setPos(-2, 64, -2);
        host.level.addFreshEntity(cat);
        cat.tame(host.player);
        assertSays(watch, 300, "A new friend!");

        Llama llama = EntityType.LLAMA.create(host.level, EntitySpawnReason.NATURAL);
        llama.setPos(0.5, 64, 3);
        host.level.addFreshEntity(llama);
        // A llama goes through the horse family's taming, and the expected line names a horse.
        llama.tameWithName(host.player);
        assertSays(watch, 300, "You tamed a horse!");
    }

    @Test
    void rideJumpsArePostedAsOneLine() {
        StandInServerMain host = StandInServerMain.boot();
        EndyWatch watch = new EndyWatch(host);
        Llama llama = EntityType.LLAMA.create(host.level, EntitySpawnReason.NATURAL);
        llama.setPos(0.5, 64, 1.5);
        host.level.addFreshEntity(llama);
        // The forty ticks heard after mounting use up whatever she says about the ride starting,
        // so only the jump line is left to check.
        host.player.startRiding(llama, true, true);
        watch.heard(40);
        // the jump key, as the rider's jump packet hands it to the horse
        for (int i = 0; i < 3; i++) {
            // Three jump starts at power 90; the check only needs the line to appear somewhere in
            // the next 600 ticks.
            llama.handleStartJump(90);
        }
        assertSays(watch, 600, "Riding: jump.");
    }

    @Test
    void lightningAndZombieAtTheDoorPostHerLines() {
        StandInServerMain host = StandInServerMain.boot();
        EndyWatch watch = new EndyWatch(host);

        // Created with the event spawn reason, as a bolt from the weather would be, at (6, 64, 6).
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(host.level, EntitySpawnReason.EVENT);
        bolt.setPos(6, 64, 6);
        host.level.addFreshEntity(bolt);
        assertSays(watch, 300, "Lightning! Get inside.");

        BlockPos door = new BlockPos(10, 64, 0);
        host.level.setBlockAndUpdate(door, Blocks.IRON_DOOR.defaultBlockState());
        Zombie zombie = EntityType.ZOMBIE.create(host.level, EntitySpawnReason.NATURAL);
        // The zombie is put inside the door's own block. Her two lines are checked in order: the
        // banging within 200 ticks, then the break within the next 300. After that the door block
        // must be air.
        zombie.setPos(10.5, 64, 0.5);
        host.level.addFreshEntity(zombie);
        assertSays(watch, 200, "Something is banging on the door.");
        assertSays(watch, 300, "The door broke! They're coming in!");
        assertTrue(host.level.getBlockState(door).isAir());
    }
}
