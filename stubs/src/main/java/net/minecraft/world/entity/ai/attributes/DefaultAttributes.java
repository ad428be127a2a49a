// Stand-in for the game's net.minecraft.world.entity.ai.attributes.DefaultAttributes: the supplier
// each entity type starts from. FabricDefaultAttributeRegistry.register puts the mod's entries here.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    private DefaultAttributes() {
    }

    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        // Any type not registered falls back to monster, or enderman, attributes here; the game
        // keeps a fixed supplier per vanilla living type instead.
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier != null) return supplier;
        return type == EntityType.ENDERMAN ? EnderMan.createAttributes().build()
                : Monster.createMonsterAttributes().build();
    }
}
