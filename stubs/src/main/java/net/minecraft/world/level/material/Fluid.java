// Stand-in for the game's net.minecraft.world.level.material.Fluid: a kind of fluid with its tags.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

public class Fluid {
    private final String name;
    final Set<TagKey<Fluid>> tags;

    public Fluid(String name, Set<TagKey<Fluid>> tags) {
        this.name = name;
        this.tags = tags;
    }

    public FluidState defaultFluidState() {
        return new FluidState(this, this != Fluids.EMPTY);
    }

    @Override
    public String toString() {
        return name;
    }
}
