// Stand-in for the game's net.minecraft.client.multiplayer.ClientLevel: the client's view of the
// server's level in this process: its entities (with the local player standing in for its server
// player), blocks and time, plus the entities that live only on the client, which it ticks.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class ClientLevel extends Level {
    private final Level serverLevel;
    private @Nullable LocalPlayer localPlayer;
    /** Entities that exist only on this client (the host adds them), ticked by the client. */
    private final List<Entity> clientEntities = new ArrayList<>();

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

    /** One client tick of the client's own entities. */
    public void tickEntities() {
        clientEntities.removeIf(Entity::isRemoved);
        for (Entity entity : new ArrayList<>(clientEntities)) entity.tick();
    }

    @Override
    public List<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>(serverLevel.getAllEntities());
        if (localPlayer != null) {
            out.removeIf(e -> e.getId() == localPlayer.getId());
            out.add(localPlayer);
        }
        return out;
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
        return serverLevel.getBlockState(pos);
    }
}
