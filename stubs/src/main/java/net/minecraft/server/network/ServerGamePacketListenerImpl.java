// Stand-in for the game's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's connection; packets
// sent to the client are kept in order in `sent`.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        // Moves the player at once, while the game also sends the client a position packet and
        // waits for it to confirm.
        player.snapTo(x, y, z, yRot, xRot);
    }
}
