// Stand-in for the game's net.minecraft.advancements.Advancement: its display, its criteria (name ->
// trigger id) and the requirements over them.
package net.minecraft.advancements;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public record Advancement(Optional<Identifier> parent, Optional<DisplayInfo> display, Map<String, Identifier> criteria,
                          AdvancementRequirements requirements) {
}
