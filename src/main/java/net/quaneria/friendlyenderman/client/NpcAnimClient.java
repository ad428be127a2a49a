package net.quaneria.friendlyenderman.client;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.quaneria.friendlyenderman.network.NpcAnimPayload;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Receives sleeve animations for non-player entities from {@link NpcAnimPayload} and poses
 * models with them: {@link #extract} captures a per-render pose (anim id and elapsed time),
 * {@link #pose} applies it to the model parts.
 */
public final class NpcAnimClient {
    /**
     * until and start are counts of the local ticks counter, not game time, so they only compare
     * with it.
     */
    private record Anim(int anim, long until, long start) {}

    private static final Map<Integer, Anim> ANIMS = new HashMap<>();
    /**
     * Weak keys let a render state the renderer drops also drop its pose, and an entity with no
     * anim loses its stored pose.
     */
    private static final Map<Object, float[]> STATES = new WeakHashMap<>();
    /**
     * Counts only unpaused client ticks, so pausing freezes both playback time and expiry.
     */
    private static long ticks;

    private NpcAnimClient() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(NpcAnimPayload.TYPE, (payload, context) -> {
            // Anim 0 or a non-positive length clears the entity's anim instead of storing one.
            if (payload.anim() == NpcAnimPayload.NONE || payload.ticks() <= 0) {
                ANIMS.remove(payload.entity());
            } else {
                // Example: 40 ticks received at tick 100 gives start 100 and until 140, dropped at
                // tick 141.
                ANIMS.put(payload.entity(), new Anim(payload.anim(), ticks + payload.ticks(), ticks));
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (mc.isPaused()) return;
            ticks++;
            // Without a level, every anim goes, so entity ids from the old level don't carry over.
            if (mc.level == null) {
                ANIMS.clear();
                return;
            }
            ANIMS.values().removeIf(a -> a.until() < ticks);
        });
    }

    /**
     * Capture this frame's sleeve pose for an entity's render state. {@code partial} is the frame
     * partial-tick — without it the pose quantizes to whole ticks and playback visibly stutters.
     */
    public static void extract(int entityId, Object state, float partial) {
        Anim a = ANIMS.get(entityId);
        if (a == null) {
            STATES.remove(state);
            return;
        }
        STATES.put(state, new float[]{a.anim(), (ticks - a.start()) + partial});
    }

    /** Apply a captured pose to the model; true when something was posed. */
    public static boolean pose(Object state, ModelPart head,
                               ModelPart arms,
                               ModelPart rightArm,
                               ModelPart leftArm) {
        float[] s = STATES.get(state);
        if (s == null) return false;
        // The anim id is stored as a float next to the time and cast back here.
        int anim = (int) s[0];
        float t = s[1];
        // Every known anim poses the separate arms in place of the combined arms; the default case
        // undoes this.
        arms.visible = false;
        rightArm.visible = true;
        leftArm.visible = true;
        rightArm.yRot = 0;
        leftArm.yRot = 0;
        return switch (anim) {
            case NpcAnimPayload.CLAP -> {
                // A 16-tick cycle: open is 1 at t=0, 0 at t=8 and 1 again at t=16.
                float open = (Mth.cos((t / 16f) * (float) Math.PI * 2f) + 1f) * 0.5f;
                rightArm.xRot = -1.35f;
                leftArm.xRot = -1.35f;
                rightArm.zRot = 0;
                leftArm.zRot = 0;
                rightArm.yRot = -0.15f - open * 0.45f;
                leftArm.yRot = 0.15f + open * 0.45f;
                yield true;
            }
            case NpcAnimPayload.BOWED -> {
                head.xRot = 0.75f;
                rightArm.xRot = -0.35f;
                leftArm.xRot = -0.35f;
                rightArm.zRot = 0.10f;
                leftArm.zRot = -0.10f;
                yield true;
            }
            case NpcAnimPayload.LIMP -> {
                head.xRot = 0.45f;
                // A sway of about 25 ticks per cycle (2π / 0.25).
                rightArm.xRot = 0.2f + Mth.sin(t * 0.25f) * 0.15f;
                leftArm.xRot = -0.6f;
                rightArm.zRot = 0.08f;
                leftArm.zRot = -0.35f;
                yield true;
            }
            default -> {
                // Not a sleeve anim: restore the plain arms.
                arms.visible = true;
                rightArm.visible = false;
                leftArm.visible = false;
                yield false;
            }
        };
    }
}
