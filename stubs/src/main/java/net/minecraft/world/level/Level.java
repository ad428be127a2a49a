// Stand-in for the game's net.minecraft.world.level.Level: a world that holds its entities (a list), its blocks
// (a map, air where nothing was set), block entities, game and day time, weather, a biome, a random and the
// registries; entity and block queries answer from those.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;
    private final RegistryAccess registryAccess;
    protected final RandomSource random = RandomSource.create();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final LevelData levelData = new LevelData();
    private final DamageSources damageSources = new DamageSources();
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;
    private Holder<Biome> biome;
    private Difficulty difficulty = Difficulty.NORMAL;
    /** Sounds and particles made in this level, newest last (at most 256 of each kept), for the host to show. */
    public final List<String> sounds = new ArrayList<>();
    public final List<String> particles = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.registryAccess = RegistryAccess.instance();
        this.biome = registryAccess.lookupOrThrow(Registries.BIOME).get(Biomes.PLAINS)
                .<Holder<Biome>>map(h -> h).orElseGet(() -> Holder.direct(new Biome(0.8F, true)));
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    /** True while a client makes its copies of the server's entities (they take ids and seeds apart from the server's). */
    public boolean isMakingCopies() {
        return false;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public LevelData getLevelData() {
        return levelData;
    }

    public LevelData.RespawnData getRespawnData() {
        return levelData.getRespawnData();
    }

    public void setRespawnData(LevelData.RespawnData data) {
        levelData.setRespawnData(data);
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public Difficulty getDifficulty() {
        // Always NORMAL, with no setter in this stub, whereas the game reads the difficulty from
        // the world's settings.
        return difficulty;
    }

    // ---- time and weather ----

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** The time of day of the overworld's clock; a level's own day time stands for it. */
    public long getOverworldClockTime() {
        return dayTime;
    }

    /** Daylight: from dawn (tick 23460 of the day) to dusk (tick 12542), as the sky's darkening puts it. */
    public boolean isBrightOutside() {
        long t = Math.floorMod(dayTime, 24000L);
        return t < 12542L || t >= 23460L;
    }

    public boolean isDarkOutside() {
        return !isBrightOutside();
    }

    public boolean isRaining() {
        return raining;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
        if (!raining) this.thundering = false;
    }

    public boolean isThundering() {
        // Always false in this stub, since nothing sets thundering to true; the game's level can
        // have a thunderstorm.
        return thundering;
    }

    public boolean isRainingAt(BlockPos pos) {
        if (!raining || !canSeeSky(pos)) return false;
        Biome b = getBiome(pos).value();
        return b.hasPrecipitation() && !b.coldEnoughToSnow(pos, getSeaLevel());
    }

    /** Sky light at a position: 15 under open sky by day, 4 by night; 0 under cover (block light is not kept). */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        if (!canSeeSky(pos)) return 0;
        return isBrightOutside() ? 15 : 4;
    }

    // ---- heights, chunks, biome ----

    @Override
    public int getMinY() {
        // Fixed for every dimension in this stub; the game takes the range from the dimension
        // type, so its nether runs from 0 to 255.
        return -64;
    }

    @Override
    public int getMaxY() {
        return 319;
    }

    public int getHeight() {
        return 384;
    }

    public int getSeaLevel() {
        // Fixed at 63 for every dimension here, whereas the game's nether has a sea level of 32.
        return 63;
    }

    /** Every chunk of a stand-in level is present. */
    public boolean isLoaded(BlockPos pos) {
        return pos.getY() >= getMinY() && pos.getY() <= getMaxY();
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    public boolean hasChunksAt(int x0, int z0, int x1, int z1) {
        return true;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // Every position gives the one biome the level holds, either plains from the registry or a
        // direct rainy 0.8 biome; the game reads the biome stored for each 4x4x4 cell.
        return biome;
    }

    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return biome;
    }

    /** One above the highest block of the column that the heightmap counts, or the bottom of the world. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxY(); y >= getMinY(); y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return getMinY();
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /** No block with a collision shape or fluid anywhere above. */
    public boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY() + 1; y <= getMaxY(); y++) {
            BlockState s = getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            if (s.blocksMotion() || !s.getFluidState().isEmpty()) return false;
        }
        return true;
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (state.isAir()) blocks.remove(at);
        else blocks.put(at, state);
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(at);
            BlockEntity made = state.getBlock().newBlockEntity(at, state);
            if (made != null) setBlockEntity(made);
        } else if (blockEntities.get(at) != null) {
            blockEntities.get(at).setBlockState(state);
        }
        return !old.equals(state);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always leaves air, so the water of a waterlogged block is lost; the game puts the
        // block's fluid state in its place.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3 | (isMoving ? 64 : 0));
    }

    /** Every client shares the server's blocks here, so there is nothing to send. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    @Override
    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /** True when no block with a collision shape overlaps the box. */
    public boolean noCollision(@Nullable Entity entity, AABB box) {
        // Only block shapes are tested and the entity is ignored, whereas the game also counts
        // colliding entities and the world border.
        for (BlockPos p : BlockPos.betweenClosed(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                Mth.ceil(box.maxX) - 1, Mth.ceil(box.maxY) - 1, Mth.ceil(box.maxZ) - 1)) {
            if (!getBlockState(p).getCollisionShape(this, p).isEmpty()) return false;
        }
        return true;
    }

    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    /** Walks the ray in short steps and stops at the first block that the context counts. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        // Samples points 0.05 apart, so a 10-block ray takes 200 steps and reports the first
        // sample inside a block rather than its exact surface. The game steps through each block
        // crossed and tests its shape, so a corner crossed in under 0.05 can be missed here.
        int steps = Math.max(1, (int) Math.ceil(delta.length() / 0.05));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(delta.scale((double) i / steps));
            BlockPos p = BlockPos.containing(at);
            if (p.equals(last)) continue;
            BlockState s = getBlockState(p);
            boolean hit = switch (context.block()) {
                case COLLIDER -> !s.getCollisionShape(this, p).isEmpty();
                // OUTLINE, VISUAL and FALLBACK_TO_OUTLINE all stop at any non-air block without
                // fluid, whatever its shape, where the game uses each mode's own shape.
                default -> !s.isAir() && s.getFluidState().isEmpty();
            };
            boolean fluidHit = !s.getFluidState().isEmpty() && switch (context.fluid()) {
                case NONE -> false;
                case SOURCE_ONLY -> s.getFluidState().isSource();
                // ANY and WATER both stop at every fluid, lava too, whereas the game's WATER stops
                // only at water.
                default -> true;
            };
            if (hit || fluidHit) {
                Direction face = last == null ? Direction.UP : faceBetween(last, p);
                return new BlockHitResult(at, face, p, false);
            }
            last = p;
        }
        return BlockHitResult.miss(to, faceBetween(BlockPos.containing(from), BlockPos.containing(to)),
                BlockPos.containing(to));
    }

    private static Direction faceBetween(BlockPos from, BlockPos into) {
        int dx = from.getX() - into.getX(), dy = from.getY() - into.getY(), dz = from.getZ() - into.getZ();
        if (Math.abs(dy) >= Math.abs(dx) && Math.abs(dy) >= Math.abs(dz)) return dy >= 0 ? Direction.UP : Direction.DOWN;
        if (Math.abs(dx) >= Math.abs(dz)) return dx >= 0 ? Direction.EAST : Direction.WEST;
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // ---- entities ----

    /** Every entity added and not yet removed. */
    public List<Entity> getAllEntities() {
        entities.removeIf(Entity::isRemoved);
        return entities;
    }

    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return false;
        entity.setLevel(this);
        entities.add(entity);
        if (this instanceof ServerLevel server) ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, server);
        return true;
    }

    public @Nullable Entity getEntity(int id) {
        for (Entity e : getAllEntities()) {
            if (e.getId() == id) return e;
        }
        return null;
    }

    public @Nullable Entity getEntity(UUID id) {
        for (Entity e : getAllEntities()) {
            if (e.getUUID().equals(id)) return e;
        }
        return null;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e instanceof Player p) out.add(p);
        }
        return out;
    }

    public @Nullable Player getPlayerByUUID(UUID id) {
        for (Player p : players()) {
            if (p.getUUID().equals(id)) return p;
        }
        return null;
    }

    /** The nearest player within the distance (a negative distance: any); never a spectator, nor a creative one when asked. */
    public @Nullable Player getNearestPlayer(double x, double y, double z, double distance, boolean notCreative) {
        Player best = null;
        double bestSqr = Double.MAX_VALUE;
        for (Player p : players()) {
            if (p.isSpectator() || (notCreative && p.isCreative())) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((distance < 0 || d < distance * distance) && d < bestSqr) {
                best = p;
                bestSqr = d;
            }
        }
        return best;
    }

    public @Nullable Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (predicate.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> !e.isSpectator());
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            T t = test.tryCast(e);
            if (t != null && e.getBoundingBox().intersects(box) && predicate.test(t)) out.add(t);
        }
        return out;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && predicate.test(e)) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, e -> !e.isSpectator());
    }

    // ---- effects and events ----

    public void playSound(@Nullable Entity source, double x, double y, double z, SoundEvent sound,
                          SoundSource category, float volume, float pitch) {
        note(sounds, sound.location() + " " + category.getName() + " at " + x + ", " + y + ", " + z
                + " volume " + volume + " pitch " + pitch);
    }

    public void playSound(@Nullable Entity source, double x, double y, double z, Holder<SoundEvent> sound,
                          SoundSource category, float volume, float pitch) {
        playSound(source, x, y, z, sound.value(), category, volume, pitch);
    }

    public void playSound(@Nullable Entity source, BlockPos pos, SoundEvent sound, SoundSource category,
                          float volume, float pitch) {
        playSound(source, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, category, volume, pitch);
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {
        note(particles, particle + " at " + x + ", " + y + ", " + z);
    }

    private static void note(List<String> list, String line) {
        if (list.size() >= 256) list.remove(0);
        list.add(line);
    }

    public void broadcastDamageEvent(Entity entity, DamageSource source) {
    }

    /**
     * Does nothing in this stub, so no game event ever reaches a listener, unlike the game's
     * server level, which passes events to nearby listeners.
     */
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
    }

    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
        gameEvent(event, Vec3.atCenterOf(pos), context);
    }

    public void gameEvent(@Nullable Entity source, Holder<GameEvent> event, BlockPos pos) {
        gameEvent(event, pos, GameEvent.Context.of(source));
    }
}
