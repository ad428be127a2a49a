package net.quaneria.friendlyenderman.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.ModSounds;
import net.quaneria.friendlyenderman.entity.client.model.FEndermanModel;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.custom.FirstWordsScene;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Client half of the first-words scene: hides the HUD, releases movement and action keys,
 * plays the scene music, draws captions and turns the camera towards Endrina.
 */
@Environment(EnvType.CLIENT)
public final class SceneClient {
    private static final float NOD = 18f;
    // Camera turn ease per client tick.
    private static final float TURN_EASE = 0.3f;
    /**
     * Set every start tick; null whenever no scene is bound to the player.
     */
    private static FEnderman scene;
    private static final List<Identifier> HIDDEN = List.of(
            VanillaHudElements.HOTBAR, VanillaHudElements.ARMOR_BAR, VanillaHudElements.HEALTH_BAR,
            VanillaHudElements.FOOD_BAR, VanillaHudElements.AIR_BAR, VanillaHudElements.MOUNT_HEALTH,
            VanillaHudElements.INFO_BAR, VanillaHudElements.EXPERIENCE_LEVEL,
            VanillaHudElements.HELD_ITEM_TOOLTIP, VanillaHudElements.CROSSHAIR,
            VanillaHudElements.MOB_EFFECTS, VanillaHudElements.SCOREBOARD, VanillaHudElements.CHAT,
            VanillaHudElements.OVERLAY_MESSAGE);
    private static final int CAPTION_WIDTH = 300;
    private static final float YOUR_WORD_TICKS = 5f; // one word per 0.25s
    private static final double CAPTION_RANGE = 24.0;
    private static final int CAPTION_BOTTOM = 59;
    private static final int CAPTION_LINES = 4;
    private static final double CAPTION_SHRINK_RANGE = 16.0;

    private SceneClient() {}

    public static void register() {
        ClientTickEvents.START_CLIENT_TICK.register(SceneClient::startTick);
        ClientTickEvents.END_CLIENT_TICK.register(SceneClient::endTick);
        for (Identifier id : HIDDEN) {
            // Gated, not removed: the element only stops rendering during the scene or a cinematic talk.
            HudElementRegistry.replaceElement(id, old -> (graphics, delta) -> {
                // Checked every frame, so hidden elements come back as soon as the scene or
                // cinematic ends.
                if (!FirstWordsScene.clientLocked && !HeartTalkClient.cinematic()) old.extractRenderState(graphics, delta);
            });
        }
        HudElementRegistry.attachElementAfter(VanillaHudElements.SUBTITLES,
                Identifier.fromNamespaceAndPath("friendlyenderman", "first_words_caption"),
                SceneClient::caption);
    }

    /** The scene Endrina bound to this player, or null. */
    private static FEnderman sceneOf(Minecraft mc) {
        var player = mc.player;
        if (player == null || mc.level == null) return null;
        // Searches within 8 blocks; if several match, the first is used.
        var found = mc.level.getEntitiesOfClass(FEnderman.class,
                player.getBoundingBox().inflate(8),
                e -> e.inScene() && e.getScenePlayer() == player.getId());
        return found.isEmpty() ? null : found.get(0);
    }

    private static SimpleSoundInstance music;
    private static int musicFor = -1;

    private static void musicTick(Minecraft mc) {
        var player = mc.player;
        if (player == null || mc.level == null) return;
        // Music follows getSceneMusic within 64 blocks, separate from the scene lock used for
        // captions and keys.
        var found = mc.level.getEntitiesOfClass(FEnderman.class, player.getBoundingBox().inflate(64),
                e -> e.getSceneMusic() == player.getId());
        if (found.isEmpty()) {
            // Scene over: forget it, so a later scene plays its music again.
            musicFor = -1;
        } else {
            int id = found.get(0).getId();
            // Comparing ids starts the track once per Endrina, not once per tick.
            if (id != musicFor) {
                // A new scene Endrina: stop other music and start the scene track.
                musicFor = id;
                mc.getMusicManager().stopPlaying();
                // With a null id, all sounds in the records category stop.
                mc.getSoundManager().stop(null, SoundSource.RECORDS);
                if (music != null) mc.getSoundManager().stop(music);
                music = SimpleSoundInstance.forMusic(ModSounds.FIRST_WORDS_MUSIC);
                var result = mc.getSoundManager().play(music);
                EndrinaSettings.debug("Endrina's first words: music {} -> {}",
                        ModSounds.FIRST_WORDS_MUSIC.location(), result);
            }
        }
        // A track that is still playing is kept and keeps other music muted; it is forgotten only
        // once it has stopped and no scene Endrina is found.
        if (music != null) {
            if (mc.getSoundManager().isActive(music)) {
                // Keep other music and records silent while the scene track plays.
                mc.getMusicManager().stopPlaying();
                mc.getSoundManager().stop(null, SoundSource.RECORDS);
            } else if (found.isEmpty()) {
                music = null;
            }
        }
    }

    private static void startTick(Minecraft mc) {
        // Music runs before the scene lookup, so it also runs when no scene is bound.
        musicTick(mc);
        FEnderman endy = sceneOf(mc);
        boolean active = endy != null;
        // Reset every tick, so the lock clears the tick after the scene ends.
        FirstWordsScene.clientLocked = active;
        scene = endy;
        if (active) {
            // Release movement and action keys each tick so the player can't act during the scene.
            var o = mc.options;
            for (var key : new KeyMapping[] {o.keyUp, o.keyDown, o.keyLeft,
                    o.keyRight, o.keyJump, o.keyShift, o.keySprint, o.keyAttack, o.keyUse,
                    o.keyDrop, o.keySwapOffhand}) {
                key.setDown(false);
                // Queued clicks are drained too, so presses made during the scene don't fire after
                // it.
                while (key.consumeClick()) {}
            }
        }
    }

    /** Draws the captions directly, for callers rendering while the HUD is hidden. */
    public static void captionWithHudHidden(GuiGraphicsExtractor g,
            DeltaTracker delta) {
        caption(g, delta);
    }

    private static void caption(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        var player = mc.player;
        if (player == null || mc.level == null) return;
        boolean inScene = FirstWordsScene.clientLocked && scene != null;
        // Outside the scene, a heart talk suppresses all captions.
        if (!inScene && HeartTalkClient.talking()) return;
        // Outside the scene, captions follow the subtitles setting.
        if (!inScene && !EndrinaSettings.subtitles()) return;
        List<FEnderman> speakers = new ArrayList<>();
        // The player's own line mid-scene, revealed word by word.
        if (inScene && !HeartTalkClient.sceneYouText().isEmpty()) {
            String name = HeartTalkClient.sceneYouName();
            String[] ws = HeartTalkClient.sceneYouText().split(" ");
            // Example: 12 ticks in shows 1 + 12/5 = 3 words; one word shows at once.
            int reveal = Math.min(ws.length,
                    1 + (int) (HeartTalkClient.sceneYouTime(0f) / YOUR_WORD_TICKS));
            Component line = Component.empty()
                    .append(Component.literal(name + ": ").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(String.join(" ", Arrays.copyOf(ws, reveal)))
                    .withStyle(ChatFormatting.WHITE));
            // Drawn 24 px above the bottom, at full size and opaque, in place of every other
            // caption.
            drawCaption(graphics, mc, List.of(line), graphics.guiHeight() - 24, 1f, 1f);
            return;
        }
        if (inScene) {
            // Mid-scene only the scene Endrina captions.
            speakers.add(scene);
        } else {
            speakers.addAll(mc.level.getEntitiesOfClass(FEnderman.class,
                    player.getBoundingBox().inflate(CAPTION_RANGE),
                    e -> e.getSubtitle() != null));
            // Nearest first, so trimming from the end drops the farthest.
            speakers.sort(Comparator.comparingDouble(e -> e.distanceToSqr(player)));
            // Keep only the closest speakers.
            while (speakers.size() > CAPTION_LINES) speakers.remove(speakers.size() - 1);
        }
        List<BubbleClient.Caption> wild = inScene ? List.of() : BubbleClient.captions(
                delta.getGameTimeDeltaPartialTick(true), graphics.guiWidth(), graphics.guiHeight());
        List<BubbleClient.Caption> wildEndy = new ArrayList<>();
        List<BubbleClient.Caption> wildOthers = new ArrayList<>();
        for (BubbleClient.Caption c : wild) (c.endrina() ? wildEndy : wildOthers).add(c);
        // One shared line budget: speakers and Endrina captions first, other captions fill the rest.
        int room = Math.max(0, CAPTION_LINES - speakers.size() - wildEndy.size());
        while (wildOthers.size() > room) wildOthers.remove(wildOthers.size() - 1);
        // Scene captions sit lower because the HUD is hidden; otherwise they start 59 px up.
        int y = graphics.guiHeight() - (inScene ? 24 : CAPTION_BOTTOM);
        // Drawn bottom-up: other captions lowest, then Endrina captions, then speakers above them.
        for (BubbleClient.Caption c : wildOthers) {
            y = drawCaption(graphics, mc, BubbleClient.captionLines(c), y, BubbleClient.scale(c.distance()), c.alpha());
        }
        for (BubbleClient.Caption c : wildEndy) {
            y = drawCaption(graphics, mc, BubbleClient.captionLines(c), y, BubbleClient.scale(c.distance()), c.alpha());
        }
        // Nearest speaker first, at the bottom; farther ones stack above.
        for (int i = speakers.size() - 1; i >= 0; i--) {
            FEnderman endy = speakers.get(speakers.size() - 1 - i);
            Component said = endy.getSubtitle();
            if (said == null) continue;
            Component name = endy.isEndy() && endy.getCustomName() == null
                    ? Component.literal("Endrina") : endy.getDisplayName();
            Component text = Component.empty()
                    .append(name.copy().withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(": ").withStyle(ChatFormatting.YELLOW))
                    .append(said);
            // Scene captions stay full size; others shrink with distance.
            float scale = inScene ? 1f : (float) Math.max(0.65, 0.95 - Math.min(1.0, Math.sqrt(
                    endy.distanceToSqr(player)) / CAPTION_SHRINK_RANGE) * 0.3);

            List<Component> parts = List.of(text);
            // With the ender tongue shown, add the line's plain text below in pink.
            if (BubbleClient.tongue() && BubbleClient.hasEnder(said)) {
                parts = List.of(text, Component.literal(said.getString()).withColor(0xFFBEE6));
            }

            y = drawCaption(graphics, mc, parts, y, scale, 1f);
        }
    }

    /** Draws one caption block ABOVE {@code bottomY} and returns the new band top, so consecutive
     * captions stack upward rather than overlapping. {@code scale} shrinks it, {@code alpha}
     * fades it. */
    private static int drawCaption(GuiGraphicsExtractor graphics, Minecraft mc,
            List<Component> parts, int bottomY, float scale, float alpha) {
        // Near-invisible captions are skipped and take no space.
        if (alpha <= 0.02f) return bottomY;
        int x = graphics.guiWidth() / 2;
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (Component part : parts) {
            lines.addAll(mc.font.split(part, CAPTION_WIDTH));
        }
        int w = 0;
        for (var line : lines) w = Math.max(w, mc.font.width(line));
        // 11 px per line plus 4 px padding.
        int h = lines.size() * 11 + 4;
        // Background is at most 153 of 255 alpha, scaled by the fade.
        int bgA = Math.round(153 * alpha);
        // Text alpha never drops below 5.
        int textA = Math.max(5, Math.round(255 * alpha));

        graphics.pose().pushMatrix();
        graphics.pose().translate(x, bottomY);
        graphics.pose().scale(scale, scale);
        graphics.fill(-w / 2 - 4, -h - 2, w / 2 + 4, -h + lines.size() * 11 + 1, bgA << 24);
        int ly = -h;
        for (var line : lines) {
            graphics.centeredText(mc.font, line, 0, ly, (textA << 24) | 0xAA55FF);
            ly += 11;
        }
        graphics.pose().popMatrix();
        // Band height in screen pixels, scaled and shrunk by the fade.
        return bottomY - (int) Math.ceil((h + 2) * scale * Math.min(1f, alpha * 2f));
    }

    private static void endTick(Minecraft mc) {
        FEnderman endy = sceneOf(mc);
        var player = mc.player;
        if (endy == null || player == null) return;
        // Aim at Endrina's face as posed by the scene model.
        float[] face = FEndermanModel.sceneFace(FEndermanModel.scenePoseNow(
                endy.getSceneShown(), endy.getScenePrevShown(), endy.getSceneTime(1f)));
        // Degrees to radians.
        float bodyYaw = endy.yBodyRot * Mth.DEG_TO_RAD;
        // face[0] is an offset along Endrina's body facing; face[1] is a height above her feet.
        double fx = endy.getX() - Mth.sin(bodyYaw) * face[0],
               fz = endy.getZ() + Mth.cos(bodyYaw) * face[0],
               fy = endy.getY() + face[1];
        double dx = fx - player.getX();
        double dz = fz - player.getZ();
        // Yaw aims at Endrina's position; only pitch uses the face point.
        float yaw = (float) (Mth.atan2(endy.getZ() - player.getZ(), endy.getX() - player.getX())
                * 57.295776F) - 90f;
        double flat = Math.sqrt(dx * dx + dz * dz);
        // Flat distance is floored at 0.15, so standing right below or above the face doesn't snap
        // the pitch to vertical.
        float pitch = (float) -(Mth.atan2(fy - player.getEyeY(), Math.max(0.15, flat)) * 57.295776F);
        pitch = Mth.clamp(pitch, -80f, 80f);
        // While the player's own line plays, nod slightly, easing in and out.
        if (!HeartTalkClient.sceneYouText().isEmpty()) {
            float t = HeartTalkClient.sceneYouTime(0f), len = HeartTalkClient.sceneYouLength();
            // Example: at t=2 env is 0.4; it reaches 1 once 5 ticks from both the start and the
            // end.
            float env = Math.min(1f, Math.min(t / YOUR_WORD_TICKS,
                    Math.max(0f, len - t) / YOUR_WORD_TICKS));
            // A ±2° nod at two cycles per second (20 ticks per second).
            pitch += 2f * Mth.sin((t / 20f) * (float) Math.PI * 2f * 2f) * env;
        }
        // wrapDegrees turns the short way round; each tick covers 30% of the remaining angle.
        float newYaw = player.getYRot() + Mth.wrapDegrees(yaw - player.getYRot()) * TURN_EASE;
        // Pitch eases 1.5x faster than yaw.
        float newPitch = player.getXRot() + (pitch - player.getXRot()) * TURN_EASE * 1.5f;
        player.setYRot(newYaw);
        player.setXRot(newPitch);
        // Head yaw is set with body yaw so the view doesn't lag the body.
        player.setYHeadRot(newYaw);
    }

}
