// Stand-in for the game's net.minecraft.network.chat.ClickEvent: what clicking a chat text does.
package net.minecraft.network.chat;

public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {
    }
}
