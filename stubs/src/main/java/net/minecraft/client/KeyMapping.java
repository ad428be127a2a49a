// Stand-in for the game's net.minecraft.client.KeyMapping: a named control bound to a key; it is
// held while its key is down and counts each press until consumed.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    /**
     * The name and category are not kept here; the game registers each mapping under its name.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.key = new InputConstants.Key(type, keyCode);
        ALL.add(this);
    }

    /** A press of the key: every mapping bound to it counts one click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(key)) {
                mapping.clickCount++;
            }
        }
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(key)) {
                mapping.setDown(down);
            }
        }
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public Component getTranslatedKeyMessage() {
        int value = key.getValue();
        if (key.type() == InputConstants.Type.KEYSYM && value > 32 && value < 97) {
            return Component.literal(String.valueOf((char) value));
        }
        return Component.translatable(key.getName());
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
