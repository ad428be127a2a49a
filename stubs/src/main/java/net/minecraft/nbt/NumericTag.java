// Stand-in for the game's net.minecraft.nbt.NumericTag: a number of saved data (byte, int, long, float, double).
package net.minecraft.nbt;

public record NumericTag(Number value) implements Tag {
    @Override
    public NumericTag copy() {
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
