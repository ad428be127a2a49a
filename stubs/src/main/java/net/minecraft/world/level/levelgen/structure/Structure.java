// Stand-in for the game's net.minecraft.world.level.levelgen.structure.Structure: a kind of structure (an entry
// of the world's structure registry).
package net.minecraft.world.level.levelgen.structure;

/**
 * Holds nothing here, unlike the game's class, which carries settings and finds where starts
 * generate.
 */
public class Structure {
}
