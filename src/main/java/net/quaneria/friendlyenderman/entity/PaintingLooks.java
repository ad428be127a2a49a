package net.quaneria.friendlyenderman.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.speech.Situations;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Lets the player's Endy (or wild Endermen nearby) react when the player studies a painting,
 *  and posts an event when a player hits one. */
public final class PaintingLooks {
    private PaintingLooks() {}

    private static final double RANGE = 8.0;
    private static final long DAY = 24000L;
    /**
     * Keyed by the painting's entity id, not its UUID. Entries are removed when the player looks
     * away.
     */
    private static final Map<UUID, Integer> LOOKING = new HashMap<>();    // player -> painting id
    private static final Map<UUID, Integer> LOOK_TICKS = new HashMap<>();
    private static final Map<String, Long> SEEN = new HashMap<>();        // player|painting -> time
    private static final Map<String, Long> VARIANT_SEEN = new HashMap<>(); // player|variant -> time

    public static void register() {
        ServerTickEvents.END_LEVEL_TICK.register(PaintingLooks::tick);
        /** hitting a painting posts a "painting_break" event for the player's Endy. */
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            // Posts only on the server side. PASS lets the attack go on as usual.
            if (!world.isClientSide() && entity instanceof Painting) {
                EndyEvents.post(player, "painting_break", 1200);
            }
            return InteractionResult.PASS;
        });
    }

    /** ticks of looking at the same painting before it counts as studied */
    private static final int LOOK_PATIENCE = 20;

    /** Every 10 ticks, checks which painting each player looks at. Looking at the same one
     *  adds up; switching or looking away starts over. */
    private static void tick(ServerLevel level) {
        // Runs on every 10th game tick only, so each sample adds 10 ticks to the look time.
        if (level.getGameTime() % 10 != 0) return;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            Painting p = lookedAt(level, player);
            UUID id = player.getUUID();
            if (p == null) { LOOKING.remove(id); LOOK_TICKS.remove(id); continue; }
            // A new painting restarts the count at 0. The reaction comes on the third sample in a
            // row on the same painting, which is 20 ticks later.
            if (!Integer.valueOf(p.getId()).equals(LOOKING.get(id))) {
                LOOKING.put(id, p.getId());
                LOOK_TICKS.put(id, 0);
                continue;
            }
            int t = LOOK_TICKS.merge(id, 10, Integer::sum);
            // An exact match rather than >= means one reaction per unbroken look. Staring longer
            // goes to 30, 40 and so on, and never fires again.
            if (t == LOOK_PATIENCE) react(level, player, p);
        }
    }

    /** The painting the player looks right at, or null; a block closer than the painting hides it. */
    private static @Nullable Painting lookedAt(ServerLevel level, Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1f).scale(RANGE));
        var hit = ProjectileUtil.getEntityHitResult(
                level, player, eye, end,
                player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0),
                e -> e instanceof Painting, 0f);
        if (hit == null || !(hit.getEntity() instanceof Painting painting)) return null;
        var block = player.pick(RANGE, 1f, false);
        if (block.getType() == HitResult.Type.BLOCK
                && block.getLocation().distanceTo(eye) < hit.getLocation().distanceTo(eye) - 0.2) {
            return null;
        }
        return painting;
    }

    private static void react(ServerLevel level, ServerPlayer player, Painting painting) {
        String variant = painting.getVariant().unwrapKey()
                .map(k -> k.identifier().getPath()).orElse(null);
        // A variant with no registry key gets no reaction at all.
        if (variant == null) return;
        long now = level.getGameTime();

        /** this exact painting gets a reaction at most once per day. */
        String key = player.getUUID() + "|" + painting.getUUID();
        Long seen = SEEN.get(key);
        // If the stored time is later than now, the game clock went back, and the painting counts
        // as unseen.
        if (seen != null && now - seen < DAY && now >= seen) return;
        SEEN.put(key, now);
        /** the same variant seen again within a day is noted as a repeat. */
        String vkey = player.getUUID() + "|" + variant;
        Long vseen = VARIANT_SEEN.get(vkey);
        boolean again = vseen != null && now - vseen < DAY && now >= vseen;
        VARIANT_SEEN.put(vkey, now);

        /** many paintings close together count as a gallery */
        int around = level.getEntitiesOfClass(Painting.class, new AABB(painting.blockPosition()).inflate(6.0)).size();

        FEnderman endy = EndyEvents.endyOf(player);
        // 256 is 16 blocks squared. The Endy must also be in the same level as the painting.
        if (endy != null && endy.level() == level && endy.distanceToSqr(painting) < 256.0) {
            // With a gallery there is a 1-in-3 chance of the gallery line. Otherwise a repeat line
            // or a line about the variant is used.
            String situation = (around >= 5 && level.getRandom().nextInt(3) == 0) ? "painting_gallery"
                    : (again ? "painting_again" : "painting_" + variant);
            // If no lines exist for the chosen situation, it falls back to the variant's own
            // situation.
            if (!Situations.has(situation)) {
                situation = "painting_" + variant;
            }
            EndyEvents.postAbout(player, situation, painting, 0);
        } else {
            /** without the player's Endy close by, wild Endermen nearby react by theme instead. */
            WildReactManager.nearby(level, player, "painting_" + theme(variant), painting.position(), painting);
        }
    }

    /** Groups painting variants into broad themes for wild reactions. */
    static String theme(String variant) {
        // Any variant not listed, including ones added later, falls under "nature".
        return switch (variant) {
            case "kebab", "baroque", "cotan" -> "food";
            case "creebet", "pigscene", "wither", "humble", "unpacked", "dennis", "owlemons" -> "creatures";
            case "alban", "courbet", "wanderer", "pool", "changing", "backyard", "finding", "tides", "bust",
                 "match", "prairie_ride" -> "people";
            case "aztec", "aztec2", "bomb", "graham", "stage", "fighters", "pointer", "donkey_kong" -> "games";
            case "skull_and_roses", "skeleton", "burning_skull", "endboss", "passage", "pond", "void" -> "skulls";
            default -> "nature";
        };
    }
}
