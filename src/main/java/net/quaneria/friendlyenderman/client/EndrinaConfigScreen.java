/*
 * Builds a tabbed settings screen. Its widgets are recreated by init whenever the tab, scroll
 * offset, preview action or a choice changes. Every control reads its value from EndrinaSettings
 * and writes it back as soon as it changes. The helpers heading, toggle, choice, minutes,
 * wheelColor and pronouns share one mutable y cursor and append caption rows to lines, which the
 * render pass clips, draws and turns into the hover description. Static fields keep the tab, the
 * picked preview action and the preview figure across openings, while tick drives the two-step tab
 * reset, the confirmation flash and the figure animation.
 */
package net.quaneria.friendlyenderman.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.Pronouns;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The mod's settings screen: five tabs (Endrina, wild enderers, your name and
 * pronouns, other settings, and Animations, which saves and opens the animation
 * screen), a model preview beside the panel when there is room, a per-tab reset
 * that asks for a second click, and a hard reset that asks for confirmation.
 */
@Environment(EnvType.CLIENT)
public class EndrinaConfigScreen extends Screen {

    private record Line(String label, String desc, int y, boolean heading) {}

    /**
     * Tab captions in button order; index 4 never becomes the current tab, because its button
     * opens another screen instead.
     */
    private static final String[] TABS = {"Endrina", "Wild enderers", "You", "Other", "Animations"};
    /**
     * ARGB colours for outlines and caption text in the render passes.
     */
    private static final int PURPLE = 0xFF7B3FC4;
    private static final int PURPLE_SOFT = 0xFF5A3A7A;
    private static final int GOLD = 0xFFFFCF40;
    private static final int GREY = 0xFFAAAAAA;
    /** Height of one control row; a row's caption is drawn inside the same band. */
    private static final int ROW = 20;
    /** Ticks the hard reset's hold indicator takes to fill (3 seconds). */
    private static final int HOLD_TICKS = 60;

    /**
     * Static, so the screen reopens on the last tab; init reads it to decide which controls to
     * build.
     */
    private static int tab = 0;        // stays where they left it between opens

    /**
     * Screen restored by onClose; may be null.
     */
    private final @Nullable Screen parent;
    /**
     * Caption rows rebuilt by init and read each frame by extractRenderState.
     */
    private final List<Line> lines = new ArrayList<>();
    /** The chosen choice options' {x, y, width, height}, ringed after drawing. */
    private final List<int[]> selected = new ArrayList<>();
    /**
     * Settings panel left, top, width and height, computed in init from the window size.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;
    /**
     * Preview panel left edge and width; a width of 0 leaves out the preview, its action buttons
     * and its scroll handling.
     */
    private int vx;
    private int vw;
    /**
     * Subtracted from every row's y in init, so any change to it needs rebuildWidgets.
     */
    private int scroll;          // pixels the tab content is scrolled down the panel
    private int contentHeight;   // total height of this tab's content, for the scroller
    /**
     * Kept so tick can restore its label when the armed window runs out.
     */
    private net.minecraft.client.gui.components.Button resetTab;
    /**
     * Value of ticks before which a second click on resetTab performs the reset; 0 when not armed.
     */
    private long resetArmedUntil;
    /**
     * Kept for the indicator drawn over it and for the "Done!" label after a hard reset.
     */
    private net.minecraft.client.gui.components.Button hard;
    private int holdTicks = -1;  // hold progress in ticks, -1 when idle
    private int doneFlash;       // ticks left showing the "Done!" confirmation
    private @Nullable FEnderman preview;
    /**
     * Ticks counted by tick for this screen instance; the reset-arm window is measured against it.
     */
    private int ticks;
    private boolean previewBroken;

    /** The preview action each tab starts on. */
    private static final int[] TAB_ACTION = {0, 0, 4, 2};
    /**
     * Preview action the user stepped to, or -1 to use the tab's default from TAB_ACTION; cleared
     * whenever a tab button is pressed.
     */
    private static int action = -1;
    /** The preview figure and the tab it was last picked for. */
    private static final PreviewFigure FIGURE = new PreviewFigure();
    /**
     * When it differs from tab, init picks a new figure for the current tab and sets its action;
     * -1 forces that on the next init.
     */
    private static int figureTab = -1;

    /** Left button state and the last mouse position. */
    private boolean leftDown;
    /**
     * Set by mouseClicked and again each frame by extractRenderState.
     */
    private double mouseX;
    private double mouseY;

    /** Whether the point is over the hard reset button. */
    private boolean overHard(double x, double y) {
        // Half-open bounds test, so the right and bottom edges count as outside; false before init
        // has created the button.
        return hard != null && x >= hard.getX() && x < hard.getX() + hard.getWidth()
                && y >= hard.getY() && y < hard.getY() + hard.getHeight();
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        // Only the left button (0) is recorded; every click still goes to the base class so the
        // widgets receive it.
        if (event.button() == 0) {
            leftDown = true;
            mouseX = event.x();
            mouseY = event.y();
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) {
        if (event.button() == 0) {
            leftDown = false;
        }
        return super.mouseReleased(event);
    }

    public EndrinaConfigScreen(@Nullable Screen parent) {
        super(Component.literal("Friendly Enderman"));
        this.parent = parent;
    }

    private int total() {
        // Settings panel width plus, when the preview shows, its width and the 8-pixel gap; the
        // tab row, description box and bottom buttons all span this width.
        return pw + (vw > 0 ? vw + 8 : 0);
    }

    @Override
    protected void init() {
        // Both lists still hold the previous build's rows; without clearing, old captions and
        // rings would draw at stale positions.
        lines.clear();
        selected.clear();
        // Set here and cleared in removed, so it is true while this screen is open, including
        // after returning from the confirmation screen.
        PreviewFigure.active = true;
        // The model preview only shows beside the panel on windows at least 380 wide.
        boolean room = width >= 380;
        // Re-picking only on a tab change keeps the figure from restarting on rebuilds caused by
        // scrolling or setting clicks.
        if (figureTab != tab) {
            figureTab = tab;
            FIGURE.pick(tab == 0);
            FIGURE.setAction(action());
        }
        // For an 800-wide window: vw = min(120, 200) = 120, pw = min(340, 800 - 20 - 128) = 340,
        // total() = 468, px = (800 - 468) / 2 = 166 and vx = 166 + 340 + 8 = 514.
        vw = room ? Math.min(120, width / 4) : 0;
        pw = Math.min(340, width - 20 - (room ? vw + 8 : 0));
        px = (width - total()) / 2;
        vx = px + pw + 8;
        py = 50;
        // Leaves 64 pixels below the panel for the description box and bottom buttons.
        ph = height - py - 64;

        // Five tabs share total() minus four 4-pixel gaps; with total() 468 each is (468 - 16) / 5
        // = 90 wide, the remainder dropped by integer division.
        int tw = (total() - 4 * (TABS.length - 1)) / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            // Copied to a final local so each lambda keeps its own index.
            final int t = i;
            addRenderableWidget(Button.builder(Component.literal(TABS[i]), b -> {
                if (t == 4) {
                    // Saves, then opens the animation screen with this one as parent.
                    EndrinaSettings.save();
                    minecraft.setScreen(new AnimationScreen(this));
                    return;
                }
                // Clearing action and figureTab makes the next init pick the new tab's figure and
                // default action; scroll returns to the top.
                tab = t;
                action = -1;
                figureTab = -1;
                scroll = 0;
                rebuildWidgets();
            }).bounds(px + i * (tw + 4), 26, tw, 20).build());
        }

        int x = px + 8;
        int w = pw - 16;
        // One-element array used as a shared cursor: each helper draws its row at y[0] and
        // advances it, so call order is row order, and the scroll offset shifts every row up.
        int[] y = {py + 6 - scroll};
        switch (tab) {
            case 0 -> {
                choice(x, w, y, "Chattiness",
                        "How often Endrina talks on her own. Off keeps only important lines (pain, danger, answers).",
                        new String[]{"Off", "Quiet", "Normal", "Chatty"},
                        EndrinaSettings::chattiness, EndrinaSettings::setChattiness);
                choice(x, w, y, "Rare lines", "How often her rare lines come up instead of the everyday ones.",
                        new String[]{"Fewer", "Normal", "More often"},
                        EndrinaSettings::rareLines, EndrinaSettings::setRareLines);
                toggle(x, w, y, "Captions (what she says)", "Her lines in English under your hotbar. Yours alone, even on a server.",
                        EndrinaSettings::subtitles, EndrinaSettings::setSubtitles);
                toggle(x, w, y, "Name always above her",
                        "Her name shows above her head all the time, not only while you look at her.",
                        EndrinaSettings::nameAlways, EndrinaSettings::setNameAlways);
                minutes(x, w, y);
                toggle(x, w, y, "Asks before sleeping",
                        "Follow mode, at home at night: she asks to sleep. Off: she just goes to bed.",
                        EndrinaSettings::endySleepAsk, EndrinaSettings::setEndySleepAsk);
                choice(x, w, y, "Bedtime stories",
                        "How often she offers a story near a bed at nightfall. Three no's in a row still pause them for 3 days.",
                        new String[]{"Off", "Every night", "Every 3"},
                        EndrinaSettings::stories, EndrinaSettings::setStories);
                heading(y, "Heart-to-heart talks (test)");
                choice(x, w, y, "Talk wheel",
                        "Cross: replies around the middle, like Fallout 4 on a pad. List: one under another, like Fallout 4 on PC.",
                        new String[]{"Cross", "List"},
                        EndrinaSettings::wheelStyle, EndrinaSettings::setWheelStyle);
                choice(x, w, y, "Wheel keys",
                        "Numpad 8 up, 2 down, 4 left, 6 right; or the arrow keys. The talk key itself is in Controls.",
                        new String[]{"Numpad", "Arrows"},
                        EndrinaSettings::wheelKeys, EndrinaSettings::setWheelKeys);
                choice(x, w, y, "Cross wheel letters",
                        "Capitals like Fallout 4, or normal letters (easier to read with long replies). The List wheel is always normal.",
                        new String[]{"Capitals", "Normal"},
                        EndrinaSettings::wheelCaps, EndrinaSettings::setWheelCaps);
                wheelColor(x, w, y);
            }
            case 1 -> {
                heading(y, "Talking");
                toggle(x, w, y, "Wild talk (conversations)", "Wild enderers chat with each other (and with Endrina).",
                        EndrinaSettings::wildTalk, EndrinaSettings::setWildTalk);
                choice(x, w, y, "How often they talk", "How often two wild enderers near you start a conversation.",
                        new String[]{"Rare", "Normal", "Lively"},
                        EndrinaSettings::wildPace, EndrinaSettings::setWildPace);
                choice(x, w, y, "Speech bubbles", "The size of the bubbles over their heads. Yours alone.",
                        new String[]{"Small", "Normal", "Big"},
                        EndrinaSettings::bubbleSize, EndrinaSettings::setBubbleSize);
                heading(y, "Living");
                toggle(x, w, y, "Wild reactions", "They react to what's around them: mobs, weather, you.",
                        EndrinaSettings::wildReactions, EndrinaSettings::setWildReactions);
                toggle(x, w, y, "Sleep at night",
                        "Wild enderers go to sleep at dusk: eyes closed, Zzz, families together.",
                        EndrinaSettings::wildSleep, EndrinaSettings::setWildSleep);
                toggle(x, w, y, "Trait particles",
                        "Now and then a little particle shows their personality (notes, a cloud, a heart...). Yours alone.",
                        EndrinaSettings::traitParticles, EndrinaSettings::setTraitParticles);
            }
            // The pronouns helper builds the whole "You" tab.
            case 2 -> pronouns(x, w, y);
            // Covers tab 3, the only other value tab can hold here.
            default -> {
                heading(y, "Tamed enderers");
                toggle(x, w, y, "Pick up blocks for you",
                        "Your tamed enderers (Endrina too) pick up a block for you now and then.",
                        EndrinaSettings::tamedPickBlocks, EndrinaSettings::setTamedPickBlocks);
                toggle(x, w, y, "Your hits can't hurt them",
                        "No damage, no knockback and no lost trust when you hit your own tamed enderers.",
                        EndrinaSettings::protectTamed, EndrinaSettings::setProtectTamed);
                heading(y, "Help");
                toggle(x, w, y, "Debug log (lines in English)",
                        "Every line they say goes into the game log in English. For bug reports.",
                        EndrinaSettings::debugLog, EndrinaSettings::setDebugLog);
                // The version text is empty when the mod container is not found.
                String version = FabricLoader.getInstance()
                        .getModContainer("friendlyenderman")
                        .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("");
                // Version and credits.
                lines.add(new Line("§7Friendly Enderman " + version + " · Hairstyles by ArtistOne", "", y[0] + 4, false));
                lines.add(new Line("§7Enderwomen model by ArtistTwo · Fresh Animations by ArtistThree", "", y[0] + 16, false));
                // The two credit lines at +4 and +16 take 32 pixels of content height.
                y[0] += 32;
            }
        }

        // Adding scroll back gives the unscrolled content height, which mouseScrolled uses to
        // bound the scroll range.
        contentHeight = (y[0] + scroll) - py;

        // Action picker under the model preview.
        if (vw > 0) {
            // The action row sits 24 pixels above the preview panel's bottom, below the area
            // FIGURE.draw fills.
            int ay = py + ph - 24;
            addRenderableWidget(Button.builder(Component.literal("<"), b -> stepAction(-1))
                    .bounds(vx + 4, ay, 16, 20).build());
            // The middle button shows the current action's name and replays it; the arrows step
            // through the actions with wrap-around.
            addRenderableWidget(Button.builder(
                    Component.literal(PreviewFigure.ACTIONS[action()]), b -> FIGURE.replay())
                    .bounds(vx + 22, ay, vw - 44, 20).build());
            addRenderableWidget(Button.builder(Component.literal(">"), b -> stepAction(1))
                    .bounds(vx + vw - 20, ay, 16, 20).build());
        }

        // Three bottom buttons and two 4-pixel gaps, centred on the window; with total() 468 each
        // is min(110, 153) = 110 wide and bx = (800 - 338) / 2 = 231.
        int bw = Math.min(110, (total() - 8) / 3);
        int bx = (width - (bw * 3 + 8)) / 2;
        int by = height - 26;
        resetTab = addRenderableWidget(Button.builder(Component.literal("Reset this tab"), b -> {
            // The first click arms the reset for 60 ticks and relabels the button; a second click
            // inside that window resets the tab, and tick disarms it otherwise.
            if (ticks < resetArmedUntil) {
                EndrinaSettings.resetTab(tab);
                // The "You" tab holds the pronouns, so the reset values are sent as well.
                if (tab == 2) PronounsClient.send();
                resetArmedUntil = 0;
                // Rebuilding recreates every control from the reset values and brings back the
                // button's normal label.
                rebuildWidgets();
            } else {
                resetArmedUntil = ticks + 60;
                b.setMessage(Component.literal("Sure? Click again").withStyle(ChatFormatting.YELLOW));
            }
        }).bounds(bx, by, bw, 20).build());
        hard = addRenderableWidget(Button.builder(Component.literal("   Hard reset"), b -> askHardReset())
                .bounds(bx + bw + 4, by, bw, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(bx + (bw + 4) * 2, by, bw, 20).build());
    }

    /** The preview's action: the one picked, else the tab's default. */
    private int action() {
        // TAB_ACTION has entries only for tabs 0 to 3, every value tab can hold.
        return action >= 0 ? action : TAB_ACTION[tab];
    }

    private void stepAction(int d) {
        int n = PreviewFigure.ACTIONS.length;
        // Adding n before the second modulo turns a negative remainder into a valid index: for n =
        // 6, stepping back from 0 gives ((0 - 1) % 6 + 6) % 6 = 5.
        action = ((action() + d) % n + n) % n;
        FIGURE.setAction(action);
        // Rebuild so the middle action button shows the new name.
        rebuildWidgets();
    }

    /** True if this row sits inside the panel's scroll window. Widgets outside
     *  it start hidden (see {@link #add}). */
    private boolean shown(int y) {
        // A row counts as inside only when its whole 18-pixel height fits within the panel with a
        // 2-pixel margin top and bottom.
        return y >= py + 2 && y + 18 <= py + ph - 2;
    }

    /** Adds a scrolled row's widget, hidden when it lies outside the panel. */
    private <T extends net.minecraft.client.gui.components.AbstractWidget> void add(T widget) {
        // Widgets outside the scroll window are still added but invisible, so they are neither
        // drawn nor clicked beyond the panel edges.
        widget.visible = shown(widget.getY());
        addRenderableWidget(widget);
    }

    private void heading(int[] y, String text) {
        // Headings draw 4 pixels below the cursor and take 16 pixels, less than a control row.
        lines.add(new Line(text, "", y[0] + 4, true));
        y[0] += 16;
    }

    private void toggle(int x, int w, int[] y, String label, String desc,
                        BooleanSupplier get, Consumer<Boolean> set) {
        // The caption and its 44-pixel right-aligned button share one y.
        lines.add(new Line(label, desc, y[0], false));
        add(Button.builder(onOff(get.getAsBoolean()), b -> {
            // The setting is read again after the setter, so the label matches what was stored.
            set.accept(!get.getAsBoolean());
            b.setMessage(onOff(get.getAsBoolean()));
        }).bounds(x + w - 44, y[0], 44, 18).build());
        y[0] += ROW;
    }

    private void choice(int x, int w, int[] y, String label, String desc, String[] options,
                        IntSupplier get, IntConsumer set) {
        lines.add(new Line(label, desc, y[0], false));
        int[] widths = new int[options.length];
        int sum = 0;
        for (int i = 0; i < options.length; i++) {
            // Each option button is its text width plus 10 pixels of padding; sum adds a 2-pixel
            // gap after every button.
            widths[i] = font.width(options[i]) + 10;
            sum += widths[i] + 2;
        }
        // Right-aligns the group, adding 2 back to drop the trailing gap: for widths 30 and 40 the
        // sum is 74, and the buttons span x + w - 72 to x + w - 42 and x + w - 40 to x + w.
        int bx = x + w - sum + 2;
        for (int i = 0; i < options.length; i++) {
            int v = i;
            // The option whose index equals the stored value is drawn white and ringed; the others
            // are grey.
            boolean on = get.getAsInt() == i;
            var b = Button.builder(Component.literal(options[i])
                            .withStyle(on ? ChatFormatting.WHITE : ChatFormatting.GRAY),
                    btn -> {
                        // Rebuilding after the setter moves the white text and the ring to the new
                        // option.
                        set.accept(v);
                        rebuildWidgets();
                    })
                    .bounds(bx, y[0], widths[i], 18).build();
            // The chosen option is ringed after the widgets draw.
            if (on && shown(y[0])) selected.add(new int[]{bx, y[0], widths[i], 18});
            add(b);
            bx += widths[i] + 2;
        }
        y[0] += ROW;
    }

    /** The talk wheel's colour: a Green button that restores Fallout 4's HUD
     *  colour, then red, green and blue sliders. */
    private void wheelColor(int x, int w, int[] y) {
        String desc = "The talk wheel's colour, like Fallout 4's HUD colour. "
                + "Green is Fallout 4's own. Subtitles stay white.";
        // The WHEELCOLOR line draws a live sample of the colour.
        lines.add(new Line("Wheel colour", desc, y[0], false));
        // Two lines share this y: the first draws the caption, the second is replaced by a colour
        // sample, and both give the same hover text.
        lines.add(new Line("WHEELCOLOR", desc, y[0], false));
        add(Button.builder(Component.literal("Green"), b -> {
            // Rebuild so the sliders restart from the restored colour's channels.
            EndrinaSettings.setWheelColor(EndrinaSettings.WHEEL_GREEN);
            rebuildWidgets();
        }).bounds(x + w - 44, y[0], 44, 18).build());
        y[0] += ROW;

        String[] names = {"Red", "Green", "Blue"};
        for (int c = 0; c < 3; c++) {
            // Shifts 16, 8 and 0 select the red, green and blue bytes of the 0xRRGGBB colour.
            final int shift = 16 - 8 * c;
            final String name = names[c];
            lines.add(new Line("§7  " + name, desc, y[0], false));
            // The slider starts at this channel's current byte, mapped to 0..1.
            int start = (EndrinaSettings.wheelColor() >> shift) & 0xFF;
            add(new net.minecraft.client.gui.components.AbstractSliderButton(
                    x + w - 160, y[0], 160, 18,
                    Component.literal(name + ": " + start), start / 255.0) {
                private int amount() {
                    // Maps the 0..1 slider value back to 0..255, rounding to the nearest step.
                    return (int) Math.round(value * 255);
                }

                @Override
                protected void updateMessage() {
                    setMessage(Component.literal(name + ": " + amount()));
                }

                @Override
                protected void applyValue() {
                    // Reads the stored colour at apply time and replaces only this channel's byte,
                    // so the other sliders' edits stay; for 0x12AB34 with green at 0.5, amount()
                    // is 128 and the result is 0x128034.
                    int rgb = EndrinaSettings.wheelColor() & ~(0xFF << shift);
                    EndrinaSettings.setWheelColor(rgb | (amount() << shift));
                }
            });
            y[0] += ROW;
        }
    }

    private void minutes(int x, int w, int[] y) {
        lines.add(new Line("Ender course every (minutes)",
                "How many minutes between Endrina's Ender lessons, 1 to 120. 10 is the story's pace.", y[0], false));
        var box = new net.minecraft.client.gui.components.EditBox(
                font, x + w - 44, y[0], 44, 18, Component.literal("Minutes"));
        // Limits what can be typed; the responder still checks the range.
        box.setMaxLength(3);
        box.setValue(String.valueOf(EndrinaSettings.courseMinutes()));
        box.setHint(Component.literal("10"));
        // Each edit applies at once if it parses to a number within the COURSE_MINUTES range;
        // empty, non-numeric or out-of-range text is ignored and the stored value stays.
        box.setResponder(text -> {
            try {
                int m = Integer.parseInt(text.trim());
                if (m >= EndrinaSettings.COURSE_MINUTES_MIN && m <= EndrinaSettings.COURSE_MINUTES_MAX) {
                    EndrinaSettings.setCourseMinutes(m);
                }
            } catch (NumberFormatException ignored) {
            }
        });
        add(box);
        y[0] += ROW;
    }

    private void pronouns(int x, int w, int[] y) {
        heading(y, "Your name");
        String nameDesc = "What Endrina and the enderers call you, spaces allowed. Empty: your Minecraft name.";
        lines.add(new Line("What they call you", nameDesc, y[0], false));
        var name = new net.minecraft.client.gui.components.EditBox(
                font, x + w - 140, y[0], 140, 18, Component.literal("Name"));
        name.setMaxLength(32);
        name.setHint(Component.literal(minecraft.getUser().getName()).withStyle(ChatFormatting.DARK_GRAY));
        name.setValue(EndrinaSettings.callName());
        // Stored as typed; the EXAMPLE line treats a blank name as the Minecraft name.
        name.setResponder(v -> EndrinaSettings.setCallName(v));
        add(name);
        y[0] += ROW;
        String nickDesc = "A short name for everyday lines (greetings, teasing, affection). "
                + "Empty: they always use the name above.";
        lines.add(new Line("Nickname", nickDesc, y[0], false));
        var nick = new net.minecraft.client.gui.components.EditBox(
                font, x + w - 140, y[0], 140, 18, Component.literal("Nickname"));
        nick.setMaxLength(32);
        nick.setHint(Component.literal("Short name (optional)").withStyle(ChatFormatting.DARK_GRAY));
        nick.setValue(EndrinaSettings.nickname());
        nick.setResponder(v -> EndrinaSettings.setNickname(v));
        add(nick);

        // 24 instead of ROW adds 4 pixels before the next heading.
        y[0] += 24;
        heading(y, "Your preferred pronouns");
        String about = "Used when enderers talk about you to each other. Picking one clears the custom boxes.";
        lines.add(new Line("How enderers talk about you", about, y[0], false));
        var preset = Button.builder(Component.literal(PronounsScreen.current()), b -> {
            // Cycles the three presets, and from CUSTOM restarts at 0; for preset 2 the next is (2
            // + 1) % 3 = 0.
            int next = EndrinaSettings.pronouns() == Pronouns.CUSTOM ? 0 : (EndrinaSettings.pronouns() + 1) % 3;
            // Clears the stored custom words, then stores and sends the preset; the rebuild shows
            // the boxes empty.
            EndrinaSettings.setCustom("", "");
            EndrinaSettings.setPronouns(next);
            PronounsClient.send();
            rebuildWidgets();
        }).bounds(x + w - 100, y[0], 100, 18).build();
        add(preset);
        y[0] += 24;

        heading(y, "Custom pronouns");
        // Two boxes with a 20-pixel gap share the row; for w = 324 each is (324 - 20) / 2 = 152
        // wide.
        int bw = (w - 20) / 2;
        String boxDesc = "Fill both to use them. Their = object + s, -self = object + self; the verbs go like she/he.";
        // A label ending in "@N" is drawn N pixels further right, over its box.
        lines.add(new Line("§7Like: he, she, they", boxDesc, y[0] - 4, false));
        // The offset bw + 20 puts this caption over the object box; both captions sit 4 pixels
        // above the cursor.
        lines.add(new Line("§7Like: him, her, them@" + (bw + 20), boxDesc, y[0] - 4, false));
        y[0] += 12;
        var subject = new net.minecraft.client.gui.components.EditBox(
                font, x, y[0], bw, 18, Component.literal("Subject"));
        var object = new net.minecraft.client.gui.components.EditBox(
                font, x + bw + 20, y[0], bw, 18, Component.literal("Object"));
        for (var box : new net.minecraft.client.gui.components.EditBox[]{subject, object}) {
            box.setMaxLength(12);
            box.setHint(Component.literal("...").withStyle(ChatFormatting.DARK_GRAY));
        }
        subject.setValue(EndrinaSettings.customSubject());
        object.setValue(EndrinaSettings.customObject());
        // Each keystroke in either box stores both cleaned words together and relabels the preset
        // button in place, without a rebuild that would recreate the boxes being typed in.
        Runnable typed = () -> {
            EndrinaSettings.setCustom(Pronouns.clean(subject.getValue()),
                    Pronouns.clean(object.getValue()));
            preset.setMessage(Component.literal(PronounsScreen.current()));
        };
        subject.setResponder(s -> typed.run());
        object.setResponder(s -> typed.run());
        add(subject);
        add(object);
        // bw + 7 places the slash inside the 20-pixel gap between the two boxes.
        lines.add(new Line("/@" + (bw + 7), boxDesc, y[0], false));
        y[0] += 26;
        // Replaced when drawn by an example sentence built from the current pronouns and name.
        lines.add(new Line("§7EXAMPLE", boxDesc, y[0], false));
        y[0] += 14;
    }

    private static net.minecraft.network.chat.Component onOff(boolean on) {
        return Component.literal(on ? "ON" : "OFF")
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    /** The hard reset: resets EVERYTHING, so it asks first. */
    private void askHardReset() {
        if (minecraft == null) return;
        // Switching away calls removed on this screen; setScreen(this) later runs init again,
        // rebuilding every widget from the current settings.
        minecraft.setScreen(new net.minecraft.client.gui.screens.ConfirmScreen(yes -> {
            if (yes) {
                EndrinaSettings.resetAll();
                PronounsClient.send();
            }
            minecraft.setScreen(this);
            // The label is set only after setScreen(this), because that call rebuilds the widgets
            // and would discard an earlier label.
            if (yes && hard != null) {
                doneFlash = 40; // the button says "Done!" for ~2 seconds
                hard.setMessage(Component.literal("   Done!")
                        .withStyle(net.minecraft.ChatFormatting.GREEN));
            }
        }, Component.literal("Reset all Friendly Enderman settings?"),
                Component.literal("Every setting in every tab goes back to its default, "
                        + "including your name, nickname and pronouns. This can't be undone."),
                Component.literal("Reset all").withStyle(net.minecraft.ChatFormatting.RED),
                Component.translatable("gui.cancel")));
    }

    @Override
    public void tick() {
        super.tick();
        ticks++;
        // Once the counter reaches the armed deadline, the tab reset is disarmed and its label
        // restored.
        if (resetTab != null && resetArmedUntil > 0 && ticks >= resetArmedUntil) {
            resetArmedUntil = 0;
            resetTab.setMessage(Component.literal("Reset this tab"));
        }
        // Counts the flash down once per tick; the label reverts on the tick that reaches 0.
        if (doneFlash > 0 && --doneFlash == 0 && hard != null) {
            hard.setMessage(Component.literal("   Hard reset"));
        }
        FIGURE.tick();
    }

    @Override
    public void extractBackground(net.minecraft.client.gui.GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // Full-window gradient first, then translucent panels that darken it.
        g.fillGradient(0, 0, width, height, 0xFF2B1F33, 0xFF120B17);
        g.fill(px, py, px + pw, py + ph, 0x73000000);
        g.outline(px, py, pw, ph, PURPLE_SOFT);
        // The preview panel, right of the settings panel.
        if (vw > 0) {
            g.fill(vx, py, vx + vw, py + ph, 0x73000000);
            g.outline(vx, py, vw, ph, PURPLE_SOFT);
        }
        // The description box above the bottom buttons.
        int dy = height - 56;
        // The box spans height - 56 to height - 30, between the panel's bottom at height - 64 and
        // the buttons at height - 26.
        g.fill(px, dy, px + total(), dy + 26, 0x99000000);
        g.outline(px, dy, total(), 26, 0xFF333333);
    }

    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // Widgets draw first, so the tab plate, option rings, captions and hold indicator below
        // are drawn over them.
        super.extractRenderState(g, mouseX, mouseY, partial);
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        g.centeredText(font, title, width / 2, 10, 0xFFFFFFFF);

        // Active tab: a highlighted plate.
        int tw = (total() - 4 * (TABS.length - 1)) / TABS.length;
        // Same width formula as init, so the plate lines up with the current tab's button.
        int tx = px + tab * (tw + 4);
        g.fill(tx, 26, tx + tw, 46, 0x667B3FC4);
        g.outline(tx, 26, tw, 20, PURPLE);

        for (int[] r : selected) {
            g.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], 0x667B3FC4);
            g.outline(r[0], r[1], r[2], r[3], PURPLE);
        }

        String hover = "";
        for (Line l : lines) {
            // Captions whose 10-pixel text would cross the panel's top or bottom are skipped,
            // clipping the scrolled content.
            if (l.y() < py + 1 || l.y() + 10 > py + ph - 2) continue;
            String text = l.label();
            int x = px + 8;
            // A label ending in "@N" is drawn N pixels further right; a "§7"
            // prefix draws it grey.
            int at = text.lastIndexOf('@');
            // at > 0 rather than >= 0, so a label starting with '@' keeps it; "/@N" has its '@' at
            // index 1 and draws a lone slash.
            if (at > 0) {
                x += Integer.parseInt(text.substring(at + 1));
                text = text.substring(0, at);
            }
            int color = 0xFFFFFFFF;
            if (text.startsWith("§7")) {
                text = text.substring(2);
                color = 0xFFAAAAAA;
            }
            if (text.equals("WHEELCOLOR")) {
                // Live sample of the wheel colour, with full alpha.
                int c = 0xFF000000 | EndrinaSettings.wheelColor();
                // Capitals when wheelCaps is 0, normal letters otherwise; the sample sits 12
                // pixels right of the caption on the same row.
                String sample = EndrinaSettings.wheelCaps() == 0 ? "TELL ME MORE." : "Tell me more.";
                int sx = px + 8 + font.width("Wheel colour") + 12;
                g.fill(sx - 3, l.y() + 1, sx + font.width(sample) + 3, l.y() + 17, 0xAA000000);
                g.outline(sx - 3, l.y() + 1, font.width(sample) + 6, 16, c);
                g.text(font, sample, sx, l.y() + 5, c, true);
                continue;
            }
            if (text.equals("EXAMPLE")) {
                // Fills the pronoun placeholders first, then {player} with the call name, or the
                // Minecraft name when the call name is blank.
                text = Pronouns.fill(
                        "Example: \"{player} is cute when {they} sleep{s}.\"",
                        new Pronouns.Spec(EndrinaSettings.pronouns(),
                                EndrinaSettings.customSubject(), EndrinaSettings.customObject()))
                        .replace("{player}", EndrinaSettings.callName().isBlank()
                                ? minecraft.getUser().getName() : EndrinaSettings.callName());
            }
            g.text(font, text, x, l.y() + (l.heading() ? 0 : 5),
                    l.heading() ? GOLD : color, true);
            // Hover uses a band ROW high from the line's y, across the settings panel only; when
            // bands overlap, the last matching line wins.
            if (!l.heading() && !l.desc().isEmpty()
                    && mouseX >= px && mouseX < px + pw
                    && mouseY >= l.y() && mouseY < l.y() + ROW) {
                hover = l.desc();
            }
        }

        if (hover.isEmpty()) {
            // The server note is added only while a world is loaded that is not single-player.
            hover = "Point at a setting to read what it does." + (minecraft.level != null
                    && !minecraft.hasSingleplayerServer()
                    ? " On a server, its own settings count (captions, bubbles and particles stay yours)." : "");
        }
        int dy = height - 56;
        // Wrapped to the box's inner width; only the first two lines fit in its 26-pixel height.
        var wrapped = font.split(Component.literal(hover), total() - 12);
        for (int i = 0; i < Math.min(2, wrapped.size()); i++) {
            g.text(font, wrapped.get(i), px + 6, dy + 4 + i * 10, 0xFFCCCCCC, false);
        }
        if (hard != null) {
            int cx = hard.getX() + 10;
            int cy = hard.getY() + 10;
            // Fill fraction: holdTicks / HOLD_TICKS while holding, full during the "Done!" flash,
            // else empty; holdTicks 30 gives 0.5, and Math.round(5.5) = 6 of 11 rows.
            float p = holdTicks >= 0 ? (float) holdTicks / HOLD_TICKS : (doneFlash > 0 ? 1f : 0f);
            int filledRows = Math.round(p * 11);
            for (int row = 0; row < 11; row++) {
                // An 11-row triangle 10 pixels into the button: row r is 2 * (r / 2 + 1) wide,
                // growing from 2 to 12 pixels toward its base, with bright edge pixels and a line
                // beneath.
                int half = row / 2 + 1;
                int yy = cy - 6 + row;
                g.fill(cx - half, yy, cx + half, yy + 1,
                        11 - row <= filledRows ? 0xFFFFC83C : 0xFF4A2A10);
                g.fill(cx - half, yy, cx - half + 1, yy + 1, 0xFFFFDC50);
                g.fill(cx + half - 1, yy, cx + half, yy + 1, 0xFFFFDC50);
            }
            g.fill(cx - 6, cy + 5, cx + 6, cy + 6, 0xFFFFDC50);
        }
        // The preview panel: the figure's name and the model in its action.
        if (vw > 0) {
            g.centeredText(font, Component.literal(FIGURE.name()), vx + vw / 2, py + 5, GREY);
            // Size is at least 16 and at most half the preview width, limited by height with
            // divisor 24 for action 2 and 32 otherwise; for vw 120 and ph 300 the height limit is
            // 270 * 10 / 32 = 84, so size is 60.
            int size = Math.max(16, Math.min(vw / 2,
                    (ph - 30) * 10 / (action() == 2 ? 24 : 32)));
            FIGURE.draw(g, vx + 4, py + 16, vx + vw - 4, py + ph - 28, size, mouseX, mouseY, partial);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Over the preview: its own wheel picks the action
        // (up = previous, down = next).
        if (vw > 0 && mouseX >= vx && mouseX < vx + vw && mouseY >= py && mouseY < py + ph) {
            // A positive scrollY (wheel up) steps back.
            stepAction(scrollY > 0 ? -1 : 1);
            return true;
        }
        // The extra 8 pixels let the last row clear the bottom margin; with contentHeight 400 and
        // ph 300 the range is 0 to 108.
        int max = Math.max(0, contentHeight - ph + 8);
        // Each notch moves 20 pixels, wheel up lowers the offset, and the result is clamped to the
        // range.
        int next = Math.max(0, Math.min(max, scroll - (int) Math.round(scrollY * 20)));
        if (next != scroll) {
            scroll = next;
            // Rebuild only on a change, since every row's position depends on scroll.
            rebuildWidgets();
        }
        // The event is always consumed, even at either end of the range.
        return true;
    }

    @Override
    public void removed() {
        // Pairs with the flag set in init.
        PreviewFigure.active = false;
        super.removed();
    }

    @Override
    public void onClose() {
        // Settings are saved and pronouns sent on every close; a null parent returns to the game.
        EndrinaSettings.save();
        PronounsClient.send();
        minecraft.setScreen(parent);
    }
}
