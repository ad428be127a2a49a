// Stand-in for the game's net.minecraft.network.chat.ChatType: how a chat line is shown; Bound
// carries the sender's name.
package net.minecraft.network.chat;

public final class ChatType {
    private ChatType() {
    }

    public record Bound(Component name) {
    }
}
