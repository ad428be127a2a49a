// Stand-in for the game's net.minecraft.world.entity.Shearable.
package net.minecraft.world.entity;

/**
 * Lacks the game's shear method; only the readiness check remains.
 */
public interface Shearable {
    boolean readyForShearing();
}
