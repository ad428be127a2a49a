// Stand-in for the game's net.minecraft.client.input.MouseButtonEvent: a mouse button press or
// release at a GUI position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
