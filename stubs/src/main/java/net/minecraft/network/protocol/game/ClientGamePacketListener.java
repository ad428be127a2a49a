// Stand-in for the game's net.minecraft.network.protocol.game.ClientGamePacketListener: the
// client's handler of play packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/**
 * Only the stop-sound handler here; the game's listener declares one per play packet.
 */
public interface ClientGamePacketListener extends PacketListener {
    void handleStopSoundEvent(ClientboundStopSoundPacket packet);
}
