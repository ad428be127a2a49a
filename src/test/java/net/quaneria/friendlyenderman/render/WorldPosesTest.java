/*
 * Checks the poses that one enderwoman shows in the world by reading the model the last frame
 * drew. Each step sets a pose with the mod's pose command, ticks so the client can ease toward it,
 * then reads joint angles from the body model found among the submitted draws. Angles are compared
 * in degrees from each part's xRot, and blush is checked through the texture list from
 * RendererTest.
 */
package net.quaneria.friendlyenderman.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.BlockPos;
import net.minecraft.server.StandInServerMain;
import net.minecraft.util.Mth;
import net.quaneria.friendlyenderman.entity.client.model.FEndermanModel;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import org.junit.jupiter.api.Test;

/** The poses the client eases from synched data (test poses, sit, lean, duck, blush, bed) on an enderwoman in the world. */
class WorldPosesTest {
    /**
     * The selector matches every friendlyenderman:enderman; this test summons only one.
     */
    private static final String HER = "@e[type=friendlyenderman:enderman]";

    /** Her body model as the last frame drew it. */
    private static FEndermanModel body() {
        // Her body is the order-0 node whose texture ends in enderwoman.png; orElseThrow fails if
        // she was not drawn in that frame.
        return Minecraft.getInstance().lastSubmits.nodes().stream()
                .filter(n -> n.what() instanceof FEndermanModel && n.order() == 0
                        && n.renderType().texture().getPath().endsWith("enderwoman.png"))
                .map(n -> (FEndermanModel) n.what()).findFirst().orElseThrow();
    }

    private static ModelPart part(String name) {
        // Searches every part for a child of that name, so a nested part such as ew_right_shin is
        // found whatever its parent is.
        return body().root().getAllParts().stream().filter(p -> p.hasChild(name)).map(p -> p.getChild(name))
                .findFirst().orElseThrow();
    }

    private static float deg(ModelPart part) {
        // xRot is in radians, so π/2 comes out as about 90.
        return part.xRot * Mth.RAD_TO_DEG;
    }

    private static void pose(StandInServerMain host, String pose, int ticks) {
        // After the command, the host ticks the given number of times so eased poses can settle.
        host.type("/friendlyenderman pose " + HER + " " + pose);
        for (int i = 0; i < ticks; i++) {
            host.tick();
        }
    }

    @Test
    void testPosesAndEasedPosesShowOnHerInTheWorld() {
        StandInServerMain host = StandInServerMain.boot();
        host.type("/friendlyenderman summon female noai");
        FEnderman her = host.level.getEntitiesOfClass(FEnderman.class, host.player.getBoundingBox().inflate(8), e -> true).get(0);
        her.setPos(0.5, 64, 6.5);
        host.tick();
        // Standing, her body has no forward tilt.
        assertEquals(0f, deg(body().body), 1e-3);

        // sit: thighs forward
        pose(host, "sit", 1);
        // Sit shows in full after a single tick, with no easing.
        assertEquals(-90f, deg(body().rightLeg), 1e-3);
        // lean: eased over a few ticks to the full 40 degrees at the hip
        pose(host, "lean", 1);
        // Read after only one tick of lean, while the pose is still easing.
        float early = deg(body().body);
        pose(host, "lean", 10);
        // One tick in, the angle lies strictly between 1 and 39 degrees; ten more ticks bring it
        // to 40.
        assertTrue(early > 1f && early < 39f, "easing " + early);
        assertEquals(40f, deg(body().body), 1e-2);
        // duck: the knees bend to 70 degrees
        pose(host, "duck", 10);
        assertEquals(70f, deg(part("ew_right_shin")), 1e-2);
        // blush: the blush layer is drawn over her face
        pose(host, "blush", 15);
        assertTrue(RendererTest.textures(her).stream().anyMatch(t -> t.getPath().contains("enderwoman_blush_")),
                RendererTest.textures(her).toString());
        // asleep in a bed: head back 10 degrees, knees 80
        pose(host, "none", 20);
        her.setAsleep(true);
        // Starts sleeping at (0, 64, 6), the block under her spot at z 6.5.
        her.startSleeping(new BlockPos(0, 64, 6));
        host.tick();
        assertEquals(-10f, deg(body().head), 1e-3);
        assertEquals(80f, deg(part("ew_right_shin")), 1e-3);
    }
}
