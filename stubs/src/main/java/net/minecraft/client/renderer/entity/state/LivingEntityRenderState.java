// Stand-in for the game's net.minecraft.client.renderer.entity.state.LivingEntityRenderState: body
// and head angles (degrees), size, pose and walk animation of a living entity.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.Pose;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1.0F;
    public float ageScale = 1.0F;
    public boolean isBaby;
    public Pose pose = Pose.STANDING;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
}
