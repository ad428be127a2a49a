// Stand-in for the game's net.minecraft.world.entity.ai.attributes.Attributes: the attributes the
// mod reads or changes.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/**
 * Only these seven of the game's attributes, held directly rather than through the attribute
 * registry.
 */
public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20.0, 1.0, 1024.0);
    public static final Holder<Attribute> FOLLOW_RANGE = register("follow_range", 32.0, 0.0, 2048.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.7, 0.0, 1024.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 2.0, 0.0, 2048.0);
    public static final Holder<Attribute> JUMP_STRENGTH = register("jump_strength", 0.42, 0.0, 32.0);
    public static final Holder<Attribute> SCALE = register("scale", 1.0, 0.0625, 16.0);
    public static final Holder<Attribute> STEP_HEIGHT = register("step_height", 0.6, 0.0, 10.0);

    private Attributes() {
    }

    private static Holder<Attribute> register(String name, double defaultValue, double min, double max) {
        return Holder.direct(new Attribute("attribute.name." + name, defaultValue, min, max));
    }
}
