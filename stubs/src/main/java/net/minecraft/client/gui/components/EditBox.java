// Stand-in for the game's net.minecraft.client.gui.components.EditBox: a text field with a length
// limit and a hint; each change of its value goes to the responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private @Nullable Component hint;
    private @Nullable Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange(value);
        }
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    /** Typing: the text goes at the end, cut to the length limit. */
    public void insertText(String text) {
        // Adds the text after the whole current value and keeps no cursor or selection, unlike the
        // game's EditBox, which inserts at the cursor and replaces any selected text.
        String next = value + text;
        setValue(next.length() > maxLength ? next.substring(0, maxLength) : next);
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    private void onValueChange(String text) {
        if (responder != null) {
            responder.accept(text);
        }
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        if (value.isEmpty() && hint != null) {
            graphics.text(font, hint.getString(), getX() + 4, getY() + (height - 8) / 2, 0xFF808080, true);
        } else {
            graphics.text(font, value, getX() + 4, getY() + (height - 8) / 2, 0xFFE0E0E0, true);
        }
    }
}
