// Stand-in for Entity Model Features' traben.entity_model_features.EMFAnimationApi (an optional mod the
// Friendly Enderman reaches by reflection): the animation variables mods register, read while EMF
// draws an entity (the host sets which one), and the conditions that keep EMF off vanilla models.
package traben.entity_model_features;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public final class EMFAnimationApi {
    private static final Map<String, Supplier<Float>> VARIABLES = new LinkedHashMap<>();
    private static final List<Function<Object, Boolean>> VANILLA_CONDITIONS = new ArrayList<>();
    private static Object currentEntity;

    private EMFAnimationApi() {
    }

    public static Object getCurrentEntity() {
        return currentEntity;
    }

    public static void registerSingletonAnimationVariable(String namespace, String name, String explanation,
                                                          Supplier<Float> value) {
        VARIABLES.put(name, value);
    }

    public static void registerVanillaModelCondition(Function<Object, Boolean> condition) {
        VANILLA_CONDITIONS.add(condition);
    }

    /** Host: EMF is drawing this entity now (null for a model drawn without one). */
    public static void setCurrentEntity(Object entity) {
        currentEntity = entity;
    }

    /** Host: the variable's value for the entity being drawn, as an EMF model reads it; null if unknown. */
    public static Float variable(String name) {
        Supplier<Float> value = VARIABLES.get(name);
        return value == null ? null : value.get();
    }

    /** Host: whether EMF must leave this entity's vanilla model alone. */
    public static boolean keepsVanillaModel(Object entity) {
        return VANILLA_CONDITIONS.stream().anyMatch(c -> c.apply(entity));
    }
}
