// Stand-in for the game's net.minecraft.world.entity.ConversionParams: how Mob.convertTo carries a
// mob over into its new type.
package net.minecraft.world.entity;

public record ConversionParams(boolean keepEquipment, boolean preserveCanPickUpLoot) {
    public static ConversionParams single(Mob mob, boolean keepEquipment, boolean preserveCanPickUpLoot) {
        // Mob is ignored here; the game keeps its team.
        return new ConversionParams(keepEquipment, preserveCanPickUpLoot);
    }

    @FunctionalInterface
    public interface AfterConversion<T extends Mob> {
        void finalizeConversion(T converted);
    }
}
