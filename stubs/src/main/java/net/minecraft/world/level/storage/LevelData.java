// Stand-in for the game's net.minecraft.world.level.storage.LevelData: world-wide settings (hardcore, spawn).
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class LevelData {
    /**
     * With no setter, hardcore is always false here.
     */
    private boolean hardcore;
    private RespawnData respawnData = new RespawnData(GlobalPos.of(Level.OVERWORLD, BlockPos.ZERO), 0.0F, 0.0F);

    public boolean isHardcore() {
        return hardcore;
    }

    public RespawnData getRespawnData() {
        return respawnData;
    }

    public void setRespawnData(RespawnData respawnData) {
        this.respawnData = respawnData;
    }

    public record RespawnData(GlobalPos globalPos, float yaw, float pitch) {
        public BlockPos pos() {
            return globalPos.pos();
        }

        public ResourceKey<Level> dimension() {
            return globalPos.dimension();
        }
    }
}
