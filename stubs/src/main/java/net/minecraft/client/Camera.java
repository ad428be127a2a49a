// Stand-in for the game's net.minecraft.client.Camera: placed at the viewing entity's eyes each frame
// (setup -> alignWithEntity); gives its position, facing vectors and view-projection matrix.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    /**
     * Fixed here; the game takes the field of view from the FOV option and from effects such as
     * sprinting.
     */
    private static final float FOV_DEGREES = 70.0F;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private boolean detached;
    private float aspect = 16.0F / 9.0F;

    /**
     * The camera stays at the eyes even when detached is true; in third person the game's camera
     * moves back from the entity.
     */
    public void setup(Level level, Entity entity, boolean detached, float partialTicks, float aspect) {
        this.entity = entity;
        this.detached = detached;
        this.aspect = aspect;
        alignWithEntity(partialTicks);
    }

    public void alignWithEntity(float partialTicks) {
        setRotation(entity.getYRot(), entity.getXRot());
        Vec3 eyes = entity.getEyePosition(partialTicks);
        setPosition(eyes.x, eyes.y, eyes.z);
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180.0F), -xRot * ((float) Math.PI / 180.0F), 0.0F);
        forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
        left.set(-1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    protected void setPosition(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public Entity entity() {
        return entity;
    }

    public Vec3 position() {
        return position;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public boolean isDetached() {
        return detached;
    }

    public Vector3fc forwardVector() {
        return forwards;
    }

    public Vector3fc leftVector() {
        return left;
    }

    /** Projection times view rotation, for offsets from the camera position. */
    public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) {
        return dest.setPerspective(FOV_DEGREES * ((float) Math.PI / 180.0F), aspect, 0.05F, 1024.0F)
                .rotate(new Quaternionf(rotation).conjugate());
    }
}
