// Stand-in for the game's net.minecraft.client.model.geom.builders.UVPair: a texture coordinate pair.
package net.minecraft.client.model.geom.builders;

public record UVPair(float u, float v) {
}
