// Stand-in for blaze3d's com.mojang.blaze3d.platform.Window: the GUI-scaled size and the keys held
// down (the host presses and releases them).
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class Window {
    /**
     * Starts at a fixed 427 by 240; the real window computes this from the framebuffer size and
     * the GUI scale.
     */
    private int guiScaledWidth = 427;
    private int guiScaledHeight = 240;
    /** GLFW key codes currently held down. */
    public final Set<Integer> keysDown = new HashSet<>();

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    public void setGuiScaledSize(int width, int height) {
        this.guiScaledWidth = width;
        this.guiScaledHeight = height;
    }
}
