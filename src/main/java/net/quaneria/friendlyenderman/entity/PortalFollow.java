package net.quaneria.friendlyenderman.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Brings a player's tame Endermen along when the player travels through a portal, makes a long jump
 *  inside the End, or leaves the End after beating the game.
 *
 *  Each tick the player's level, position, portal state and win state are recorded, so a change can be
 *  compared with where the player was before. */
public final class PortalFollow {
    private PortalFollow() {}

    /** Minimum distance moved inside the End, with a portal in use, that counts as a jump. */
    private static final double JUMP = 64.0D;

    /** Distance moved inside the End that counts as a jump even without a portal (e.g. a pearl). */
    private static final double PEARL_JUMP = 500.0D;

    /** Radius around the player's old position within which Endermen are brought along. */
    public static final double RANGE = 16.0D;

    /** level, position, whether a portal was in use, and whether the player had won the game */
    private record Last(ServerLevel level, Vec3 pos, boolean inPortal, boolean wonGame) {}
    private static final Map<UUID, Last> LAST = new HashMap<>();

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(PortalFollow::tick);
        /** portal travel between levels other than the End: bring followers to the new level. */
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL
                .register((player, origin, destination) -> {
                    // Travel to or from the End is left out here. Long jumps inside the End and
                    // leaving it after a win are handled in tick.
                    if (origin.dimension() == Level.END
                            || destination.dimension() == Level.END) {
                        return;
                    }
                    Last last = LAST.get(player.getUUID());
                    // The portal state may already be cleared by the time this event fires. The
                    // flag from the last recorded tick is used as a fallback.
                    boolean portal = player.portalProcess != null || (last != null && last.inPortal());
                    // The recorded level must be the one just left, so that last.pos() is the spot
                    // the player departed from.
                    if (last != null && last.level() == origin && portal) {
                        bringNear(player, origin, last.pos(), destination, player.position());
                    }
                });
        ServerPlayConnectionEvents.DISCONNECT
                .register((handler, server) -> LAST.remove(handler.getPlayer().getUUID()));
    }

    private static void tick(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Last last = LAST.get(p.getUUID());

            /** the player just won the game in the End: send their Endermen there to the player's respawn point. */
            if (last != null && p.wonGame && !last.wonGame()
                    && last.level().dimension() == Level.END) {
                TeleportTransition out =
                        p.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING);
                if (out != null) {
                    // Takes every owned, free Enderman in that level, with no range, tame, mode or
                    // scene check.
                    for (FEnderman e : last.level().getEntities(ModEntities.FENDERMAN,
                            (FEnderman e1) -> e1.isAlive() && e1.isOwnedBy(p)
                                && !e1.isLeaving() && !e1.isCaptive() && !e1.isPassenger())) {
                        goTo(e, p, out.newLevel(), out.position());
                    }
                }
                // Keeps the old level and position but stores the win, so this branch does not run
                // again. The continue skips the normal record for this tick.
                LAST.put(p.getUUID(), new Last(last.level(), last.pos(), last.inPortal(), true));
                continue;
            }
            if (p.isRemoved() || !(p.level() instanceof ServerLevel level)) continue;
            if (last != null && last.level() == level && level.dimension() == Level.END) {
                double d = last.pos().distanceTo(p.position());
                /** inside the End: a jump with a portal in use, or a very long one without. */
                if (d > JUMP && (last.inPortal() || d > PEARL_JUMP)) bringNear(p, level, last.pos(), level, p.position());
            }
            // Recorded after the checks, so the next tick compares against this tick's state.
            LAST.put(p.getUUID(), new Last(level, p.position(), p.portalProcess != null, p.wonGame));
        }
    }

    /** Moves the player's tame, following Endermen near `at` in `from` to `spot` in `to`. Leaving,
     *  captive, riding and in-scene Endermen stay behind. */
    private static void bringNear(ServerPlayer player, ServerLevel from, Vec3 at,
                                  ServerLevel to, Vec3 spot) {
        for (FEnderman e : from.getEntitiesOfClass(FEnderman.class,
                new AABB(at, at).inflate(RANGE),
                e -> e.isAlive() && e.isTame() && e.isOwnedBy(player)
                        && !e.isLeaving() && !e.isCaptive() && !e.isPassenger()
                        && !e.inScene()
                        && (e.isEndy() || e.getMode() == FEnderman.Mode.FOLLOW)
                        && e.distanceToSqr(at) <= RANGE * RANGE)) {
            goTo(e, player, to, spot);
        }
    }

    /** Teleports one Enderman to `spot` in `level` (same level included) and sets its portal cooldown.
     *  An Endy becomes the owner's active one. Returns the arrived entity, or null. */
    public static @Nullable FEnderman goTo(FEnderman e, ServerPlayer owner, ServerLevel level, Vec3 spot) {
        // Teleporting across levels can give back a new entity. Only an FEnderman result counts as
        // arrived; anything else returns null.
        if (e.teleport(new TeleportTransition(
                level, spot, Vec3.ZERO, e.getYRot(), 0f,
                TeleportTransition.DO_NOTHING)) instanceof FEnderman arrived) {
            // The cooldown keeps the arrived Enderman from taking a portal again right away.
            arrived.setPortalCooldown();
            if (arrived.isEndy()) {
                EndyEvents.setActive(owner, arrived);
            }
            return arrived;
        }
        return null;
    }
}
