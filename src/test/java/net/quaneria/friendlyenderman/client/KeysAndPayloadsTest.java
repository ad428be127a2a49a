/*
 * Plays key input against heart talks and the first-words scene. The host runs commands that start
 * them, the test presses and releases GLFW keys on Minecraft and ticks the host. It then reads
 * HeartTalkClient's state, camera shot and look pose together with the texts of the last frame.
 * The helpers share that frame through texts(), so they must be called after the tick being
 * checked. The talk key binding and the wheel settings are global: the talk test restores the
 * wheel settings in a finally block and unbinds the key at its end.
 */
package net.quaneria.friendlyenderman.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.StandInServerMain;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.ModSounds;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.custom.FirstWordsScene;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The talk key, the reply-wheel keys and the heart-talk payloads as the server sends them. */
class KeysAndPayloadsTest {
    /**
     * First Endrina within 16 blocks; get(0) throws if she hasn't spawned.
     */
    static FEnderman endy(StandInServerMain host) {
        return host.level.getEntitiesOfClass(FEnderman.class, host.player.getBoundingBox().inflate(16),
                FEnderman::isEndy).get(0);
    }

    /** The player turns to look at her face. */
    static void lookAt(FEnderman e) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Yaw is atan2(dz, dx) minus 90 because Minecraft's yaw 0 faces +z; for her straight along
        // +z, atan2 gives 90 and the yaw becomes 0.
        double dx = e.getX() - p.getX();
        double dz = e.getZ() - p.getZ();
        // Aims 0.3 below her eye height. The pitch is negated because in Minecraft a positive
        // pitch looks down.
        double dy = e.getEyeY() - 0.3 - p.getEyeY();
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
        p.setYRot(yaw);
        p.setYHeadRot(yaw);
        p.setXRot((float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * Mth.RAD_TO_DEG));
    }

    static List<GuiGraphicsExtractor.Text> texts() {
        return Minecraft.getInstance().lastGui.texts;
    }

    /**
     * First exact match or null, so tests can check that something is absent with assertNull.
     */
    static GuiGraphicsExtractor.Text text(String s) {
        return texts().stream().filter(t -> t.text().equals(s)).findFirst().orElse(null);
    }

    /**
     * Substring match, for text drawn with a prefix or inside a longer line.
     */
    static boolean drawn(String part) {
        return texts().stream().anyMatch(t -> t.text().contains(part));
    }

    @Test
    void talkKeyStartsAHeartTalkAndTheWheelKeysAnswer() {
        StandInServerMain host = StandInServerMain.boot();
        Minecraft mc = Minecraft.getInstance();
        host.type("/friendlyenderman endrina spawn 40");
        FEnderman her = endy(host);
        lookAt(her);
        host.type("/friendlyenderman talk ask");
        host.tick();
        int w = mc.lastGui.guiWidth();
        int h = mc.lastGui.guiHeight();
        // mode 1: the ask prompt beside the crosshair, asking for a key first
        GuiGraphicsExtractor.Text name = text("Endrina");
        assertNotNull(name, texts().toString());
        // 14 px right of and 6 px below the crosshair centre: x 227 and y 126 on a 427x240 GUI.
        assertEquals(w / 2 + 14, name.x());
        assertEquals(h / 2 + 6, name.y());
        assertEquals(0xFF2EFF6A, name.color());
        assertNotNull(text("Set the talk key in Controls"));

        // the player binds the key in Controls and presses it while looking at her
        HeartTalkClient.TALK.setKey(new InputConstants.Key(InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G));
        // After binding G, the next frame changes the prompt to show the key.
        host.tick();
        assertNotNull(text("[G] Talk"));
        mc.pressKey(GLFW.GLFW_KEY_G);
        mc.releaseKey(GLFW.GLFW_KEY_G);
        // Two ticks follow each press so the server's answer is back on the client before the
        // check.
        host.tick();
        host.tick();
        // mid-air it is not safe: she says so and no talk opens
        assertTrue(host.newMessages().contains("Endrina: Not now. Somewhere safe."));
        assertFalse(HeartTalkClient.talking());
        // Standing on the ground is the only change before the second press, so it is what makes
        // the talk open.
        host.player.setOnGround(true);
        mc.pressKey(GLFW.GLFW_KEY_G);
        mc.releaseKey(GLFW.GLFW_KEY_G);
        host.tick();
        host.tick();
        // mode 3 + 4: the talk opens, her first line is the subtitle, the cinematic hides the HUD
        assertTrue(HeartTalkClient.talking());
        assertTrue(drawn("Do you remember where you found me?"), texts().toString());
        assertFalse(mc.lastGui.vanillaElements.contains(VanillaHudElements.HOTBAR));
        assertNull(text("[G] Talk"));
        // A non-null shot means the cinematic camera is active; the array's first three entries
        // are the camera position, as read further down.
        double[] shot = HeartTalkClient.cameraShot(0f);
        assertNotNull(shot);

        // the talk key skips her line; the wheel opens with four replies (cross layout, capitals)
        for (int i = 0; i < 5 && !drawn("I'M GLAD I FOUND YOU."); i++) {
            // Up to five skips, each a press and two ticks, stopping as soon as the kind reply's
            // capital text is drawn.
            mc.pressKey(GLFW.GLFW_KEY_G);
            mc.releaseKey(GLFW.GLFW_KEY_G);
            host.tick();
            host.tick();
        }
        GuiGraphicsExtractor.Text kind = texts().stream().filter(t -> t.text().equals("I'M GLAD I FOUND YOU.")).findFirst().orElseThrow();
        assertEquals(0xFF2EFF6A, kind.color());
        // The wheel also draws the key label "8".
        assertNotNull(text("8"));
        // numpad 2 = Down = "kind": her trust goes up, and the player's own line plays in white
        mc.pressKey(GLFW.GLFW_KEY_KP_2);
        // The numpad key is held across two ticks before it is released.
        host.tick();
        host.tick();
        mc.releaseKey(GLFW.GLFW_KEY_KP_2);
        assertFalse(drawn("I'M GLAD I FOUND YOU."));
        assertTrue(drawn("I'm glad I found you."), texts().toString());
        // the player's own line: the head nods and the shot turns round, over her shoulder
        assertTrue(Math.abs(HeartTalkClient.headNod(0.5f)) > 0.5f);
        // The camera is closer to her eyes than to the player's, so it now sits behind her looking
        // toward the player.
        double[] back = HeartTalkClient.cameraShot(0f);
        Vec3 cam = new Vec3(back[0], back[1], back[2]);
        assertTrue(cam.distanceTo(her.getEyePosition()) < cam.distanceTo(mc.player.getEyePosition()));
        assertNotNull(HeartTalkClient.lookPose());
        // a movement key ends the shot: the HUD comes back, the talk goes on
        mc.pressKey(GLFW.GLFW_KEY_W);
        // W is held for one tick, then released.
        host.tick();
        mc.releaseKey(GLFW.GLFW_KEY_W);
        host.tick();
        assertNull(HeartTalkClient.cameraShot(0f));
        assertNull(HeartTalkClient.lookPose());
        assertTrue(mc.lastGui.vanillaElements.contains(VanillaHudElements.HOTBAR));
        assertTrue(HeartTalkClient.talking());

        // list wheel on the arrow keys; "ask more" (Up) greys out once used
        int style = EndrinaSettings.wheelStyle();
        // Both values are read before the try so the finally block restores them even when an
        // assert fails.
        int keys = EndrinaSettings.wheelKeys();
        EndrinaSettings.setWheelStyle(1);
        EndrinaSettings.setWheelKeys(1);
        try {
            skipUntil(host, "\u2191");
            // rowAfter reads the reply drawn 18 px right of the up-arrow glyph.
            assertEquals(0xFF2EFF6A, rowAfter("\u2191").color());
            press(host, GLFW.GLFW_KEY_UP);
            assertNotNull(HeartTalkClient.cameraShot(0f), "a pick brings the shot back");
            skipUntil(host, "\u2191");
            // A used reply mixes each channel as 45% of the wheel colour 0x2EFF6A and 55% of 0x2A:
            // red round(20.7 + 23.1) = 44, green round(114.75 + 23.1) = 138, blue round(47.7 +
            // 23.1) = 71.
            int dim = 0xFF000000 | Math.round(0x2E * 0.45f + 0x2A * 0.55f) << 16
                    | Math.round(0xFF * 0.45f + 0x2A * 0.55f) << 8 | Math.round(0x6A * 0.45f + 0x2A * 0.55f);
            assertEquals(dim, text("\u2191").color());
            press(host, GLFW.GLFW_KEY_UP);
            assertNotNull(text("\u2191"), "a greyed reply can't be picked");
            // Down picks a reply that is still open, which leads to her closing line.
            press(host, GLFW.GLFW_KEY_DOWN);
            // her closing line, then the end message with the talk's trust (+2 then +3)
            skipUntil(host, "Endrina's trust +5");
            GuiGraphicsExtractor.Text end = text("Endrina's trust +5");
            // 72 px above the bottom, that is 168 on a 240 px high GUI.
            assertEquals(mc.lastGui.guiHeight() - 72, end.y());
            assertEquals(0xFF2EFF6A, end.color());
            assertFalse(HeartTalkClient.talking());
        } finally {
            EndrinaSettings.setWheelStyle(style);
            EndrinaSettings.setWheelKeys(keys);
        }

        // leaving the server drops a running talk and its shot
        host.type("/friendlyenderman talk test2");
        // test2 starts another talk so that disconnect has a running talk to drop.
        host.tick();
        assertTrue(HeartTalkClient.talking());
        mc.disconnect();
        assertFalse(HeartTalkClient.talking());
        assertNull(HeartTalkClient.cameraShot(0f));
        // The binding is global; unbinding it keeps later tests on the "Set the talk key" prompt.
        HeartTalkClient.TALK.setKey(InputConstants.UNKNOWN);
    }

    private static GuiGraphicsExtractor.Text rowAfter(String glyph) {
        GuiGraphicsExtractor.Text g = text(glyph);
        // The reply text has the same y as its arrow glyph and starts 18 px to the right of it.
        return texts().stream().filter(t -> t.y() == g.y() && t.x() == g.x() + 18).findFirst().orElseThrow();
    }

    private static void press(StandInServerMain host, int key) {
        // The key is held through one tick and then released for another, so it is seen both down
        // and up.
        Minecraft.getInstance().pressKey(key);
        host.tick();
        Minecraft.getInstance().releaseKey(key);
        host.tick();
    }

    /** Skips lines with the talk key until the text is drawn. */
    private static void skipUntil(StandInServerMain host, String text) {
        // At most 20 presses; if the text never appears, the assert below prints every drawn text.
        for (int i = 0; i < 20 && text(text) == null; i++) {
            press(host, GLFW.GLFW_KEY_G);
        }
        assertNotNull(text(text), texts().toString());
    }

    @Test
    void firstWordsSceneLocksTheKeysTurnsTheViewPlaysItsMusicAndReadsTheSceneWheel() {
        StandInServerMain host = StandInServerMain.boot();
        Minecraft mc = Minecraft.getInstance();
        host.player.setOnGround(true);
        // Lays a 13 by 13 stone floor at y 63, x and z from -6 to 6, under the standing player.
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                host.level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
            }
        }
        host.type("/friendlyenderman endrina spawn 40");
        // limit=1 gives the scene commands exactly one mod enderman.
        String target = "@e[type=friendlyenderman:enderman,limit=1]";
        // the music lead-in: the scene track plays on the client
        host.type("/friendlyenderman firstwords " + target + " music");
        host.tick();
        // Every playing sound is cast to SimpleSoundInstance, and the list must hold only the
        // scene track.
        List<Identifier> sounds = mc.getSoundManager().playing.stream()
                .map(s -> ((SimpleSoundInstance) s).getIdentifier()).toList();
        assertEquals(List.of(ModSounds.FIRST_WORDS_MUSIC.location()), sounds);
        host.tick();
        assertEquals(1, mc.getSoundManager().playing.size(), "started once for her");

        host.type("/friendlyenderman firstwords " + target);
        host.tick();
        assertTrue(FirstWordsScene.clientLocked);
        // the vanilla HUD is hidden during the scene
        assertFalse(mc.lastGui.vanillaElements.contains(VanillaHudElements.HOTBAR));
        assertFalse(mc.lastGui.vanillaElements.contains(VanillaHudElements.CHAT));
        // movement and action keys are let go, queued clicks dropped
        mc.pressKey(GLFW.GLFW_KEY_W);
        // W and Q are pressed while the scene is locked, and a single tick must release them.
        mc.pressKey(GLFW.GLFW_KEY_Q);
        host.tick();
        assertFalse(mc.options.keyUp.isDown());
        // consumeClick returning false shows that the queued drop click was discarded.
        assertFalse(mc.options.keyDrop.consumeClick());
        mc.releaseKey(GLFW.GLFW_KEY_W);
        mc.releaseKey(GLFW.GLFW_KEY_Q);
        // the view turns toward her, 30 % of the way each tick
        float herYaw = mc.player.getYRot();
        // The view is turned 90° away from her; 30% of 90 is 27, so one tick leaves it at herYaw +
        // 63.
        mc.player.setYRot(herYaw + 90f);
        host.tick();
        assertEquals(herYaw + 63f, mc.player.getYRot(), 0.5f);
        assertTrue(mc.player.getXRot() < 0f, "looks up at her face");

        // the scene wheel (mode 7): numpad 6 picks Right; the player's line (mode 8) shows word by word
        for (int i = 0; i < 600 && text("6") == null; i++) {
            // Waits up to 600 ticks for the wheel's key label "6".
            host.tick();
        }
        assertNotNull(text("6"), "scene wheel");
        // the Right reply's first line sits 10 px right of its icon, which is 16 px right of the centre
        String right = texts().stream().filter(t -> t.x() == mc.lastGui.guiWidth() / 2 + 26)
                .map(GuiGraphicsExtractor.Text::text).findFirst().orElseThrow();
        // Upper-casing leaves the text unchanged only if the reply is drawn in capitals.
        assertEquals(right.toUpperCase(), right, "capitals by default");
        mc.pressKey(GLFW.GLFW_KEY_KP_6);
        host.tick();
        mc.releaseKey(GLFW.GLFW_KEY_KP_6);
        host.tick();
        assertNull(text("6"));
        // substring(7) drops the seven-character "Steve: " prefix, leaving only the words shown so
        // far.
        GuiGraphicsExtractor.Text first = texts().stream().filter(t -> t.text().startsWith("Steve: ")).findFirst().orElseThrow();
        assertEquals(1, first.text().substring(7).split(" ").length);
        for (int i = 0; i < 5; i++) {
            host.tick();
        }
        // Five ticks later, two words are shown.
        GuiGraphicsExtractor.Text more = texts().stream().filter(t -> t.text().startsWith("Steve: ")).findFirst().orElseThrow();
        assertEquals(2, more.text().substring(7).split(" ").length);
        // The words shown so far, upper-cased, must be the start of the picked Right reply.
        assertTrue(right.startsWith(more.text().substring(7).toUpperCase()), right + " / " + more.text());
    }
}
