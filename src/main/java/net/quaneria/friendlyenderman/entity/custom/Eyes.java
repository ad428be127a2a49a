package net.quaneria.friendlyenderman.entity.custom;

import java.util.List;

/**
 * Endrina's eye looks: a look-around cycle, a periodic blink, and the lid coverage and tilt of the
 * half, worried and angry looks.
 */
public final class Eyes {
    // keyframes of the look-around cycle: head pitch, head yaw, eye offset
    private static final float[][] LOOK = {
            {0, 0, 0},
            {0, -8, -1},
            {-12, -8, -1},
            {-12, 0, 0},
            {-12, 8, 1},
            {0, 8, 1},
            {10, 8, 1},
            {10, 0, 0},
            {10, -8, -1},
            {0, -8, -1},
            {0, 0, 0},
    };

    // time to move to the next keyframe, then the time it is held
    private static final float LOOK_MOVE = 5;
    private static final float LOOK_HOLD = 10;
    /** the eye looks, by id */
    public static final int NONE = 0;
    public static final int LOOK_AROUND = 1;
    public static final int BLINK = 2;
    public static final int HALF = 3;
    public static final int WORRIED = 4;
    public static final int ANGRY = 5;

    public static final List<String> NAMES = List.of("none", "look_around", "blink", "half", "worried", "angry");
    // how far the lid covers for the half look
    public static final float HALF_LID = 0.5F;
    // the lid coverage of the worried and angry looks
    public static final float SLANT_LID = 0.4F;
    // the lid tilt of the angry look; the worried look uses the negative
    public static final float TILT = 10;

    private Eyes() {
    }

    public static Expression.Face look(float t) {
        float step = LOOK_MOVE + LOOK_HOLD;
        // There are 10 segments of 15 units each, so the cycle is 150 long. The first and last
        // keyframes match, so the cycle wraps without a jump.
        float cycle = (LOOK.length - 1) * step;
        float c = t % cycle;
        // The clamp keeps from + 1 inside LOOK even if rounding gives c / step a value of 10.
        int from = Math.min(LOOK.length - 2, (int) (c / step));
        // The ramp reaches 1 after LOOK_MOVE and then holds at the target keyframe for the rest of
        // the step.
        float ramp = Math.min(1, (c - from * step) / LOOK_MOVE);
        // Cosine easing from 0 to 1.
        ramp = (1 - (float) Math.cos(Math.PI * ramp)) * 0.5F;
        float[] a = LOOK[from];
        float[] b = LOOK[from + 1];
        // both eyes share one offset, so they move together
        return new Expression.Face(a[2] + (b[2] - a[2]) * ramp, 0, 1, 0, 0, 0, a[1] + (b[1] - a[1]) * ramp, a[0] + (b[0] - a[0]) * ramp);
    }

    /** the lid coverage of a look */
    public static float lid(int look) {
        return look == HALF ? HALF_LID : look == WORRIED || look == ANGRY ? SLANT_LID : 0;
    }

    /** the lid tilt of a look: positive for angry, negative for worried */
    public static float tilt(int look) {
        return look == ANGRY ? TILT : look == WORRIED ? -TILT : 0;
    }

    /** the blink amount at t: closes over 2, reopens over 4, repeating every 20 */
    public static float blinkNow(float t) {
        float c = t % 20;

        // For example, t = 23 gives c = 3, one unit into the reopening, so the blink is 0.75. From
        // 6 to 20 the eyes are open.
        return c < 2 ? c / 2 : c < 2 + 4 ? 1 - (c - 2) / 4 : 0;
    }
}
