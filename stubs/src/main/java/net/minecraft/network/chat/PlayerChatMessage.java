// Stand-in for the game's net.minecraft.network.chat.PlayerChatMessage: a chat line a player sent.
package net.minecraft.network.chat;

import java.util.UUID;

public record PlayerChatMessage(UUID sender, String signedContent) {
    public static PlayerChatMessage unsigned(UUID sender, String content) {
        return new PlayerChatMessage(sender, content);
    }
}
