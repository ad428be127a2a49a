// Stand-in for the Fabric loader's start: reads every fabric.mod.json on the class path, registers
// each mod with FabricLoader, then creates the "main" entry points and calls onInitialize(), then
// the "client" ones and calls onInitializeClient(). The mixins the mods name are applied by the
// class loader (launch.TransformingClassLoader) as each class loads.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class StandInLoader {
    /** Entry points by key ("main", "client", "modmenu", ...), as the mods' fabric.mod.json name them. */
    private static final Map<String, List<Object>> ENTRY_POINTS = new LinkedHashMap<>();
    private static boolean started;

    private StandInLoader() {
    }

    /** Reads the mods and runs their main and client entry points, once per JVM. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        List<JsonObject> mods = readMods();
        for (JsonObject mod : mods) {
            FabricLoader.getInstance().addMod(new ModContainer(new ModMetadata(mod.get("id").getAsString(),
                    mod.has("name") ? mod.get("name").getAsString() : mod.get("id").getAsString(),
                    new Version(mod.get("version").getAsString()))));
        }
        for (String key : List.of("main", "client")) {
            for (JsonObject mod : mods) {
                for (String className : entryPointClasses(mod, key)) {
                    // A class that fails to load or construct is reported on the console and
                    // skipped, and so is one that is not the key's initializer type. The Fabric
                    // loader stops with an error in both cases.
                    Object entry = create(key, className);
                    if (entry instanceof ModInitializer main && key.equals("main")) {
                        main.onInitialize();
                        System.out.println("[loader] " + className + ".onInitialize ran");
                    } else if (entry instanceof ClientModInitializer client && key.equals("client")) {
                        client.onInitializeClient();
                        System.out.println("[loader] " + className + ".onInitializeClient ran");
                    }
                }
            }
        }
    }

    /** The created entry points of one key, for the host parts that use them (Mod Menu's "modmenu"). */
    public static List<Object> entryPoints(String key) {
        if (!ENTRY_POINTS.containsKey(key)) {
            for (JsonObject mod : readMods()) {
                for (String className : entryPointClasses(mod, key)) {
                    create(key, className);
                }
            }
        }
        return ENTRY_POINTS.getOrDefault(key, List.of());
    }

    private static Object create(String key, String className) {
        try {
            Class<?> type = Class.forName(className, true, ClassLoader.getSystemClassLoader());
            Object entry = type.getDeclaredConstructor().newInstance();
            ENTRY_POINTS.computeIfAbsent(key, k -> new ArrayList<>()).add(entry);
            return entry;
        } catch (ReflectiveOperationException | LinkageError e) {
            System.out.println("[loader] could not load the " + key + " entry point class " + className + ": " + e);
            return null;
        }
    }

    private static List<String> entryPointClasses(JsonObject mod, String key) {
        List<String> classes = new ArrayList<>();
        JsonObject entryPoints = mod.getAsJsonObject("entrypoints");
        if (entryPoints != null && entryPoints.has(key)) {
            for (JsonElement e : entryPoints.getAsJsonArray(key)) {
                // Only "value" is read, and only as a class name. The "adapter" key and the Fabric
                // loader's Class::member form of value are not supported here.
                classes.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
            }
        }
        return classes;
    }

    private static List<JsonObject> readMods() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            // Mods come only from fabric.mod.json files on the class path. Unlike the Fabric
            // loader, no depends or breaks entries are checked.
            Enumeration<URL> files = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (Reader r = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(r).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read fabric.mod.json", e);
        }
        return mods;
    }
}
