// Stand-in for the game's net.minecraft.world.level.levelgen.RandomState: the noise settings of a world's
// generation, here only its seed.
package net.minecraft.world.level.levelgen;

public record RandomState(long seed) {
}
