/*
 * Checks that the enderman body model poses its parts from what the entity is doing, and that the
 * animation preview screen poses its figure for each clip it lists. Each test boots a
 * StandInServerMain, drives it with typed commands and ticks, then reads a model back from the
 * client's last frame. For in-world bodies that is the submitted node list (body); for the preview
 * it is the GUI's first drawn skin (clip). Rotations are stored in radians and compared in degrees
 * through deg, and find reaches parts nested below the root.
 */
package net.quaneria.friendlyenderman.entity.client.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.server.StandInServerMain;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.block.Blocks;
import net.quaneria.friendlyenderman.client.AnimationScreen;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.network.BubblePayload;
import org.junit.jupiter.api.Test;

/** The poses FEndermanModel gives its model layers. */
class ModelsTest {
    /** The first part of this name anywhere under root, or null. */
    static ModelPart find(ModelPart root, String name) {
        // Looks at the root's direct children first, then at the children of every part
        // getAllParts returns, and gives back the first match in that order. A missing part yields
        // null, so a caller that reads .visible or xRot on it throws instead of failing an
        // assertion.
        if (root.hasChild(name)) {
            return root.getChild(name);
        }
        for (ModelPart child : root.getAllParts()) {
            if (child.hasChild(name)) {
                return child.getChild(name);
            }
        }
        return null;
    }

    /** The body model drawn in the last frame with this skin (each renderer has one per body). */
    private static FEndermanModel body(String skinPath) {
        // Keeps only nodes whose what is an FEndermanModel, whose order is 0 and whose texture
        // path ends with skinPath. The first of these in submit order wins, so when two bodies
        // share a skin the earlier one is returned.
        return Minecraft.getInstance().lastSubmits.nodes().stream()
                .filter(n -> n.what() instanceof FEndermanModel && n.order() == 0
                        && n.renderType().texture().getPath().endsWith(skinPath))
                .map(n -> (FEndermanModel) n.what()).findFirst().orElseThrow(() -> new AssertionError("no " + skinPath));
    }

    private static float deg(float rad) {
        // Multiplies by Mth.RAD_TO_DEG, so an xRot of about 0.611 reads as 35.
        return rad * Mth.RAD_TO_DEG;
    }

    @Test
    void posesFollowWhatTheEntityDoes() {
        StandInServerMain host = StandInServerMain.boot();
        host.type("/friendlyenderman summon female noai");
        // Takes the first FEnderman within 8 blocks of the player, which relies on the summon
        // placing her that close.
        FEnderman her = host.level.getEntitiesOfClass(FEnderman.class, host.player.getBoundingBox().inflate(8), e -> true).get(0);
        her.setPos(0.5, 64, 6.5);
        // One tick is needed so a frame exists before body reads lastSubmits.
        host.tick();
        FEndermanModel m = body("enderwoman.png");
        assertTrue(find(m.root(), "boobs").visible);

        // asleep: the standing doze (head 35 +- 2 degrees down)
        her.setAsleep(true);
        // 40 ticks let the doze pose settle before the head angle is read.
        for (int i = 0; i < 40; i++) {
            host.tick();
        }
        assertEquals(35f, deg(m.head.xRot), 2.01f);
        her.setAsleep(false);

        // a baby: no chest; a carried block is held out in one hand
        host.type("/friendlyenderman summon girl noai");
        // She is still in the world at this point, so isBabyEnderman picks out the girl.
        FEnderman girl = host.level.getEntitiesOfClass(FEnderman.class, host.player.getBoundingBox().inflate(8), FEnderman::isBabyEnderman).get(0);
        girl.setCarriedBlock(Blocks.EMERALD_ORE.defaultBlockState());
        // Both bodies use enderwoman.png and body takes the first, so she is discarded before the
        // next frame to leave only the girl's body to match.
        her.discard();
        host.tick();
        FEndermanModel g = body("enderwoman.png");
        assertFalse(find(g.root(), "boobs").visible);
        // The held block goes to whichever arm isFlowerInLeftHand names, at -0.8 radians (about
        // -45.8 degrees).
        assertEquals(-0.8f, (girl.isFlowerInLeftHand() ? g.leftArm : g.rightArm).xRot, 1e-6);
        // Removed so that the tied Endrina is the only enderwoman.png body in the next frame.
        girl.discard();

        // Endrina tied up in a boat: the tied sit (knees 142.5 degrees, forearms -120)
        host.type("/friendlyenderman endrina tied");
        host.tick();
        FEndermanModel t = body("enderwoman.png");
        assertEquals(142.5f, deg(find(t.root(), "ew_right_shin").xRot), 1e-3);
        assertEquals(-120f, deg(find(t.root(), "ew_left_forearm").xRot), 1e-3);

        // a vanilla enderman's line moves his mouth (talk from the bubble)
        host.type("/friendlyenderman summon nitwit noai");
        // The filter skips the FEnderman still in the world, which would otherwise also match
        // EnderMan.
        EnderMan nitwit = host.level.getEntitiesOfClass(EnderMan.class, host.player.getBoundingBox().inflate(8),
                e -> !(e instanceof FEnderman)).get(0);
        host.tick();
        FEndermanModel male = body("generated/nitwit_male.png");
        ModelPart head2 = find(male.root(), "head2");
        // This is head2's resting height before any line is spoken.
        float still = head2.y;
        // Sends the line "hm" for the nitwit's entity id, which is what moves the jaw part.
        BubblePayload.send(host.player, nitwit.getId(), "hm", false, 3, 40);
        for (int i = 0; i < 6; i++) {
            host.tick();
        }
        float drop = still - head2.y;
        // The jaw has to move by 1 to 3 units, with 1e-4 of slack at each end.
        assertTrue(drop >= 1f - 1e-4 && drop <= 3f + 1e-4, "jaw " + drop);
    }

    @Test
    void animationClipsPoseThePreviewFigure() {
        StandInServerMain host = StandInServerMain.boot();
        Minecraft mc = Minecraft.getInstance();
        // The scaled size is reset in finally together with the screen, so both are restored even
        // when an assertion fails.
        mc.getWindow().setGuiScaledSize(800, 600);
        try {
            mc.setScreen(new AnimationScreen(null));
            // One tick builds the screen's widgets before clip looks for a button.
            host.tick();
            ModelPart root = clip(host, "Sit");
            // For Sit, both legs point straight forward at -90 degrees.
            assertEquals(-90f, deg(root.getChild("right_leg").xRot), 1e-3);
            assertEquals(-90f, deg(root.getChild("left_leg").xRot), 1e-3);
            root = clip(host, "Sleep (standing)");
            assertEquals(35f, deg(root.getChild("head").xRot), 2.01f);
            root = clip(host, "Tied up");
            assertEquals(142.5f, deg(find(root, "ew_right_shin").xRot), 1e-3);
            // the eased poses the in-world figure can't show here: eat, petted, duck
            root = clip(host, "Eat");
            float forearm = deg(find(root, "ew_right_forearm").xRot);
            assertTrue(forearm < -140f && forearm > -160f, "eat forearm " + forearm);
            root = clip(host, "Petted");
            float tilt = root.getChild("head").zRot;
            // The tilt is in radians, above 0 and no more than 0.35 (about 20 degrees).
            assertTrue(tilt > 0f && tilt <= 0.35f + 1e-4, "petted tilt " + tilt);
            root = clip(host, "Duck");
            assertEquals(70f, deg(find(root, "ew_right_shin").xRot), 1f);
        } finally {
            mc.setScreen(null);
            mc.getWindow().setGuiScaledSize(427, 240);
        }
    }

    /** Scrolls the clip list to the clip, clicks it and returns the figure's posed model root. */
    private static ModelPart clip(StandInServerMain host, String label) {
        Minecraft mc = Minecraft.getInstance();
        // The wheel turns at the screen's bottom-left corner, first with -1 for up to 30 steps and
        // then with 1 for up to 30 steps. A label out of view on either side is found this way,
        // and each loop stops as soon as button sees it.
        for (int i = 0; i < 30 && button(label) == null; i++) {
            mc.screen.mouseScrolled(5, mc.screen.height - 5, 0, -1);
        }
        for (int i = 0; i < 30 && button(label) == null; i++) {
            mc.screen.mouseScrolled(5, mc.screen.height - 5, 0, 1);
        }
        AbstractWidget b = button(label);
        assertNotNull(b, label);
        // Presses and then releases button 0 at 2 pixels inside the widget's top-left corner.
        mc.screen.mouseClicked(new MouseButtonEvent(b.getX() + 2, b.getY() + 2, 0), false);
        mc.screen.mouseReleased(new MouseButtonEvent(b.getX() + 2, b.getY() + 2, 0));
        // 30 ticks give the clip time to pose the figure before it is read.
        for (int i = 0; i < 30; i++) {
            host.tick();
        }
        // the clip playing is named over the figure
        assertTrue(mc.lastGui.texts.stream().anyMatch(t -> t.text().endsWith(": " + label)), mc.lastGui.texts.toString());
        // Endrina is drawn as one skin: her body, hair, ropes and boat under one root
        GuiGraphicsExtractor.Skin skin = mc.lastGui.skins.get(0);
        // Walks root, then "friendlyenderman", then "body"; getChild fails if either part is
        // missing.
        return skin.model().root().getChild("friendlyenderman").getChild("body");
    }

    /**
     * Matches the whole message text exactly, and returns null when no current child carries it.
     */
    private static AbstractWidget button(String label) {
        return Minecraft.getInstance().screen.children().stream()
                .filter(w -> w.getMessage().getString().equals(label)).findFirst().orElse(null);
    }
}
