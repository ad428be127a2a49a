// Stand-in for the game's net.minecraft.client.multiplayer.ClientLevel: the client's view of the
// server's level in this process. It keeps its own copy of each server entity (made by the entity
// type's factory with the same id and UUID, as a spawn packet does; dropped when the server's is
// gone), which takes the server's updates and then ticks on the client each client tick; the local
// player stands in for its server player. Blocks and time are the server level's. Entities that live
// only on the client (the host adds them) tick here too.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class ClientLevel extends Level {
    private final Level serverLevel;
    private @Nullable LocalPlayer localPlayer;
    /** The client's copies of the server's entities, by id. */
    private final Map<Integer, Entity> copies = new LinkedHashMap<>();
    /** Entities that exist only on this client (the host adds them), ticked by the client. */
    private final List<Entity> clientEntities = new ArrayList<>();
    private boolean makingCopies;

    public ClientLevel(Level serverLevel) {
        super(serverLevel.dimension(), true);
        this.serverLevel = serverLevel;
    }

    public Level getServerLevel() {
        return serverLevel;
    }

    public void setLocalPlayer(@Nullable LocalPlayer player) {
        this.localPlayer = player;
    }

    public void addEntity(Entity entity) {
        entity.setLevel(this);
        clientEntities.add(entity);
    }

    /**
     * The spawn and removal packets: a copy (with the server entity's state) for each server entity
     * new to this client, and none left for those gone. Answers the server entities by id.
     */
    private Map<Integer, Entity> track() {
        Map<Integer, Entity> server = new HashMap<>();
        List<Entity> fresh = new ArrayList<>();
        for (Entity e : serverLevel.getAllEntities()) {
            if (localPlayer != null && e.getId() == localPlayer.getId()) continue;
            server.put(e.getId(), e);
            if (copies.containsKey(e.getId())) continue;
            makingCopies = true;
            Entity copy = e.getType().create(this, EntitySpawnReason.LOAD);
            makingCopies = false;
            if (copy == null) continue;
            copy.setId(e.getId());
            copy.setUUID(e.getUUID());
            copies.put(e.getId(), copy);
            fresh.add(copy);
        }
        for (Iterator<Entity> it = copies.values().iterator(); it.hasNext(); ) {
            Entity copy = it.next();
            if (!server.containsKey(copy.getId())) {
                it.remove();
                copy.setRemoved(Entity.RemovalReason.DISCARDED);
            }
        }
        for (Entity copy : fresh) copy.copyServerUpdate(server.get(copy.getId()));
        for (Entity copy : fresh) seat(copy, server.get(copy.getId()));
        return server;
    }

    /** The passengers packet: the copy rides the client's entity for the server entity's vehicle. */
    private void seat(Entity copy, Entity server) {
        Entity vehicle = server.getVehicle() == null ? null : clientEntity(server.getVehicle().getId());
        if (copy.getVehicle() == vehicle) return;
        if (vehicle == null) copy.stopRiding();
        else copy.startRiding(vehicle, true, false);
    }

    private @Nullable Entity clientEntity(int id) {
        return localPlayer != null && localPlayer.getId() == id ? localPlayer : copies.get(id);
    }

    /** The updates the server sent since the last client tick (handled before the tick): each copy takes its entity's state. */
    public void handleServerUpdates() {
        Map<Integer, Entity> server = track();
        for (Entity copy : copies.values()) copy.copyServerUpdate(server.get(copy.getId()));
        for (Entity copy : copies.values()) seat(copy, server.get(copy.getId()));
    }

    /** One client tick: the copies tick (riders after their vehicles), then the client's own entities. */
    public void tickEntities() {
        for (Entity copy : new ArrayList<>(copies.values())) {
            if (!copy.isRemoved() && !copy.isPassenger()) {
                copy.tick();
                tickPassengers(copy);
            }
        }
        clientEntities.removeIf(Entity::isRemoved);
        for (Entity entity : new ArrayList<>(clientEntities)) entity.tick();
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity passenger : vehicle.getPassengers()) {
            if (!passenger.isRemoved() && passenger.getVehicle() == vehicle && passenger != localPlayer) {
                passenger.rideTick();
                tickPassengers(passenger);
            }
        }
    }

    @Override
    public List<Entity> getAllEntities() {
        track();
        List<Entity> out = new ArrayList<>(copies.values());
        clientEntities.removeIf(Entity::isRemoved);
        out.addAll(clientEntities);
        if (localPlayer != null) out.add(localPlayer);
        return out;
    }

    @Override
    public boolean isMakingCopies() {
        return makingCopies;
    }

    @Override
    public long getGameTime() {
        return serverLevel.getGameTime();
    }

    @Override
    public long getDayTime() {
        return serverLevel.getDayTime();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Reads the server level directly, where the game's client level keeps its own copies of
        // chunks filled by packets.
        return serverLevel.getBlockState(pos);
    }
}
