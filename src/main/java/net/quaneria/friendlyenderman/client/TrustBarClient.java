/*
 * Draws a trust meter on the HUD while trust is changing or being looked at, taking the place of
 * the vanilla info bar and hiding the experience level number; otherwise both vanilla elements
 * render as usual. Server payloads arrive in receive, which either refreshes a short look window
 * or starts a timed change, and a client tick counter is the clock for both. On each frame,
 * showing decides which element renders, and draw reads the shared static state to pick the fill,
 * the number and the heart. A change runs in three phases: the old value holds, slides to the new
 * one, then lingers before the bar hides.
 */
package net.quaneria.friendlyenderman.client;

import java.util.Locale;

import net.quaneria.friendlyenderman.entity.custom.FirstWordsScene;
import net.quaneria.friendlyenderman.network.TrustBarPayload;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * CLIENT ONLY: while trust is being looked at or changing, draws the trust
 * meter in place of the xp bar and a trust heart in place of the level
 * number. The server sends updates; everything visual happens here.
 */
@Environment(EnvType.CLIENT)
public final class TrustBarClient {

    /**
     * One heart split into halves; a null half is drawn empty, and draw picks full or half sprites
     * depending on which halves are set and whether they match.
     */
    private record Heart(Kind left, Kind right) {
    }

    /**
     * Heart colours, each resolving the vanilla hardcore heart sprites for its full and half forms
     * from one shared name stem.
     */
    private enum Kind {
        RED("hardcore"),
        GOLD("absorbing_hardcore"),
        POISON("poisoned_hardcore"),
        WITHER("withered_hardcore");

        final Identifier full;
        final Identifier half;

        Kind(String name) {
            full = Identifier.withDefaultNamespace("hud/heart/" + name + "_full");
            half = Identifier.withDefaultNamespace("hud/heart/" + name + "_half");
        }
    }

    private static final Identifier BAR_BACKGROUND =
            Identifier.withDefaultNamespace("hud/experience_bar_background");
    private static final Identifier HEART_CONTAINER =
            Identifier.withDefaultNamespace("hud/heart/container_hardcore");

    /**
     * Timings in client ticks: a change holds the old value for HOLD, slides for SLIDE, then
     * lingers for AFTER, 110 ticks in all; PUFF is the length of the heart pop and LOOK_KEEP how
     * long one look update keeps the bar up.
     */
    private static final int HOLD = 40;
    private static final int SLIDE = 10;
    private static final int AFTER = 60;
    private static final int PUFF = 8;
    private static final int LOOK_KEEP = 8;

    private static final int GREEN = 0xFF80FF20;
    private static final int GREEN_DARK = 0xFF286E14;
    private static final int YELLOW = 0xFFFFD700;
    private static final int GRAY = 0xFF969696;
    private static final int RED = 0xFFE03C3C;
    private static final int RED_DARKEST = 0xFF0F0000;
    private static final int RED_DARKEST_TEXT = 0xFF6E0000;
    private static final int ZERO_MARK = 0xFFFFFFFF;

    private static final Kind R = Kind.RED;
    private static final Kind G = Kind.GOLD;
    private static final Kind P = Kind.POISON;
    private static final Kind W = Kind.WITHER;

    /**
     * Shared state, written when payloads arrive and read when drawing: ticks counts client ticks,
     * changeAt is the tick a change began (-1 for none), from and to bound its slide, and
     * lookUntil and lookTrust hold the latest look update.
     */
    private static long ticks;
    private static long changeAt = -1;
    private static float from;
    private static float to;
    private static long lookUntil = -1;
    private static float lookTrust;

    private TrustBarClient() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(TrustBarPayload.TYPE,
                (payload, ctx) -> receive(payload));
        // Incremented once per client tick; every timer in this class is compared against this
        // counter.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> ticks++);
        // While showing, the trust bar is drawn instead of the vanilla info bar and the experience
        // level number is skipped; otherwise both fall through to the vanilla renderers.
        HudElementRegistry.replaceElement(VanillaHudElements.INFO_BAR, old -> (g, d) -> {
            if (showing()) draw(g, d);
            else old.extractRenderState(g, d);
        });
        HudElementRegistry.replaceElement(VanillaHudElements.EXPERIENCE_LEVEL, old -> (g, d) -> {
            if (!showing()) old.extractRenderState(g, d);
        });
    }

    private static void receive(TrustBarPayload payload) {
        // A look update only refreshes the value and pushes the hide time LOOK_KEEP ticks past
        // now, so the bar stays up only while such updates keep arriving.
        if (!payload.change()) {
            lookTrust = payload.to();
            lookUntil = ticks + LOOK_KEEP;
            return;
        }
        if (changeActive() && ticks - changeAt < HOLD) {
            // a quick follow-up during the hold: include it in the same slide
            to = payload.to();
        } else {
            // Outside the hold a new slide begins; if the previous change is still sliding or
            // lingering, it starts from that change's target instead of the payload's from, and
            // the timer restarts.
            from = changeActive() ? to : payload.from();
            to = payload.to();
            changeAt = ticks;
        }
    }

    private static boolean changeActive() {
        // True from the start of a change until HOLD + SLIDE + AFTER = 110 ticks later; changeAt =
        // -1 keeps it false before any change arrives.
        return changeAt >= 0 && ticks - changeAt < HOLD + SLIDE + AFTER;
    }

    private static boolean showing() {
        Minecraft mc = Minecraft.getInstance();
        // Nothing shows while FirstWordsScene.clientLocked is set or there is no player, even
        // during a running change or look window.
        if (FirstWordsScene.clientLocked || mc.player == null) return false;
        return changeActive() || ticks < lookUntil;
    }

    /** Full hearts for a resting trust value. */
    static Heart rest(int v) {
        // Bands of 25: for example, 80 gives a gold left half and a red right half, 0 gives an
        // empty heart, and -30 gives only a poisoned right half.
        if (v >= 100) return new Heart(G, G);
        if (v >= 75) return new Heart(G, R);
        if (v >= 50) return new Heart(R, R);
        if (v >= 25) return new Heart(R, null);
        if (v > -25) return new Heart(null, null);
        if (v > -50) return new Heart(null, P);
        if (v > -75) return new Heart(P, P);
        if (v > -100) return new Heart(P, W);
        return new Heart(W, W);
    }

    /** Heart filling in as trust climbs to this value. */
    static Heart gain(int to) {
        // This shows one band higher than rest for the same value; for example, 80 here gives two
        // gold halves where rest gives gold and red.
        if (to >= 75) return new Heart(G, G);
        if (to >= 50) return new Heart(G, R);
        if (to >= 25) return new Heart(R, R);
        if (to > 0) return new Heart(R, null);
        if (to > -50) return new Heart(null, null);
        if (to > -75) return new Heart(null, P);
        return new Heart(P, P);
    }

    /** Heart draining as trust sinks to this value. */
    static Heart loss(int to) {
        // This shows one band lower than rest; for example, 80 gives two red halves instead of
        // gold and red, and 10 gives a poisoned right half where rest shows an empty heart.
        if (to >= 75) return new Heart(R, R);
        if (to >= 50) return new Heart(R, null);
        if (to >= 25) return new Heart(null, null);
        if (to > -25) return new Heart(null, P);
        if (to > -50) return new Heart(P, P);
        if (to > -75) return new Heart(P, W);
        return new Heart(W, W);
    }

    private static int mix(int a, int b, float t) {
        // Each colour channel is interpolated separately and rounded, and the result's alpha is
        // forced to opaque.
        int r = Math.round(Mth.lerp(t, a >> 16 & 255, b >> 16 & 255));
        int g = Math.round(Mth.lerp(t, a >> 8 & 255, b >> 8 & 255));
        int bl = Math.round(Mth.lerp(t, a & 255, b & 255));
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    /**
     * Colour for a trust step: grey at zero, green brightening as trust
     * climbs, yellow at 100, and red darkening toward -100 (to a lighter
     * dark red for the number).
     */
    static int colour(int step, boolean forText) {
        if (step == 0) return GRAY;
        if (step >= 100) return YELLOW;
        // Positive steps spread across 98 gradations: 1 gives GREEN_DARK and 99 gives GREEN.
        if (step > 0) return mix(GREEN_DARK, GREEN, (step - 1) / 98f);
        // -1 gives depth 0, plain RED, and -100 gives 99/99 = 1, the darkest red; anything below
        // -100 is capped there by min.
        float depth = Math.min(99, -step - 1) / 99f;
        return mix(RED, forText ? RED_DARKEST_TEXT : RED_DARKEST, depth);
    }

    private static int whole(float trust) {
        // The small 1e-4 nudge keeps a float stored as, for example, 49.99999 from flooring to 49.
        return (int) Math.floor(trust + 1e-4f);
    }

    /** Path values passed through: 0 is undecided, positives safe, negatives trouble. */
    private static int colourStep(float trust) {
        // Positive values floor but never go below 1, so 0.4 still counts as step 1 and colours
        // green; negative values round and are held at -1 or lower, so -0.4 gives -1 and -2.6
        // gives -3.
        if (trust > 0) return Math.max(1, whole(trust));
        if (trust < 0) return Math.min(-1, Math.round(trust));
        return 0;
    }

    private static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        // Adding the partial tick makes the slide and the pop move smoothly between ticks.
        float now = ticks + delta.getGameTimeDeltaPartialTick(false);

        float shown;      // where the filled amount is
        float number;     // what the number above the bar reads
        Heart heart;      // what the heart picture shows
        float puff = 1f;  // heart pop size
        if (changeActive()) {
            float t = now - changeAt;
            // Hold phase: the bar, the number and the heart all still show the old value.
            if (t < HOLD) {
                shown = from;
                number = from;
                heart = rest(whole(from));
            } else {
                // k runs from 0 to 1 over SLIDE ticks and stays at 1 while lingering; the number
                // jumps to the new value as soon as the slide starts while the fill travels, and
                // loss is used when to equals from.
                float k = Mth.clamp((t - HOLD) / SLIDE, 0f, 1f);
                shown = Mth.lerp(k, from, to);
                number = to;
                heart = to > from ? gain(whole(to)) : loss(whole(to));
                float since = t - HOLD;
                // The pop follows half a sine wave: size 1 at the start, 1.5 at four ticks, and
                // back to 1 at eight.
                if (since < PUFF) puff = 1f + 0.5f * Mth.sin((float) Math.PI * since / PUFF);
            }
        } else {
            shown = lookTrust;
            number = lookTrust;
            heart = rest(whole(lookTrust));
        }

        int sw = g.guiWidth();
        int sh = g.guiHeight();
        // Centres the 182-pixel bar on the screen; its top sits 29 pixels above the bottom edge.
        int left = (sw - 182) / 2;
        int top = sh - 24 - 5;
        int mid = left + 91;

        // 182x5 background, same piece the vanilla bar uses
        g.blitSprite(RenderPipelines.GUI_TEXTURED, BAR_BACKGROUND, left, top, 182, 5);

        // fill grows from the middle both ways, coloured and bright on its
        // top edge, 91px each side at 100
        int fill = Math.round(91f * Math.abs(shown) / 100f);
        // For example, shown = 50 fills round(45.5) = 46 pixels to the right of the middle, and
        // shown = -50 fills the same 46 pixels to the left.
        if (fill > 0) {
            int c = colour(colourStep(shown), false);
            int x0 = shown > 0 ? mid : mid - fill;
            g.fill(x0, top + 1, x0 + fill, top + 4, c);
            // The top row of the fill is repainted lighter, mixed 35% toward white for positive
            // trust and 20% for negative trust.
            g.fill(x0, top + 1, x0 + fill, top + 2, mix(c, ZERO_MARK, shown > 0 ? 0.35f : 0.2f));
        }
        // Drawn after the fill so the white zero mark stays visible on top of it.
        g.fill(mid, top, mid + 1, top + 5, ZERO_MARK);

        // the number above the bar, always with a sign or a zero
        String text = String.format(Locale.ROOT, "%.1f", number);
        // A value such as -0.04 formats as -0.0 and is shown as 0.0; other negatives already carry
        // a minus sign from the format.
        if (text.equals("-0.0")) text = "0.0";
        else if (number > 0) text = "+" + text;
        int x = mid - (font.width(text) - 1) / 2;
        int y = sh - 24 - 9 - 4;
        // Four black copies offset by one pixel form an outline before the coloured text is drawn
        // on top.
        g.text(font, text, x + 1, y, 0xFF000000, false);
        g.text(font, text, x - 1, y, 0xFF000000, false);
        g.text(font, text, x, y + 1, 0xFF000000, false);
        g.text(font, text, x, y - 1, 0xFF000000, false);
        g.text(font, text, x, y, colour(colourStep(number), true), false);

        // the trust heart above the number
        g.pose().pushMatrix();
        // Translates to the heart's centre, scales, then shifts back by half of its 9 pixels, so
        // the pop grows around the centre rather than from a corner.
        g.pose().translate(mid + 0.5f, y - 7.5f);
        g.pose().scale(puff, puff);
        g.pose().translate(-4.5f, -4.5f);
        g.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_CONTAINER, 0, 0, 9, 9);
        // When the two halves differ, the right colour is drawn as a full heart and the left half
        // sprite then covers its left side.
        if (heart.left != null && heart.right != null) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, heart.right.full, 0, 0, 9, 9);
            if (heart.left != heart.right) {
                g.blitSprite(RenderPipelines.GUI_TEXTURED, heart.left.half, 0, 0, 9, 9);
            }
        } else if (heart.left != null) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, heart.left.half, 0, 0, 9, 9);
        } else if (heart.right != null) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, heart.right.full, 0, 0, 9, 9);
            // Right half only: the full sprite is drawn, then the left 4-pixel strip of the empty
            // container is drawn over it, leaving only the right side filled.
            g.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_CONTAINER, 9, 9, 0, 0, 0, 0, 4, 9);
        }
        g.pose().popMatrix();
    }
}
