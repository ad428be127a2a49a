package net.quaneria.friendlyenderman.render.entity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * shared bits of the eye animation: the blink and the per-entity eased values.
 */
@Environment(EnvType.CLIENT)
public final class Lids {
    private Lids() {}
    
    // ease the shown lid toward the target so it eases open/closed instead of popping;
    // each frame it covers the fraction SPEED times the elapsed real seconds.
    private static final float SPEED = 9.0F;
    private static final java.util.Map<Integer, float[]> EASED = new java.util.HashMap<>();
    
    /**
     * moves the stored lid value for id toward target and returns it; an id seen for the first
     * time jumps straight to target. At 60 fps dt is about 0.0167 s, so each frame covers about
     * 15% of the gap.
     */
    public static float ease(int id, float target) {
        // seconds wrap at 100000 so the float keeps sub-frame precision. A wrap gives a negative
        // dt, which the clamp below turns into 0.
        float now = (float) ((System.nanoTime() / 1e9) % 100000.0D);
        float[] e = EASED.get(id);
        if (e == null) {
            if (EASED.size() > 512) {
                EASED.clear(); // drop leavers so ids can't grow without bound
            }
            EASED.put(id, new float[] { target, now });
            return target;
        }
        // dt is capped at 0.1 s so a stall doesn't snap the lid.
        float dt = Math.max(0.0F, Math.min(0.1F, now - e[1]));
        e[1] = now;
        e[0] += (target - e[0]) * Math.min(1.0F, dt * SPEED);
        return e[0];
    }
    
    // a second easer with its own per-entity state, for the tilt.
    private static final java.util.Map<Integer, float[]> TILT = new java.util.HashMap<>();
    
    /**
     * same easing as ease(), but with its own map, so the tilt and the lid of one id don't
     * overwrite each other.
     */
    public static float easeTilt(int id, float target) {
        float now = (float) ((System.nanoTime() / 1e9) % 100000.0D);
        float[] e = TILT.get(id);
        if (e == null) {
            if (TILT.size() > 512) {
                TILT.clear();
            }
            TILT.put(id, new float[] { target, now });
            return target;
        }
        float dt = Math.max(0.0F, Math.min(0.1F, now - e[1]));
        e[1] = now;
        e[0] += (target - e[0]) * Math.min(1.0F, dt * SPEED);
        return e[0];
    }
    
    /**
     * reads the last eased lid value without advancing it; 0 for an id never eased.
     */
    public static float eased(int id) {
        float[] e = EASED.get(id);
        return e == null ? 0.0F : e[0];
    }
    
    /** 0 eyes-open, 1 closed; a triangle pulse over a per-entity interval. */
    public static float blink(float ageInTicks, float phase) {
        // cycle every 80-120 ticks.
        float f = (phase * 7.0F) % 1.0F;
        // the period runs from 80 to 120 ticks. The +1 covers a negative phase, since % keeps the
        // sign.
        float period = 80.0F + 40.0F * (f < 0 ? f + 1 : f);
        float t = (ageInTicks + phase * 31.0F) % period;
        if (t < 0) {
            t += period;
        }
        // closes over 2 ticks, reopens over 4, then stays open; e.g. t = 4 gives 0.5.
        return t < 2.0F ? t / 2.0F : (t < 6.0F ? 1.0F - (t - 2.0F) / 4.0F : 0.0F);
    }
}
