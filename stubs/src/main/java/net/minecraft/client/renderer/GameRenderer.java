// Stand-in for the game's net.minecraft.client.renderer.GameRenderer: the main camera, and the entity
// under the crosshair (within reach of the player's eyes), picked each frame.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GameRenderer {
    private static final double ENTITY_REACH = 3.0;
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /**
     * The game's pick also hits blocks, which hide entities behind them, and takes its reach from
     * the player's attribute. This stub tests entity boxes only, out to a fixed 3 blocks, and
     * skips spectators but not unpickable entities.
     */
    public void pick(float partialTicks) {
        minecraft.crosshairPickEntity = null;
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        Vec3 eye = minecraft.player.getEyePosition(partialTicks);
        Vec3 look = Vec3.directionFromRotation(minecraft.player.getXRot(), minecraft.player.getYRot());
        double best = ENTITY_REACH;
        for (Entity e : minecraft.level.getAllEntities()) {
            if (e == minecraft.player || e.isSpectator()) {
                continue;
            }
            double t = hit(e.getBoundingBox(), eye, look);
            if (t >= 0 && t <= best) {
                best = t;
                minecraft.crosshairPickEntity = e;
            }
        }
    }

    /** Distance along the ray to the box, or -1 when it misses. */
    private static double hit(AABB box, Vec3 from, Vec3 dir) {
        double near = 0.0;
        double far = Double.MAX_VALUE;
        double[][] axes = {{from.x, dir.x, box.minX, box.maxX}, {from.y, dir.y, box.minY, box.maxY},
                {from.z, dir.z, box.minZ, box.maxZ}};
        for (double[] a : axes) {
            if (Math.abs(a[1]) < 1.0E-9) {
                if (a[0] < a[2] || a[0] > a[3]) {
                    return -1;
                }
            } else {
                double t1 = (a[2] - a[0]) / a[1];
                double t2 = (a[3] - a[0]) / a[1];
                near = Math.max(near, Math.min(t1, t2));
                far = Math.min(far, Math.max(t1, t2));
            }
        }
        return near <= far ? near : -1;
    }
}
