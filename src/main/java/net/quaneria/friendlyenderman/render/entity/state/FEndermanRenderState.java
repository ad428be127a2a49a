/*
 * Holds client-only, per-frame data for a friendly enderman on top of vanilla's enderman state.
 * Every field is public and mutable, so code can write to it and the models read the same instance
 * directly. Fields default to false or zero, except the face and the gesture time.
 */
package net.quaneria.friendlyenderman.render.entity.state;

import net.quaneria.friendlyenderman.entity.custom.Expression;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.entity.state.EndermanRenderState;
import net.minecraft.world.entity.HumanoidArm;

import org.jspecify.annotations.Nullable;

/**
 * Render state for the friendly enderman: vanilla's enderman frame data plus
 * the extra flags and animation parameters the models read each frame.
 */
@Environment(EnvType.CLIENT)
public class FEndermanRenderState extends EndermanRenderState {

    public boolean female;

    public boolean baby;

    public boolean hairless;

    public boolean captive;

    public boolean riding;

    public float growl;

    public float idPhase;
    public int outfit;
    public int headFlower;
    public int hairStyle;
    public float hairHurt;
    public float hairSwing;
    public boolean nitwit;
    public boolean sitting;
    public float lean;
    public float hurtStage;
    public float eat;
    public float chew;
    public float blush;
    public float lid;
    public float lidTilt;
    public float lookAway;
    /**
     * Starts at NEUTRAL instead of null, so the face holds a valid value before anything writes to
     * it.
     */
    public Expression.Face face = Expression.Face.NEUTRAL;
    public int dance;
    public float danceAmount;

    public float duck;

    public int scene;
    /**
     * Stores the previous scene index next to the current one, so both can be read in the same
     * frame.
     */
    public int scenePrev;
    public float sceneTime;
    public float talk;

    public int mood;
    public float moodAmount;
    public boolean petted;
    /**
     * Nullable, so code that reads it must handle the case where no arm is set.
     */
    public @Nullable HumanoidArm flowerHand;

    /** Current gesture; {@code gestureTime} starts at -1. */
    public int gesture;
    public float gestureTime = -1f;

    public boolean asleep;
    public boolean inBed;
}
