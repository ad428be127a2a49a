package net.quaneria.friendlyenderman.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FirstWordsScene;
import net.quaneria.friendlyenderman.network.HeartTalkActionPayload;
import net.quaneria.friendlyenderman.network.HeartTalkPayload;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import org.lwjgl.glfw.GLFW;

/**
 * Client side of the heart talk: the ask prompt beside the crosshair, the subtitle line, the reply wheel
 * (Up / Down / Left / Right), the closing line, and the cinematic camera shot while a talk is open.
 */
@Environment(EnvType.CLIENT)
public final class HeartTalkClient {

    /**
     * Entity id of the Endy offering the ask prompt; -1 means none, so every check tests for a
     * non-negative id.
     */
    private static int askEndy = -1;
    private static String askName = "";
    private static boolean talking;
    private static int talkEndy = -1;
    private static boolean cinematic;

    private static String subSpeaker = "";
    private static String subText = "";
    private static boolean subYou;
    private static boolean subNpc;
    /**
     * All the *Until and *From stamps are in units of ticks, which only advances while the game is
     * unpaused, so every timer freezes during a pause.
     */
    private static long subUntil;
    // Time window of the head nod while the player's own line plays.
    private static long youSpeakUntil;
    private static long youSpeakFrom;

    /**
     * Reply slots are indexed 0 Up, 1 Down, 2 Left, 3 Right, matching keys(), NUMPAD, ARROWS and
     * the bits of wheelMask.
     */
    private static List<String> wheel = List.of();
    /**
     * Bit i set marks slot i as unavailable: it is drawn dimmed and pick() never sends it.
     */
    private static int wheelMask;
    private static boolean wheelOpen;
    private static boolean sceneWheel;
    private static String sceneYouName = "";
    private static String sceneYouText = "";
    private static long sceneYouFrom;
    private static long sceneYouUntil;
    private static String endMessage = "";
    private static long endUntil;
    private static long ticks;

    private static final String[] NUMPAD = {"8", "2", "4", "6"};
    private static final String[] ARROWS = {"\u2191", "\u2193", "\u2190", "\u2192"};

    private static final int GREEN = 0xFF2EFF6A;
    private static final int WHITE = 0xFFF2F2F2;
    private static final int WRAP_CROSS = 180;
    private static final int WRAP_LIST = 280;

    /**
     * The setting holds plain RGB, so full alpha is forced here.
     */
    private static int wheelColor() {
        return 0xFF000000 | EndrinaSettings.wheelColor();
    }

    private static int wheelDim() {
        return mix(EndrinaSettings.wheelColor(), 0x2A2A2A, 0.55f);
    }

    private static int wheelLight() {
        return mix(EndrinaSettings.wheelColor(), 0xFFFFFF, 0.45f);
    }

    /**
     * Per-channel linear blend that always returns an opaque colour: t = 0 keeps rgb and t = 1
     * gives other. For example, mix(0xFF0000, 0x2A2A2A, 0.55f) gives red round(255*0.45 + 42*0.55)
     * = 138, with green and blue at 23, so 0xFF8A1717.
     */
    private static int mix(int rgb, int other, float t) {
        int r = Math.round(((rgb >> 16) & 0xFF) * (1 - t) + ((other >> 16) & 0xFF) * t);
        int g = Math.round(((rgb >> 8) & 0xFF) * (1 - t) + ((other >> 8) & 0xFF) * t);
        int b = Math.round((rgb & 0xFF) * (1 - t) + (other & 0xFF) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private HeartTalkClient() {
    }

    /**
     * The list is drawn in screen order, but each row keeps its wheel index for the glyph, the
     * mask bit and the key.
     */
    private static final int[] ORDER_LIST = {0, 2, 3, 1}; // Up, Left, Right, Down

    /**
     * Stays null until register() runs. The key starts unbound, which makes the prompt ask the
     * player to set it.
     */
    public static KeyMapping TALK;

    public static boolean talking() {
        return talking;
    }

    /**
     * A brief head nod in degrees while the player's own line plays, eased in and out.
     */
    public static float headNod(float partial) {
        // a is seconds since the line started and b is seconds left. The envelope ramps over 0.25
        // s at each end, the sine runs 3 cycles per second, and the peak is 7 degrees. At a = 1/12
        // s the sine is 1 and env is 1/3, giving about 2.3 degrees.
        if (talking && ticks < youSpeakUntil) {
            float a = (ticks - youSpeakFrom + partial) / 20f;
            float b = (youSpeakUntil - ticks - partial) / 20f;
            float env = Math.min(1f, Math.min(a * 4f, b * 4f));
            return Mth.sin(a * Mth.TWO_PI * 3f) * 7f * Math.max(0f, env);
        }
        return 0f;
    }

    public static boolean cinematic() {
        return talking && cinematic;
    }

    /**
     * Registers the talk key, the client receiver, the tick handler and the HUD drawing.
     */
    public static void register() {
        KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath("friendlyenderman", "main"));
        TALK = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.friendlyenderman.talk",
                InputConstants.Type.KEYSYM,
                InputConstants.UNKNOWN.getValue(),
                category));

        ClientPlayNetworking.registerGlobalReceiver(HeartTalkPayload.TYPE,
                (payload, context) -> receive(payload));
        // Clears the prompt, talk, shot, wheel and subtitle so they don't carry over to the next
        // server.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
        ClientTickEvents.END_CLIENT_TICK.register(HeartTalkClient::tick);
        HudElementRegistry.attachElementAfter(VanillaHudElements.SUBTITLES,
                Identifier.fromNamespaceAndPath("friendlyenderman", "heart_talk"),
                HeartTalkClient::draw);
    }

    private static void reset() {
        askEndy = -1;
        talking = false;
        cinematic = false;
        wheelOpen = false;
        subUntil = 0L;
    }

    /**
     * Dispatches on p.mode(); any mode not listed is ignored.
     */
    private static void receive(HeartTalkPayload p) {
        Minecraft mc = Minecraft.getInstance();
        switch (p.mode()) {
            case HeartTalkPayload.ASK -> {
                askEndy = p.endyId();
                askName = p.speaker();
            }
            case HeartTalkPayload.ASK_OFF -> askEndy = -1;
            case HeartTalkPayload.START -> {
                // The talk opens: start the shot and turn to face her.
                talking = true;
                cinematic = true;
                talkEndy = p.endyId();
                askEndy = -1;
                wheelOpen = false;
                subUntil = 0L;
                faceHer(mc);
            }
            case HeartTalkPayload.LINE -> {
                subSpeaker = p.speaker();
                subText = p.text();
                // Mask 1 is the player's own line, which gets white text, the head nod and the
                // reversed shot. Mask 3 takes the NPC colour, and only mask 2 leaves an open wheel
                // open.
                subYou = p.mask() == 1;
                subNpc = p.mask() == 3;
                // Another speaker took over: follow whoever is talking now.
                if (subNpc && p.endyId() != talkEndy && mc.level != null
                        && mc.level.getEntity(p.endyId()) != null) {
                    talkEndy = p.endyId();
                }
                // The subtitle stays up 10 ticks longer than the line itself.
                subUntil = ticks + p.ticks() + 10L;
                youSpeakUntil = (p.mask() == 1) ? ticks + p.ticks() : 0L;
                youSpeakFrom = ticks;
                if (p.mask() != 2) {
                    wheelOpen = false;
                }
            }
            case HeartTalkPayload.WHEEL, HeartTalkPayload.SCENE_WHEEL -> {
                wheel = new ArrayList<>(p.replies());
                wheelMask = p.mask();
                if (p.mode() == HeartTalkPayload.SCENE_WHEEL) {
                    // Mode 5 never clears sceneWheel; only tick() does.
                    sceneWheel = true;
                }
                // The wheel opens only with exactly four replies, which is what lets the drawing
                // code index wheel 0..3 without bounds checks.
                wheelOpen = wheel.size() == 4;
                // Seed the held-state so keys already down at that moment don't fire by accident.
                int[] keys = keys();
                for (int i = 0; i < 4; i++) {
                    wasDown[i] = InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), keys[i]);
                }
            }
            case HeartTalkPayload.END -> {
                talking = false;
                cinematic = false;
                wheelOpen = false;
                subUntil = 0L;
                endMessage = p.text();
                // An empty message shows nothing; otherwise it stays for 80 ticks.
                endUntil = endMessage.isEmpty() ? 0L : ticks + 80L;
                youSpeakUntil = 0L;
            }
            case HeartTalkPayload.SCENE_YOU -> {
                // The player's own line in the scene.
                wheelOpen = false;
                sceneYouName = p.speaker();
                sceneYouText = p.text();
                sceneYouFrom = ticks;
                sceneYouUntil = ticks + p.ticks();
            }
            default -> {
            }
        }
    }

    /**
     * Turns the player to face her at once (yaw only).
     */
    private static void faceHer(Minecraft mc) {
        LocalPlayer p = mc.player;
        Entity endy = mc.level == null ? null : mc.level.getEntity(talkEndy);
        if (p == null || endy == null) {
            return;
        }
        double dx = endy.getX() - p.getX();
        double dz = endy.getZ() - p.getZ();
        // Converts to Minecraft yaw, where 0 faces +Z. Her straight along +Z gives atan2(1, 0) =
        // 90, minus 90 = 0. Her along -X gives 180 - 90 = 90.
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
        p.setYRot(yaw);
        p.setYHeadRot(yaw);
    }

    // The eased look-at-her angles.
    private static float lookYaw;
    private static float lookPitch;
    private static boolean lookSet;

    /** The eased look-at-her pose (yaw, pitch), or null when there is no shot or no pose yet. */
    public static float[] lookPose() {
        return cinematic() && lookSet ? new float[]{lookYaw, lookPitch} : null;
    }

    /**
     * Eases the look angles toward her eyes; the player's own position and rotation are left untouched.
     */
    private static void lookAtHer(Minecraft mc) {
        LocalPlayer p = mc.player;
        Entity endy = mc.level == null ? null : mc.level.getEntity(talkEndy);
        if (p == null || endy == null) {
            return;
        }
        Vec3 eyes = p.getEyePosition();
        Vec3 her = endy.getEyePosition();
        double dx = her.x - eyes.x;
        double dy = her.y - eyes.y;
        double dz = her.z - eyes.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Nearly straight above or below, the yaw is undefined, so the previous pose is kept.
        if (horizontal < 0.05) {
            return;
        }
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
        // Negated because looking up is a negative pitch.
        float pitch = (float) -(Mth.atan2(dy, horizontal) * Mth.RAD_TO_DEG);
        // The first eased frame starts from the player's current view, so the look does not snap.
        if (!lookSet) {
            lookYaw = p.getYRot();
            lookPitch = p.getXRot();
            lookSet = true;
        }
        // Closes 35% of the remaining gap per tick, with wrapDegrees taking the short way across
        // ±180. A 100 degree gap becomes 65 after one tick.
        lookYaw += Mth.wrapDegrees(yaw - lookYaw) * 0.35f;
        lookPitch = Mth.clamp(lookPitch + (pitch - lookPitch) * 0.35f, -90f, 90f);
    }

    private static int[] keys() {
        // Setting 1 selects the arrow keys and any other value the numpad. The order must stay Up,
        // Down, Left, Right.
        return EndrinaSettings.wheelKeys() == 1
                ? new int[]{GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT}
                : new int[]{GLFW.GLFW_KEY_KP_8, GLFW.GLFW_KEY_KP_2, GLFW.GLFW_KEY_KP_4, GLFW.GLFW_KEY_KP_6};
    }

    private static void send(int action, int value) {
        // Drops the action silently when the server does not accept this payload.
        if (ClientPlayNetworking.canSend(HeartTalkActionPayload.TYPE)) {
            ClientPlayNetworking.send(new HeartTalkActionPayload(action, value));
        }
    }

    /**
     * Shared between pick() and the seeding in receive(): a key counts only on an up-to-down edge.
     */
    private static final boolean[] wasDown = new boolean[4];

    private static void tick(Minecraft mc) {
        if (mc.isPaused()) {
            return;
        }
        // Counted before the player check so deadlines keep moving even without a player.
        ticks++;
        if (mc.player == null || mc.level == null) {
            return;
        }

        // The scene wheel closes once the first-words scene no longer locks the client.
        if (sceneWheel && !FirstWordsScene.clientLocked) {
            sceneWheel = false;
            wheelOpen = false;
            sceneYouUntil = 0L;
        }
        // The scene wheel is read here even when no talk is running.
        if (sceneWheel) {
            pick(mc);
        }

        // The talk key: asks the Endy under the crosshair to talk, or acts inside a running talk.
        while (TALK.consumeClick()) {
            if (talking) {
                if (!wheelOpen) {
                    // Action 3 is sent only while no wheel is open; a press during an open wheel
                    // is swallowed.
                    send(HeartTalkActionPayload.SKIP, 0);
                }
            } else if (askEndy >= 0 && mc.crosshairPickEntity != null
                    && mc.crosshairPickEntity.getId() == askEndy) {
                // Requires the crosshair to still be on the Endy that offered the prompt.
                send(HeartTalkActionPayload.START, askEndy);
            }
        }

        if (!talking) {
            return;
        }

        if (mc.level.getEntity(talkEndy) == null) {
            cinematic = false; // she is gone from the level: keep the session, lose the shot
        }
        // A movement or jump key breaks the shot (the session keeps rolling).
        if (cinematic && (mc.options.keyUp.isDown() || mc.options.keyDown.isDown()
                || mc.options.keyLeft.isDown() || mc.options.keyRight.isDown() || mc.options.keyJump.isDown())) {
            cinematic = false;
        }
        // While the shot holds, ease the look toward her eyes.
        if (!cinematic) {
            // Cleared so the next shot starts again from the player's own view.
            lookSet = false;
        } else {
            lookAtHer(mc);
        }
        // Picking a reply brings the shot back if she is still there.
        if (pick(mc) && !cinematic && mc.level.getEntity(talkEndy) != null) {
            cinematic = true;
            faceHer(mc);
        }
    }

    /** Reads the talking/scene wheel by key edges; a single pick sends one action and closes it. True on a pick. */
    private static boolean pick(Minecraft mc) {
        // Keys are not read while a screen is open, and wasDown is not refreshed then either.
        if (!wheelOpen || mc.screen != null) {
            return false;
        }
        int[] keys = keys();
        boolean fired = false;
        for (int i = 0; i < 4; i++) {
            boolean down = InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), keys[i]);
            // At most one option fires per call. The loop still runs through all four keys so each
            // wasDown stays current and a key held during this pick gives no later stale edge.
            if (down && !wasDown[i] && (wheelMask & (1 << i)) == 0 && !fired) {
                wheelOpen = false;
                fired = true;
                send(HeartTalkActionPayload.CHOOSE, i);
            }
            wasDown[i] = down;
        }
        return fired;
    }

    /** The player's own scene line while it lasts, otherwise empty. */
    public static String sceneYouText() {
        return ticks < sceneYouUntil ? sceneYouText : "";
    }

    public static String sceneYouName() {
        return sceneYouName;
    }

    /**
     * Both this and sceneYouLength are measured in ticks.
     */
    public static float sceneYouTime(float partial) {
        return ticks - sceneYouFrom + partial;
    }

    public static float sceneYouLength() {
        return sceneYouUntil - sceneYouFrom;
    }

    private static boolean low() {
        // The wheel sits lower during the shot or the scene.
        return cinematic() || sceneWheel;
    }

    // Draws the talk HUD also while the regular HUD is hidden.
    public static void drawWithHudHidden(GuiGraphicsExtractor g, DeltaTracker delta) {
        draw(g, delta);
    }

    private static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // During a talk the HUD keeps drawing over an open screen.
        if (mc.screen != null && !talking) {
            return;
        }
        Font font = mc.font;
        int w = g.guiWidth();
        int h = g.guiHeight();

        // The ask prompt beside the crosshair.
        if (!talking && askEndy >= 0 && mc.crosshairPickEntity != null
                && mc.crosshairPickEntity.getId() == askEndy) {
            // The ask prompt is shown only outside a talk.
            String key = TALK.isUnbound() ? "Set the talk key in Controls"
                    : "[" + TALK.getTranslatedKeyMessage().getString() + "] Talk";
            g.text(font, askName, w / 2 + 14, h / 2 + 6, GREEN, true);
            g.text(font, key, w / 2 + 14, h / 2 + 17, GREEN, true);
        }
        if (talking && ticks < subUntil && !subText.isEmpty()) {
            drawSubtitle(g, font, w, h);
        }
        if ((talking || sceneWheel) && wheelOpen) {
            if (EndrinaSettings.wheelStyle() == 1) {
                drawList(g, font, w, h);
            } else {
                drawCross(g, font, w, h);
            }
        }
        if (!endMessage.isEmpty() && ticks < endUntil) {
            g.centeredText(font, endMessage, w / 2, h - 72, GREEN);
        }
    }

    private static void drawSubtitle(GuiGraphicsExtractor g, Font font, int w, int h) {
        Component line = Component.empty()
                .append(Component.literal(subSpeaker + ": ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(subText).withColor(subYou ? WHITE : (subNpc ? 0xFFEDE6D6 : 0xFFAA55FF)));
        // Lines wrap at 320 px with 11 px spacing. The block bottom sits 22 px above the screen
        // edge during the shot and 62 px otherwise. For two lines at h = 240 without the shot:
        // bottom 178, top 156.
        int max = 320;
        List<FormattedCharSequence> lines = font.split(line, max);
        int lw = 0;
        for (FormattedCharSequence l : lines) {
            lw = Math.max(lw, font.width(l));
        }
        int bottom = h - (cinematic() ? 22 : 62);
        int top = bottom - lines.size() * 11;
        g.fill(w / 2 - lw / 2 - 4, top - 3, w / 2 + lw / 2 + 4, bottom + 1, 0x88000000);
        int y = top;
        for (FormattedCharSequence l : lines) {
            g.centeredText(font, l, w / 2, y, 0xFFFFFFFF);
            y += 11;
        }
    }

    // The wheel glyph: a number (numpad) or an arrow (arrow keys), per the chosen setting.
    private static String glyph(int i) {
        return (EndrinaSettings.wheelKeys() == 1 ? ARROWS : NUMPAD)[i];
    }

    /** A boxed icon glyph (arrow or number) marking a wheel option. */
    private static void icon(GuiGraphicsExtractor g, Font font, int i, int x, int y, int color) {
        g.fill(x - 6, y - 6, x + 6, y + 6, 0x66000000);
        g.outline(x - 6, y - 6, 12, 12, color);
        g.centeredText(font, glyph(i), x, y - 3, color);
    }

    private static List<FormattedCharSequence> wrap(Font font, String text, int width) {
        return font.split(Component.literal(text), width);
    }

    // Cross layout: a boxed glyph per direction with its reply beside it; masked options are dimmed.
    private static void drawCross(GuiGraphicsExtractor g, Font font, int w, int h) {
        int cx = w / 2;
        // Centre at 80% of the height when low and 62% otherwise. Icons sit 22 px above and below
        // and 16 px to the sides.
        int cy = (int) (h * (low() ? 0.80f : 0.62f));
        // Up, Down, Left, Right
        int[][] at = {{cx, cy - 22}, {cx, cy + 22}, {cx - 16, cy}, {cx + 16, cy}};
        for (int i = 0; i < 4; i++) {
            boolean grey = (wheelMask & (1 << i)) != 0;
            int color = grey ? wheelDim() : wheelColor();
            int ix = at[i][0];
            int iy = at[i][1];
            icon(g, font, i, ix, iy, color);
            List<FormattedCharSequence> lines = wrap(font, EndrinaSettings.wheelCaps() == 0
                    ? wheel.get(i).toUpperCase(Locale.ROOT) : wheel.get(i), WRAP_CROSS);
            int n = lines.size();
            for (int k = 0; k < n; k++) {
                FormattedCharSequence l = lines.get(k);
                int lw = font.width(l);
                int y = switch (i) {
                    case 0 -> iy - 4 - (n - 1 - k) * 10; // Up: last line nearest, rising
                    case 1 -> iy - 4 + k * 10;           // Down: first line nearest, expanding
                    // With n = 3 the offsets from iy - 4 are -10, 0 and +10.
                    default -> iy - 4 - (n - 1) * 5 + k * 10; // Left / Right: centred
                };
                int x = switch (i) {
                    case 0, 2 -> ix - 10 - lw;           // Up, Left: text to the left
                    default -> ix + 10;                  // Down, Right: text to the right
                };
                g.text(font, l, x, y, color, true);
            }
        }
    }

    // The 4-option list.
    private static void drawList(GuiGraphicsExtractor g, Font font, int w, int h) {
        List<List<FormattedCharSequence>> blocks = new ArrayList<>();
        int width = 0;
        int height = 0;
        // Width of the glyph column left of each reply.
        int pad = 18;
        for (int o : ORDER_LIST) {
            List<FormattedCharSequence> lines = wrap(font, wheel.get(o), WRAP_LIST);
            blocks.add(lines);
            for (FormattedCharSequence l : lines) {
                width = Math.max(width, font.width(l));
            }
            // Each block is 10 px per line plus a 3 px gap. Four one-line replies give 52, so at h
            // = 240 a low panel has its top at 148.
            height += lines.size() * 10 + 3;
        }
        int left = w / 2 - (width + pad) / 2;
        int right = left + width + pad;
        int top = low() ? h - 40 - height : (int) (h * 0.58f);
        int bottom = top + height;
        g.fill(left - 4, top - 4, right + 4, bottom + 2, 0x55000000);
        int col = wheelColor();
        // Bracket lines on the left and right of the panel.
        g.fill(left - 5, top - 5, left - 4, bottom + 3, col);
        g.fill(left - 5, top - 5, left + 1, top - 4, col);
        g.fill(left - 5, bottom + 2, left + 1, bottom + 3, col);
        g.fill(right + 4, top - 5, right + 5, bottom + 3, col);
        g.fill(right - 1, top - 5, right + 5, top - 4, col);
        g.fill(right - 1, bottom + 2, right + 5, bottom + 3, col);

        int y = top;
        for (int b = 0; b < ORDER_LIST.length; b++) {
            int i = ORDER_LIST[b];
            boolean grey = (wheelMask & (1 << i)) != 0;
            int color = grey ? wheelDim() : col;
            String glyph = glyph(i);
            g.text(font, glyph, left, y, grey ? wheelDim() : wheelLight(), true);
            for (FormattedCharSequence l : blocks.get(b)) {
                g.text(font, l, left + pad, y, color, true);
                y += 10;
            }
            y += 3;
        }
    }

    /**
     * The over-the-shoulder shot while talking: behind you looking at her, or behind her looking at you while
     * your line plays, with a slight sway, pulled in front of any block between target and camera. Returns
     * {x, y, z, yaw, pitch} or null when there is no shot.
     */
    public static double[] cameraShot(float partial) {
        if (!cinematic()) {
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        Entity endy = mc.level == null ? null : mc.level.getEntity(talkEndy);
        if (p == null || endy == null) {
            return null;
        }
        // Both eye points are lowered slightly to frame faces rather than foreheads.
        Vec3 you = p.getEyePosition(partial).subtract(0.0, 0.10, 0.0);
        Vec3 her = endy.getEyePosition(partial).subtract(0.0, 0.20, 0.0);
        Vec3 flat = new Vec3(her.x - you.x, 0.0, her.z - you.z);
        // When the two stand at the same spot, the player's facing supplies the direction.
        if (flat.lengthSqr() < 1.0E-4) {
            flat = Vec3.directionFromRotation(0f, p.getYRot());
        }
        Vec3 f = flat.normalize();
        // f turned a quarter turn about the vertical axis; used for the sideways shoulder offset.
        Vec3 right = new Vec3(-f.z, 0.0, f.x);

        boolean onYou = subYou && ticks < subUntil; // the camera leaves your shoulder when you speak: over hers
        Vec3 cam = onYou
                ? her.add(f.scale(1.25)).add(right.scale(-0.75)).add(0.0, 0.15, 0.0)
                : you.subtract(f.scale(1.6)).add(right.scale(0.75)).add(0.0, 0.30, 0.0);
        Vec3 target = onYou ? you : her;

        // A slow sway so the shot is never frozen, then pulled in front of blocks in the way.
        float t = (mc.level.getGameTime() + partial) / 20f;
        // The sway is at most 0.04 blocks sideways and 0.03 up, driven by level game time.
        cam = cam.add(right.scale(Mth.sin(t * 0.7f) * 0.04f)).add(0.0, Mth.sin(t * 0.9f + 1.0f) * 0.03f, 0.0);
        // Clips from the target outward, so the first block hit is the one nearest the subject.
        BlockHitResult hit = mc.level.clip(new ClipContext(target, cam,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, CollisionContext.empty()));
        if (hit.getType() != HitResult.Type.MISS) {
            Vec3 back = target.subtract(hit.getLocation());
            // Steps 0.2 back toward the target so the camera does not sit on the block face.
            cam = hit.getLocation().add(back.lengthSqr() > 1.0E-4 ? back.normalize().scale(0.2) : Vec3.ZERO);
        }

        Vec3 v = target.subtract(cam);
        // Small angular drift of ±0.5 degrees yaw and ±0.35 degrees pitch on top of the aim.
        float yaw = (float) (Mth.atan2(v.z, v.x) * Mth.RAD_TO_DEG) - 90f + Mth.sin(t * 0.5f) * 0.5f;
        float pitch = (float) -(Mth.atan2(v.y, Math.sqrt(v.x * v.x + v.z * v.z)) * Mth.RAD_TO_DEG)
                + Mth.sin(t * 0.37f) * 0.35f;
        return new double[]{cam.x, cam.y, cam.z, yaw, pitch};
    }
}
