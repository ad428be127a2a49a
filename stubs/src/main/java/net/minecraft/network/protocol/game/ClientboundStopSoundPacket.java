// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundStopSoundPacket: tells a
// client to stop a sound (by name and/or source).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import org.jspecify.annotations.Nullable;

/**
 * Has no STREAM_CODEC or type() here, unlike the game's packet.
 */
public class ClientboundStopSoundPacket implements Packet<ClientGamePacketListener> {
    private final @Nullable Identifier name;
    private final @Nullable SoundSource source;

    public ClientboundStopSoundPacket(@Nullable Identifier name, @Nullable SoundSource source) {
        this.name = name;
        this.source = source;
    }

    public @Nullable Identifier getName() {
        return name;
    }

    public @Nullable SoundSource getSource() {
        return source;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleStopSoundEvent(this);
    }
}
