// Stand-in for the Fabric loader's class loader: loads the game's, Fabric's and the mod's classes
// itself and passes each class's bytes through the Mixin transformer, as the loader does. Made the
// system class loader with -Djava.system.class.loader; Mixin is booted on the first such class.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;

public class TransformingClassLoader extends ClassLoader {
    /** Packages asked of the parent, so that one copy of Mixin, ASM and this service exists. */
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "org.objectweb.asm.", "net.fabricmc.loader.impl.launch."};
    /** Packages this loader loads and transforms itself. */
    private static final String[] TRANSFORMED = {"net.minecraft.", "com.mojang.", "net.fabricmc.",
            "com.terraformersmc.", "net.quaneria.", "org.spongepowered.asm.synthetic."};

    private static IMixinTransformer transformer;
    private static boolean booting;

    static {
        registerAsParallelCapable();
    }

    public TransformingClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!transformed(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = readClass(name);
                boolean synthetic = name.startsWith("org.spongepowered.asm.synthetic.");
                if (bytes == null && !synthetic) {
                    throw new ClassNotFoundException(name);
                }
                IMixinTransformer t = transformer();
                if (t != null) {
                    bytes = t.transformClassBytes(name, name, bytes);
                }
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    private static boolean transformed(String name) {
        for (String p : PARENT_FIRST) {
            if (name.startsWith(p) && !name.startsWith("org.spongepowered.asm.synthetic.")) {
                return false;
            }
        }
        for (String p : TRANSFORMED) {
            if (name.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    /** The class's bytes as they are on the class path, untransformed. */
    byte[] readClass(String name) {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private synchronized IMixinTransformer transformer() {
        if (transformer == null && !booting) {
            booting = true;
            boot();
        }
        return transformer;
    }

    /** Boots Mixin once per JVM and adds the mixin configurations every fabric.mod.json names. */
    private void boot() {
        System.setProperty("mixin.service", MixinHost.class.getName());
        MixinBootstrap.init();
        for (String config : mixinConfigs(getParent())) {
            Mixins.addConfiguration(config);
        }
        MixinHost.enterDefaultPhase();
        // The side is always CLIENT here; the Fabric loader sets the side from the environment it
        // launches in.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        transformer = MixinHost.instance().transformerFactory().createTransformer();
    }

    static List<String> mixinConfigs(ClassLoader loader) {
        List<String> configs = new ArrayList<>();
        try {
            Enumeration<URL> mods = loader.getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                try (Reader r = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(r).getAsJsonObject();
                    if (mod.has("mixins")) {
                        for (JsonElement e : mod.getAsJsonArray("mixins")) {
                            // Each entry is taken as a plain string. The Fabric loader also
                            // accepts an object with config and environment keys, and on such an
                            // entry getAsString throws here.
                            configs.add(e.getAsString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read fabric.mod.json", e);
        }
        return configs;
    }
}
