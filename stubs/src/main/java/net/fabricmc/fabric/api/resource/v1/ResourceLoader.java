// Stand-in for the Fabric API's ResourceLoader: registers a mod's built-in resource pack (a folder
// resourcepacks/<path> inside the mod) under an id and a shown name.
package net.fabricmc.fabric.api.resource.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class ResourceLoader {
    private static final List<BuiltinPack> PACKS = new ArrayList<>();

    private ResourceLoader() {
    }

    public static boolean registerBuiltinPack(Identifier id, ModContainer container, Component displayName,
                                              PackActivationType activationType) {
        for (BuiltinPack pack : PACKS) {
            if (pack.id().equals(id)) {
                return false;
            }
        }
        PACKS.add(new BuiltinPack(id, container, displayName, activationType));
        return true;
    }

    /** The packs mods registered, for the host's pack list. */
    public static List<BuiltinPack> getBuiltinPacks() {
        return Collections.unmodifiableList(PACKS);
    }

    public record BuiltinPack(Identifier id, ModContainer container, Component displayName,
                              PackActivationType activationType) {
    }
}
