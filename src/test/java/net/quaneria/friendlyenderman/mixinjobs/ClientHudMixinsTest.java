package net.quaneria.friendlyenderman.mixinjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.server.StandInServerMain;
import net.minecraft.world.level.block.Blocks;
import net.quaneria.friendlyenderman.client.HeartTalkClient;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.custom.FirstWordsScene;
import net.quaneria.friendlyenderman.network.BubblePayload;
import org.junit.jupiter.api.Test;

/** The client's mixins: bubbles, captions and the talk with the HUD hidden; the talk's camera, head and mouse. */
class ClientHudMixinsTest {
    private static boolean drawn(String text) {
        return Minecraft.getInstance().lastGui.texts.stream().anyMatch(t -> t.text().equals(text));
    }

    private static FEnderman endy(StandInServerMain host) {
        return host.level.getEntitiesOfClass(FEnderman.class, host.player.getBoundingBox().inflate(16),
                e -> e.isOwnedBy(host.player)).getFirst();
    }

    /** The mouse moves 200 pixels right and one frame is drawn; how far the player turned. */
    private static float turnedByMouse() {
        Minecraft mc = Minecraft.getInstance();
        float before = mc.player.getYRot();
        mc.mouseHandler.onMove(mc.mouseHandler.xpos() + 200, mc.mouseHandler.ypos());
        mc.runFrame(1.0F);
        return mc.player.getYRot() - before;
    }

    @Test
    void withTheHudHiddenBubblesCaptionsAndTheTalkStillShow() {
        StandInServerMain host = StandInServerMain.boot();
        Minecraft mc = Minecraft.getInstance();
        mc.options.hideGui = true;
        try {
            // a wild one's bubble in front of the player
            host.type("/friendlyenderman summon male noai");
            FEnderman male = host.level.getEntitiesOfClass(FEnderman.class, host.player.getBoundingBox().inflate(8),
                    e -> true).getFirst();
            male.setPos(0.5, 64, 8.5);
            BubblePayload.send(host.player, male.getId(), "hello there", false, 0, 40);
            host.tick();
            assertTrue(drawn("hello there"), mc.lastGui.texts.toString());
            male.discard();

            host.type("/friendlyenderman endrina spawn 40");
            FEnderman her = endy(host);
            // none of the HUD's own elements, but her caption
            host.type("/friendlyenderman say @e[type=friendlyenderman:enderman] afk");
            host.tick();
            assertTrue(mc.lastGui.vanillaElements.isEmpty());
            String said = her.getSubtitle().getString();
            assertTrue(drawn("Endrina: " + said), mc.lastGui.texts.toString());

            // a heart talk ("Home"): her first line
            host.type("/friendlyenderman talk test2");
            host.tick();
            host.tick();
            assertTrue(HeartTalkClient.talking());
            assertTrue(drawn("Endrina: Do you ever miss home?"), mc.lastGui.texts.toString());

            // the HUD shown again: nothing is drawn twice
            mc.options.hideGui = false;
            host.tick();
            assertEquals(1, mc.lastGui.texts.stream().filter(t -> t.text().equals("Endrina: Do you ever miss home?")).count());
        } finally {
            mc.options.hideGui = false;
        }
    }

    @Test
    void aHeartTalkFramesTheShotPosesThePlayerAndHoldsTheMouse() {
        StandInServerMain host = StandInServerMain.boot();
        Minecraft mc = Minecraft.getInstance();
        host.type("/friendlyenderman endrina spawn 40");
        host.tick();
        // before the talk: first person, the player not drawn, the mouse turns him
        Camera camera = mc.gameRenderer.getMainCamera();
        assertFalse(camera.isDetached());
        assertEquals(30.0F, turnedByMouse(), 1e-3);

        host.type("/friendlyenderman talk test2");
        host.tick();
        host.tick();
        assertTrue(HeartTalkClient.cinematic());
        // the camera takes the talk's shot
        double[] shot = HeartTalkClient.cameraShot(1.0F);
        assertNotNull(shot);
        assertTrue(camera.isDetached());
        assertEquals(shot[0], camera.position().x, 1e-9);
        assertEquals(shot[1], camera.position().y, 1e-9);
        assertEquals(shot[2], camera.position().z, 1e-9);
        assertEquals((float) shot[3], camera.getYRot(), 1e-4);
        assertEquals((float) shot[4], camera.getXRot(), 1e-4);

        // the player, now in the shot, is drawn looking at her
        float[] look = HeartTalkClient.lookPose();
        assertNotNull(look);
        List<AvatarRenderState> me = mc.lastSubmits.nodes().stream().map(SubmitNodeCollector.Node::state)
                .filter(s -> s instanceof AvatarRenderState).map(s -> (AvatarRenderState) s).distinct().toList();
        assertEquals(1, me.size());
        assertEquals(look[0], me.getFirst().bodyRot, 1e-4);
        assertEquals(0.0F, me.getFirst().yRot);
        assertEquals(look[1] + HeartTalkClient.headNod(1.0F), me.getFirst().xRot, 1e-4);

        // the mouse can't turn him away
        assertEquals(0.0F, turnedByMouse());
    }

    @Test
    void theFirstWordsSceneHoldsTheMouse() {
        StandInServerMain host = StandInServerMain.boot();
        host.player.setOnGround(true);
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                host.level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
            }
        }
        host.type("/friendlyenderman endrina spawn 40");
        host.type("/friendlyenderman firstwords @e[type=friendlyenderman:enderman,limit=1]");
        host.tick();
        assertTrue(FirstWordsScene.clientLocked);
        assertEquals(0.0F, turnedByMouse());
    }
}
