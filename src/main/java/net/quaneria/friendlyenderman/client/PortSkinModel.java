package net.quaneria.friendlyenderman.client;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;

/**
 * Wraps a ported mob model as a {@link PlayerModel}: empty player-shaped parts plus the mob
 * model's root as the {@code friendlyenderman} part.
 */
public final class PortSkinModel {
    private PortSkinModel() {}

    /**
     * Identity keys, so equal but distinct models get separate wrappers; entries are never
     * removed.
     */
    private static final Map<Model<?>, PlayerModel> WRAPPED = new IdentityHashMap<>();

    public static PlayerModel of(Model<?> model) {
        // One wrapper per model instance, cached by identity.
        return WRAPPED.computeIfAbsent(model, m -> {
            Map<String, ModelPart> parts = new HashMap<>();
            // Empty player-shaped holders.
            parts.put("head", empty("hat"));
            parts.put("body", empty("jacket"));
            parts.put("right_arm", empty("right_sleeve"));
            parts.put("left_arm", empty("left_sleeve"));
            parts.put("right_leg", empty("right_pants"));
            parts.put("left_leg", empty("left_pants"));
            parts.put("friendlyenderman", m.root());
            // false picks the wide-arm player model.
            return new PlayerModel(new ModelPart(List.of(), parts), false);
        });
    }

    private static ModelPart empty(String child) {
        Map<String, ModelPart> children = new HashMap<>();
        children.put(child, new ModelPart(List.of(), new HashMap<>()));
        return new ModelPart(List.of(), children);
    }
}
