// Stand-in for the game's net.minecraft.world.level.biome.Biome: a biome's temperature and whether it rains.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final float baseTemperature;
    private final boolean hasPrecipitation;

    public Biome(float baseTemperature, boolean hasPrecipitation) {
        this.baseTemperature = baseTemperature;
        this.hasPrecipitation = hasPrecipitation;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    /** The temperature falls by 0.05 every 40 blocks above 17 over sea level. */
    public float getHeightAdjustedTemperature(BlockPos pos, int seaLevel) {
        int above = pos.getY() - (seaLevel + 17);
        // Leaves out the game's noise term, so the drop here depends on height alone.
        return above > 0 ? baseTemperature - above * 0.05F / 40.0F : baseTemperature;
    }

    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) {
        return getHeightAdjustedTemperature(pos, seaLevel) < 0.15F;
    }
}
