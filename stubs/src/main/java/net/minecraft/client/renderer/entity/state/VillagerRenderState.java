// Stand-in for the game's net.minecraft.client.renderer.entity.state.VillagerRenderState.
package net.minecraft.client.renderer.entity.state;

public class VillagerRenderState extends LivingEntityRenderState {
}
