// Stand-in for the game's net.minecraft.client.renderer.texture.AbstractTexture: a texture the
// texture manager holds.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    /**
     * Closing frees nothing here; the game's texture also releases its GPU texture.
     */
    @Override
    public void close() {
    }
}
