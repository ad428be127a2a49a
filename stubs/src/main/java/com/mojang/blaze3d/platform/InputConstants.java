// Stand-in for blaze3d's com.mojang.blaze3d.platform.InputConstants: key kinds, keys, and whether a
// key is held in a window.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    private InputConstants() {
    }

    /**
     * Reads the stub Window's keysDown set, where the real method asks GLFW.
     */
    public static boolean isKeyDown(Window window, int key) {
        return window.keysDown.contains(key);
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }

    public record Key(Type type, int value) {
        public int getValue() {
            return value;
        }

        public String getName() {
            return type == Type.MOUSE ? "key.mouse." + (value + 1) : "key.keyboard." + value;
        }
    }
}
