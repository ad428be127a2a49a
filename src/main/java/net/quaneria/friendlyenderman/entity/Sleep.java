package net.quaneria.friendlyenderman.entity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.quaneria.friendlyenderman.config.EndrinaSettings;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class Sleep {
    public static final long NIGHT_START = 13000L;
    public static final long NIGHT_END = 23000L;
    /** Wild night starts a little before the tame night. */
    public static final long WILD_NIGHT_START = 12542L;

    private static final int SHELTER_RANGE = 16;
    private static final int BED_RANGE = 16;
    private static final long WALK_TICKS = 600L;

    /** How long before night starts she begins getting sleepy. */
    public static final long NO_GAMES_BEFORE = 1200L;

    private Sleep() {}

    /** Per-instance sleep state. */
    public static final class Mem {
        public boolean sleeping;       // actually dozing right now
        @Nullable BlockPos spot;       // shelter walked to
        @Nullable Entity near;         // the family member walked towards
        @Nullable BlockPos bed;        // the bed she is walking to
        long since;                    // when this sleep attempt started
        long noSleepUntil;             // just woken — don't re-nap yet
        /** Game time she was last asleep; -1 until she first sleeps. */
        public long lastAsleep = -1L;
    }

    public static void register() {
        // Right-clicking either half of a bed one of them is sleeping in says so
        // instead of using the bed.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Anything that isn't a bed passes through to normal handling.
            if (!(level.getBlockState(hit.getBlockPos()).getBlock() instanceof BedBlock)) {
                return InteractionResult.PASS;
            }
            // Normalising to the head lets a click on either half match the sleeping position,
            // which is set from a head position.
            BlockPos head = headOf(level, hit.getBlockPos());
            if (head == null) return InteractionResult.PASS;
            List<FEnderman> in = level.getEntitiesOfClass(FEnderman.class,
                    new AABB(head).inflate(3.0),
                    e -> e.isSleeping() && head.equals(e.getSleepingPos().orElse(null)));
            if (in.isEmpty()) return InteractionResult.PASS;
            // Both sides return SUCCESS so the bed is not used. Only the server sends the message,
            // so it shows once.
            if (!level.isClientSide()) {
                player.sendOverlayMessage(Component.literal(
                        in.get(0).getName().getString() + " is sleeping in this bed"));
            }
            return InteractionResult.SUCCESS;
        });
    }

    /** Night, by the in-game clock. */
    public static boolean night(Level level) {
        // Time of day is the clock modulo 24000, so the night window 13000 to 23000 is half-open
        // and never wraps past midnight.
        long t = level.getOverworldClockTime() % 24000L;
        return t >= NIGHT_START && t < NIGHT_END;
    }

    /** Night for this particular Enderman. Tamed ones follow the full night,
     *  wild ones start a little earlier. */
    public static boolean night(Level level, FEnderman f) {
        if (f.isTame()) return night(level);
        long t = level.getOverworldClockTime() % 24000L;
        return t >= WILD_NIGHT_START && t < NIGHT_END;
    }

    /** True from a while before night until night ends, for a tame one in WANDER
     *  mode or a wild one when wild sleep is enabled. */
    public static boolean bedtimeSoon(Level level, FEnderman f) {
        if (f.isTame() ? f.getMode() != FEnderman.Mode.WANDER : !EndrinaSettings.wildSleep()) return false;
        long start = f.isTame() ? NIGHT_START : WILD_NIGHT_START;
        long t = level.getOverworldClockTime() % 24000L;
        // The window opens NO_GAMES_BEFORE ticks early: from 11800 for a tame one, or 11342 for a
        // wild one, until 23000.
        return t >= start - NO_GAMES_BEFORE && t < NIGHT_END;
    }

    /** Is it worth trying to sleep right now? False while she's busy, carried,
     *  fighting, recently woken, in rain, or it isn't night. */
    public static boolean wants(ServerLevel level, FEnderman f) {
        // Wild ones only sleep when wild sleep is enabled.
        if (!f.isTame() && !EndrinaSettings.wildSleep()) return false;
        if (!night(level, f) || !f.isAlive()) return false;
        if (f.isInWater()) return false;
        if (f.getTarget() != null) return false;
        if (f.isCreepy() || f.isLeaving() || f.inScene() || f.isCaptive()
                || f.isPassenger() || f.isNoAi() || f.isHoldingGift()) return false;
        if (level.getGameTime() < f.sleepMem.noSleepUntil) return false;
        if (BabyPlay.busy(f) || WildTalkManager.busy(f)) return false;
        // Rain keeps her from settling down, but doesn't pull her out of a bed.
        if (level.isRainingAt(BlockPos.containing(f.getX(), f.getY() + f.getBbHeight(), f.getZ()))
                && !f.isSleeping())
            return false;
        if (f.isTame() && f.isEndy() && f.firstWordsSilence()) return false;
        if (f.isTame()) {
            Player owner = f.getOwnerOnline();
            return switch (f.getMode()) {
                case SIT, WANDER -> true;
                // Following: sleep when the owner sleeps, or when allowed tonight
                // and the owner is close by in the same level.
                case FOLLOW -> owner != null && (
                        owner.isSleeping()
                                || (allowedTonight(level, f) && owner.level() == level && owner.distanceToSqr(f) < 24 * 24));
                default -> false;
            };
        }
        return true;
    }

    /** Drop any sleep state. {@code cooldownTicks} stops her napping again right away. */
    public static void wake(FEnderman f, int cooldownTicks) {
        // The cooldown is set even when she wasn't asleep, so a wake always blocks the next nap.
        f.sleepMem.noSleepUntil = f.level().getGameTime() + cooldownTicks;
        if (f.sleepMem.sleeping || f.isSleeping()) {
            f.sleepMem.sleeping = false;
            if (f.isSleeping()) f.stopSleeping();
        }
        refresh(f);
    }

    /** Keep the "asleep" flag in step with sleeping or a lazy sit. */
    public static void refresh(FEnderman f) {
        // A lazy sit counts as asleep too. The flag is only written when it differs.
        boolean asleep = f.sleepMem.sleeping || f.getLazySitUntil() > 0;
        // The flag is only written when it changes.
        if (asleep != f.isAsleep()) f.setAsleep(asleep);
    }

    // ---- Endrina asks permission to sleep ----
    private record Ask(UUID player, long askedAt) { }
    // One entry per pending question; removed on answer, timeout, or when the player leaves.
    private static final Map<UUID, Ask> ASKING = new HashMap<>();
    private static final long ASK_TICKS = 30 * 20;
    private static final long ASK_AFTER = 400L;
    // Consent is keyed by the in-game day index.
    private static long nightIndex(ServerLevel level) {
        // Day index is the clock divided by 24000. A whole night (13000 to 23000) falls inside one
        // index, so consent given at clock 37400 (index 1) holds until 47000.
        return level.getOverworldClockTime() / 24000L;
    }
    static boolean allowedTonight(ServerLevel level, FEnderman f) {
        return f.sleepAllowedNight == nightIndex(level);
    }
    /** Once a night, a tame Endrina following her owner asks if she may sleep. */
    private static void askTick(ServerLevel level, FEnderman f) {
        Ask ask = ASKING.get(f.getUUID());
        long now = level.getGameTime();
        if (ask != null) {
            // An unanswered question counts as "no".
            if (now - ask.askedAt() < ASK_TICKS) return;
            ASKING.remove(f.getUUID());
            // The owner may have gone offline, so the player passed on can be null.
            answered(level, f, level.getPlayerByUUID(ask.player()), false);
            return;
        }
        Player owner = f.getOwnerOnline();
        long night = nightIndex(level);
        long t = level.getOverworldClockTime() % 24000L;
        // Asking starts at 13400, only within 8 blocks of the owner (64 squared), and never twice
        // on the same day index.
        if (owner == null || f.getMode() != FEnderman.Mode.FOLLOW
                || !night(level) || t < NIGHT_START + ASK_AFTER || f.sleepAskedNight == night
                || owner.isSleeping()
                || owner.level() != level || owner.distanceToSqr(f) > 64
                || f.getTarget() != null || BabyPlay.busy(f) || EndyEvents.justJoined(f)
                || f.firstWordsSilence() || f.isPassenger()) return;
        // Only check during a short window of every 100 ticks.
        if (f.tickCount % 100 > 19) return;
        // Only ask when the owner's bed is nearby and a free bed is around.
        BlockPos home = level.dimension() == Level.OVERWORLD ? spawnBed(level, owner) : null;
        // The distance check runs before freeBed, so the block scan only happens when the owner's
        // respawn bed is within 16 blocks. freeBed leaves that bed out, so the owner's own bed
        // never counts as the free one.
        if (home == null || owner.distanceToSqr(Vec3.atCenterOf(home)) > 16 * 16 || freeBed(level, f) == null) return;
        f.sleepAskedNight = night; // one invitation per night, accepted or not
        if (!EndrinaSettings.endySleepAsk()) {
            // Asking is disabled: just allow sleep for the night.
            f.sleepAllowedNight = night;
            return;
        }
        // Keyed by the Enderman's UUID, so each one has at most one pending question. A player
        // with several asking answers whichever the map yields first.
        ASKING.put(f.getUUID(), new Ask(owner.getUUID(), now));
        EndyEvents.speak(level, f, owner, pick(level, BabyPlay.sleepAsk, "Can I sleep tonight?"), "", true);
        owner.sendSystemMessage(prompt());
    }
    private static void answered(ServerLevel level, FEnderman f, @Nullable Player owner, boolean yes) {
        if (yes) f.sleepAllowedNight = nightIndex(level);
        EndyEvents.speak(level, f, owner,
                yes ? pick(level, BabyPlay.sleepYes, "Thank you. Goodnight.")
                    : pick(level, BabyPlay.sleepNo, "Alright. I'll stay up with you."), "", true);
    }
    /** /endrinasleep [yes|no] — answers a pending question, also behind the buttons. */
    public static @Nullable String answer(ServerPlayer player, boolean yes) {
        // Removing inside the loop is only workable because the method returns straight after,
        // before the iterator moves on. An entry is answered only when the player is in the same
        // level as that Enderman; otherwise it stays until the timeout.
        for (var e : ASKING.entrySet())
            if (e.getValue().player().equals(player.getUUID())
                    && player.level() instanceof ServerLevel l && l.getEntity(e.getKey()) instanceof FEnderman f) {
                ASKING.remove(e.getKey());
                answered(l, f, player, yes);
                return null;
            }
        return "Endrina isn't asking you anything right now";
    }
    private static String pick(ServerLevel level, List<String> lines, String fallback) {
        return lines.isEmpty() ? fallback : lines.get(level.getRandom().nextInt(lines.size()));
    }
    // Clickable [Yes]/[No] buttons that run /endrinasleep.
    private static Component prompt() {
        var yes = Component.literal("[Yes]").withStyle(s -> s.withColor(0x55FF55).withBold(true)
                .withClickEvent(new ClickEvent.RunCommand("/endrinasleep yes"))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("Let her sleep"))));
        // The buttons run the same command players can type, so clicking and typing follow one
        // path.
        var no = Component.literal("[No]").withStyle(s -> s.withColor(0xFF5555).withBold(true)
                .withClickEvent(new ClickEvent.RunCommand("/endrinasleep no"))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("Keep going together"))));
        return Component.literal("Endrina is tired and wants to sleep. Let her? ")
                .withStyle(s -> s.withColor(0xE6B3FF).withItalic(true))
                .append(yes).append(Component.literal(" ")).append(no);
    }
    /**
     * Dropping a leaving player's questions means the Enderman gets no spoken "no".
     */
    public static void forget(java.util.UUID player) { ASKING.values().removeIf(a -> a.player().equals(player)); }

    /** Per-tick server-side sleep bookkeeping. */
    public static void tick(ServerLevel level, FEnderman f) {
        // While dozing, lastAsleep tracks the current game time every tick.
        if (f.sleepMem.sleeping) f.sleepMem.lastAsleep = level.getGameTime();
        if (f.isEndy() && f.isTame()) askTick(level, f);
        // Sleeping without the goal's state: adopt it if she still wants to
        // sleep, otherwise get her up.
        if (!f.sleepMem.sleeping && f.isSleeping()) {
            // Here she is in a bed without the goal's state. Adopting it records the bed and start
            // time so the goal's tick treats her as dozing.
            if (wants(level, f)) {
                f.sleepMem.bed = f.getSleepingPos().orElse(null);
                f.sleepMem.since = level.getGameTime();
                f.sleepMem.sleeping = true;
            } else f.stopSleeping();
        }
        // Dozing out in the open with no shelter and it rains on her: wake up.
        if (f.sleepMem.sleeping && !f.isSleeping() && !f.isSheltering()
                && level.isRainingAt(BlockPos.containing(f.getX(), f.getY() + f.getBbHeight(), f.getZ())))
            wake(f, 100);
        refresh(f);
    }

    /** A noise near her wakes any sleeping ones in range. */
    public static void noise(ServerLevel level, Vec3 at, double range) {
        NitwitSleep.noise(level, at, range);
        // The search box is a cube of half-width range, not a sphere. A noise wake holds her off
        // for 200 ticks, twice the rain wake.
        for (FEnderman f : level.getEntitiesOfClass(FEnderman.class,
                new AABB(at, at).inflate(range), e -> e.sleepMem.sleeping)) wake(f, 200);
    }

    // ---- beds ---------------------------------------------------------------

    /** The head block of the bed at a clicked position, or null if it isn't one. */
    private static @Nullable BlockPos headOf(Level level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        if (!(s.getBlock() instanceof BedBlock)) return null;
        // A bed faces from its foot towards its head, so a foot position plus FACING gives the
        // head.
        return s.getValue(BedBlock.PART) == BedPart.HEAD
                ? pos : pos.relative(s.getValue(BedBlock.FACING));
    }

    /** The player's respawn bed head, when it's in this dimension and still a bed. */
    private static @Nullable BlockPos spawnBed(ServerLevel level, @Nullable Player owner) {
        if (!(owner instanceof ServerPlayer sp) || sp.getRespawnConfig() == null) return null;
        var data = sp.getRespawnConfig().respawnData();
        if (!data.dimension().equals(level.dimension())) return null;
        return headOf(level, data.pos());
    }

    /** The nearest unoccupied bed head nearby, excluding the owner's respawn bed. */
    private static @Nullable BlockPos freeBed(ServerLevel level, FEnderman f) {
        BlockPos c = f.blockPosition();
        BlockPos mine = spawnBed(level, f.getOwnerOnline());
        BlockPos best = null;
        // The scan covers 33 x 9 x 33 = 9801 positions. Only HEAD parts are kept, so each bed
        // counts once.
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-BED_RANGE, -4, -BED_RANGE),
                c.offset(BED_RANGE, 4, BED_RANGE))) {
            BlockState s = level.getBlockState(p);
            if (!(s.getBlock() instanceof BedBlock) || s.getValue(BedBlock.PART) != BedPart.HEAD
                    || s.getValue(BedBlock.OCCUPIED) || p.equals(mine)) continue;
            // betweenClosed yields a reused mutable position, so the kept value has to be copied
            // with immutable().
            if (best == null || p.distSqr(c) < best.distSqr(c)) best = p.immutable();
        }
        return best;
    }

    // ---- who counts as family to sleep beside -------------------------------

    private static @Nullable Entity familyOf(ServerLevel level, FEnderman f) {
        if (f.isBabyEnderman()) {
            Entity mum = f.findMother();
            // Mother or partner counts only within 32 blocks.
            return mum != null && mum.distanceToSqr(f) < 32 * 32 ? mum : null;
        }
        // A male sleeps beside his partner.
        if (!FamilyManager.isFemale(f)) {
            EnderMan her = FamilyManager.partner(level, f);
            return her != null && her.distanceToSqr(f) < 32 * 32 ? her : null;
        }
        return null;
    }

    // ==========================================================================

    /**
     * Goes to sleep somewhere sensible and stays there while it's night.
     */
    public static class SleepGoal extends Goal {
        private final FEnderman mob;

        public SleepGoal(FEnderman mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // Checking is staggered by entity id, so starting is tried once every 20 ticks.
            // canContinueToUse checks every tick.
            if ((mob.tickCount + mob.getId()) % 20 != 0) return false;
            return mob.level() instanceof ServerLevel l && wants(l, mob);
        }

        @Override
        public boolean canContinueToUse() {
            return mob.level() instanceof ServerLevel l && wants(l, mob);
        }

        @Override
        public void start() {
            ServerLevel level = (ServerLevel) mob.level();
            Mem m = mob.sleepMem;
            // Already in a bed: keep sleeping there.
            if (mob.isSleeping()) {
                m.bed = mob.getSleepingPos().orElse(null);
                m.spot = null;
                m.near = null;
                m.sleeping = true;
                refresh(mob);
                return;
            }
            m.since = level.getGameTime();
            m.spot = null;
            m.near = null;
            m.bed = null;
            // Already sheltering: sleep where she is.
            if (mob.isSheltering()) return;
            // The order is shelter, then family, then a free bed (Endy only), then shade.
            m.near = familyOf(level, mob);
            if (m.near != null) return;  // family comes first
            if (mob.isEndy()) {
                m.bed = freeBed(level, mob);
                if (m.bed != null) return;
            }
            // Look for shade only in the overworld under open sky.
            if (level.dimension() == Level.OVERWORLD && level.canSeeSky(mob.blockPosition()))
                m.spot = mob.findShade(level, mob.blockPosition(), 16);
        }

        @Override
        public void tick() {
            ServerLevel level = (ServerLevel) mob.level();
            Mem m = mob.sleepMem;
            if (m.sleeping) {
                // Dozing: stay put, but get up if family has moved away.
                mob.getNavigation().stop();
                // She gets up if family moves beyond 6 blocks. A dead family member no longer
                // wakes her.
                if (m.near != null && m.near.isAlive() && mob.distanceToSqr(m.near) > 6 * 6) {
                    m.sleeping = false;
                    m.since = level.getGameTime();
                    refresh(mob);
                }
                return;
            }
            // Pick the destination: bed, then shade, then family.
            BlockPos bed = m.bed;
            // Bed wins over shade, and shade over family. Family is followed only while alive.
            Vec3 to = bed != null ? Vec3.atBottomCenterOf(bed)
                    : m.spot != null ? Vec3.atBottomCenterOf(m.spot)
                    : m.near != null && m.near.isAlive() ? m.near.position() : null;
            // Walking to family alone stops at 1.6 blocks. Beds and shade use 1.2.
            double close = m.near != null && bed == null && m.spot == null ? 1.6 : 1.2;
            // After WALK_TICKS (600) she gives up walking and sleeps wherever she is.
            boolean late = level.getGameTime() - m.since > WALK_TICKS;
            long walked = level.getGameTime() - m.since;
            if (bed != null && level.getBlockState(bed).getBlock() instanceof BedBlock
                    && !level.getBlockState(bed).getValue(BedBlock.OCCUPIED)) {
                double d2 = mob.distanceToSqr(Vec3.atBottomCenterOf(bed));
                // Stuck = the navigator has given up but she's still not there.
                boolean stuck = walked > 40 && mob.getNavigation().isDone() && d2 > close * close;
                // She takes the bed when within 3 blocks, when the navigator stalls after 40
                // ticks, or after 200 ticks of walking.
                if (d2 <= 3 * 3 || stuck || walked > 200) {
                    if (d2 > 3 * 3) {
                        // Too far: teleport onto the bed, or give it up if she can't teleport.
                        if (mob.isNoTeleport()) bed = m.bed = null;
                        else mob.teleport(bed.getX() + 0.5, bed.getY() + 0.6, bed.getZ() + 0.5);
                    }
                    if (bed != null) {
                        mob.getNavigation().stop();
                        mob.startSleeping(bed);
                        m.sleeping = true;
                        refresh(mob);
                        return;
                    }
                }
            }
            // A new path is only issued every 20 ticks, measured from when the attempt began.
            if (to != null && !late && mob.distanceToSqr(to) > close * close) {
                if ((level.getGameTime() - m.since) % 20 == 0)
                    mob.getNavigation().moveTo(to.x, to.y, to.z, 0.8);
                return;
            }
            // Good enough — curl up here.
            mob.getNavigation().stop();
            // Once late, the bed is skipped and she sleeps in place without taking it.
            if (bed != null && !late && level.getBlockState(bed).getBlock() instanceof BedBlock
                    && !level.getBlockState(bed).getValue(BedBlock.OCCUPIED))
                mob.startSleeping(bed);
            m.sleeping = true;
            refresh(mob);
        }

        @Override
        public void stop() {
            Mem m = mob.sleepMem;
            m.sleeping = false;
            // Leaving the goal also clears the bed, shade and family targets, so the next start
            // picks fresh ones.
            if (mob.isSleeping()) mob.stopSleeping();
            m.spot = null;
            m.near = null;
            m.bed = null;
            refresh(mob);
        }
    }
}
