// Stand-in for the game's net.minecraft.network.RegistryFriendlyByteBuf: the byte buffer play
// payloads are written to.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * Takes no wrapped buffer and no registry access, unlike the game's constructor, which needs
     * both.
     */
    public RegistryFriendlyByteBuf() {
    }
}
