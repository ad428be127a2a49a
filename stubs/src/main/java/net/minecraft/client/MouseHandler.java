// Stand-in for the game's net.minecraft.client.MouseHandler: the cursor position; with no screen open,
// mouse movement piles up and turns the player once a frame (turnPlayer).
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;

public class MouseHandler {
    /**
     * Fixed at the rate the game gives at its default mouse sensitivity; the game scales the turn
     * by the sensitivity option, so changing that option has no effect here.
     */
    private static final double DEGREES_PER_PIXEL = 0.15;
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private double accumulatedDX;
    private double accumulatedDY;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void onMove(double x, double y) {
        if (minecraft.screen == null) {
            accumulatedDX += x - xpos;
            accumulatedDY += y - ypos;
        }
        xpos = x;
        ypos = y;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    /** Once a frame: applies the movement since the last frame, then forgets it. */
    public void handleAccumulatedMovement(double movementTime) {
        turnPlayer(movementTime);
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
    }

    private void turnPlayer(double movementTime) {
        LocalPlayer player = minecraft.player;
        if (player == null || (accumulatedDX == 0.0 && accumulatedDY == 0.0)) {
            return;
        }
        player.setYRot(player.getYRot() + (float) (accumulatedDX * DEGREES_PER_PIXEL));
        player.setXRot(Math.clamp(player.getXRot() + (float) (accumulatedDY * DEGREES_PER_PIXEL), -90.0F, 90.0F));
        player.setYHeadRot(player.getYRot());
    }
}
