// Stand-in for the game's net.minecraft.advancements.AdvancementProgress: which criteria of one
// advancement a player has been granted.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementProgress {
    private final AdvancementRequirements requirements;
    private final Set<String> granted = new LinkedHashSet<>();

    public AdvancementProgress(AdvancementRequirements requirements) {
        this.requirements = requirements;
    }

    /** Grants a criterion; true when the advancement has it and it was not granted yet. */
    public boolean grantProgress(String criterion) {
        return requirements.contains(criterion) && granted.add(criterion);
    }

    public boolean isDone() {
        return requirements.test(granted::contains);
    }
}
