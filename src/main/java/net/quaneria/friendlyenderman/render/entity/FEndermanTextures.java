/*
 * Chooses the body skin and eye glow texture for each enderman from the flags on its
 * FEndermanRenderState, and treats any other render state as a plain male. Two kinds of skin are
 * made at runtime: the images are read through the resource manager, edited pixel by pixel and
 * registered as DynamicTextures. The nitwit male skin paints NITWIT_EYES onto the vanilla skin,
 * and sleeping skins paint the eye area a shut colour. Both are cached in static state that the
 * listener set up by register resets on every resource reload.
 */
package net.quaneria.friendlyenderman.render.entity;

import net.quaneria.friendlyenderman.FriendlyEnderman;
import net.quaneria.friendlyenderman.entity.Clothing;
import net.quaneria.friendlyenderman.render.entity.state.FEndermanRenderState;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.entity.state.EndermanRenderState;
import net.minecraft.resources.Identifier;

/**
 * picks the skin and eye textures for the mod's endermen.
 */
@Environment(EnvType.CLIENT)
public final class FEndermanTextures {

    public static final Identifier MALE = Identifier.withDefaultNamespace("textures/entity/enderman/enderman.png");
    public static final Identifier MALE_EYES = Identifier.withDefaultNamespace("textures/entity/enderman/enderman_eyes.png");

    public static final Identifier NITWIT_EYES = mod("nitwit_eyes");
    public static final Identifier NITWIT_FEMALE = mod("nitwit_female");
    public static final Identifier NITWIT_FEMALE_EYES = mod("nitwit_female_eyes");

    public static final Identifier FEMALE = mod("enderwoman");
    public static final Identifier FEMALE_ANGRY = mod("enderwoman_angry");
    public static final Identifier FEMALE_EYES = mod("enderwoman_eyes");
    public static final Identifier FEMALE_ANGRY_EYES = mod("enderwoman_angry_eyes");

    private FEndermanTextures() {}

    /** the male skin under the nitwit eyes, built once out of the vanilla one. */
    public static final Identifier NITWIT_MALE = mod("generated/nitwit_male");
    /**
     * Set before the build is tried, so a failing build runs only once until a resource reload
     * clears it.
     */
    private static boolean nitwitMaleReady;
    private static boolean nitwitMaleFailed;

    /**
     * clears the cached skins on a resource reload, so a resource pack editing a texture
     * isn't shadowed by the one we already copied out of it.
     */
    public static void register() {
        // A synchronous client-resource listener that only resets the caches; the skins are
        // rebuilt lazily on the next lookup, from the reloaded packs.
        net.fabricmc.fabric.api.resource.ResourceManagerHelper.get(net.minecraft.server.packs.PackType.CLIENT_RESOURCES)
            .registerReloadListener(new net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener() {
                @Override
                public Identifier getFabricId() {
                    return Identifier.fromNamespaceAndPath("friendlyenderman", "nitwit_male_skin");
                }

                @Override
                public void onResourceManagerReload(net.minecraft.server.packs.resources.ResourceManager manager) {
                    // Without these resets, nitwitMale and sleeping would keep serving images
                    // copied from the packs loaded before the reload.
                    nitwitMaleReady = false;
                    nitwitMaleFailed = false;
                    SLEEP.clear();
                }
            });
    }

    private static Identifier nitwitMale() {
        if (!nitwitMaleReady) {
            nitwitMaleReady = true;
            try {
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                net.minecraft.server.packs.resources.ResourceManager resources = mc.getResourceManager();
                com.mojang.blaze3d.platform.NativeImage skin;
                try (java.io.InputStream in = resources.open(MALE)) {
                    skin = com.mojang.blaze3d.platform.NativeImage.read(in);
                }
                com.mojang.blaze3d.platform.NativeImage eyes;
                try (java.io.InputStream in = resources.open(NITWIT_EYES)) {
                    eyes = com.mojang.blaze3d.platform.NativeImage.read(in);
                }
                // paint the eye pixels onto the skin, scaled to the skin's size.
                for (int y = 0; y < skin.getHeight(); y++) {
                    for (int x = 0; x < skin.getWidth(); x++) {
                        // Nearest-pixel scaling into eye coordinates: with a 128-wide skin and
                        // 64-wide eyes, skin x = 101 reads eye x = 101 * 64 / 128 = 50 by integer
                        // division.
                        int ex = x * eyes.getWidth() / skin.getWidth();
                        int ey = y * eyes.getHeight() / skin.getHeight();
                        int eye = eyes.getPixel(ex, ey);
                        // Only eye pixels with an alpha byte above 16 are copied, and OR-ing
                        // 0xFF000000 writes them fully opaque.
                        if ((eye >>> 24) > 16) {
                            skin.setPixel(x, y, eye | 0xFF000000);
                        }
                    }
                }
                eyes.close();
                mc.getTextureManager().register(NITWIT_MALE,
                    new net.minecraft.client.renderer.texture.DynamicTexture(() -> "friendlyenderman nitwit male", skin));
            } catch (Exception e) {
                // The failure is caught and cached through the flag, so a missing texture costs
                // one warning rather than an exception during rendering.
                FriendlyEnderman.LOGGER.warn("Couldn't make the green-eyed nitwit skin; using the vanilla one", e);
                nitwitMaleFailed = true;
            }
        }
        return nitwitMaleFailed ? MALE : NITWIT_MALE;
    }

    private static Identifier mod(String name) {
        return Identifier.fromNamespaceAndPath("friendlyenderman", "textures/entity/enderman/" + name + ".png");
    }

    public static boolean nitwit(EndermanRenderState state) {
        // False for any state that isn't an FEndermanRenderState; female below works the same way.
        return state instanceof FEndermanRenderState s && s.nitwit;
    }

    public static boolean female(EndermanRenderState state) {
        return state instanceof FEndermanRenderState s && s.female;
    }

    /**
     * the skin to render: the awake skin, or a closed-eyes variant of it for a sleeping male.
     */
    public static Identifier skin(EndermanRenderState state) {
        Identifier awake = awakeSkin(state);
        if (state instanceof FEndermanRenderState s && s.asleep && !s.female) {
            // A nitwit's sleeping skin is built from vanilla MALE rather than the generated
            // NITWIT_MALE, while eyes(state) supplies NITWIT_EYES as the mask of pixels to shut.
            return sleeping(awake.equals(NITWIT_MALE) ? MALE : awake, eyes(state));
        }
        return awake;
    }

    /**
     * generated sleeping skins, keyed by the awake skin they were made from.
     */
    private static final java.util.Map<Identifier, Identifier> SLEEP = new java.util.HashMap<>();
    /** the colour painted over the eye pixels of a sleeping skin. */
    private static final int SHUT = 0xFF060406;

    /**
     * Returns the cached shut-eyed copy of skinId or builds it: each skin pixel whose scaled eye
     * pixel has alpha above 16 becomes SHUT.
     */
    private static Identifier sleeping(Identifier skinId, Identifier eyesId) {
        Identifier made = SLEEP.get(skinId);
        if (made != null) {
            return made;
        }
        // a failure is cached too, so each skin is only tried once.
        Identifier out = skinId;
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            net.minecraft.server.packs.resources.ResourceManager resources = mc.getResourceManager();
            com.mojang.blaze3d.platform.NativeImage skin;
            try (java.io.InputStream in = resources.open(skinId)) {
                skin = com.mojang.blaze3d.platform.NativeImage.read(in);
            }
            com.mojang.blaze3d.platform.NativeImage eyes;
            try (java.io.InputStream in = resources.open(eyesId)) {
                eyes = com.mojang.blaze3d.platform.NativeImage.read(in);
            }
            for (int y = 0; y < skin.getHeight(); y++) {
                for (int x = 0; x < skin.getWidth(); x++) {
                    int eye = eyes.getPixel(x * eyes.getWidth() / skin.getWidth(), y * eyes.getHeight() / skin.getHeight());
                    if ((eye >>> 24) > 16) {
                        skin.setPixel(x, y, SHUT);
                    }
                }
            }
            eyes.close();
            out = mod("generated/sleep/" + skinId.getNamespace() + "/" + skinId.getPath().replace(".png", ""));
            Identifier id = out;
            mc.getTextureManager()
                .register(id, new net.minecraft.client.renderer.texture.DynamicTexture(() -> "friendlyenderman asleep " + id, skin));
        } catch (Exception e) {
            FriendlyEnderman.LOGGER.warn("Couldn't make the sleeping skin for {}; the lids layer shows instead", skinId, e);
            // skin then returns the awake skin unchanged, and caching that below keeps a broken
            // texture from being reread every frame.
            out = skinId;
        }
        SLEEP.put(skinId, out);
        return out;
    }

    private static Identifier awakeSkin(EndermanRenderState state) {
        if (!female(state)) {
            return nitwit(state) ? nitwitMale() : MALE;
        }
        if (nitwit(state)) {
            return NITWIT_FEMALE;
        }
        // a worn outfit carries its own skin to match the clothes.
        String outfit = state instanceof FEndermanRenderState s && !s.baby ? Clothing.outfitName(s.outfit) : "";
        if (!outfit.isEmpty()) {
            // An outfit named n gives clothes/n.png, or clothes/n_angry.png while the vanilla
            // isCreepy flag is set; babies and vanilla states get an empty name and fall through.
            return mod("clothes/" + outfit + (state.isCreepy ? "_angry" : ""));
        }
        return state.isCreepy ? FEMALE_ANGRY : FEMALE;
    }

    public static final boolean OUTFITS_FIT = true;

    /**
     * Nitwits get the nitwit eyes for their sex, other males the vanilla glow, and other females
     * the calm or angry enderwoman eyes according to isCreepy.
     */
    public static Identifier eyes(EndermanRenderState state) {
        if (nitwit(state)) {
            return female(state) ? NITWIT_FEMALE_EYES : NITWIT_EYES;
        }
        if (!female(state)) {
            return MALE_EYES;
        } else {
            // these are the female skin's own eyes.
            return state.isCreepy ? FEMALE_ANGRY_EYES : FEMALE_EYES;
        }
    }
}
