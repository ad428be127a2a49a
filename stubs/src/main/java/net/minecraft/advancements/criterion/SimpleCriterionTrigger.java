// Stand-in for the game's SimpleCriterionTrigger: a trigger named by an id; when it fires for a
// player it grants every loaded advancement criterion that uses this trigger (conditions are not
// modelled).
package net.minecraft.advancements.criterion;

import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public abstract class SimpleCriterionTrigger {
    private final Identifier id;

    protected SimpleCriterionTrigger(Identifier id) {
        this.id = id;
    }

    public Identifier id() {
        return id;
    }

    protected void grantMatching(ServerPlayer player) {
        for (AdvancementHolder holder : player.getServer().getAdvancements().getAllAdvancements()) {
            for (Map.Entry<String, Identifier> criterion : holder.value().criteria().entrySet()) {
                if (criterion.getValue().equals(id)) {
                    player.getAdvancements().award(holder, criterion.getKey());
                }
            }
        }
    }
}
