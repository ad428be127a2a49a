package net.quaneria.friendlyenderman.entity.custom;

/**
 * The gesture vocabulary, and the poses it produces.
 *
 * <p>A gesture is a small movement away from the limbs hanging at rest. It swells in, holds and
 * settles back out over a couple of seconds, {@linkplain #amount(int, float) scaled} by how far
 * along it is.
 */
public final class Gesture {

    /**
     * Default gesture length. The one-argument amount assumes it, and seconds(id) lengthens only
     * SQUABBLE and SEPARATE.
     */
    public static final float SECONDS = 2.0F;

    /**
     * Plain int ids. pose returns null for NONE and for any value not handled in its switch.
     */
    public static final int NONE = 0, NOD = 1, SHAKE = 2, LOOK_AWAY = 3, TILT = 4, WAVE = 5,
            POINT = 6, CROSS_ARMS = 7, COVER_FACE = 8, SHRUG = 9, BOUNCE = 10, SIGH = 11,
            SQUABBLE = 12, SEPARATE = 13;

    /** Squabbling and separating last three seconds; every other gesture is over in two. */
    public static float seconds(int id) {
        return id == SQUABBLE || id == SEPARATE ? 3.0F : SECONDS;
    }

    private Gesture() {
    }

    /** How far a two-second gesture has swung away from rest: in over a quarter second, out over the last 0.3. */
    public static float amount(float secs) {
        if (secs < 0 || secs > SECONDS) {
            return 0.0F;
        }
        // The release is pinned to 1.7, so this curve only fits two-second gestures. At 0.125 s,
        // smooth(0.5) is 0.5; it is fully out from 0.25 to 1.7 and back to 0 at 2.0.
        return smooth(secs / 0.25F) * (1.0F - smooth((secs - 1.7F) / 0.3F));
    }

    /** How far the gesture has swung away from rest: in over a quarter second, out over the last 0.3. */
    public static float amount(int id, float secs) {
        float length = seconds(id);
        if (secs < 0 || secs > length) {
            return 0.0F;
        }
        float ramp = smooth(secs / 0.25F);
        // The release starts 0.3 before the end, so at 2.7 for a three-second gesture. The ramp
        // and release do not overlap as long as a gesture lasts at least 0.55 seconds.
        float release = smooth((secs - (length - 0.3F)) / 0.3F);
        return ramp * (1.0F - release);
    }

    /** Smoothstep of {@code k}, clamped to 0 .. 1. */
    private static float smooth(float k) {
        // Without the clamp the cubic would overshoot outside 0 .. 1. For example, 0.5 gives 0.5 *
        // 0.5 * 2 = 0.5, and 0.25 gives about 0.156.
        k = Math.max(0.0F, Math.min(1.0F, k));
        return k * k * (3.0F - 2.0F * k);
    }

    /** How far each part has moved away from rest. */
    public static final class Pose {
        public float head;
        public float headY;   // side to side
        public float headZ;   // the tilt
        public float lean;
        public float dy;
        public float rx, ry, rz, rex, rez;
        public float lx, ly, lz, lex, lez;

        /** The same arms, both of them. */
        void arms(float bodyX, float bodyY, float bodyZ, float eX, float eZ) {
            // Both sides take the same values with the same signs, and nothing is mirrored.
            rx = lx = bodyX; ry = ly = bodyY; rz = lz = bodyZ; rex = lex = eX; rez = lez = eZ;
        }

        /**
         * Returns a new pose and leaves this one unchanged. A field added to Pose must be scaled
         * here too, or it is lost from every returned pose.
         */
        Pose scaled(float k) {
            Pose p = new Pose();
            p.head = head * k; p.headY = headY * k; p.headZ = headZ * k; p.lean = lean * k; p.dy = dy * k;
            p.rx = rx * k; p.ry = ry * k; p.rz = rz * k; p.rex = rex * k; p.rez = rez * k;
            p.lx = lx * k; p.ly = ly * k; p.lz = lz * k; p.lex = lex * k; p.lez = lez * k;
            return p;
        }
    }

    /**
     * The swing away from rest for {@code id} at time {@code secs}, or {@code null} when it is
     * back at rest. {@code blocky} selects the poses for arms that bend at the elbow.
     */
    public static Pose pose(int id, float secs, boolean blocky) {
        float k = amount(id, secs);
        // Anything this close to rest counts as rest, so callers get null rather than a near-zero
        // pose.
        if (id == NONE || k <= 0.001F) {
            return null;
        }
        Pose p = new Pose();
        float pi = (float) Math.PI;

        switch (id) {
            // The absolute sine dips once a second, so a two-second nod bobs twice.
            case NOD -> p.head = 18.0F * Math.abs((float) Math.sin(secs * pi));
            // Swings 1.6 times a second, between -26 and 26.
            case SHAKE -> p.headY = 26.0F * (float) Math.sin(secs * 2.0F * pi * 1.6F);
            case LOOK_AWAY -> { p.headY = 55.0F; p.head = 8.0F; }
            case TILT -> { p.headZ = 18.0F; p.headY = 8.0F; }
            case WAVE -> {
                // The right arm up overhead, swinging, with the head cocked.
                p.rx = -15.0F;
                // Swings 2.2 times a second around 140, between 122 and 158.
                p.rz = 140.0F + 18.0F * (float) Math.sin(secs * 2.0F * pi * 2.2F);
                p.rex = -25.0F;
                p.headZ = 6.0F;
            }
            case POINT -> {
                // The right arm held out ahead.
                p.rx = -88.0F;
                p.ry = -8.0F;
                p.headY = -6.0F;
            }
            case CROSS_ARMS -> {
                if (blocky) {
                    p.rx = -28.0F; p.rez = 80.0F;
                    p.lx = -34.0F; p.lez = 78.0F;
                } else {
                    p.rx = -25.0F; p.rz = -18.0F;
                    p.lx = -30.0F; p.lz = -16.0F;
                }
                p.head = -6.0F;
                p.headY = 10.0F;
            }
            case COVER_FACE -> {
                if (blocky) {
                    p.arms(-50.0F, -13.0F, 3.0F, -148.0F, -2.0F);
                } else {
                    p.arms(-150.0F, -25.0F, 0.0F, 0.0F, 0.0F);
                }
                p.head = 25.0F;
                p.lean = 6.0F;
            }
            case SHRUG -> {
                // Both arms out a little.
                p.arms(-10.0F, 0.0F, 28.0F, blocky ? -85.0F : 0.0F, 0.0F);
                p.headZ = 12.0F;
                p.head = -6.0F;
            }
            case BOUNCE -> {
                // The absolute value turns 1.5 cycles a second into 3 bounces, each peaking at dy
                // 2.5.
                float b = Math.abs((float) Math.sin(secs * 2.0F * pi * 1.5F));
                p.dy = 2.5F * b;
                p.rz = 14.0F * b;
                p.lz = 14.0F * b;
                p.head = -6.0F * b;
            }
            case SIGH -> {
                p.head = 26.0F;
                p.lean = 7.0F;
                p.rx = -6.0F;
                p.lx = -6.0F;
            }
            case SQUABBLE -> {
                // Both arms raised, flailing in turn.
                float w = 45.0F * (float) Math.sin(secs * 2.0F * pi * 2.5F);
                p.rx = -90.0F + w;
                p.lx = -90.0F - w;
                p.headY = 15.0F;
            }
            case SEPARATE -> {
                // The arms swing outward once the first 0.9 seconds have passed.
                float s = smooth((secs - 0.9F) / 0.8F);
                p.rx = -40.0F; p.lx = -40.0F;
                p.rz = -15.0F + 70.0F * s;
                p.lz = -15.0F + 70.0F * s;
                p.head = 12.0F;
            }
            // amount is nonzero for any id, so unknown ids are turned away here.
            default -> {
                return null;
            }
        }
        // Scaling by k makes the whole pose swell in and settle out together.
        return p.scaled(k);
    }
}
