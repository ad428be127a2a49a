// Stand-in for the game's net.minecraft.core.registries.BuiltInRegistries: the static registries, filled
// when the classes holding the game's constants load (bootstrap() below loads them all at once).
package net.minecraft.core.registries;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public final class BuiltInRegistries {
    /** Every registry below, for RegistryAccess. */
    public static final List<Registry<?>> ALL = new ArrayList<>();

    public static final Registry<Block> BLOCK = create(Registries.BLOCK);
    public static final Registry<Item> ITEM = create(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT);
    public static final Registry<MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT);
    public static final Registry<Potion> POTION = create(Registries.POTION);
    public static final Registry<Attribute> ATTRIBUTE = create(Registries.ATTRIBUTE);
    public static final Registry<GameEvent> GAME_EVENT = create(Registries.GAME_EVENT);
    public static final Registry<Identifier> CUSTOM_STAT = create(Registries.CUSTOM_STAT);
    public static final Registry<MapCodec<? extends LootItemFunction>> LOOT_FUNCTION_TYPE = create(Registries.LOOT_FUNCTION_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB);

    /** The classes whose constants fill these registries, loaded together as the game's bootstrap does. */
    private static final String[] CONTENT = {
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.entity.EntityType",
            "net.minecraft.sounds.SoundEvents",
            "net.minecraft.world.effect.MobEffects",
            "net.minecraft.world.item.alchemy.Potions",
            "net.minecraft.world.entity.ai.attributes.Attributes",
            "net.minecraft.world.level.gameevent.GameEvent",
            "net.minecraft.stats.Stats",
    };

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key) {
        Registry<T> registry = new MappedRegistry<>(key);
        ALL.add(registry);
        return registry;
    }

    /** Loads the classes of the game's constants so every registry holds them; the host calls it once at start. */
    public static void bootstrap() {
        // The game freezes its registries after bootstrap, so later registration throws; nothing
        // here freezes them, so entries can still be added afterwards.
        for (String name : CONTENT) {
            try {
                Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Missing game class " + name, e);
            }
        }
        ComposterBlock.bootStrap();
    }
}
