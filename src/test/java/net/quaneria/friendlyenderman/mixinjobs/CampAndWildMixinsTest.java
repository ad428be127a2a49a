package net.quaneria.friendlyenderman.mixinjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.StandInServerMain;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.ModEntities;
import net.quaneria.friendlyenderman.entity.Traits;
import net.quaneria.friendlyenderman.entity.camp.CampGoals;
import net.quaneria.friendlyenderman.entity.camp.CampStory;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The camp's pillagers, a wild enderman's carried block and the player's placed one, and a trait overlooking a stare. */
class CampAndWildMixinsTest {
    private boolean wildTalk;
    private boolean wildReactions;

    /** Reactions on, no talks among the endermen (only the lines under test are said). */
    @BeforeEach
    void quiet() {
        wildTalk = EndrinaSettings.wildTalk();
        wildReactions = EndrinaSettings.wildReactions();
        EndrinaSettings.setWildTalk(false);
        EndrinaSettings.setWildReactions(true);
    }

    @AfterEach
    void restore() {
        EndrinaSettings.setWildTalk(wildTalk);
        EndrinaSettings.setWildReactions(wildReactions);
    }

    private static Pillager pillager(StandInServerMain host, String name, double x, double z, String... tags) {
        Pillager p = EntityType.PILLAGER.create(host.level, EntitySpawnReason.NATURAL);
        p.setPos(x, 64, z);
        if (name != null) p.setCustomName(Component.literal(name));
        for (String tag : tags) p.addTag(tag);
        host.level.addFreshEntity(p);
        return p;
    }

    private static FEnderman wild(StandInServerMain host, double x, double z) {
        FEnderman f = ModEntities.FENDERMAN.create(host.level, EntitySpawnReason.NATURAL);
        f.setFemale(true);
        f.snapTo(x, 64, z, 0, 0);
        host.level.addFreshEntity(f);
        return f;
    }

    /** A stone floor at y 63 and a roof at y 68 around the player, so daylight sends nobody teleporting. */
    private static void floorAndRoof(StandInServerMain host) {
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) {
                host.level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
                host.level.setBlockAndUpdate(new BlockPos(x, 68, z), Blocks.STONE.defaultBlockState());
            }
        }
    }

    /** The player (client side, which the server copies) turns to these angles. */
    private static void look(StandInServerMain host, float yaw, float pitch) {
        Minecraft.getInstance().player.setYRot(yaw);
        Minecraft.getInstance().player.setXRot(pitch);
        Minecraft.getInstance().player.setYHeadRot(yaw);
        host.player.setYRot(yaw);
        host.player.setXRot(pitch);
        host.player.setYHeadRot(yaw);
    }

    private static void stareAt(StandInServerMain host, Entity e) {
        double dx = e.getX() - host.player.getX();
        double dy = e.getEyeY() - host.player.getEyeY();
        double dz = e.getZ() - host.player.getZ();
        look(host, (float) -Math.toDegrees(Math.atan2(dx, dz)),
                (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    /** Ticks (the player looking well above the speaker's head, no stare) until the line is drawn; each frame's text, joined. */
    private static List<String> hear(StandInServerMain host, Entity speaker, String line, int max) {
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < max && seen.stream().noneMatch(s -> s.contains(line)); i++) {
            double dx = speaker.getX() - host.player.getX();
            double dz = speaker.getZ() - host.player.getZ();
            double dy = speaker.getY() + speaker.getBbHeight() + 3 - host.player.getEyeY();
            look(host, (float) -Math.toDegrees(Math.atan2(dx, dz)),
                    (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
            host.tick();
            seen.add(String.join(" ", Minecraft.getInstance().lastGui.texts.stream().map(GuiGraphicsExtractor.Text::text).toList()));
        }
        return seen;
    }

    @Test
    void campGuardsStandDownFightHandToHandWatchAndTauntTheCaptive() {
        StandInServerMain host = StandInServerMain.boot();
        // a calm story guard drops any target
        Pillager grizzle = pillager(host, "Grizzle", 4.5, 4.5, "friendlyenderman.camp_guard");
        grizzle.setTarget(host.player);
        host.tick();
        assertNull(grizzle.getTarget());
        // alarmed, it keeps the target and, without a crossbow, walks up and hits
        grizzle.addTag(CampStory.ALARM);
        grizzle.setTarget(host.player);
        float health = host.player.getHealth();
        for (int i = 0; i < 100 && host.player.getHealth() >= health; i++) host.tick();
        assertSame(host.player, grizzle.getTarget());
        assertTrue(host.player.getHealth() < health);
        grizzle.discard();

        // Rusk, watching, turns his head to the player
        Pillager rusk = pillager(host, "Rusk", -6.5, 0.5, "friendlyenderman.camp_guard");
        for (int i = 0; i < 5; i++) host.tick();
        assertEquals(-90.0F, rusk.getYHeadRot(), 1.0F);
        rusk.discard();

        // a taunter walks over to the captive and pokes her: she growls
        host.type("/friendlyenderman endrina tied");
        FEnderman captive = host.level.getEntitiesOfClass(FEnderman.class, host.player.getBoundingBox().inflate(16),
                FEnderman::isCaptive).getFirst();
        host.player.teleportTo(0.5, 64, -40.5);
        Pillager snitch = pillager(host, "Snitch", captive.getX() + 10, captive.getZ(),
                "friendlyenderman.camp_guard", "friendlyenderman.camp_taunter");
        captive.getGrowl(3.0F);
        int ticks = 0;
        while (ticks < 1200 && host.level.sounds.stream().noneMatch(s -> s.startsWith("minecraft:entity.pillager.celebrate"))) {
            host.tick();
            ticks++;
        }
        assertTrue(ticks >= CampGoals.Taunt.MIN_WAIT && ticks < 1200, "poked after " + ticks + " ticks");
        assertTrue(snitch.distanceTo(captive) <= CampGoals.Taunt.REACH + 0.5);
        assertTrue(captive.getGrowl(3.0F) > 0.0F);
    }

    @Test
    void aWildEndermanSaysWhatItPicksUpAndWhatThePlayerPlaces() {
        StandInServerMain host = StandInServerMain.boot();
        floorAndRoof(host);
        // the player places a carved pumpkin beside a wild one that sees him: "The human (or Steve) put down a pumpkin face block."
        FEnderman seer = wild(host, 0.5, 6.5);
        seer.setTrait(Traits.NONE);
        host.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CARVED_PUMPKIN));
        assertEquals(InteractionResult.SUCCESS, host.useBlock(new BlockPos(2, 63, 2)));
        assertEquals(Blocks.CARVED_PUMPKIN, host.level.getBlockState(new BlockPos(2, 64, 2)).getBlock());
        List<String> seen = hear(host, seer, "put down a pumpkin face block.", 60);
        assertTrue(seen.stream().anyMatch(s -> s.contains("put down a pumpkin face block.")), seen.toString());
        seer.discard();

        // one boxed in by dirt, out of the player's sight, takes a block and says so
        for (int x = -2; x <= 2; x++) {
            for (int z = -10; z <= -6; z++) {
                for (int y = 64; y <= 66; y++) {
                    if (x != 0 || z != -8) host.level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.DIRT.defaultBlockState());
                }
            }
        }
        FEnderman picker = wild(host, 0.5, -7.5);
        // with no trait she likes any block
        picker.setTrait(Traits.NONE);
        seen = hear(host, picker, "Ooh, a dirt block. Mine now.", 600);
        assertTrue(seen.stream().anyMatch(s -> s.contains("Ooh, a dirt block. Mine now.")), seen.toString());
    }

    @Test
    void aGentleWildEndermanOverlooksTheStareThatAnotherWouldNot() {
        StandInServerMain host = StandInServerMain.boot();
        floorAndRoof(host);
        FEnderman e = wild(host, 0.5, 8.5);
        e.setTrait(Traits.GENTLE);
        for (int i = 0; i < 60; i++) {
            stareAt(host, e);
            host.tick();
        }
        assertNull(e.getTarget());
        // with no trait, the same stare counts
        e.setTrait(Traits.NONE);
        for (int i = 0; i < 60 && e.getTarget() == null; i++) {
            stareAt(host, e);
            host.tick();
        }
        assertSame(host.player, e.getTarget());
    }
}
