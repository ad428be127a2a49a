// Stand-in for the game's net.minecraft.world.entity.npc.villager.Villager: villager data (type,
// profession, level), experience, brain memories and held points of interest.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData villagerData = VillagerData.DEFAULT;
    private int villagerXp;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData data) {
        this.villagerData = data;
    }

    public int getVillagerXp() {
        return villagerXp;
    }

    public void setVillagerXp(int xp) {
        this.villagerXp = xp;
    }

    @Override
    protected void updateTrades(ServerLevel level) {
        super.updateTrades(level);
    }

    /** The stand-in's offers keep no use counts, so there is nothing to refill. */
    public void restock() {
    }

    /** Lets go of the point of interest the memory points at and forgets it. */
    public void releasePoi(MemoryModuleType<GlobalPos> type) {
        if (level() instanceof ServerLevel level) {
            getBrain().getMemory(type).ifPresent(pos -> {
                ServerLevel at = level.getServer().getLevel(pos.dimension());
                if (at != null) at.getPoiManager().release(pos.pos());
            });
        }
        getBrain().eraseMemory(type);
    }
}
