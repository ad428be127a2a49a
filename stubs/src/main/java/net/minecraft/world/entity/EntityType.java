// Stand-in for the game's net.minecraft.world.entity.EntityType: a factory plus dimensions, with
// its builder and the vanilla types the mod names or the host places (registered in BuiltInRegistries.ENTITY_TYPE).
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import org.jspecify.annotations.Nullable;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    public static final EntityType<EnderMan> ENDERMAN =
            register("enderman", Builder.of(EnderMan::new, MobCategory.MONSTER).sized(0.6F, 2.9F).eyeHeight(2.55F));
    public static final EntityType<Villager> VILLAGER =
            register("villager", Builder.of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F).eyeHeight(1.62F));
    public static final EntityType<WanderingTrader> WANDERING_TRADER =
            register("wandering_trader", Builder.of(WanderingTrader::new, MobCategory.CREATURE).sized(0.6F, 1.95F).eyeHeight(1.62F));
    public static final EntityType<IronGolem> IRON_GOLEM =
            register("iron_golem", Builder.of(IronGolem::new, MobCategory.MISC).sized(1.4F, 2.7F));
    public static final EntityType<Pillager> PILLAGER =
            register("pillager", Builder.of(Pillager::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Allay> ALLAY =
            register("allay", Builder.of(Allay::new, MobCategory.CREATURE).sized(0.35F, 0.6F));
    public static final EntityType<Llama> LLAMA =
            register("llama", Builder.of(Llama::new, MobCategory.CREATURE).sized(0.9F, 1.87F));
    public static final EntityType<Cat> CAT =
            register("cat", Builder.of(Cat::new, MobCategory.CREATURE).sized(0.6F, 0.7F));
    public static final EntityType<Sheep> SHEEP =
            register("sheep", Builder.of(Sheep::new, MobCategory.CREATURE).sized(0.9F, 1.3F));
    /**
     * Cow and chicken are anonymous Animal subclasses here, while the game has its own Cow and
     * Chicken classes.
     */
    public static final EntityType<Animal> COW =
            register("cow", Builder.<Animal>of((type, level) -> new Animal(type, level) {}, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Animal> CHICKEN =
            register("chicken", Builder.<Animal>of((type, level) -> new Animal(type, level) {}, MobCategory.CREATURE).sized(0.4F, 0.7F));
    public static final EntityType<ArmorStand> ARMOR_STAND =
            register("armor_stand", Builder.of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<Player> PLAYER =
            register("player", Builder.<Player>of((type, level) -> null, MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F));
    public static final EntityType<ItemEntity> ITEM =
            register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT =
            register("lightning_bolt", Builder.<LightningBolt>of(LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Zombie> ZOMBIE =
            register("zombie", Builder.of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F));
    public static final EntityType<Creeper> CREEPER =
            register("creeper", Builder.of(Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<Boat> DARK_OAK_BOAT =
            register("dark_oak_boat", Builder.of(Boat::new, MobCategory.MISC).sized(1.375F, 0.5625F));
    public static final EntityType<Painting> PAINTING =
            register("painting", Builder.<Painting>of(Painting::new, MobCategory.MISC).sized(1.0F, 1.0F));

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;
    private final ResourceKey<EntityType<?>> key;

    /**
     * The mob category is dropped here, while the game's type keeps it.
     */
    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions,
                      ResourceKey<EntityType<?>> key) {
        this.factory = factory;
        this.dimensions = dimensions;
        this.key = key;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    /**
     * Calls the factory with no check that the type is enabled by the level's feature flags, as
     * the game makes.
     */
    public @Nullable T create(Level level, EntitySpawnReason reason) {
        return factory.create(this, level);
    }

    @Override
    @SuppressWarnings("unchecked")
    public @Nullable T tryCast(Entity entity) {
        return entity.getType() == this ? (T) entity : null;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public String getDescriptionId() {
        return "entity." + key.identifier().getNamespace() + "." + key.identifier().getPath();
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public String toShortString() {
        return key.identifier().getPath();
    }

    @Override
    public String toString() {
        return "entity." + key.identifier();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private int clientTrackingRange = 5;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        /**
         * The range stays on the builder, and build() does not pass it on, while the game's type
         * keeps it.
         */
        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, category, dimensions, key);
        }
    }
}
