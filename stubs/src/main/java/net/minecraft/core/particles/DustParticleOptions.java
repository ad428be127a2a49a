// Stand-in for the game's net.minecraft.core.particles.DustParticleOptions: coloured dust of a size.
package net.minecraft.core.particles;

/**
 * The game clamps the scale to between 0.01 and 4; this record keeps any value it is given.
 */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>("dust");

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return DUST;
    }
}
