// Stand-in for the game's net.minecraft.world.entity.WalkAnimationState: limb swing speed and
// position, updated from how far the entity moved.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void update(float movedSpeed, float factor, float positionScale) {
        speedOld = speed;
        speed += (Math.min(movedSpeed, 1.0F) - speed) * factor;
        position += speed * positionScale;
    }

    public float speed() {
        return speed;
    }

    public float speed(float partialTick) {
        return speedOld + (speed - speedOld) * partialTick;
    }

    public float position() {
        return position;
    }

    public float position(float partialTick) {
        return position - speed * (1.0F - partialTick);
    }
}
