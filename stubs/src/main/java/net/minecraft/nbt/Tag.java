// Stand-in for the game's net.minecraft.nbt.Tag: one value of saved data (number, string, list or compound).
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
