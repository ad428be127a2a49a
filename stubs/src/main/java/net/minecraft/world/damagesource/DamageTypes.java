// Stand-in for the game's net.minecraft.world.damagesource.DamageTypes: the keys of the damage types
// the mod checks, plus the ones its stand-in sources use.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Only some of the game's damage types are keyed here; there is none for generic or outside-border
 * damage, for example.
 */
public interface DamageTypes {
    /**
     * The game's interface has no such field and keys damage types on Registries.DAMAGE_TYPE; this
     * key is built from the same path.
     */
    ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("damage_type"));
    ResourceKey<DamageType> ARROW = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("arrow"));
    ResourceKey<DamageType> CACTUS = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("cactus"));
    ResourceKey<DamageType> CAMPFIRE = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("campfire"));
    ResourceKey<DamageType> CRAMMING = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("cramming"));
    ResourceKey<DamageType> DRAGON_BREATH = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("dragon_breath"));
    ResourceKey<DamageType> DROWN = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("drown"));
    ResourceKey<DamageType> EXPLOSION = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("explosion"));
    ResourceKey<DamageType> FALL = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("fall"));
    ResourceKey<DamageType> FALLING_ANVIL = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("falling_anvil"));
    ResourceKey<DamageType> FALLING_STALACTITE = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("falling_stalactite"));
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("fell_out_of_world"));
    ResourceKey<DamageType> FLY_INTO_WALL = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("fly_into_wall"));
    ResourceKey<DamageType> FREEZE = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("freeze"));
    ResourceKey<DamageType> GENERIC_KILL = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("generic_kill"));
    ResourceKey<DamageType> HOT_FLOOR = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("hot_floor"));
    ResourceKey<DamageType> INDIRECT_MAGIC = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("indirect_magic"));
    ResourceKey<DamageType> IN_FIRE = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("in_fire"));
    ResourceKey<DamageType> IN_WALL = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("in_wall"));
    ResourceKey<DamageType> LAVA = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("lava"));
    ResourceKey<DamageType> LIGHTNING_BOLT = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("lightning_bolt"));
    ResourceKey<DamageType> MAGIC = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("magic"));
    ResourceKey<DamageType> MOB_ATTACK = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("mob_attack"));
    ResourceKey<DamageType> ON_FIRE = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("on_fire"));
    ResourceKey<DamageType> PLAYER_ATTACK = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("player_attack"));
    ResourceKey<DamageType> PLAYER_EXPLOSION = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("player_explosion"));
    ResourceKey<DamageType> SONIC_BOOM = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("sonic_boom"));
    ResourceKey<DamageType> STALAGMITE = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("stalagmite"));
    ResourceKey<DamageType> STARVE = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("starve"));
    ResourceKey<DamageType> SWEET_BERRY_BUSH = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("sweet_berry_bush"));
    ResourceKey<DamageType> WITHER = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("wither"));
}
