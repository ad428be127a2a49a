// Stand-in for the game's net.minecraft.client.multiplayer.ClientPacketListener: the client's end of
// the connection (handed to connection events; payloads travel through Fabric's networking).
package net.minecraft.client.multiplayer;

/**
 * Empty here, unlike the game's listener, which handles every incoming packet.
 */
public class ClientPacketListener {
}
