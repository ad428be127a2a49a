// Stand-in for the game's net.minecraft.server.level.ServerLevel: a level on the server. Its tick advances game
// and day time and ticks every entity not removed (riders through rideTick); it answers the server-side queries the mod makes.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final PoiManager poiManager = new PoiManager();
    private final StructureManager structureManager;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    /** Raids going on in this level by their centre (the host adds them). */
    public final Map<BlockPos, Raid> raids = new HashMap<>();
    private final Map<MapId, MapItemSavedData> maps = new HashMap<>();
    private final long seed;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, seed);
        this.structureManager = new StructureManager(this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** One game tick: game and day time advance, then every entity not removed ticks. */
    public void tick(BooleanSupplier hasTimeLeft) {
        setGameTime(getGameTime() + 1);
        setDayTime(getDayTime() + 1);
        for (Entity entity : new ArrayList<>(getAllEntities())) {
            if (!entity.isRemoved() && !entity.isPassenger()) {
                entity.tick();
                tickPassengers(entity);
            }
        }
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity passenger : new ArrayList<>(vehicle.getPassengers())) {
            if (!passenger.isRemoved() && passenger.getVehicle() == vehicle) {
                passenger.rideTick();
                tickPassengers(passenger);
            }
        }
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e instanceof ServerPlayer p && !p.isRemoved()) out.add(p);
        }
        return out;
    }

    public @Nullable Entity getEntity(UUID id) {
        for (Entity e : getAllEntities()) {
            if (e.getUUID().equals(id)) return e;
        }
        return null;
    }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            T t = test.tryCast(e);
            if (t != null && predicate.test(t)) out.add(t);
        }
        return out;
    }

    /** Particles only show on clients; the stand-in notes them in the level's list and answers the number of players. */
    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        // Counts every player in the level whatever the distance, while the game counts only the
        // players it sent the particles to.
        if (particles.size() >= 256) particles.remove(0);
        particles.add(options + " x" + count + " at " + x + ", " + y + ", " + z);
        return players().size();
    }

    /** A game event at a position; the stand-in has no vibration listeners to tell. */
    @Override
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public long getSeed() {
        return seed;
    }

    public @Nullable Raid getRaidAt(BlockPos pos) {
        for (Map.Entry<BlockPos, Raid> e : raids.entrySet()) {
            if (e.getKey().distSqr(pos) < 96 * 96) return e.getValue();
        }
        return null;
    }

    public MapId getFreeMapId() {
        // Derived from the number of stored maps, so it repeats until setMapData stores one,
        // unlike the game, which advances a saved counter on each call.
        return new MapId(maps.size());
    }

    public void setMapData(MapId id, MapItemSavedData data) {
        maps.put(id, data);
    }
}
