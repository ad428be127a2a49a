// Stand-in for the game's net.minecraft.client.renderer.entity.state.AvatarRenderState: the render
// state of a player-shaped entity.
package net.minecraft.client.renderer.entity.state;

/**
 * Holds none of the game's player fields, such as the skin.
 */
public class AvatarRenderState extends HumanoidRenderState {
}
