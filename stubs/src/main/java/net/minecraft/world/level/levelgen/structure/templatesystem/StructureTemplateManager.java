// Stand-in for the game's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager:
// the templates known by id (the host adds them).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public class StructureTemplateManager {
    private final Map<Identifier, StructureTemplate> templates = new HashMap<>();

    public Optional<StructureTemplate> get(Identifier id) {
        return Optional.ofNullable(templates.get(id));
    }

    public void put(Identifier id, StructureTemplate template) {
        templates.put(id, template);
    }
}
