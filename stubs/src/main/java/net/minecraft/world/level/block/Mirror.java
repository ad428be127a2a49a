// Stand-in for the game's net.minecraft.world.level.block.Mirror: reflections of a structure.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK
}
