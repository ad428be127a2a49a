package net.quaneria.friendlyenderman.entity.custom;

import java.util.List;

/**
 * Face expressions for Endrina, each identified by its ordinal id. Every expression is sampled as a
 * {@link Face} at some number of seconds in.
 */
public enum Expression {
    // id 0 is the absence of an expression
    NONE(0, false),
    AVERTING(0, true), // looks to the side and turns her head with the look
    EMBARRASSED(0, true), // lowered lids, a full blush and a short shy head shake
    CURT(0, true), // half-lowered lids with a faint blush
    BASHFUL_FLOWER(160, false), // scripted shy reaction: eyes wide, a glance down and aside, a blush
    BASHFUL_CLOTHES(160, false), // a fuller scripted shy reaction with head turns
    SURPRISED(0, true), // eyes wide for a moment, then the lids settle down
    PET_CALM(0, true); // a calm, closing-eyed rest

    /**
     * Keep this list in declaration order: index i is the name of the constant whose ordinal, and
     * so whose id, is i.
     */
    public static final List<String> NAMES = List.of("none", "averting", "embarrassed", "curt", "bashful_flower", "bashful_clothes", "surprised", "pet_calm");

    /**
     * Both scripted expressions last 160 ticks, 8 seconds, which is when their blush has fully
     * faded.
     */
    public final int duration; // the scripted length in ticks; 0 means open-ended
    public final boolean holds; // whether the expression holds until released, then fades out

    Expression(int duration, boolean holds) {
        this.duration = duration;
        this.holds = holds;
    }

    public static Expression byId(int id) {
        // A negative or out-of-range id falls back to NONE instead of throwing.
        return id >= 0 && id < values().length ? values()[id] : NONE;
    }

    /**
     * The ticks over which a held expression fades back to the neutral face once it is released.
     */
    public int fadeTicks() {
        return switch (this) {
            // 12 ticks is a 0.6 second fade; every other held expression fades over 30 ticks, 1.5
            // seconds.
            case CURT, PET_CALM -> 12;
            default -> 30;
        };
    }

    /**
     * The curves of a face at one moment: eye offset and weight, how wide the eyes are, the lid, the
     * blush, and a head turn.
     */
    public record Face(float eyeX, float eyeY, float eyeWeight, float wide, float lid, float blush,
                       float headYaw, float headPitch) {
        public static final Face NEUTRAL = new Face(0, 0, 0, 0, 0, 0, 0, 0);

        Face scaled(float k) {
            return new Face(eyeX * k, eyeY * k, eyeWeight * k, wide * k, lid * k, blush * k, headYaw * k, headPitch * k);
        }
    }

    /**
     * This expression at t seconds in. For a held expression, a released value of zero or more is the
     * time in seconds since it was released, over which it fades out across its {@link #fadeTicks()};
     * a negative value means it is still held.
     */
    public Face sample(float t, float released) {
        Face f = at(t);
        // Only held expressions fade. For example, EMBARRASSED released 0.75 seconds ago is
        // halfway through its 1.5 second fade, so the eased value is 0.5 and every curve is
        // halved.
        if (holds && released >= 0)
            f = f.scaled(1 - ease(0, 1, 0, fadeTicks() / 20F, released));

        return f;
    }

    private Face at(float t) {
        switch (this) {
            case NONE -> {
                return Face.NEUTRAL;
            }
            case AVERTING -> {
                // look to the side, turning her head with the look
                float k = ease(0, 1, 0, 0.6F, t);
                // The eyes arrive in 0.6 seconds, while the blush and the head turn, which reaches
                // 14, take a full second.
                return new Face(k * 0.9F, 0, k, 0, 0, ease(0, 1, 0, 1, t), 14 * ease(0, 1, 0, 1, t), 0);
            }
            case EMBARRASSED -> {
                float lid = ease(0, 1, 0, 0.3F, t);
                // a shy head shake between 0.3 and 1.5 seconds
                float shake = t < 0.3F || t >= 1.5F ? 0 : 16 * (float) Math.sin((t - 0.3F) * 2 * Math.PI * 2.5);
                return new Face(0, 0, 1, 0, lid, 1, shake, 0);
            }
            case CURT -> {
                float k = ease(0, 1, 0, 0.5F, t);
                // half-lowered lids with a faint blush under them
                return new Face(0, 0, 0, 0, k * 0.5F, k * 0.3F, 0, 0);
            }
            case SURPRISED -> {
                // eyes wide at once, falling off from 1.5 seconds as the lids lower in two steps
                float wide = ease(0, 1, 0, 0.3F, t) * (1 - ease(0, 1, 1.5F, 3, t));
                // Each step lowers the lid by half: 0.5 at 3 seconds, fully down at 5.
                float lid = 0.5F * ease(0, 1, 1.5F, 3, t) + 0.5F * ease(0, 1, 3, 5, t);
                return new Face(0, 0, wide, wide, lid, ease(0, 1, 0, 0.5F, t), 0, 0);
            }
            case BASHFUL_FLOWER -> {
                // The falling ramp starts only after the rising one has finished, so the
                // difference goes 0, 1, 0 and never goes negative.
                float wide = ease(0, 1, 0, 0.3F, t) - ease(0, 1, 2.8F, 3.3F, t);
                // the glance down and aside, in and back out
                float k = ease(0, 1, 0.4F, 1.2F, t) - ease(0, 1, 2.2F, 2.8F, t);
                // the blush rises quickly and lingers until 7 to 8 seconds in
                float blush = ease(0, 1, 0, 0.6F, t) - ease(0, 1, 7, 8, t);
                // The eyes stay weighted while they are wide or glancing, whichever is stronger.
                return new Face(0.9F * k, -1 * k, Math.max(k, wide), wide, 0, blush, 0, 0);
            }
            case BASHFUL_CLOTHES -> {
                float wide = ease(0, 1, 0, 0.3F, t) - ease(0, 1, 3.6F, 4.1F, t);
                // first a look down, then a look away to the side
                float down = ease(0, 1, 0.3F, 0.9F, t) - ease(0, 1, 2.1F, 2.6F, t);
                // The look down eases out over the same 2.1 to 2.6 seconds as the look away eases
                // in. Smoothstep is symmetric, so down plus away stays at 1 through the handover.
                float away = ease(0, 1, 2.1F, 2.6F, t) - ease(0, 1, 3.6F, 4.2F, t);
                float blush = ease(0, 1, 0, 0.6F, t) - ease(0, 1, 7, 8, t);
                // the head pitches down with the look down and turns with the look away
                return new Face(-0.9F * away, 1 * down, Math.max(down + away, wide), wide, 0, blush, 25 * away, 30 * down);
            }
            case PET_CALM -> {
                // lids slowly closing
                return new Face(0, 0, 0, 0, ease(0, 1, 0.2F, 1, t), 0, 0, 0);
            }
        }
        // Every constant returns inside the switch, but Java still needs a return after a
        // statement switch.
        return Face.NEUTRAL;
    }

    /** An eased ramp between two levels across [t0, t1], flat at the ends. */
    static float ease(float a, float b, float t0, float t1, float t) {
        // Because t equal to t0 returns here, a zero-length ramp where t0 equals t1 never reaches
        // the division.
        if (t <= t0)
            return a;

        if (t >= t1)
            return b;

        float k = (t - t0) / (t1 - t0);
        // Smoothstep: halfway through the ramp k is 0.5, and a quarter of the way it is 0.15625.
        k = k * k * (3 - 2 * k); // smoothstep

        return a + (b - a) * k;
    }
}
