// Stand-in for the game's net.minecraft.client.renderer.rendertype.RenderType: a named way to draw a
// texture.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
}
