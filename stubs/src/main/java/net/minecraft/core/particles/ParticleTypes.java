// Stand-in for the game's net.minecraft.core.particles.ParticleTypes: the particle types the mod names.
package net.minecraft.core.particles;

/**
 * Each type here is a plain object holding only its name and is never registered, unlike the game,
 * where every particle type is registered in the particle type registry; the game also has far
 * more types.
 */
public final class ParticleTypes {
    public static final SimpleParticleType ANGRY_VILLAGER = new SimpleParticleType("angry_villager");
    public static final SimpleParticleType CLOUD = new SimpleParticleType("cloud");
    public static final SimpleParticleType CRIT = new SimpleParticleType("crit");
    public static final SimpleParticleType DRIPPING_OBSIDIAN_TEAR = new SimpleParticleType("dripping_obsidian_tear");
    public static final SimpleParticleType ENCHANT = new SimpleParticleType("enchant");
    public static final SimpleParticleType END_ROD = new SimpleParticleType("end_rod");
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType("happy_villager");
    public static final SimpleParticleType HEART = new SimpleParticleType("heart");
    public static final SimpleParticleType LAVA = new SimpleParticleType("lava");
    public static final SimpleParticleType NOTE = new SimpleParticleType("note");
    public static final SimpleParticleType PORTAL = new SimpleParticleType("portal");
    public static final SimpleParticleType SMALL_FLAME = new SimpleParticleType("small_flame");
    public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke");
    public static final SimpleParticleType SPLASH = new SimpleParticleType("splash");
    public static final SimpleParticleType SWEEP_ATTACK = new SimpleParticleType("sweep_attack");
    public static final ParticleType<ItemParticleOption> ITEM = new ParticleType<>("item");

    private ParticleTypes() {
    }
}
