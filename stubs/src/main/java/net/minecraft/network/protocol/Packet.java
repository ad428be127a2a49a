// Stand-in for the game's net.minecraft.network.protocol.Packet: a game packet, handled by the
// listener on the receiving side.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/**
 * Only handle is declared here; the game's Packet also requires type() and more.
 */
public interface Packet<T extends PacketListener> {
    void handle(T listener);
}
