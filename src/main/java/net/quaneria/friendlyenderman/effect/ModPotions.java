/*
 * Registers one beneficial mob effect and three potions in the built-in registries when the class
 * is first initialised. Static fields initialise in declaration order, so the effect holder exists
 * before the two potions that wrap it. Calling register() initialises the class and logs the
 * potion holders. understands() tests a living entity for the effect and returns false for null.
 */
package net.quaneria.friendlyenderman.effect;

import net.quaneria.friendlyenderman.FriendlyEnderman;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.alchemy.Potion;

import org.jspecify.annotations.Nullable;

/**
 * Custom effect and potions that let the drinker use extra words with
 * nearby Endermen.
 */
public final class ModPotions {
    /** Potion colour (ARGB). */
    public static final int COLOR = 0xFF258474;
    /**
     * Game time runs at 20 ticks per second, so 3600 ticks is 180 seconds and 9600 is 480.
     */
    public static final int SHORT_TICKS = 3600;   // 3 min
    public static final int LONG_TICKS = 9600;    // 8 min

    public static final Holder<MobEffect> ENDER_TONGUE = Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT,
            id("ender_tongue"), new TongueEffect());
    /**
     * This potion carries no effect instances.
     */
    public static final Holder<Potion> WHISPERS = Registry.registerForHolder(BuiltInRegistries.POTION,
            id("ender_whispers"), new Potion("ender_whispers"));
    public static final Holder<Potion> TONGUE = Registry.registerForHolder(BuiltInRegistries.POTION,
            id("ender_tongue"), new Potion("ender_tongue", new MobEffectInstance(ENDER_TONGUE, SHORT_TICKS)));
    /**
     * This reuses the base name of TONGUE, so the two potions differ only in how long the effect
     * lasts.
     */
    public static final Holder<Potion> LONG_TONGUE = Registry.registerForHolder(BuiltInRegistries.POTION,
            id("long_ender_tongue"), new Potion("ender_tongue", new MobEffectInstance(ENDER_TONGUE, LONG_TICKS)));

	private ModPotions() {}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("friendlyenderman", path);
	}

	/** Cosmetic marker — presence alone means the user understands the words. */
	static final class TongueEffect extends MobEffect {
		TongueEffect() {
			// This is the RGB part of COLOR without its alpha byte.
			super(MobEffectCategory.BENEFICIAL, 0x258474);
		}
	}

	public static void register() {
		FriendlyEnderman.LOGGER.debug("Ender potions: {}, {}, {}", WHISPERS, TONGUE, LONG_TONGUE);
	}

	/** True when the user drank the tongue and may use the extra words. */
	public static boolean understands(@Nullable LivingEntity user) {
		return user != null && user.hasEffect(ENDER_TONGUE);
	}
}
