/*
 * Opens the mod's screens on a booted host and drives their widgets with mouse events. It checks
 * EndrinaSettings, the saved friendlyenderman.json and the pronouns the server holds for the
 * player. boot gives each test a fresh host and an 800x600 scaled window, and close clears the
 * screen and puts the window back to 427x240. Widgets are found by their message, or by the drawn
 * y of a row label in the last frame, so every lookup needs a tick after the screen changes, and
 * click supplies one.
 */
package net.quaneria.friendlyenderman.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.StandInLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.server.StandInServerMain;
import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.Pronouns;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The settings screen Mod Menu opens, its tabs, preview and resets; the Animations and pronouns screens. */
class ScreensTest {
    /**
     * Replaced by boot before every test.
     */
    private StandInServerMain host;
    /**
     * The same Minecraft instance serves every test; only its screen and window size are reset
     * between them.
     */
    private final Minecraft mc = Minecraft.getInstance();

    @BeforeEach
    void boot() {
        host = StandInServerMain.boot();
        // a roomy window, so every row of a tab fits
        mc.getWindow().setGuiScaledSize(800, 600);
    }

    @AfterEach
    void close() {
        // Clearing the screen keeps a screen left open by a failing test out of the next test.
        mc.setScreen(null);
        mc.getWindow().setGuiScaledSize(427, 240);
    }

    /** Opens the settings as Mod Menu does: the "modmenu" entry point's screen factory. */
    private Screen openSettings() {
        // The first "modmenu" entry point, cast to ModMenuApi; create(null) opens the screen with
        // no parent.
        ModMenuApi api = (ModMenuApi) StandInLoader.entryPoints("modmenu").get(0);
        mc.setScreen(api.getModConfigScreenFactory().create(null));
        // The tick draws a first frame, so row labels exist in lastGui for onRow.
        host.tick();
        return mc.screen;
    }

    private AbstractWidget widget(String message) {
        // Only visible widgets match, so widgets of hidden tabs with the same message are skipped;
        // the error lists every child's message.
        return mc.screen.children().stream().filter(w -> w.visible && w.getMessage().getString().equals(message))
                .findFirst().orElseThrow(() -> new AssertionError("no widget " + message + " in "
                        + mc.screen.children().stream().map(w -> w.getMessage().getString()).toList()));
    }

    /** The widget on the row whose label is drawn as this text. */
    private <T extends AbstractWidget> T onRow(String label, Class<T> type, String message) {
        // Finds the label's drawn y and returns a visible widget of the given type whose top is 5
        // px above it, within 1 px; a null message accepts any widget on that row.
        GuiGraphicsExtractor.Text t = mc.lastGui.texts.stream().filter(x -> x.text().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no row " + label));
        return mc.screen.children().stream().filter(w -> type.isInstance(w) && w.visible && Math.abs(w.getY() - (t.y() - 5)) < 1
                        && (message == null || w.getMessage().getString().equals(message)))
                .map(type::cast).findFirst().orElseThrow(() -> new AssertionError("nothing on row " + label));
    }

    private void click(AbstractWidget w) {
        // Clicks at the widget's centre. The release is skipped if the click closed the screen, as
        // Done does, and the tick then redraws.
        mc.screen.mouseClicked(new MouseButtonEvent(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0), false);
        if (mc.screen != null) {
            mc.screen.mouseReleased(new MouseButtonEvent(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0));
        }
        host.tick();
    }

    private static JsonObject savedFile() throws Exception {
        // Reads the file from disk, so checks see what was actually written, not just the values
        // in memory.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("friendlyenderman.json");
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void settingsFromModMenuSaveEachControl() throws Exception {
        Screen screen = openSettings();
        assertInstanceOf(EndrinaConfigScreen.class, screen);
        assertTrue(mc.lastGui.texts.stream().anyMatch(t -> t.text().equals("Friendly Enderman") && t.y() == 10));
        click(widget("Endrina"));
        // a choice row: saved at once
        click(onRow("Chattiness", AbstractWidget.class, "Chatty"));
        // "Chatty" is stored as 3, in memory and in the file, without pressing Done.
        assertEquals(3, EndrinaSettings.chattiness());
        assertEquals(3, savedFile().get("chattiness").getAsInt());
        // a toggle flips and shows its state
        boolean captions = EndrinaSettings.subtitles();
        AbstractWidget toggle = onRow("Captions (what she says)", AbstractWidget.class, null);
        click(toggle);
        assertEquals(!captions, EndrinaSettings.subtitles());
        // The label shows the new state, so it is the opposite of the value read before the click.
        assertEquals(captions ? "OFF" : "ON", toggle.getMessage().getString());
        // the minutes box keeps only 1..120
        EditBox minutes = onRow("Ender course every (minutes)", EditBox.class, null);
        minutes.setValue("");
        // Each insert is checked against 1..120: 30 is stored, while 500 leaves the value at 30.
        minutes.insertText("30");
        assertEquals(30, EndrinaSettings.courseMinutes());
        minutes.setValue("");
        minutes.insertText("500");
        assertEquals(30, EndrinaSettings.courseMinutes());
        // the wheel colour: a slider changes one byte, "Green" puts it back; the sample shows it
        AbstractSliderButton red = onRow("  Red", AbstractSliderButton.class, null);
        // A click 2 px from the slider's left end sets red to 0 and leaves the other bytes, so
        // 0x2EFF6A becomes 0x00FF6A.
        red.mouseClicked(new MouseButtonEvent(red.getX() + 2, red.getY() + 5, 0), false);
        assertEquals(0x00FF6A, EndrinaSettings.wheelColor() & 0xFFFFFF);
        host.tick();
        // After a tick, the sample reply in the preview is drawn in the new colour with full
        // alpha.
        assertTrue(mc.lastGui.texts.stream().anyMatch(t -> t.text().equals("TELL ME MORE.") && t.color() == 0xFF00FF6A),
                mc.lastGui.texts.toString());
        click(onRow("Wheel colour", AbstractWidget.class, "Green"));
        assertEquals(0x2EFF6A, EndrinaSettings.wheelColor());

        // Wild enderers: the bubble size
        click(widget("Wild enderers"));
        click(onRow("Speech bubbles", AbstractWidget.class, "Big"));
        assertEquals(2, EndrinaSettings.bubbleSize());
        // Other: the version from the mod's container and the credits
        click(widget("Other"));
        assertTrue(mc.lastGui.texts.stream().anyMatch(t -> t.text().contains("Friendly Enderman 1.0.0")), mc.lastGui.texts.toString());
        click(onRow("Your hits can't hurt them", AbstractWidget.class, null));
        // Compares the file with memory instead of a fixed value, because the toggle's starting
        // state depends on earlier tests.
        assertTrue(savedFile().get("protectTamed").getAsBoolean() == EndrinaSettings.protectTamed());

        // You: the name box and the pronoun preset, which the server hears at once
        click(widget("You"));
        EditBox name = onRow("What they call you", EditBox.class, null);
        name.setValue("");
        // Padded with spaces; the name the server ends up with is the trimmed "Sunny".
        name.insertText("  Sunny  ");
        AbstractWidget preset = onRow("How enderers talk about you", AbstractWidget.class, null);
        int before = EndrinaSettings.pronouns();
        click(preset);
        // The preset cycles 0, 1, 2, 0, and from custom (3) it goes to 0; for example, before 2
        // gives (2 + 1) % 3 = 0.
        int now = before == 3 ? 0 : (before + 1) % 3;
        assertEquals(now, EndrinaSettings.pronouns());
        host.tick();
        // After a tick the server's Pronouns for the player already has the new kind, so the
        // choice was sent without Done.
        assertEquals(now, Pronouns.of(host.player).kind());
        // custom forms: both boxes filled select custom pronouns
        EditBox subject = mc.screen.children().stream().filter(w -> w instanceof EditBox b && b.getMessage().getString().equals("Subject"))
                .map(EditBox.class::cast).findFirst().orElseThrow();
        EditBox object = mc.screen.children().stream().filter(w -> w instanceof EditBox b && b.getMessage().getString().equals("Object"))
                .map(EditBox.class::cast).findFirst().orElseThrow();
        subject.insertText("Xe");
        object.insertText("xem");
        // Once both boxes hold text, the preset becomes 3.
        assertEquals(3, EndrinaSettings.pronouns());
        // Done saves, sends and goes back
        click(widget("gui.done"));
        assertNull(mc.screen);
        host.tick();
        // Sent as kind|subject|object with the forms lower-cased, so "Xe" arrives as "xe".
        assertEquals("3|xe|xem", Pronouns.of(host.player).encode());
        assertEquals("Sunny", Pronouns.name(host.player));
        assertEquals("xe", savedFile().get("customSubject").getAsString());
        // resetAll keeps these changes out of later tests.
        EndrinaSettings.resetAll();
    }

    @Test
    void previewFigureAndTheTwoResets() throws Exception {
        openSettings();
        click(widget("Endrina"));
        // Endrina in the preview (a texture baked at run time), with the tab's action
        GuiGraphicsExtractor.Skin figure = mc.lastGui.skins.get(0);
        assertTrue(figure.texture().getPath().startsWith("generated/preview/"), figure.texture().toString());
        assertTrue(mc.screen.children().stream().anyMatch(w -> w.getMessage().getString().equals("Stand")));
        // ">" moves to the next action; the two "<" clicks from Walk pass Stand and wrap to the
        // last entry of PreviewFigure.ACTIONS.
        click(widget(">"));
        assertTrue(mc.screen.children().stream().anyMatch(w -> w.getMessage().getString().equals("Walk")));
        click(widget("<"));
        click(widget("<"));
        assertTrue(mc.screen.children().stream().anyMatch(w -> w.getMessage().getString().equals(PreviewFigure.ACTIONS[PreviewFigure.ACTIONS.length - 1])));

        // Reset this tab: the first click asks, and the question lapses after 60 ticks
        click(onRow("Chattiness", AbstractWidget.class, "Off"));
        // Set to Off (0) first, so the reset has something to change.
        assertEquals(0, EndrinaSettings.chattiness());
        AbstractWidget reset = widget("Reset this tab");
        click(reset);
        // The first click only arms the reset: the label asks for a second click and the value
        // stays 0.
        assertEquals("Sure? Click again", reset.getMessage().getString());
        assertEquals(0, EndrinaSettings.chattiness());
        for (int i = 0; i < 60; i++) {
            host.tick();
        }
        // After 60 ticks the question has lapsed, so the reset takes two new clicks: one to arm it
        // and one to confirm.
        assertEquals("Reset this tab", reset.getMessage().getString());
        click(reset);
        click(widget("Sure? Click again"));
        // Resetting the tab restores chattiness 2 and saves it.
        assertEquals(2, EndrinaSettings.chattiness());
        assertEquals(2, savedFile().get("chattiness").getAsInt());

        // Hard reset asks on a confirm screen; Cancel keeps, "Reset all" resets every tab
        EndrinaSettings.setBubbleSize(0);
        // Both values are moved away from their reset values (bubble size 1, chattiness 2) so each
        // reset shows.
        EndrinaSettings.setChattiness(1);
        Screen settings = mc.screen;
        // The three leading spaces are part of the button's message.
        click(widget("   Hard reset"));
        assertInstanceOf(ConfirmScreen.class, mc.screen);
        click(widget("gui.cancel"));
        assertEquals(settings, mc.screen);
        assertEquals(0, EndrinaSettings.bubbleSize());
        click(widget("   Hard reset"));
        click(widget("Reset all"));
        // "Reset all" returns to the same settings screen instance it was opened from.
        assertEquals(settings, mc.screen);
        assertEquals(1, EndrinaSettings.bubbleSize());
        assertEquals(2, EndrinaSettings.chattiness());
        // The Hard reset button's message becomes "   Done!".
        assertEquals("   Done!", mc.screen.children().stream().filter(w -> w.getMessage().getString().equals("   Done!"))
                .findFirst().orElseThrow().getMessage().getString());
    }

    @Test
    void animationsScreenVariantsControlsAndFigureView() throws Exception {
        Screen settings = openSettings();
        Files.deleteIfExists(FabricLoader.getInstance().getConfigDir().resolve("friendlyenderman.json"));
        click(widget("Animations"));
        assertInstanceOf(AnimationScreen.class, mc.screen);
        // The file was deleted just before, so its existence shows that opening Animations wrote
        // it.
        assertTrue(Files.exists(FabricLoader.getInstance().getConfigDir().resolve("friendlyenderman.json")), "saved first");
        // variants: a male has no hair button; a grown-up female cycles hair 1, 2, ... 9, 1
        click(widget("Female"));
        // The hair button follows the variant buttons: inactive after "Female", active after
        // "Male".
        assertFalse(widget("Hair: 1").active);
        click(widget("Male"));
        assertTrue(widget("Hair: 1").active);
        // Each click moves the hair number up by one.
        click(widget("Hair: 1"));
        click(widget("Hair: 2"));
        assertTrue(mc.screen.children().stream().anyMatch(w -> w.getMessage().getString().equals("Hair: 3")));
        click(widget("Loop: On"));
        assertTrue(mc.screen.children().stream().anyMatch(w -> w.getMessage().getString().equals("Loop: Off")));
        click(widget("Loop: Off"));
        // the speed slider goes in quarter steps
        AbstractSliderButton speed = (AbstractSliderButton) widget("Speed: 1x");
        // At the slider's left edge the speed is 0.25x; at 43% of its width it snaps to 1x on the
        // quarter steps.
        speed.mouseClicked(new MouseButtonEvent(speed.getX(), speed.getY() + 5, 0), false);
        assertEquals("Speed: 0.25x", speed.getMessage().getString());
        speed.mouseClicked(new MouseButtonEvent(speed.getX() + speed.getWidth() * 0.43, speed.getY() + 5, 0), false);
        assertEquals("Speed: 1x", speed.getMessage().getString());
        // dragging in the figure box turns the figure, the wheel zooms it
        host.tick();
        GuiGraphicsExtractor.Skin before = mc.lastGui.skins.get(0);
        // The point at half the screen width and y 100 is expected to lie inside the figure box.
        double bx = mc.screen.width / 2.0;
        double by = 100;
        mc.screen.mouseClicked(new MouseButtonEvent(bx, by, 0), false);
        mc.screen.mouseDragged(new MouseButtonEvent(bx + 10, by, 0), 10, 0);
        mc.screen.mouseReleased(new MouseButtonEvent(bx + 10, by, 0));
        // One scroll step up must raise the scale by more than 5%.
        mc.screen.mouseScrolled(bx, by, 0, 1);
        host.tick();
        GuiGraphicsExtractor.Skin after = mc.lastGui.skins.get(0);
        assertNotEquals(before.yaw(), after.yaw());
        assertTrue(after.scale() > before.scale() * 1.05f, before.scale() + " -> " + after.scale());
        click(widget("Reset view"));
        // Reset view brings the scale back to its value before the drag and scroll, within 1e-4.
        assertEquals(before.scale(), mc.lastGui.skins.get(0).scale(), 1e-4);
        // back to the settings
        click(widget("gui.back"));
        assertEquals(settings, mc.screen);
    }

    @Test
    void pronounsScreenSendsItsChoiceOnDone() {
        // sent on join: the server hears the client's pronouns as it joins
        EndrinaSettings.setPronouns(2);
        // Joining and two ticks let the join-time pronoun message reach the server.
        mc.join(host.player);
        host.tick();
        host.tick();
        assertEquals(2, Pronouns.of(host.player).kind());
        mc.setScreen(new PronounsScreen(null));
        host.tick();
        // current() gives the active preset's label, so this finds the preset button.
        AbstractWidget preset = widget(PronounsScreen.current());
        int before = EndrinaSettings.pronouns();
        click(preset);
        assertNotEquals(before, EndrinaSettings.pronouns());
        // The button's label follows the new preset.
        assertEquals(PronounsScreen.current(), preset.getMessage().getString());
        EditBox subject = (EditBox) widget("Subject");
        EditBox object = (EditBox) widget("Object");
        subject.insertText("Ze");
        assertFalse(EndrinaSettings.pronouns() == 3, "one box is not enough");
        object.insertText("Zir");
        assertEquals(3, EndrinaSettings.pronouns());
        // With both boxes filled, the label also shows the custom choice.
        assertEquals(PronounsScreen.current(), preset.getMessage().getString());
        click(widget("gui.done"));
        assertNull(mc.screen);
        host.tick();
        // "Ze" and "Zir" arrive lower-cased.
        assertEquals("3|ze|zir", Pronouns.of(host.player).encode());
        // resetAll keeps the custom pronouns out of later tests.
        EndrinaSettings.resetAll();
    }
}
