// Stand-in for the game's net.minecraft.client.gui.GuiGraphicsExtractor (the 2D draw context): a 2D
// pose stack, and lists of what was drawn (text, fills, sprites, skins) in screen coordinates for a
// test to read.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;
import org.jspecify.annotations.Nullable;

/**
 * Each call only appends a record to a public list, where the game's draw context renders what it
 * is given.
 */
public class GuiGraphicsExtractor {
    public record Text(String text, float x, float y, int color, boolean shadow) {
    }

    public record Fill(float x0, float y0, float x1, float y1, int colorFrom, int colorTo) {
    }

    public record Sprite(Identifier sprite, float x, float y, float x1, float y1) {
    }

    public record Skin(PlayerModel model, Identifier texture, float scale, float pitch, float yaw, float pivotY,
                       int x0, int y0, int x1, int y1) {
    }

    public final List<Text> texts = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();
    public final List<Sprite> sprites = new ArrayList<>();
    public final List<Skin> skins = new ArrayList<>();
    /** The game's own HUD elements that ran this frame (they draw nothing else in the stand-in). */
    public final List<Identifier> vanillaElements = new ArrayList<>();
    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    private Vector2f at(float x, float y) {
        return pose.transformPosition(x, y, new Vector2f());
    }

    /**
     * The corners stay in the order given, whereas the game's fill swaps them so that each smaller
     * coordinate comes first.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {
        fillGradient(x0, y0, x1, y1, color, color);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) {
        Vector2f a = at(x0, y0);
        Vector2f b = at(x1, y1);
        fills.add(new Fill(a.x, a.y, b.x, b.y, colorFrom, colorTo));
    }

    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void text(Font font, @Nullable String text, int x, int y, int color, boolean shadow) {
        if (text != null) {
            Vector2f p = at(x, y);
            texts.add(new Text(text, p.x, p.y, color, shadow));
        }
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, Font.plain(text), x, y, color, shadow);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        Vector2f a = at(x, y);
        Vector2f b = at(x + width, y + height);
        sprites.add(new Sprite(sprite, a.x, a.y, b.x, b.y));
    }

    /** Draws the part (u, v, width x height) of a sprite of size spriteWidth x spriteHeight. */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int spriteWidth, int spriteHeight, int u, int v,
                           int x, int y, int width, int height) {
        // Only the target rectangle is recorded and u, v and the sprite size are ignored, whereas
        // the game draws just that region of the sprite.
        if (width > 0 && height > 0) {
            blitSprite(pipeline, sprite, x, y, width, height);
        }
    }

    /**
     * Scissor areas are only stacked here, and draws outside them are still recorded, whereas the
     * game clips them.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        scissors.push(new int[] {x0, y0, x1, y1});
    }

    public void disableScissor() {
        scissors.pop();
    }

    public void skin(PlayerModel model, Identifier texture, float scale, float pitch, float yaw, float pivotY,
                     int x0, int y0, int x1, int y1) {
        skins.add(new Skin(model, texture, scale, pitch, yaw, pivotY, x0, y0, x1, y1));
    }
}
