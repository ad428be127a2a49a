// Stand-in for the game's net.minecraft.util.StringRepresentable: a value with a lower-case name.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
