/*
 * Checks how the mod changes vanilla mobs and brewing around endermen. Mobs are spawned through
 * one helper and ticked until they pick a target. A zombie must prefer the baby FEnderman, a
 * pillager must pick the player's Endy, and an iron golem must refuse Endy while keeping a wild
 * FEnderman. A captive's boat must ignore mob damage and break under the player's hits, leaving
 * her owned by him. Last come the ender potion brewing chain and the potion colours.
 */
package net.quaneria.friendlyenderman.mixinjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import net.minecraft.server.StandInServerMain;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.quaneria.friendlyenderman.effect.ModPotions;
import net.quaneria.friendlyenderman.entity.ModEntities;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import org.junit.jupiter.api.Test;

/** Zombies, illagers and golems toward endermen, the captive's boat, and the ender potions. */
class WorldMixinsTest {
    /**
     * Generic over Mob so each caller gets its own type back without a cast; every mob is placed
     * at y 64.
     */
    private static <T extends Mob> T spawn(StandInServerMain host, EntityType<T> type, double x, double z) {
        T mob = type.create(host.level, EntitySpawnReason.NATURAL);
        mob.setPos(x, 64, z);
        host.level.addFreshEntity(mob);
        return mob;
    }

    @Test
    void zombiePicksTheBabyAndPillagerPicksEndyButGolemSparesHer() {
        StandInServerMain host = StandInServerMain.boot();
        FEnderman adult = spawn(host, ModEntities.FENDERMAN, 6, 0.5);
        FEnderman baby = spawn(host, ModEntities.FENDERMAN, 9, 0.5);
        baby.setBabyEnderman(true);
        // From (4, 4) the zombie is about 4.0 blocks from the adult and about 6.1 from the baby.
        // Picking the baby therefore shows a preference, not nearness.
        Zombie zombie = spawn(host, EntityType.ZOMBIE, 4, 4);
        for (int i = 0; i < 40 && zombie.getTarget() == null; i++) host.tick();
        assertSame(baby, zombie.getTarget());

        host.type("/friendlyenderman endrina spawn 80");
        FEnderman endy = host.level.getEntitiesOfClass(FEnderman.class, host.player.getBoundingBox().inflate(16),
                e -> e.isOwnedBy(host.player)).getFirst();
        Pillager pillager = spawn(host, EntityType.PILLAGER, -4, -4);
        for (int i = 0; i < 40 && pillager.getTarget() == null; i++) host.tick();
        assertSame(endy, pillager.getTarget());

        IronGolem golem = spawn(host, EntityType.IRON_GOLEM, -6, 0.5);
        // a target goal picks her: the golem keeps no target for the tamed one, but takes the wild one
        golem.setTarget(endy);
        assertEquals(null, golem.getTarget());
        golem.setTarget(adult);
        assertSame(adult, golem.getTarget());
    }

    @Test
    void onlyAPlayerCanBreakTheCaptivesBoat() {
        StandInServerMain host = StandInServerMain.boot();
        // The tied command spawns a captive sitting in a boat, and the boat is read from her
        // vehicle.
        host.type("/friendlyenderman endrina tied");
        FEnderman endy = host.level.getEntitiesOfClass(FEnderman.class, host.player.getBoundingBox().inflate(16),
                FEnderman::isCaptive).getFirst();
        Boat boat = (Boat) endy.getVehicle();
        Zombie zombie = spawn(host, EntityType.ZOMBIE, 30, 30);
        for (int i = 0; i < 10; i++) {
            // Only the damage source matters here, so the zombie is placed far off. Each of the
            // ten mob hits must report no damage taken.
            assertFalse(boat.hurtServer(host.level, host.level.damageSources().mobAttack(zombie), 1.0F));
        }
        assertTrue(boat.isAlive());
        for (int i = 0; i < 5; i++) {
            // Five player hits of 1.0 each must break it.
            boat.hurtServer(host.level, host.level.damageSources().playerAttack(host.player), 1.0F);
        }
        assertFalse(boat.isAlive());
        // out of the boat, she is freed by the one who broke it
        for (int i = 0; i < 100 && !endy.isOwnedBy(host.player); i++) host.tick();
        assertTrue(endy.isOwnedBy(host.player));
        assertFalse(endy.isCaptive());
    }

    @Test
    void enderPotionsBrewAndWhispersIsTeal() {
        StandInServerMain host = StandInServerMain.boot();
        PotionBrewing brewing = host.server.potionBrewing();
        // The chain: an awkward potion and an ender pearl give Whispers, Whispers and an amethyst
        // shard give Tongue, and Tongue and redstone give Long Tongue.
        assertEquals(Optional.of(ModPotions.WHISPERS), brewing.mix(Items.ENDER_PEARL, Potions.AWKWARD));
        assertEquals(Optional.of(ModPotions.TONGUE), brewing.mix(Items.AMETHYST_SHARD, ModPotions.WHISPERS));
        assertEquals(Optional.of(ModPotions.LONG_TONGUE), brewing.mix(Items.REDSTONE, ModPotions.TONGUE));
        // Whispers has its own colour, given as an ARGB int, while Tongue must show the same
        // colour as an awkward potion.
        assertEquals(0xFF258474, new PotionContents(ModPotions.WHISPERS).getColor());
        assertEquals(new PotionContents(Potions.AWKWARD).getColor(), new PotionContents(ModPotions.TONGUE).getColor());
    }
}
