/*
 * Shared helpers for the wild tests. Room builds a closed stone box, fe spawns a cheerful enderman
 * inside it, and watch ticks the host while turning the client player's view and collecting bubble
 * text. DrawnBubbles reads only the texts of the frame drawn last, so watch calls it after every
 * tick to miss nothing. TickUntil is the same bounded loop without the view or bubble handling,
 * and both return how many ticks passed before the check held.
 */
package net.quaneria.friendlyenderman.entity;

import java.util.ArrayList;
import java.util.List;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.server.StandInServerMain;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.quaneria.friendlyenderman.client.BubbleClient;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;

/** Scene set-up shared by the wild tests: a roofed floor around the player, endermen, drawn bubbles. */
final class WildTestScene {
    private WildTestScene() {}

    /**
     * A walled stone room from -12 to 12 (floor at y 63, roof at y 68), so daylight sends no one
     * teleporting and no one strolls off.
     */
    static void room(StandInServerMain host) {
        // Every block with x or z at ±13 is wall from y 63 up to 68; inside, only y 63 and y 68
        // are filled, leaving the four layers from 64 to 67 open.
        for (int x = -13; x <= 13; x++) {
            for (int z = -13; z <= 13; z++) {
                boolean wall = Math.abs(x) == 13 || Math.abs(z) == 13;
                for (int y = 63; y <= 68; y++) {
                    if (wall || y == 63 || y == 68) {
                        host.level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
                    }
                }
            }
        }
    }

    static FEnderman fe(StandInServerMain host, double x, double z, boolean female, boolean baby) {
        // Sex and baby flag are set before the enderman is added to the level.
        FEnderman f = ModEntities.FENDERMAN.create(host.level, EntitySpawnReason.NATURAL);
        f.setFemale(female);
        f.setBabyEnderman(baby);
        // a cheerful one: no lazy naps, panics or shy flights that a rolled trait could bring
        f.setTrait(Traits.CHEERFUL);
        // Y 64 is the first open layer above the room's floor at 63; yaw and pitch start at 0.
        f.snapTo(x, 64, z, 0, 0);
        host.level.addFreshEntity(f);
        return f;
    }

    /** The ender-speech text of each bubble drawn in the last frame (wrapped pieces joined). */
    static List<String> drawnBubbles() {
        GuiGraphicsExtractor g = Minecraft.getInstance().lastGui;
        List<String> out = new ArrayList<>();
        // Before any frame is drawn there is no list of texts, and an empty result comes back.
        if (g == null) return out;
        StringBuilder cur = null;
        float lastY = 0;
        for (GuiGraphicsExtractor.Text t : g.texts) {
            // The alpha byte is masked off, so the RGB value alone is compared with the ender
            // colour.
            boolean ender = (t.color() & 0xFFFFFF) == BubbleClient.ENDER_COLOR;
            // a wrapped line sits just under the one before; anything else starts a new bubble
            if (cur != null && (!ender || t.y() <= lastY || t.y() - lastY > 10)) {
                out.add(cur.toString());
                cur = null;
            }
            if (ender) {
                cur = cur == null ? new StringBuilder(t.text()) : cur.append(' ').append(t.text());
                lastY = t.y();
            }
        }
        // The last bubble has no later text to close it, so it is added here.
        if (cur != null) out.add(cur.toString());
        return out;
    }

    /**
     * Ticks until the check holds (at most max ticks; returns the ticks used, or -1), the player
     * turning to whichever of the watched endermen has a bubble up, else to the middle of them, as
     * a player would (a bubble that first shows off screen fades in by the real frame time, which
     * a test's quick frames never give); every bubble drawn meanwhile goes into seen.
     */
    static int watch(StandInServerMain host, int max, List<String> seen, BooleanSupplier check, Entity... watched) {
        for (int i = 0; i < max; i++) {
            if (check.getAsBoolean()) return i;
            LocalPlayer me = Minecraft.getInstance().player;
            double x = 0, y = 0, z = 0;
            int n = 0;
            for (Entity e : watched) {
                boolean speaking = BubbleClient.talkAmount(e.getId(), 0) > 0;
                // A speaking enderman throws away what was summed before it and ends the loop. The
                // aim is therefore the first speaker in the list, or the centre of all the watched
                // endermen when none speaks.
                if (speaking && n > 0) x = y = z = n = 0;
                x += e.getX();
                // Y sums head heights: feet plus bounding-box height.
                y += e.getY() + e.getBbHeight();
                z += e.getZ();
                n++;
                if (speaking) break;
            }
            // aim a block above the head(s): the bubble in view, and no stare that angers it
            double dx = x / n - me.getX(), dz = z / n - me.getZ();
            double dy = y / n + 1 - me.getEyeY();
            // Subtracting 90 turns the atan2 angle into Minecraft yaw; a target due +z gives atan2
            // 90 and yaw 0.
            me.setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90F);
            // The pitch sign is flipped because Minecraft counts looking up as negative pitch.
            me.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
            host.tick();
            seen.addAll(drawnBubbles());
        }
        // One more check after the last tick, so a check that first holds then returns max, not
        // -1.
        return check.getAsBoolean() ? max : -1;
    }

    /** Ticks until the check holds (at most max ticks); returns the ticks used, or -1. */
    static int tickUntil(StandInServerMain host, int max, BooleanSupplier check) {
        for (int i = 0; i < max; i++) {
            if (check.getAsBoolean()) return i;
            host.tick();
        }
        return check.getAsBoolean() ? max : -1;
    }
}
