// Stand-in for the game's net.minecraft.client.renderer.entity.state.HumanoidRenderState: an armed
// state that can crouch.
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends ArmedEntityRenderState {
    public boolean isCrouching;
}
