// Stand-in for the game's net.minecraft.util.datafix.DataFixTypes: which data fixer upgrades saved data (none in
// the stand-in; the mod passes null).
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
