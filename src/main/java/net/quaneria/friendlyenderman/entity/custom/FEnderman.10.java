package net.quaneria.friendlyenderman.entity.custom;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.quaneria.friendlyenderman.entity.WildReactManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class FEnderman extends EnderMan {
    private static final EntityDataAccessor<Boolean> DATA_SITTING =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);

    /** Sitting out the rain under cover. */
    private boolean sheltering;
    /** Synced: a wild one sheltering from the rain. */
    private static final EntityDataAccessor<Boolean> DATA_SHELTER =
            SynchedEntityData.defineId(FEnderman.class, EntityDataSerializers.BOOLEAN);
    private @Nullable BlockPos shadeSpot;
    private int shadeWalkTicks;
    private int shadeRestTicks;
    private @Nullable ShelterSearch shelterSearch;
    /** Keeps screaming until a player comes close. */
    private boolean shelterShake;
    private int shelterScreamTimer;
    private int shelterRetry;
    private int rainSoundCooldown;

    /** Where a wandering one left off to seek shelter. */
    private @Nullable BlockPos shelterReturn;
    /** Areas recently found to have no cover, until the given game time. */
    private static final List<NoCover> NO_COVER = new ArrayList<>();

    private boolean carryingForOwner;
    private int carryTicks;

    private @Nullable UUID owner;
    /**
     * New instances start in SIT.
     */
    private Mode mode = Mode.SIT;
    private boolean photoMode;
    private int lastTeleportTick;

    public enum Mode {
        SIT("sit"), FOLLOW("follow"), WANDER("wander"), GUARD("guard");

        public final String key;

        Mode(String key) {
            this.key = key;
        }

        static Mode byName(String name) {
            for (Mode mode : values()) {
                if (mode.key.equals(name)) {
                    return mode;
                }
            }
            // Unknown names fall back to SIT.
            return SIT;
        }
    }

    /**
     * Progress of a spread-out shelter search. The center stays fixed while ring advances, and
     * sawTaken records whether any spot was occupied.
     */
    private static final class ShelterSearch {
        final BlockPos center;
        final long startedAt;
        int ring;
        boolean sawTaken;

        ShelterSearch(BlockPos center, long startedAt) {
            this.center = center;
            this.startedAt = startedAt;
        }
    }

    /**
     * x and z are block coordinates; until is the game time at which the mark expires.
     */
    private record NoCover(ResourceKey<Level> dim, int x, int z, long until) {
    }

    /** Whether the player looks at his head, not just his body. */
    private boolean isHeadLookedAtBy(Player player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = eye.add(player.getViewVector(1.0F).scale(range));
        // Box inflated by 0.1 so glancing looks still hit. The hit's height above the feet as a
        // fraction of the box height is compared with headZone().
        return getBoundingBox().inflate(0.1)
                .clip(eye, look)
                .map(point -> ((point.y - getY()) / getBbHeight()) >= headZone())
                .orElse(false);
    }

    public void teleportToOwner(Player ownerPlayer) {
        if (photoMode) {
            return;
        }
        BlockPos spot = findDrySpot(ownerPlayer.blockPosition(), 2, 20, true);
        // Squared distance, so it only teleports when more than 2 blocks away.
        if (spot != null && distanceToSqr(ownerPlayer) > 4.0) {
            teleportTo(spot);
            // The catch-up event depends on lastTeleportTick equaling the current tickCount, so it
            // fires only when that field was updated in this same tick.
            if (lastTeleportTick == tickCount && isEndy()) {
                EndyEvents.onCatchUp(this, ownerPlayer);
            }
        }
    }

    /** Waits for the owner on dry land nearby instead of following him into the water. */
    public void waitOnShoreFor(Player ownerPlayer) {
        BlockPos spot = findDrySpot(ownerPlayer.blockPosition(), 16, 64, true);
        // Squared distances: it skips when already within 3 blocks of the spot or of the owner.
        if (spot != null && blockPosition().distSqr(spot) > 9.0 && distanceToSqr(ownerPlayer) > 9.0) {
            teleportTo(spot);
        }
    }

    private void teleportTo(BlockPos spot) {
        if (teleport(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5)) {
            getNavigation().stop();
        }
    }

    /**
     * Finds a dry standing spot at random near the center: sturdy floor, free room above,
     * no water at or beside the feet. With 'closest' the closest of all tries wins,
     * otherwise the first one found.
     */
    private @Nullable BlockPos findDrySpot(BlockPos center, int radius, int tries, boolean closest) {
        BlockPos best = null;
        for (int t = 0; t < tries; t++) {
            // The offset is uniform in [-radius, radius]. For example, radius 2 gives nextInt(5) -
            // 2, so -2 to 2.
            int x = center.getX() + random.nextInt(radius * 2 + 1) - radius;
            int z = center.getZ() + random.nextInt(radius * 2 + 1) - radius;
            // Scans from 3 above down to 4 below. The first dry spot is the highest in this
            // column, and break leaves the lower ones untried.
            for (int dy = 3; dy >= -4; dy--) {
                BlockPos feet = new BlockPos(x, center.getY() + dy, z);
                if (isDryStandingSpot(feet, getDimensions(Pose.STANDING).height())) {
                    if (!closest) {
                        return feet;
                    }
                    if (best == null || feet.distSqr(center) < best.distSqr(center)) {
                        best = feet;
                    }
                    break;
                }
            }
        }
        return best;
    }

    /** Whether there is room to stand upright at `feet`. */
    private boolean fitsStanding(BlockPos feet) {
        // The height is rounded up to whole blocks, so 2.9 needs 3 free blocks.
        int height = (int) Math.ceil(getDimensions(Pose.STANDING).height());
        for (int h = 0; h < height; h++) {
            BlockPos at = feet.above(h);
            if (!level().getBlockState(at).getCollisionShape(level(), at).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loaded spot with a sturdy floor, free of blocks and fluids up to the given height,
     * and with no water beside the feet, beside the floor or in the floor.
     */
    private boolean isDryStandingSpot(BlockPos feet, float entityHeight) {
        Level level = level();
        // Unloaded spots are rejected before any block is read.
        if (!level.isLoaded(feet) || !level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)) {
            return false;
        }
        int height = (int) Math.ceil(entityHeight);
        for (int h = 0; h < height; h++) {
            BlockPos at = feet.above(h);
            if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()
                    || !level.getFluidState(at).isEmpty()) {
                return false;
            }
        }
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (level.getFluidState(feet.relative(side)).is(FluidTags.WATER)
                    || level.getFluidState(feet.below().relative(side)).is(FluidTags.WATER)) {
                return false;
            }
        }
        // The floor block itself must not hold water.
        return !level.getFluidState(feet.below()).is(FluidTags.WATER);
    }

    private boolean isRainedOn() {
        // Tested at head height, the top of the bounding box, rather than at the feet.
        return level().isRainingAt(BlockPos.containing(getX(), getY() + getBbHeight(), getZ()));
    }

    /**
     * When rained on: screams, teleports to the nearest shelter within 32 blocks
     * and sits there until the rain stops.
     */
    private void rainTick(ServerLevel level, @Nullable Player here) {
        if (rainSoundCooldown > 0) {
            rainSoundCooldown--;
        }

        // A player came close: stops screaming
        if (shelterShake && here != null && distanceTo(here) <= 4.0) {
            shelterShake = false;
        }
        // Pre-decrement, so it screams every 40 ticks (2 seconds) while shelterShake holds.
        if (shelterShake && --shelterScreamTimer <= 0) {
            shelterScreamTimer = 40;
            playSound(SoundEvents.ENDERMAN_SCREAM, 2.0F, 0.9F + random.nextFloat() * 0.2F);
        }

        // Rain is over: gets up
        if (sheltering && !level.isRaining()) {
            sheltering = false;
            // Once the rain stops it stays seated only in SIT mode.
            entityData.set(DATA_SITTING, mode == Mode.SIT);
            if (mode != Mode.SIT && !fitsStanding(blockPosition())) {
                // No room to stand here: move out to a dry spot nearby
                BlockPos out = findDrySpot(blockPosition(), 4, 32, true);
                if (out != null) {
                    setPose(Pose.SITTING);
                    teleportTo(out);
                }
            }
            // WANDER: walks back to where it left off
            if (mode == Mode.WANDER && shelterReturn != null) {
                BlockPos back = shelterReturn;
                shelterReturn = null;
                getNavigation().moveTo(back.getX() + 0.5, back.getY(), back.getZ() + 0.5, 1.0D);
            }
        }

        // The short-circuit means shelterRetry only counts down while rained on and out of water.
        // A search runs at most every 40 ticks, and every 100 ticks after one found nothing.
        if (!isRainedOn() || isInWater() || --shelterRetry > 0) {
            return;
        }
        shelterRetry = 40;

        BlockPos dry = findShelter(level);
        if (dry == null) {
            shelterRetry = 100;
            return;
        }
        // Records the return spot only on first entry, so a later move while sheltering keeps the
        // original spot.
        if (!sheltering && mode == Mode.WANDER) {
            shelterReturn = blockPosition();
        }
        playSound(SoundEvents.ENDERMAN_SCREAM, 2.0F, 1.0F);
        sheltering = true;
        shelterShake = true;
        shelterScreamTimer = 40; // also screams in the shelter, until a player is there
        entityData.set(DATA_SITTING, true);
        setPose(Pose.SITTING);
        teleportTo(dry);
        // Glowing lasts 100 ticks (5 seconds), without particles or icon.
        addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0, false, false));
        entityData.set(DATA_SITTING, true);
        if (getOwnerOnline() instanceof ServerPlayer owner) {
            award(level, owner, "rainy_day");
        }
    }

    /** Whether open sky lies 2, 4 or 6 blocks away to some side. */
    private boolean isNearOpenSky(ServerLevel level, BlockPos feet) {
        // r takes the values 2, 4 and 6. For each side it checks straight out and both diagonals
        // at distance r, 36 columns in all. A column counts as open sky when p lies at or above
        // its MOTION_BLOCKING height.
        for (int r = 2; r <= 6; r += 2) {
            for (Direction side : Direction.Plane.HORIZONTAL) {
                for (int diag = -1; diag <= 1; diag++) {
                    BlockPos p = feet.relative(side, r).relative(side.getClockWise(), diag * r);
                    if (level.isLoaded(p) && p.getY() >= level.getHeight(Heightmap.Types.MOTION_BLOCKING, p.getX(), p.getZ())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private @Nullable BlockPos findShelter(ServerLevel level) {
        return findShelter(level, blockPosition(), 32, false);
    }

    /**
     * Closest dry, rain-free sitting spot, searched ring by ring from 0 to 'range'.
     * With 'free', spots taken by another one are skipped.
     */
    private @Nullable BlockPos findShelter(ServerLevel level, BlockPos center, int range, boolean free) {
        float sitHeight = getDimensions(Pose.SITTING).height();
        int room = (int) Math.ceil(sitHeight); // blocks of free room needed above the feet
        // Ring r covers only the cells where the larger of |dx| and |dz| equals r. Ring 0 is the
        // center column and ring r has 8r cells. The first ring with any hit wins, and within it
        // the closest spot by distSqr, which includes height.
        for (int r = 0; r <= range; r++) {
            BlockPos best = null;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) {
                        continue;
                    }
                    BlockPos spot = shelterInColumn(level, center.getX() + dx, center.getZ() + dz,
                            center.getY(), sitHeight, room);
                    // AABB(spot) is the one-block box at the spot, so any other enderman
                    // overlapping it makes the spot taken.
                    if (spot != null && free && !level.getEntitiesOfClass(FEnderman.class,
                            new AABB(spot), e -> e != this).isEmpty()) {
                        spot = null; // taken: looks further
                    }
                    if (spot != null && (best == null || spot.distSqr(center) < best.distSqr(center))) {
                        best = spot;
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }
        return null;
    }

    /**
     * Takes free cover: within 6 blocks of 'near' when joining another one (without sharing),
     * otherwise within 32 blocks of itself (sharing it).
     */
    private boolean shelterWild(ServerLevel level, @Nullable BlockPos near) {
        BlockPos dry = near == null ? findShelter(level, blockPosition(), 32, true)
                : findShelter(level, near, 6, true);
        if (dry == null) {
            if (near != null) {
                rainLog(this, "couldn't join (no free dry spot within 6 of " + near.toShortString() + ")");
            }
            return false;
        }
        // Only an enderman searching for itself shares. One that joins passes share false, so it
        // never pulls in others and nothing chains.
        boolean ok = takeWildShelter(level, dry, near == null);
        if (near != null) {
            rainLog(this, ok ? "joined at " + dry.toShortString()
                    : "couldn't teleport to join at " + dry.toShortString());
        }
        return ok;
    }

    /** Enters shelter at `dry`; with 'share' true, also brings along others within 16. */
    private boolean takeWildShelter(ServerLevel level, BlockPos dry, boolean share) {
        shelterSearch = null;
        sheltering = true;
        entityData.set(DATA_SITTING, true);
        entityData.set(DATA_SHELTER, true);
        setPose(Pose.SITTING);
        teleportTo(dry);
        // The teleport may fail or land elsewhere. Only the exact block counts, and otherwise the
        // shelter state set above is undone without moving out.
        if (!blockPosition().equals(dry)) {
            stopWildShelter(false);
            return false;
        }

        WildReactManager.react(level, this, share ? "rain_found_cover" : "rain_join_cover", null);
        if (share) {
            // Within 16 blocks: whoever is caught in the rain and free to move comes along
            UUID me = getUUID();
            // The filter excludes anyone already sheltering, so each one is asked to join at most
            // once.
            for (FEnderman other : level.getEntitiesOfClass(FEnderman.class,
                    getBoundingBox().inflate(16.0),
                    o -> !o.getUUID().equals(me) && o.isAlive() && !o.isTame()
                            && !((FEnderman) o).sheltering && !o.isCaptive() && !o.isNoAi()
                            && o.getTarget() == null && !o.isInWater() && ((FEnderman) o).isRainedOn())) {
                other.shelterWild(level, dry);
            }
        }
        return true;
    }

    private void stepShelterSearch(ServerLevel level) {
        ShelterSearch search = shelterSearch;
        if (search == null) {
            return;
        }
        if (!level.isRaining() || isTame() || getTarget() != null || isInWater()) {
            shelterSearch = null; // no rain, tamed, fighting or in water: stops searching
            return;
        }

        float sitHeight = getDimensions(Pose.SITTING).height();
        int room = (int) Math.ceil(sitHeight);
        BlockPos c = search.center;
        // Up to 4 rings per tick
        for (int n = 0; n < 4 && search.ring <= 32; n++) {
            int r = search.ring;
            BlockPos best = null;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) {
                        continue;
                    }
                    BlockPos spot = shelterInColumn(level, c.getX() + dx, c.getZ() + dz,
                            c.getY(), sitHeight, room);
                    if (spot != null && !level.getEntitiesOfClass(FEnderman.class,
                            new AABB(spot), e -> e != this).isEmpty()) {
                        spot = null; // taken: looks further
                        search.sawTaken = true;
                    }
                    if (spot != null && (best == null || spot.distSqr(c) < best.distSqr(c))) {
                        best = spot;
                    }
                }
            }
            if (best != null) {
                shelterSearch = null;
                boolean ok;
                // If it already stands dry at the edge of open sky, it takes cover where it is
                // instead of at the spot found.
                if (!isRainedOn() && isNearOpenSky(level, blockPosition())) {
                    // Already dry where it stands: takes cover right here
                    ok = takeWildShelter(level, blockPosition(), true);
                } else {
                    ok = takeWildShelter(level, best, true);
                }
                rainLog(this, (ok ? "found cover at " : "found cover but couldn't get there: ")
                        + best.toShortString() + " (ring " + r + ")");
                return;
            }
            search.ring++;
        }

        // The marked area lasts 600 ticks. noCoverHere matches it within 12 blocks horizontally.
        if (search.ring > 32) {
            shelterSearch = null;
            // sawTaken means cover exists but is occupied. Marking the area then would stop others
            // from searching once the cover frees up.
            if (!search.sawTaken) {
                // Marks the area only if there is no cover at all, not if it was all taken
                NO_COVER.add(new NoCover(level.dimension(), c.getX(), c.getZ(), level.getGameTime() + 600L));
            }
            rainLog(this, search.sawTaken ? "no free cover (all taken)"
                    : "no cover within 32: area marked for 30 s");
        }
    }

    private boolean noCoverHere(ServerLevel level) {
        long now = level.getGameTime();
        // Drops expired entries and any whose expiry lies more than 600 ticks ahead. Entries are
        // only ever added with now + 600, so the second case only happens if the game time went
        // backwards.
        NO_COVER.removeIf(cover -> cover.until() <= now || cover.until() - now > 600L);
        double r2 = 12.0 * 12.0;
        for (NoCover cover : NO_COVER) {
            double dx = cover.x() - getX();
            double dz = cover.z() - getZ();
            if (cover.dim() == level.dimension() && dx * dx + dz * dz <= r2) {
                return true;
            }
        }
        return false;
    }

    /** Whether another one within 16 blocks started a shelter search in the last 20 ticks. */
    private boolean someoneSearchingNear(ServerLevel level, boolean log) {
        UUID me = getUUID();
        long now = level.getGameTime();
        List<FEnderman> busy = level.getEntitiesOfClass(FEnderman.class,
                getBoundingBox().inflate(16.0),
                o -> o.shelterSearch != null && !o.getUUID().equals(me) && !o.isNoAi()
                        && now - o.shelterSearch.startedAt <= 20L);
        // Logs at most once per 20 ticks.
        if (log && !busy.isEmpty() && tickCount % 20 == 0) {
            rainLog(this, "waits for " + busy.get(0).getUUID().toString().substring(0, 8)
                    + "'s search");
        }
        return !busy.isEmpty();
    }

    /**
     * Rain handling of a wild one: keeps searching for cover while out in the rain,
     * and sits still under cover until the rain stops.
     */
    private void wildRainTick(ServerLevel level) {
        if (!sheltering) {
            stepShelterSearch(level);
            if (level.isRaining() && isRainedOn() && tickCount % 40 == 0) {
                rainLog(this, "still in the rain: searching=" + (shelterSearch != null)
                        + ", area marked no cover=" + noCoverHere(level)
                        + ", target=" + (getTarget() != null) + ", in water=" + isInWater());
            }
            return;
        }
        if (getTarget() != null || isInWater()) { // fighting or in water: stops taking cover
            stopWildShelter(false);
            return;
        }
        if (!level.isRaining()) {
            stopWildShelter(true); // no rain anymore: gets up
            return;
        }
        // Re-asserted every tick so nothing else walks it out of cover or clears the synced flags.
        getNavigation().stop();
        entityData.set(DATA_SITTING, true);
        entityData.set(DATA_SHELTER, true);
    }

    /** Gets up; after the rain, moves out to a dry spot if there is no room to stand. */
    private void stopWildShelter(boolean rainOver) {
        rainLog(this, rainOver ? "rain over, gets up"
                : "gets up (cover got wet, hurt, fighting or in water)");
        sheltering = false;
        entityData.set(DATA_SITTING, false);
        entityData.set(DATA_SHELTER, false);
        // Moves out only when the rain ended. When interrupted by a fight or water, it gets up in
        // place.
        if (rainOver && !fitsStanding(blockPosition())) {
            BlockPos out = findDrySpot(blockPosition(), 4, 32, true);
            if (out != null) {
                setPose(Pose.SITTING);
                teleportTo(out);
            }
        }
    }

    /** In bright sun: daytime, no rain, under open sky, no target, not without AI and not captive. */
    private boolean inBrightSun(ServerLevel level) {
        return level.isBrightOutside() && !level.isRaining() && level.canSeeSky(blockPosition())
                && getTarget() == null && !isNoAi() && !isCaptive();
    }

    private @Nullable BlockPos findShade(ServerLevel level) {
        return findShade(level, blockPosition(), 16);
    }

    /**
     * Closest free shaded spot near open sky, searched ring by ring; its own block
     * is skipped when searching around itself.
     */
    public @Nullable BlockPos findShade(ServerLevel level, BlockPos c, int range) {
        float height = getDimensions(Pose.STANDING).height();
        int room = (int) Math.ceil(height);
        // Starting at ring 1 skips its own column only when searching around itself. Searches
        // around another spot, as in goToShade, include that spot.
        for (int r = c.equals(blockPosition()) ? 1 : 0; r <= range; r++) {
            BlockPos best = null;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) {
                        continue;
                    }
                    BlockPos spot = shadeInColumn(level, c.getX() + dx, c.getZ() + dz,
                            c.getY(), height, room);
                    if (spot != null && !level.getEntitiesOfClass(FEnderman.class,
                            new AABB(spot), e -> e != this).isEmpty()) {
                        spot = null; // taken: looks further
                    }
                    if (spot != null && (best == null || spot.distSqr(c) < best.distSqr(c))) {
                        best = spot;
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }
        return null;
    }

    /** Highest dry standing spot in this column that is out of the sky but near open sky. */
    private @Nullable BlockPos shadeInColumn(ServerLevel level, int x, int z, int y, float height, int room) {
        if (!level.hasChunk(x >> 4, z >> 4)) {
            return null;
        }
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        // Starts low enough to leave the needed room below the heightmap top. For example, with
        // top 70, room 3 and y 64, highest is 70 - 3 - 1 - 64 = 2, so the first feet tried are at
        // 66 with room up to 68. If highest is below -4, the loop does not run.
        int highest = Math.min(4, top - room - 1 - y);
        for (int dy = highest; dy >= -4; dy--) {
            BlockPos feet = new BlockPos(x, y + dy, z);
            if (isDryStandingSpot(feet, height)
                    && !level.canSeeSky(feet) && !level.canSeeSky(feet.above(room - 1))
                    && isNearOpenSky(level, feet)) {
                return feet;
            }
        }
        return null;
    }

    /** Walks to the shade and brings others in the sun nearby along. */
    private void goToShade(ServerLevel level, BlockPos shade) {
        goToShade(level, shade, true);
    }

    private void goToShade(ServerLevel level, BlockPos shade, boolean share) {
        shadeSpot = shade;
        // 300 ticks give 15 seconds to walk before teleporting.
        shadeWalkTicks = 300;
        shadeRestTicks = 0;
        if (!getNavigation().moveTo(shade.getX() + 0.5, shade.getY(), shade.getZ() + 0.5, 1.0)) {
            // With shadeWalkTicks at 0, the next decrement in wildShadeTick reaches -1 and
            // triggers the teleport.
            shadeWalkTicks = 0; // no path: teleports there on the next tick
        }
        if (share) {
            // Others within 12 blocks in bright sun look for shade within 5 blocks of this spot
            WildReactManager.react(level, this, "sun_seek_shade", null);
            UUID me = getUUID();
            for (FEnderman other : level.getEntitiesOfClass(FEnderman.class,
                    getBoundingBox().inflate(12.0),
                    o -> !o.getUUID().equals(me) && o.isAlive() && !o.isTame() && !o.isBabyEnderman()
                            && ((FEnderman) o).shadeSpot == null && ((FEnderman) o).shadeRestTicks <= 0
                            && ((FEnderman) o).inBrightSun(level))) {
                BlockPos near = other.findShade(level, shade, 5);
                if (near != null) {
                    other.goToShade(level, near, false);
                }
            }
        }
    }

    /**
     * Walks to the shade spot and teleports there if walking takes too long;
     * then rests in the shade for a while and doesn't walk back into the sun.
     */
    private void wildShadeTick(ServerLevel level) {
        if (shadeSpot != null) {
            // Target, rain, dusk or sheltering: gives up the shade
            if (getTarget() != null || level.isRaining() || !level.isBrightOutside() || sheltering) {
                shadeSpot = null;
                return;
            }
            // Already out of the sky: rests here
            if (!level.canSeeSky(blockPosition())) {
                shadeSpot = null;
                // Rests 600 ticks, which is 30 seconds.
                shadeRestTicks = 600;
                getNavigation().stop();
                return;
            }
            if (--shadeWalkTicks <= 0) {
                BlockPos spot = shadeSpot;
                shadeSpot = null;
                teleportTo(spot);
                // The rest only starts if the teleport actually left it out of the sky.
                if (!level.canSeeSky(blockPosition())) {
                    shadeRestTicks = 600;
                }
                return;
            }
            if (getNavigation().isDone()) {
                getNavigation().moveTo(shadeSpot.getX() + 0.5, shadeSpot.getY(), shadeSpot.getZ() + 0.5, 1.0D);
            }
            return;
        }
        if (shadeRestTicks > 0) {
            if (getTarget() != null || !level.isBrightOutside() || level.isRaining() || level.canSeeSky(blockPosition())) {
                shadeRestTicks = 0; // circumstances changed: stops resting
                return;
            }
            shadeRestTicks--;
            BlockPos going = getNavigation().getTargetPos();
            // While resting it may still move, but not toward a target under open sky.
            if (going != null && level.canSeeSky(going)) {
                getNavigation().stop(); // would walk out into the sun
            }
        }
    }

    /** Highest dry sitting spot in this column with no rain above it and open sky nearby. */
    private @Nullable BlockPos shelterInColumn(ServerLevel level, int x, int z, int y,
                                               float sitHeight, int room) {
        if (!level.hasChunk(x >> 4, z >> 4)) {
            return null;
        }
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        // Same bound as for shade, capped at 6 blocks above. If highest is below -6, no height in
        // the scan range is possible.
        int highest = Math.min(6, top - room - 1 - y);
        if (highest < -6) {
            return null;
        }
        for (int dy = highest; dy >= -6; dy--) {
            BlockPos feet = new BlockPos(x, y + dy, z);
            if (isDryStandingSpot(feet, sitHeight)
                    && !level.isRainingAt(feet.above(room))
                    && !level.isRainingAt(feet.above(room - 1))
                    && isNearOpenSky(level, feet)) {
                return feet;
            }
        }
        return null;
    }

    /**
     * Delivers a block carried for the owner once the carry time is up: comes close
     * and drops it as a gift. Waits while the owner is away or too far, or while sheltering.
     */
    private void carryTick(ServerLevel level, @Nullable Player here) {
        if (!carryingForOwner) {
            return;
        }
        if (getCarriedBlock() == null) {
            carryingForOwner = false;
            return;
        }
        if (--carryTicks > 0) {
            return;
        }
        // It waits 100 ticks more while the owner is absent, more than 64 blocks away, or while it
        // is sheltering.
        if (here == null || distanceTo(here) > 64.0 || sheltering) {
            carryTicks = 100; // tries again later
            return;
        }
        // The gift is dropped below even when this teleport did not move it.
        if (distanceTo(here) > 3.0) {
            teleportToOwner(here);
        }
        // Read before clearing, since setCarriedBlock(null) empties it.
        BlockState block = getCarriedBlock();
        setCarriedBlock(null);
        carryingForOwner = false;
        dropGift(level, here, new ItemStack(block.getBlock().asItem()));
    }

    /** A poked captive looks at whoever poked it and growls. */
    public void onPoked(Entity by) {
        // Only captives react to being poked.
        if (!isCaptive()) {
            return;
        }
        getLookControl().setLookAt(by, 60.0F, 60.0F);
        growl();
    }

}
