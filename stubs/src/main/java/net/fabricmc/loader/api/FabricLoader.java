// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: the mods the loader stand-in
// read (StandInLoader), their containers and the config folder.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private Path gameDir = Path.of(System.getProperty("fabric.gameDir", "."));

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** Host side: the loader stand-in adds each mod it read. */
    public void addMod(ModContainer mod) {
        // A second mod with the same id silently replaces the first, where the Fabric loader
        // refuses to start on duplicate mod ids.
        mods.put(mod.getMetadata().getId(), mod);
    }
}
