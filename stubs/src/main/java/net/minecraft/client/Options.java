// Stand-in for the game's net.minecraft.client.Options: the HUD-hidden flag (F1) and the movement
// and action controls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public class Options {
    private static final KeyMapping.Category MOVEMENT = new KeyMapping.Category(Identifier.withDefaultNamespace("movement"));
    private static final KeyMapping.Category GAMEPLAY = new KeyMapping.Category(Identifier.withDefaultNamespace("gameplay"));
    private static final KeyMapping.Category INVENTORY = new KeyMapping.Category(Identifier.withDefaultNamespace("inventory"));
    public boolean hideGui;
    /**
     * The keys keep these defaults here; the game's Options reads the player's rebound keys from
     * the options file.
     */
    public final KeyMapping keyUp = key("key.forward", GLFW.GLFW_KEY_W, MOVEMENT);
    public final KeyMapping keyLeft = key("key.left", GLFW.GLFW_KEY_A, MOVEMENT);
    public final KeyMapping keyDown = key("key.back", GLFW.GLFW_KEY_S, MOVEMENT);
    public final KeyMapping keyRight = key("key.right", GLFW.GLFW_KEY_D, MOVEMENT);
    public final KeyMapping keyJump = key("key.jump", GLFW.GLFW_KEY_SPACE, MOVEMENT);
    public final KeyMapping keyShift = key("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, MOVEMENT);
    public final KeyMapping keySprint = key("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, MOVEMENT);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GAMEPLAY);
    public final KeyMapping keyDrop = key("key.drop", GLFW.GLFW_KEY_Q, INVENTORY);
    public final KeyMapping keySwapOffhand = key("key.swapOffhand", GLFW.GLFW_KEY_F, INVENTORY);

    private static KeyMapping key(String name, int key, KeyMapping.Category category) {
        return new KeyMapping(name, InputConstants.Type.KEYSYM, key, category);
    }
}
