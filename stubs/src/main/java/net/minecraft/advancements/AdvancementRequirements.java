// Stand-in for the game's net.minecraft.advancements.AdvancementRequirements: groups of criterion
// names; the advancement is done when each group has one granted criterion.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

public record AdvancementRequirements(List<List<String>> requirements) {
    public static AdvancementRequirements allOf(Collection<String> criteria) {
        return new AdvancementRequirements(criteria.stream().map(List::of).toList());
    }

    public boolean test(Predicate<String> granted) {
        if (requirements.isEmpty()) {
            return false;
        }
        for (List<String> group : requirements) {
            if (group.stream().noneMatch(granted)) {
                return false;
            }
        }
        return true;
    }

    public boolean contains(String criterion) {
        for (List<String> group : requirements) {
            if (group.contains(criterion)) {
                return true;
            }
        }
        return false;
    }
}
