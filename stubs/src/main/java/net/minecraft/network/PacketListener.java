// Stand-in for the game's net.minecraft.network.PacketListener: what handles received packets.
package net.minecraft.network;

public interface PacketListener {
}
