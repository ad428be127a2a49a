// Stand-in for the game's net.minecraft.world.entity.ai.attributes.AttributeMap: one instance per
// attribute the entity's supplier lists.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import org.jspecify.annotations.Nullable;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        supplier.values().forEach((attribute, base) -> instances.put(attribute, new AttributeInstance(attribute, base)));
    }

    public @Nullable AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.get(attribute);
    }

    /** Client copy: each attribute takes the server's base value and modifiers. */
    public void assignValues(AttributeMap server) {
        server.instances.forEach((attribute, from) -> {
            AttributeInstance to = instances.get(attribute);
            if (to != null) to.replaceFrom(from);
        });
    }

    /**
     * An attribute the supplier never listed yields its default here; the game's map throws for
     * one its supplier lacks.
     */
    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = instances.get(attribute);
        return instance != null ? instance.getValue() : attribute.value().getDefaultValue();
    }
}
