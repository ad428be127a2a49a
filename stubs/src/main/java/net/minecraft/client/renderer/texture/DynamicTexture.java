// Stand-in for the game's net.minecraft.client.renderer.texture.DynamicTexture: a texture made from
// an image in memory.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private final NativeImage pixels;

    /**
     * Only the image is kept here, while the game's constructor also uploads it to a GPU texture.
     */
    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public String toString() {
        return label.get();
    }
}
