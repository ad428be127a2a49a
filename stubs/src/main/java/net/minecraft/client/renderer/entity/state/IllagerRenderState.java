// Stand-in for the game's net.minecraft.client.renderer.entity.state.IllagerRenderState.
package net.minecraft.client.renderer.entity.state;

public class IllagerRenderState extends ArmedEntityRenderState {
}
