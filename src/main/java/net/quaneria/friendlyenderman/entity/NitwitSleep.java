package net.quaneria.friendlyenderman.entity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

//vanilla Endermen sleep at night when dry and idle; under open sky in the
//Overworld they first walk to a covered spot. Damage or noise wakes them.

public final class NitwitSleep {

    private NitwitSleep() {
    }

    //game time before which each Enderman may not fall asleep again
    private static final Map<UUID, Long> NO_SLEEP_UNTIL = new HashMap<>();

    //give up walking to cover after this long and sleep in place
    private static final long WALK_TICKS = 30 * 20;

    //horizontal search range for a covered spot
    private static final int COVER_RANGE = 10;

    public static void register() {
        //a hit wakes the sleeper
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, taken, blocked) -> {
            if (entity instanceof EnderMan e && isNitwit(e)) {
                // After a hit it cannot fall asleep again for 300 ticks (15 s).
                wake(e, 300);
            }
        });
    }

    //only plain vanilla Endermen count as nitwits here
    static boolean isNitwit(EnderMan e) {
        // An exact type check, so FEnderman and other subclasses never count.
        return e.getType() == EntityType.ENDERMAN;
    }

    //wake up and stay awake for the given ticks
    public static void wake(EnderMan e, int ticks) {
        // Overwrites any stored wait, even a longer one.
        NO_SLEEP_UNTIL.put(e.getUUID(), e.level().getGameTime() + ticks);
        if (NitwitData.isAsleep(e)) {
            NitwitData.setAsleep(e, false);
        }
    }

    //wake every sleeping nitwit within range of the noise
    static void noise(ServerLevel level, Vec3 at, double range) {
        // Searches a cube extending 'range' blocks from the point on each side.
        for (EnderMan e : level.getEntitiesOfClass(EnderMan.class,
                new AABB(at, at).inflate(range), x -> isNitwit(x) && NitwitData.isAsleep(x))) {
            // A noise keeps them awake for 200 ticks (10 s).
            wake(e, 200);
        }
    }

    //may this Enderman sleep right here, right now?
    static boolean wants(ServerLevel level, EnderMan e) {
        if (!EndrinaSettings.wildSleep() || !e.isAlive() || e.getTarget() != null
                || e.isCreepy() || e.isInWater() || e.isPassenger() || e.isNoAi()
                || level.getGameTime() < NO_SLEEP_UNTIL.getOrDefault(e.getUUID(), 0L)) {
            return false;
        }
        // The sleep window is 12542 to 22999 of the 24000-tick day, read from the Overworld clock
        // in every dimension.
        long t = level.getOverworldClockTime() % 24000;
        if (t < Sleep.WILD_NIGHT_START || t >= Sleep.NIGHT_END) {
            return false;
        }
        if (WildTalkManager.busy(e)) {
            //not in the middle of a talk
            return false;
        }
        // Rain is checked at the top of the bounding box, not at the feet.
        return !level.isRainingAt(BlockPos.containing(e.getX(), e.getY() + e.getBbHeight(), e.getZ()));
    }

    //nearest spot with three empty blocks, a solid floor and no view of the sky
    static @Nullable BlockPos cover(ServerLevel level, EnderMan e) {
        BlockPos at = e.blockPosition();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Scans 21 x 7 x 21 = 3087 positions, once each time the goal starts.
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-COVER_RANGE, -3, -COVER_RANGE),
                at.offset(COVER_RANGE, 3, COVER_RANGE))) {
            if (level.isEmptyBlock(p) && level.isEmptyBlock(p.above()) && level.isEmptyBlock(p.above(2))
                    && level.getBlockState(p.below()).isSolid() && !level.canSeeSky(p)) {
                // Compared by squared distance; on a tie the first spot found is kept.
                double d = p.distSqr(at);
                if (d < bestD) {
                    bestD = d;
                    // betweenClosed reuses one mutable position, so the best spot has to be
                    // copied.
                    best = p.immutable();
                }
            }
        }
        return best;
    }

    public static final class SleepGoal extends Goal {

        private final EnderMan mob;
        private @Nullable BlockPos spot;
        private long since;
        private boolean sleeping;

        public SleepGoal(EnderMan mob) {
            this.mob = mob;
            // Claims move, look and jump, so other goals that need them pause while this one runs.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        //sparse check: wants() need not run every tick
        public boolean canUse() {
            // Adding the entity id spreads the checks, so Endermen do not all test on the same
            // tick.
            return (mob.tickCount + mob.getId()) % 20 == 0
                    && mob.level() instanceof ServerLevel level
                    && isNitwit(mob) && wants(level, mob);
        }

        @Override
        public boolean canContinueToUse() {
            // Checked every tick; sleep ends as soon as wants fails, for example at dawn, on
            // getting a target or after a wake.
            return mob.level() instanceof ServerLevel level && wants(level, mob);
        }

        @Override
        public void start() {
            ServerLevel level = (ServerLevel) mob.level();
            since = level.getGameTime();
            sleeping = false;
            // A covered spot is sought only under open sky in the Overworld; otherwise it sleeps
            // where it stands.
            spot = level.dimension() == Level.OVERWORLD && level.canSeeSky(mob.blockPosition())
                    ? cover(level, mob) : null;
        }

        @Override
        public void tick() {
            ServerLevel level = (ServerLevel) mob.level();
            if (sleeping) {
                //stay put while asleep
                mob.getNavigation().stop();
                return;
            }
            long walked = level.getGameTime() - since;
            // 2.25 is 1.5 squared, so being within 1.5 blocks of the spot counts as arrived.
            if (spot != null && walked < WALK_TICKS && mob.distanceToSqr(Vec3.atBottomCenterOf(spot)) > 2.25) {
                // The path is renewed once a second while walking.
                if (walked % 20 == 0) {
                    mob.getNavigation().moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0.8);
                }
                return;
            }
            //arrived or gave up: stop where we stand and fall asleep
            mob.getNavigation().stop();
            sleeping = true;
            NitwitData.setAsleep(mob, true);
        }

        @Override
        public void stop() {
            sleeping = false;
            spot = null;
            // The flag is cleared whenever the goal ends, so an Enderman never stays marked asleep
            // after it stops.
            if (NitwitData.isAsleep(mob)) {
                NitwitData.setAsleep(mob, false);
            }
        }
    }
}
