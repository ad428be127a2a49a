/*
 * Previews animation clips on a single static PreviewFigure, so the chosen clip, variant, loop and
 * speed survive closing and reopening the screen, as do the static zoom and list scroll. Every
 * control that changes state calls rebuildWidgets(), which re-runs init() to recreate labels,
 * highlights and the visible slice of the clip grid from that shared state. tick() advances the
 * figure, and extractRenderState draws it clipped inside the figure box. The mouse handlers turn,
 * zoom or scroll. init() raises PreviewFigure.active and removed() lowers it again.
 */
package net.quaneria.friendlyenderman.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The Animations screen — a gallery of the {@link PreviewFigure} entries, played on a shared preview
 * figure. Variant buttons switch male/female, normal/Nitwit, grown-up/baby, Endrina and hair; the
 * clip list is grouped and scrolls; loop and speed are set live, and the figure box can be turned
 * and zoomed.
 */
@Environment(EnvType.CLIENT)
public class AnimationScreen extends Screen {

    private static final int GREY = 0xFFAAAAAA;
    private static final int GOLD = 0xFFFFCF40;
    private static final int ROW = 22;            // clip row height
    /**
     * Holds three rows of ROW height; both init and the heading drawing show only list rows 0 to 2
     * after subtracting scroll.
     */
    private static final int LIST_H = 72;         // clip area height — scrolls when taller

    private static final PreviewFigure FIGURE = new PreviewFigure();
    private static float zoom = 1.0f;             // drag turns, scroll zooms (static — kept across openings)
    /**
     * Clamped to 0..contentRows-3, the last offset that still fills the three visible rows.
     */
    private static int scroll;                    // clip-list scroll, in rows

    private final Screen parent;
    private int bx0, by0, bx1, by1;               // figure box
    private int ly0;                              // clip list top
    private boolean dragging;
    /**
     * Each array holds the grid row of one group heading; groupNames holds the matching name at
     * the same index.
     */
    private final List<int[]> headers = new ArrayList<>(); // {rowIndex} per group heading (list space)
    private final List<String> groupNames = new ArrayList<>();
    /**
     * Total grid rows, headings included, from the most recent layout pass.
     */
    private int contentRows;

    public AnimationScreen(Screen parent) {
        super(Component.literal("Animations"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        PreviewFigure.active = true;
        // A figure is picked and the first entry started only while no clip is set; later openings
        // keep whatever FIGURE already holds.
        if (FIGURE.test == null) {
            FIGURE.pick(true);
            FIGURE.play(PreviewFigure.ENTRIES.get(0));   // start on the first clip
        }

        // init runs again on every rebuildWidgets(), so the heading lists are emptied before the
        // grid is laid out anew.
        headers.clear();
        groupNames.clear();
        int w = Math.min(420, width - 20);
        int x0 = (width - w) / 2;
        // Six equal buttons with five 4-pixel gaps. On a 500-wide screen, w is 420, x0 is 40 and
        // sw is 66.
        int sw = (w - 20) / 6;
        int y = 24;

        // variant buttons
        addRenderableWidget(Button.builder(Component.literal(FIGURE.female ? "Female" : "Male"),
                b -> { FIGURE.endy = false; FIGURE.female = !FIGURE.female; FIGURE.hair = 1; rebuildWidgets(); })
                .bounds(x0, y, sw, 20).build());
        // Each variant toggle, like the gender one above it, clears the Endrina flag before
        // flipping its own field. Switching gender also resets hair to 1.
        addRenderableWidget(Button.builder(Component.literal(FIGURE.nitwit ? "Nitwit" : "Normal"),
                b -> { FIGURE.endy = false; FIGURE.nitwit = !FIGURE.nitwit; rebuildWidgets(); })
                .bounds(x0 + sw + 4, y, sw, 20).build());
        addRenderableWidget(Button.builder(Component.literal(FIGURE.baby ? "Baby" : "Grown-up"),
                b -> { FIGURE.endy = false; FIGURE.baby = !FIGURE.baby; rebuildWidgets(); })
                .bounds(x0 + (sw + 4) * 2, y, sw, 20).build());
        // This button does not toggle Endrina off; it calls pick(true) again, and only the other
        // variant buttons clear the flag.
        addRenderableWidget(Button.builder(Component.literal(FIGURE.endy ? "§eEndrina" : "Endrina"),
                b -> { FIGURE.pick(true); rebuildWidgets(); })
                .bounds(x0 + (sw + 4) * 3, y, sw, 20).build());
        // Hair values 1 and 2 both read as style 1. A click cycles 1→3→4…→10→1, so the label runs
        // 1, 2 … 9 and value 2 is never reached by clicking.
        Button hair = Button.builder(Component.literal("Hair: " + (FIGURE.hair <= 2 ? 1 : FIGURE.hair - 1)),
                b -> { FIGURE.hair = FIGURE.hair >= 10 ? 1 : Math.max(FIGURE.hair + 1, 3); rebuildWidgets(); })
                .bounds(x0 + (sw + 4) * 4, y, sw, 20).build();
        hair.active = FIGURE.female && !FIGURE.baby; // hair styles only for grown-up females
        addRenderableWidget(hair);
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(x0 + (sw + 4) * 5, y, sw, 20).build());

        // The clip list sits at the bottom and the control row 24 pixels above it. The figure box
        // fills from y 48 down to 4 pixels above the controls.
        ly0 = height - LIST_H - 4;
        int cy = ly0 - 24;
        bx0 = x0; bx1 = x0 + w; by0 = 48; by1 = cy - 4;

        // controls row — loop · speed · play again · reset view
        int cw = (w - 12) / 4;
        // Four controls with three 4-pixel gaps share the row width.
        addRenderableWidget(Button.builder(Component.literal("Loop: " + (FIGURE.loop ? "On" : "Off")),
                b -> { FIGURE.loop = !FIGURE.loop; rebuildWidgets(); }).bounds(x0, cy, cw, 20).build());
        // The slider position maps speed linearly over 0.25 to 2.0, so a speed of 1.0 starts the
        // slider at about 0.43.
        addRenderableWidget(new AbstractSliderButton(x0 + cw + 4, cy, cw, 20, Component.literal(speedText()),
                (FIGURE.speed - 0.25) / 1.75) {
            @Override protected void updateMessage() { setMessage(Component.literal(speedText())); }
            @Override protected void applyValue() {
                // Worked example: slider value 0.5 gives 1.125, times 4 is 4.5, Math.round makes
                // 5, so speed becomes 1.25.
                FIGURE.speed = (float) (Math.round((0.25 + this.value * 1.75) * 4) / 4.0); // 0.25 steps
            }
        });
        addRenderableWidget(Button.builder(Component.literal("Play again"), b -> FIGURE.playAgain())
                .bounds(x0 + (cw + 4) * 2, cy, cw, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Reset view"), b -> { FIGURE.freeView = false; FIGURE.viewYaw = 0; FIGURE.viewPitch = 0; zoom = 1f; })
                .bounds(x0 + (cw + 4) * 3, cy, cw, 20).build());

        // clip list — a scrolling grid grouped by entry group
        int cols = Math.max(2, w / 104);
        // With w at 420, cols is 4 and each clip button is 102 pixels wide.
        int ew = (w - (cols - 1) * 4) / cols;
        int row = 0, col = cols;
        String group = "";
        List<Object[]> placed = new ArrayList<>();
        for (PreviewFigure.Entry e : PreviewFigure.ENTRIES) {
            // Each heading takes a row of its own, and its entries start on the following row.
            // With 4 columns, a 5-entry group A and then group B: A's heading is row 0, its
            // entries fill row 1 and column 0 of row 2, B's heading is row 3 and B's entries begin
            // on row 4.
            if (!e.group().equals(group)) { // new section → fresh line + heading
                group = e.group();
                if (col != cols && col != 0) row++;
                groupNames.add(group);
                headers.add(new int[]{row});
                row++;
                col = 0;
            } else if (col >= cols) { row++; col = 0; } // same section wrapped → next row
            placed.add(new Object[]{e, row, col});
            col++;
        }
        // row is the last row index used, so the count is one more.
        contentRows = row + 1;
        // Re-clamped here because a resized screen can shrink the grid after scroll was last set.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentRows - 3)));
        for (Object[] o : placed) {
            PreviewFigure.Entry e = (PreviewFigure.Entry) o[0];
            int r = (int) o[1] - scroll;
            int c = (int) o[2];
            // Only rows 0 to 2 after scrolling become buttons; clips outside that window get no
            // widget.
            if (r < 0 || r >= 3) continue;
            // The playing entry is drawn yellow, and clicking rebuilds the widgets so the
            // highlight moves to the new clip.
            boolean on = FIGURE.test == e;
            addRenderableWidget(Button.builder(Component.literal(e.label())
                            .withStyle(on ? ChatFormatting.YELLOW : ChatFormatting.WHITE),
                    b -> { FIGURE.play(e); rebuildWidgets(); })
                    .bounds(x0 + c * (ew + 4), ly0 + 3 + r * ROW, ew, 20).build());
        }
    }

    private static String speedText() {
        // Whole speeds print without decimals: 2.0 gives "Speed: 2x" and 1.25 gives "Speed:
        // 1.25x".
        return "Speed: " + (FIGURE.speed == Math.floor(FIGURE.speed) ? String.valueOf((int) FIGURE.speed) : String.valueOf(FIGURE.speed)) + "x";
    }

    @Override
    public void tick() {
        super.tick();
        // The preview figure is advanced here, once per screen tick.
        FIGURE.tick();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fillGradient(0, 0, width, height, 0xFF2B1F33, 0xFF120B17);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        g.centeredText(font, Component.literal("Animations"), width / 2, 8, GOLD);
        g.fill(bx0, by0, bx1, by1, 0x55000000);
        String now = FIGURE.name() + (FIGURE.test != null ? "  ·  " + FIGURE.test.group() + ": " + FIGURE.test.label() : "");
        g.centeredText(font, Component.literal(now), (bx0 + bx1) / 2, by0 + 4, GREY);
        int bh = by1 - by0 - 16;
        // Base size is 10/32 of the box height left below the caption, scaled by zoom and kept at
        // 12 or more. A 160-pixel area at zoom 1 gives 50.
        int size = Math.max(12, Math.round((bh * 10f / 32f) * zoom));
        // The scissor starts 14 pixels below the box top, so the figure cannot draw over the
        // caption line.
        g.enableScissor(bx0, by0 + 14, bx1, by1);
        FIGURE.draw(g, bx0, by0 + 16, bx1, by1, size, mouseX, mouseY, partialTick);
        g.disableScissor();
        g.text(font, "Drag to turn \u00B7 scroll to zoom", bx0 + 4, by1 - 11, 0xFF777777, false);
        if (contentRows > 3) {
            // contentRows - 2 is the number of scroll positions, since scroll runs from 0 to
            // contentRows - 3.
            String at = "List " + (scroll + 1) + "/" + (contentRows - 2) + " \u00B7 scroll it";
            g.text(font, at, bx1 - 4 - font.width(at), by1 - 11, 0xFF777777, false);
        }

        for (int i = 0; i < headers.size(); i++) {
            // Headings use the same row offset as the clip buttons, so they scroll in step with
            // them.
            int r = headers.get(i)[0] - scroll;
            if (r < 0 || r >= 3) continue;
            g.text(font, groupNames.get(i), bx0 + 2, ly0 + 9 + r * ROW, GOLD, true);
        }
    }

    private boolean overBox(double x, double y) {
        return x >= bx0 && x < bx1 && y >= by0 && y < by1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A drag starts only with the left button pressed inside the figure box. The click is
        // still passed on, so widgets under the pointer keep working.
        if (event.button() == 0 && overBox(event.x(), event.y())) dragging = true;
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends a drag, whichever button is released and wherever it happens.
        dragging = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragging) {
            FIGURE.freeView = true;
            FIGURE.viewYaw += (float) dx * 1.2f;
            // Horizontal motion turns freely, while vertical motion tilts the view within -40..40.
            // Dragging upward (negative dy) raises the pitch.
            FIGURE.viewPitch = Math.max(-40f, Math.min(40f, FIGURE.viewPitch - (float) dy * 0.6f));
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (overBox(mouseX, mouseY)) {
            // 0.9090909 is about 1/1.1, so one step in and one step out roughly cancel; zoom stays
            // within 0.4..3.0.
            zoom = Math.max(0.4f, Math.min(3.0f, zoom * (scrollY > 0 ? 1.1f : 0.9090909f)));
            return true;
        }
        // Outside the box, a positive scrollY moves the list one row toward the top. The event is
        // always consumed, but widgets are rebuilt only when the row actually changes.
        int next = Math.max(0, Math.min(Math.max(0, contentRows - 3), scroll - (int) Math.signum(scrollY)));
        if (next != scroll) { scroll = next; rebuildWidgets(); }
        return true;
    }

    @Override
    public void removed() {
        // removed() runs whenever this screen is taken off the display, so this pairs with the
        // raise in init().
        PreviewFigure.active = false;
        super.removed();
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }
}
