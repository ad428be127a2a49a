/*
 * Lets the player pick their pronouns and saves each change straight into EndrinaSettings as it
 * happens, so nothing is lost if the screen is left early. Leaving by Done or by closing the
 * screen sends the current settings to the server and returns to the parent screen.
 */
package net.quaneria.friendlyenderman.client;

import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.Pronouns;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Standalone screen: a preset cycle button plus custom subject/object boxes with "like" hints.
 * Cycling the preset clears the boxes.
 */
@Environment(EnvType.CLIENT)
public class PronounsScreen extends Screen {
    private final @Nullable Screen parent;
    private Button preset;
    private EditBox subject;
    private EditBox object;
    /**
     * Set while the preset button clears the boxes in code, so typed() ignores those changes.
     */
    private boolean filling;

    public PronounsScreen(@Nullable Screen parent) {
        super(Component.literal("Your Preferred Pronouns"));
        this.parent = parent;
    }

    /**
     * Custom pronouns get a label built from the stored subject and object; any other value is
     * used as an index into Pronouns.LABELS.
     */
    public static String current() {
        return EndrinaSettings.pronouns() == Pronouns.CUSTOM
                ? new Pronouns.Spec(Pronouns.CUSTOM, EndrinaSettings.customSubject(),
                        EndrinaSettings.customObject()).label()
                : Pronouns.LABELS[EndrinaSettings.pronouns()];
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        // Keeps the title at least 20 pixels from the top: a height of 200 gives 20, a height of
        // 300 gives 70.
        int top = Math.max(20, this.height / 2 - 80);

        this.addRenderableWidget(new StringWidget(
                cx - 150, top, 300, 9, title.copy().withStyle(ChatFormatting.GOLD), font));

        preset = Button.builder(Component.literal(current()), b -> {
            // Custom (3) goes back to the first preset; presets cycle among themselves.
            int next = EndrinaSettings.pronouns() == Pronouns.CUSTOM
                    ? 0 : (EndrinaSettings.pronouns() + 1) % 3;
            filling = true;
            subject.setValue("");
            object.setValue("");
            filling = false;
            // Stored custom words are cleared first, so they don't carry over into the new preset.
            EndrinaSettings.setCustom("", "");
            EndrinaSettings.setPronouns(next);
            b.setMessage(Component.literal(current()));
        }).bounds(cx - 100, top + 16, 200, 20).build();
        this.addRenderableWidget(preset);

        int y = top + 54;
        this.addRenderableWidget(new StringWidget(
                cx - 150, y, 300, 9, Component.literal("Custom Pronouns").withStyle(ChatFormatting.GOLD), font));
        this.addRenderableWidget(new StringWidget(
                cx - 140, y + 16, 120, 9, Component.literal("Like: he, she, they")
                .withStyle(ChatFormatting.GRAY), font));
        this.addRenderableWidget(new StringWidget(
                cx + 20, y + 16, 120, 9, Component.literal("Like: him, her, them")
                .withStyle(ChatFormatting.GRAY), font));
        subject = new EditBox(font, cx - 140, y + 28, 120, 20, Component.literal("Subject"));
        object = new EditBox(font, cx + 20, y + 28, 120, 20, Component.literal("Object"));
        // Both boxes accept at most 12 characters.
        for (EditBox box : new EditBox[] {subject, object}) {
            box.setMaxLength(12);
            box.setHint(Component.literal("...").withStyle(ChatFormatting.DARK_GRAY));
        }
        // The boxes are filled before their responders are attached, so loading the saved values
        // doesn't call typed().
        subject.setValue(EndrinaSettings.customSubject());
        object.setValue(EndrinaSettings.customObject());
        subject.setResponder(s -> typed());
        object.setResponder(s -> typed());
        this.addRenderableWidget(subject);
        this.addRenderableWidget(new StringWidget(
                cx - 10, y + 34, 20, 9, Component.literal("/"), font));
        this.addRenderableWidget(object);
        this.addRenderableWidget(new StringWidget(
                cx - 150, y + 56, 300, 9, Component.literal(
                "Also used: their = object + s, -self = object + self")
                .withStyle(ChatFormatting.DARK_GRAY), font));

        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"),
                        b -> onClose())
                .bounds(cx - 100, this.height - 28, 200, 20).build());
    }

    private void typed() {
        if (filling) return;
        // Runs on every keystroke, storing the cleaned words and refreshing the preset button's
        // label to match.
        EndrinaSettings.setCustom(Pronouns.clean(subject.getValue()), Pronouns.clean(object.getValue()));
        preset.setMessage(Component.literal(current()));
    }

    @Override
    public void onClose() {
        // Sends before switching screens, so the server gets the final settings even if nothing
        // was typed.
        PronounsClient.send();
        this.minecraft.setScreen(parent);
    }
}
