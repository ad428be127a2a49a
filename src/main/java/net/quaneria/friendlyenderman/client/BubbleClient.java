package net.quaneria.friendlyenderman.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.effect.ModPotions;
import net.quaneria.friendlyenderman.entity.NitwitData;
import net.quaneria.friendlyenderman.entity.Traits;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.custom.FirstWordsScene;
import net.quaneria.friendlyenderman.entity.speech.EnderText;
import net.quaneria.friendlyenderman.network.BubblePayload;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Client-side speech bubbles, sleep Z's and captions for endermen and the people they talk to.
 */
@Environment(EnvType.CLIENT)
public final class BubbleClient {
    /** Range of ender speech bubbles. */
    public static final double HEAR_RANGE = 24.0;

    /** At this range and beyond the bubble sits at its smallest ({@link #scale}). */
    public static final double SHRINK_RANGE = 16.0;

    public static final double LOOK_ANGLE = 30.0;

    /** Bubble fade duration in ticks. */
    public static final float FADE_TICKS = 5.0f;

    /**
     * Translucent bubble fill per bubble kind.
     */
    private static final int[] BACKGROUND = {
        0x9614143C,
        0x96460F37,
        0x783C3C5A,
        0x960F3714,
        0xA06E285A,
        0xA0302820,
        0x96283C1E
    };

    /** Range of human speech bubbles. */
    public static final double HUMAN_RANGE = 64.0;

    /** Human bubble text. */
    public static final int HUMAN_COLOR = 0xede6d6;

    /** Ender speech text. */
    public static final int ENDER_COLOR = 0xb48cdc;

    /** English under an enderman. */
    public static final int ENGLISH_COLOR = 0xc8c8c8;

    /** English under Endrina. */
    public static final int ENDRINA_ENGLISH = 0xffbee6;

    /** Wrap width of bubble text. */
    private static final int WIDTH = 160;

    /**
     * Bubbles by entity id, expiring at a client tick.
     */
    private static final Map<Integer, Bubble> BUBBLES = new HashMap<>();

    /**
     * Tick each entity's current bubble started.
     */
    private static final Map<Integer, Long> STARTED = new HashMap<>();

    /**
     * Client ticks counted while the game is not paused.
     */
    private static long ticks;

    /**
     * Time of the previous draw in nanoseconds. Zero until the first frame.
     */
    private static long lastNanos;

    /**
     * Tick of each entity's last Z puff, by entity id.
     */
    private static final Map<Integer, Long> Z_PUFFS = new HashMap<>();

    private static final int Z_COLOR = 0xeef2ff;
    /**
     * Lifetime of a single Z puff in ticks. It is also the length of its rise.
     */
    private static final int Z_PUFF_TICKS = 50;

    private BubbleClient() {}

    public static void register() {
        // A new puff for the same entity overwrites the old tick, which restarts its single Z.
        Traits.zPuff =
                id -> Z_PUFFS.put(
                        id,
                        ticks);
        ClientPlayNetworking.registerGlobalReceiver(
                BubblePayload.TYPE,
                (payload, context) -> {
                    // A new payload replaces any bubble the entity already has. The fresh Bubble
                    // starts at -1, so its first frame snaps, and the start tick resets the talk
                    // ramp.
                    BUBBLES.put(
                            payload.entity(),
                            new Bubble(
                                    payload.text(),
                                    payload.english(),
                                    payload.kind(),
                                    ticks + payload.ticks()));
                    STARTED.put(payload.entity(), ticks);
                });

        ClientTickEvents.END_CLIENT_TICK.register(
                mc -> {
                    // ticks only advances while unpaused, so bubbles neither expire nor fade on
                    // the tick clock during a pause.
                    if (mc.isPaused()) {
                        return;
                    }
                    ticks++;
                    // With no level loaded, every bubble is dropped at once.
                    if (mc.level == null) {
                        BUBBLES.clear();
                        STARTED.clear();
                    } else {
                        // A bubble survives through its until tick and goes on the tick after.
                        BUBBLES.values().removeIf(b -> b.until < ticks);
                        // Start ticks are kept only for entities that still have a bubble.
                        STARTED.keySet().retainAll(BUBBLES.keySet());
                    }
                });

        // Attached before the chat element, so chat is drawn over the bubbles.
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("friendlyenderman", "speech_bubbles"),
                BubbleClient::draw);
    }

    /**
     * Projects the point above an entity's head to the screen, within {@link #HEAR_RANGE}.
     */
    private static @Nullable Spot spot(Minecraft mc, Entity e, float partial, int guiW, int guiH) {
        return spot(mc, e, partial, guiW, guiH, HEAR_RANGE);
    }

    /**
     * Projects the point above an entity's head to the screen: where it sits, how far off the
     * view direction and on which side. Null beyond the range.
     */
    private static @Nullable Spot spot(
            Minecraft mc, Entity e, float partial, int guiW, int guiH, double range) {
        var camera = mc.gameRenderer.getMainCamera();
        Vec3 cam = camera.position();
        Vec3 at =
                e.getPosition(partial)
                        .add(
                                0,
                                e.getBbHeight()
                                        + 0.45
                                        // Raised above the custom name when there is one.
                                        + (e.getCustomName() != null ? 0.35 : 0.0),
                                0);
        double distance = at.distanceTo(cam);
        if (distance > range) {
            return null;
        }
        Vec3 to = at.subtract(cam);
        var fwd = camera.forwardVector();
        var left = camera.leftVector();
        double len = Math.max(0.0001, to.length());
        // The length is floored at 0.0001 so a point right at the camera does not divide by zero.
        double cos = (to.x * fwd.x() + to.y * fwd.y() + to.z * fwd.z()) / len;
        // Rounding can push the cosine just past ±1, and acos would then give NaN, so it is
        // clamped first.
        double angle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
        // -1 when the speaker is to the left of the view, 1 when to the right.
        int side = to.x * left.x() + to.y * left.y() + to.z * left.z() >= 0 ? -1 : 1;

        Matrix4f m = camera.getViewRotationProjectionMatrix(new Matrix4f());
        Vector4f p = m.transform(new Vector4f((float) to.x, (float) to.y, (float) to.z, 1.0f));
        // A clip w at or below 0.05 means the point is behind or almost level with the camera,
        // where dividing by w would flip or blow up. Angle, distance and side are still returned,
        // so captions can place a speaker who is out of view.
        if (p.w <= 0.05f) {
            return new Spot(0, 0, angle, distance, side, false);
        }
        float x = (p.x / p.w + 1) * 0.5f * guiW;
        float y = (1 - p.y / p.w) * 0.5f * guiH;
        // On screen only when the projected point lies within the GUI bounds, edges included.
        boolean on = x >= 0 && x <= guiW && y >= 0 && y <= guiH;
        return new Spot(x, y, angle, distance, side, on);
    }

    /**
     * How much an entity is talking: ramps in over 4 ticks after its bubble starts and back out
     * over the 4 ticks before the bubble expires.
     */
    public static float talkAmount(int entityId, float partial) {
        Bubble b = BUBBLES.get(entityId);
        Long start = STARTED.get(entityId);
        if (b == null || start == null) {
            return 0;
        }
        // Both ramps are in ticks, and the smaller one wins. Two ticks after the start, in = 0.5.
        // One tick before expiry, out = 0.25.
        float in = (ticks + partial - start) / 4.0f;
        float out = (b.until - ticks - partial) / 4.0f;
        return Math.max(0, Math.min(1, Math.min(in, out)));
    }

    /**
     * Scale at this distance: shrinking with range down to a 0.65 factor at
     * {@link #SHRINK_RANGE}, times the configured bubble size.
     */
    public static float scale(double distance) {
        final float[] SIZE = {0.8f, 1.0f, 1.25f};

        // bubbleSize must be 0, 1 or 2, or this index throws.
        float size = SIZE[EndrinaSettings.bubbleSize()];
        // At size index 1: 0 blocks gives 0.95, 8 blocks gives 0.80, and 16 or more gives 0.65. At
        // index 2, 8 blocks gives 1.0.
        return size * (float) Math.max(0.65, 0.95 - Math.min(1.0, distance / SHRINK_RANGE) * 0.3);
    }

    /**
     * The speaker's name for captions: its custom name if it has one, else a name for its kind.
     */
    public static Component nameOf(Entity e, int kind) {
        if (e.getCustomName() != null) {
            return e.getCustomName();
        }
        return Component.literal(
                switch (kind) {
                    case BubblePayload.FEMALE -> "Enderwoman";
                    case BubblePayload.KID -> "Little one";
                    case BubblePayload.NITWIT -> "Nitwit";
                    case BubblePayload.ENDRINA -> "Endrina";
                    default -> "Enderman";
                });
    }

    /**
     * Draws the bubbles and sleep Z's while the HUD is hidden.
     */
    public static void drawWithHudHidden(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        draw(graphics, delta);
    }

    private static void draw(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();
        // Frame time converted to ticks: capped at 0.25 s, then times 20. A 50 ms frame gives 1
        // tick, while a one-second hitch is capped at 5 ticks, which is exactly one full
        // FADE_TICKS step. The first frame gets 0.
        float dt = lastNanos == 0 ? 0 : Math.min(0.25f, (now - lastNanos) / 1e9f) * 20.0f;
        lastNanos = now;
        if (mc.level != null && mc.player != null && !FirstWordsScene.clientLocked) {
            drawSleep(
                    graphics, mc, delta.getGameTimeDeltaPartialTick(true),
                    graphics.guiWidth(), graphics.guiHeight());
        }

        if (mc.level == null
                || mc.player == null
                || BUBBLES.isEmpty()
                || FirstWordsScene.clientLocked) {
            return;
        }

        float partial = delta.getGameTimeDeltaPartialTick(true);
        int w = graphics.guiWidth(), h = graphics.guiHeight();

        var it = BUBBLES.entrySet().iterator();

        while (it.hasNext()) {
            var en = it.next();
            Entity e = mc.level.getEntity(en.getKey());
            Bubble b = en.getValue();
            // Removal goes through the iterator so the map is not changed under the loop. STARTED
            // is trimmed on the next tick.
            if (e == null || !e.isAlive()) {
                it.remove(); // Gone already.
                continue;
            }
            Spot s = spot(mc, e, partial, w, h, BubblePayload.human(b.kind) ? HUMAN_RANGE : HEAR_RANGE);
            // Out of range: the bubble is neither drawn nor faded, so it keeps its visibility
            // until it is back in range.
            if (s == null) {
                continue;
            }
            // Fade toward the target by at most one frame-scaled step; the first frame snaps to it.
            float target = s.onScreen() ? 1f : 0f;
            // Each frame moves visibility by at most dt / 5. At 1 tick per frame, a full fade
            // takes 5 frames.
            if (b.visibility < 0) {
                b.visibility = target;
            } else {
                float step = dt / FADE_TICKS;
                b.visibility += Math.max(-step, Math.min(step, target - b.visibility));
            }
            // Skipped below 0.02 visibility and whenever the anchor is off screen, even mid-fade.
            if (b.visibility > 0.02f && s.onScreen()) {
                drawBubble(graphics, mc.font, b, s, b.visibility);
            }
        }
    }

    /**
     * Draws one bubble at its spot: the speech lines, then the English lines when understood.
     */
    private static void drawBubble(
            GuiGraphicsExtractor graphics, Font font, Bubble b, Spot s, float alpha) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();

        if (BubblePayload.human(b.kind)) {
            for (FormattedCharSequence l : font.split(Component.literal(b.text), WIDTH)) {
                lines.add(l);
                colors.add(HUMAN_COLOR);
            }
        } else {
            for (FormattedCharSequence l : font.split(EnderText.of(b.text), WIDTH)) {
                lines.add(l);
                colors.add(ENDER_COLOR);
            }
        }

        // The English lines show when the payload marks the speech as English or when the local
        // player understands ender speech. Human bubbles never get them.
        if (!BubblePayload.human(b.kind) && (b.english || tongue())) { // plain English under the ender speech
            int c = b.kind == BubblePayload.ENDRINA ? ENDRINA_ENGLISH : ENGLISH_COLOR;
            for (FormattedCharSequence l : font.split(Component.literal(b.text), WIDTH)) {
                lines.add(l);
                colors.add(c);
            }
        }

        int tw = 0;
        for (FormattedCharSequence l : lines) {
            tw = Math.max(tw, font.width(l));
        }
        // Each line takes 10 GUI pixels before scaling.
        int th = lines.size() * 10;

        float scale = scale(s.distance());
        // The kind is clamped into the table, so unknown kinds use the nearest end entry.
        int bg = BACKGROUND[Math.max(0, Math.min(BACKGROUND.length - 1, b.kind))];
        // The background keeps its own alpha, scaled by the fade: 0x96 (150) at half visibility
        // gives 75.
        int bgA = Math.round(((bg >>> 24) & 0xff) * alpha);           // faded
        int textA = Math.max(5, Math.round(255 * alpha));  // ~2% floor
        graphics.pose().pushMatrix();
        graphics.pose().translate(s.x(), s.y());
        graphics.pose().scale(scale, scale);
        // The box sits entirely above the anchor, centred on it, with 3 pixels of padding and a
        // 1-pixel margin below.
        graphics.fill(-tw / 2 - 3, -th - 3, tw / 2 + 3, 1, (bgA << 24) | (bg & 0x00ffffff));
        for (int i = 0; i < lines.size(); i++) {
            // Line i starts at -th - 1 + i * 10, so the last line ends just above the anchor.
            graphics.centeredText(
                    font, lines.get(i), 0, -th - 1 + i * 10, (textA << 24) | colors.get(i));
        }
        graphics.pose().popMatrix();
    }

    /** Whether an enderman is asleep. */
    private static boolean asleep(EnderMan e) {
        return e instanceof FEnderman f ? f.isAsleep() : NitwitData.isAsleep(e);
    }

    /**
     * Draws Z's rising and fading above sleeping endermen, and a single one for a recent Z puff.
     */
    private static void drawSleep(
            GuiGraphicsExtractor graphics, Minecraft mc, float partial, int w, int h) {
        // Prune expired puffs.
        Z_PUFFS.values().removeIf(t -> ticks - t > Z_PUFF_TICKS);
        // The query box is centred on the player. spotAt then limits the result to HEAR_RANGE from
        // the camera.
        for (EnderMan e :
                mc.level.getEntitiesOfClass(
                        EnderMan.class,
                        mc.player.getBoundingBox().inflate(HEAR_RANGE),
                        x -> asleep(x) || Z_PUFFS.containsKey(x.getId()))) {
            if (e.isInvisible()) {
                continue;
            }
            Vec3 pos = e.getPosition(partial);

            // A sleeping (lying) enderman gets its Z's 0.5 above its position. Otherwise they sit
            // just under the top of its box, a little higher when sitting.
            double up =
                    e.isSleeping()
                            ? 0.5
                            : e.getBbHeight() - (e instanceof FEnderman f && f.isSittingPose() ? 0.1 : 0.25);
            Spot s = spotAt(mc, pos.add(0, up, 0), w, h);
            if (s == null || !s.onScreen()) {
                continue;
            }
            float scale = scale(s.distance()) * (e instanceof FEnderman fe && fe.isBabyEnderman() ? 0.8f : 1f);
            Long puff = Z_PUFFS.get(e.getId());
            // Three staggered Z's while asleep, one for a puff.
            int count = asleep(e) ? 3 : 1;

            for (int k = 0; k < count; k++) {
                float ph;
                if (asleep(e)) {
                    // Each Z cycles every 40 ticks, and the three are a third of a cycle apart.
                    // Adding id * 7 keeps neighbouring sleepers out of step.
                    ph = (float) (((ticks + partial + e.getId() * 7) / 40.0 + k / 3.0) % 1.0);
                } else {
                    // An entity that is not asleep only passed the filter through Z_PUFFS, which
                    // was pruned just before the query, so puff is set. The phase runs from 0 to 1
                    // over Z_PUFF_TICKS.
                    ph = Math.min(1f, (ticks + partial - puff.longValue()) / (float) Z_PUFF_TICKS);
                }
                // Fade in fast, then fade out while rising.
                int a = Math.round(255 * (1f - ph) * Math.min(1f, ph * 4));
                // Alpha peaks at phase 0.25 (about 191). Nearly transparent Z's (below 8) are not
                // drawn.
                if (a < 8) {
                    continue;
                }
                // Each Z grows from 0.6 to 1.1 times the scale as it rises.
                float sz = (0.6f + 0.5f * ph) * scale;
                graphics.pose().pushMatrix();
                // The Z drifts 12 right with a sine wobble of ±3 and rises 26 over its phase, all
                // scaled with distance.
                graphics.pose()
                        .translate(
                                s.x() + (6f + ph * 12f + 3f * (float) Math.sin(ph * 6)) * scale,
                                s.y() - ph * 26f * scale);
                graphics.pose().scale(sz, sz);
                // A small z for the first 45% of the rise, a capital Z after.
                graphics.text(mc.font, ph < 0.45f ? "z" : "Z", 0, 0, (a << 24) | Z_COLOR, true);
                graphics.pose().popMatrix();
            }
        }
    }

    /** {@link #spot}'s projection for a given world point; null when out of range or behind. */
    private static @Nullable Spot spotAt(Minecraft mc, Vec3 at, int guiW, int guiH) {
        var camera = mc.gameRenderer.getMainCamera();
        Vec3 to = at.subtract(camera.position());
        double distance = to.length();
        if (distance > HEAR_RANGE) {
            return null;
        }
        Matrix4f m = camera.getViewRotationProjectionMatrix(new Matrix4f());
        Vector4f p = m.transform(new Vector4f((float) to.x, (float) to.y, (float) to.z, 1f));
        if (p.w <= 0.05f) {
            return null;
        }
        float x = (p.x / p.w + 1) * 0.5f * guiW;
        float y = (1 - p.y / p.w) * 0.5f * guiH;
        return new Spot(x, y, 0, distance, 0, x >= 0 && x <= guiW && y >= 0 && y <= guiH);
    }

    /**
     * Captions for bubbles that are fading or faded out of view, when subtitles are on.
     */
    public static List<Caption> captions(float partial, int guiW, int guiH) {
        Minecraft mc = Minecraft.getInstance();
        List<Caption> out = new ArrayList<>();
        if (mc.level == null || mc.player == null || !EndrinaSettings.subtitles()) {
            return out;
        }
        for (var en : BUBBLES.entrySet()) {
            Entity e = mc.level.getEntity(en.getKey());
            Bubble b = en.getValue();
            // Captions exist only while a drawn bubble is fading or faded out. Their alpha is the
            // inverse of the bubble's visibility.
            if (e == null || b.visibility < 0 || b.visibility > 0.98f) { // Not yet drawn, or fully shown.
                continue;
            }
            Spot s = spot(mc, e, partial, guiW, guiH, BubblePayload.human(b.kind) ? HUMAN_RANGE : HEAR_RANGE);
            if (s == null) {
                continue;
            }
            out.add(
                    new Caption(
                            nameOf(e, b.kind),
                            b.text,
                            b.english || tongue(),
                            b.kind,
                            1f - b.visibility,
                            s.side(),
                            s.distance()));
        }
        // Endrina first, then nearest first.
        out.sort((a, c) -> a.endrina() != c.endrina()
                ? (a.endrina() ? -1 : 1)
                : Double.compare(a.distance(), c.distance()));
        return out;
    }

    /**
     * Whether the local player understands ender speech.
     */
    public static boolean tongue() {
        return ModPotions.understands(Minecraft.getInstance().player);
    }

    /**
     * Whether any non-blank part of the text is set in the ender font.
     */
    public static boolean hasEnder(Component text) {
        // visit stops at the first present Optional, so any non-blank ender-font segment is
        // enough.
        return text.visit(
                        (style, s) ->
                                EnderText.ALT_FONT.equals(fontId(style)) && !s.isBlank()
                                        ? Optional.of(Boolean.TRUE)
                                        : Optional.empty(),
                        Style.EMPTY)
                .isPresent();
    }

    private static @Nullable Identifier fontId(Style style) {
        // Only resource fonts carry an identifier. Any other font yields null and never matches.
        return style.getFont() instanceof FontDescription.Resource r ? r.id() : null;
    }

    /**
     * A caption's lines: the speaker's name and speech, plus an English line when understood.
     */
    public static List<Component> captionLines(Caption c) {
        MutableComponent first = Component.empty(); // Prefix
        // side is -1, 0 or 1. A 0 (no side) gets neither arrow.
        if (c.side() < 0) {
            first.append(Component.literal("< ").withStyle(ChatFormatting.YELLOW)); // Speaker to the left.
        }
        first.append(c.name().copy().withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(": ").withStyle(ChatFormatting.YELLOW));

        if (BubblePayload.human(c.kind())) {
            first.append(Component.literal(c.text()).withColor(HUMAN_COLOR));
            if (c.side() > 0) {
                first.append(Component.literal(" >").withStyle(ChatFormatting.YELLOW));
            }
            return List.of(first);
        }
        first.append(EnderText.of(c.text()).withColor(ENDER_COLOR));
        if (c.side() > 0) {
            first.append(Component.literal(" >").withStyle(ChatFormatting.YELLOW));
        }
        // The English line under it, when understood.
        List<Component> lines = new ArrayList<>();
        lines.add(first);
        if (c.english()) {
            lines.add(
                    EnderText.plain(c.text())
                            .withColor(c.endrina() ? ENDRINA_ENGLISH : ENGLISH_COLOR));
        }
        return lines;
    }

    /**
     * A bubble's text, kind and expiry tick.
     */
    public static final class Bubble {
        final String text;
        final boolean english;
        final int kind;
        final long until;
        // Current visibility; below zero until first drawn.
        float visibility = -1;

        Bubble(String text, boolean english, int kind, long until) {
            this.text = text;
            this.english = english;
            this.kind = kind;
            this.until = until;
        }

        public int kind() {
            return kind;
        }
    }

    /**
     * A caption: everything the layout and the draw need.
     */
    public record Caption(
            Component name,
            String text,
            boolean english,
            int kind,
            float alpha,
            int side,
            double distance) {
        public boolean endrina() {
            return kind == BubblePayload.ENDRINA;
        }
    }

    /**
     * Where the bubble's anchor is on screen and how far off-center it sits.
     */
    private record Spot(
            float x, float y, double angle, double distance, int side, boolean onScreen) {}
}
