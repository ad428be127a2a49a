/*
 * registers the FEnderman entity type under the key friendlyenderman:enderman as a side effect of
 * static initialisation; registerModEntities only logs, so calling it is what loads the class and
 * runs both initialisers, in declaration order
 */
package net.quaneria.friendlyenderman.entity;

import net.quaneria.friendlyenderman.FriendlyEnderman;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

//entity registration of the mod
public class ModEntities {

    /**
     * declared first because FENDERMAN reads it twice, once to register and once to build
     */
    public static final ResourceKey<EntityType<?>> FENDERMAN_KEY = ResourceKey.create(
            Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("friendlyenderman", "enderman")
    );

    /**
     * hitbox 0.6 wide and 2.9 tall with eyes at 2.55, tracked by clients within range 8
     */
    public static final EntityType<FEnderman> FENDERMAN = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            FENDERMAN_KEY,
            EntityType.Builder.of(FEnderman::new, MobCategory.MONSTER)
                    .sized(0.6f, 2.9f)
                    .eyeHeight(2.55f)
                    .clientTrackingRange(8)
                    .build(FENDERMAN_KEY)
    );

    //loads this class so the static registrations above run
    public static void registerModEntities() {
        FriendlyEnderman.LOGGER.info("Registering ModEntities for friendlyenderman");
    }
}
