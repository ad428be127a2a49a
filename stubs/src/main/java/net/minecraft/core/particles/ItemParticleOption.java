// Stand-in for the game's net.minecraft.core.particles.ItemParticleOption: bits of an item.
package net.minecraft.core.particles;

import net.minecraft.world.level.ItemLike;

public record ItemParticleOption(ParticleType<ItemParticleOption> type, ItemLike item) implements ParticleOptions {
    @Override
    public ParticleType<ItemParticleOption> getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + " " + item.asItem();
    }
}
