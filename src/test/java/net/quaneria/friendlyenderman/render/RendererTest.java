/*
 * Drives the enderman renderer through the host and checks what one frame submitted for each
 * entity. Entities are summoned on z 6.5, each at its own x. nodes() picks the submitted draws
 * whose pose sits at an entity, textures() lists their textures in order, and state() rebuilds the
 * render state the renderer would use. The tests cover skins and layers, clothes and ropes, a
 * hidden name tag, and a generated sleeping skin that is cached until a resource reload. The last
 * test launches a separate JVM that runs WithEntityModelFeatures.main with EMF registered, then
 * compares the "> " lines that JVM prints.
 */
package net.quaneria.friendlyenderman.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.StandInServerMain;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.quaneria.friendlyenderman.client.EndrinaConfigScreen;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.network.BubblePayload;
import net.quaneria.friendlyenderman.item.ModItems;
import net.quaneria.friendlyenderman.render.entity.FEndermanTextures;
import net.quaneria.friendlyenderman.render.entity.state.FEndermanRenderState;
import org.junit.jupiter.api.Test;
import traben.entity_model_features.EMFAnimationApi;

/** FEndermanRenderer drawing the mod's and the vanilla endermen, frame by frame. */
class RendererTest {
    /**
     * Shared prefix for both namespaces; mod() and vanilla() add the file name and ".png".
     */
    private static final String E = "textures/entity/enderman/";

    private static Identifier mod(String path) {
        // Example: mod("hair/hair_3") gives
        // friendlyenderman:textures/entity/enderman/hair/hair_3.png.
        return Identifier.fromNamespaceAndPath("friendlyenderman", E + path + ".png");
    }

    private static Identifier vanilla(String path) {
        // Example: vanilla("enderman") gives minecraft:textures/entity/enderman/enderman.png.
        return Identifier.withDefaultNamespace(E + path + ".png");
    }

    /** The textures drawn for this entity in the last frame, in submission order. */
    static List<Identifier> textures(Entity e) {
        // Nodes with no render type are dropped, so only draws that carry a texture are counted,
        // in the order they were submitted.
        return nodes(e).stream().filter(n -> n.renderType() != null).map(n -> n.renderType().texture()).toList();
    }

    /** What the last frame submitted at this entity's place (the renderer reuses one state, so go by the pose). */
    static List<SubmitNodeCollector.Node> nodes(Entity e) {
        // The pose translation (m30, m32) is relative to the camera, so the entity's x and z are
        // shifted by the camera position before comparing. The 0.9 tolerance stays under half of
        // the 2-block spacing used by summon, so neighbours are never mixed up.
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().position();
        return Minecraft.getInstance().lastSubmits.nodes().stream()
                .filter(n -> Math.abs(n.pose().m30() - (e.getX() - cam.x)) < 0.9
                        && Math.abs(n.pose().m32() - (e.getZ() - cam.z)) < 0.9).toList();
    }

    /** The render state the renderer takes from this entity (as the dispatcher does each frame). */
    @SuppressWarnings("unchecked")
    static FEndermanRenderState state(Entity e) {
        // The dispatcher's renderer has a wildcard type, so it is cast to accept any Entity; this
        // is the unchecked cast the annotation covers.
        EntityRenderer<Entity, ?> renderer = (EntityRenderer<Entity, ?>) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(e);
        return (FEndermanRenderState) renderer.createRenderState(e, 1f);
    }

    /** Summons one kind 2 blocks ahead and moves it to its own spot. */
    static <T extends EnderMan> T summon(StandInServerMain host, String kind, Class<T> type, double x) {
        // A snapshot of the endermen already nearby, so the one the command adds can be found as
        // the one not in this list.
        List<EnderMan> before = host.level.getEntitiesOfClass(EnderMan.class, host.player.getBoundingBox().inflate(30), e -> true);
        host.type("/friendlyenderman summon " + kind + " noai");
        // get(0) throws if nothing new of the requested type appeared within 30 blocks of the
        // player.
        T e = host.level.getEntitiesOfClass(type, host.player.getBoundingBox().inflate(30), m -> !before.contains(m)).get(0);
        // Every summon shares y 64 and z 6.5; only x varies, and nodes() relies on that.
        e.setPos(x, 64, 6.5);
        return e;
    }

    @Test
    void eachEndermanGetsItsBodySkinAndLayersFromTheEntity() {
        StandInServerMain host = StandInServerMain.boot();
        FEnderman male = summon(host, "male", FEnderman.class, -3.5);
        FEnderman female = summon(host, "female", FEnderman.class, -1.5);
        EnderMan nitwit = summon(host, "nitwit", EnderMan.class, 0.5);
        EnderMan nitwitFemale = summon(host, "nitwit_female", EnderMan.class, 2.5);
        FEnderman girl = summon(host, "girl", FEnderman.class, 4.5);
        // One tick produces the frame that lastSubmits holds.
        host.tick();

        // a male: the vanilla skin in cutout and the vanilla eyes; no hair, no blush
        assertEquals(List.of(vanilla("enderman"), vanilla("enderman_eyes")), textures(male));
        // The first node at his spot is the body draw.
        assertEquals("entity_cutout", nodes(male).get(0).renderType().name());
        assertTrue(!state(male).female && !state(male).nitwit);
        // a female: her skin and her eyes
        List<Identifier> her = textures(female);
        assertEquals(mod("enderwoman"), her.get(0));
        assertEquals(mod("enderwoman_eyes"), her.get(1));
        // her hair style (from her UUID unless set) picks the hair layer's texture
        int hair = state(female).hairStyle;
        // Worked case: a hairStyle from 1 to 8 adds exactly one layer, hair_<n>, after the skin
        // and eyes; any other value adds no hair layer.
        assertEquals(hair >= 1 && hair <= 8 ? List.of(mod("hair/hair_" + hair)) : List.of(), her.subList(2, her.size()));
        female.setHairStyle(5);
        host.tick();
        // A style set to 5 draws hair_3, so the texture number is not simply the stored style.
        assertEquals(mod("hair/hair_3"), textures(female).get(2));
        assertTrue(state(female).female);
        // vanilla endermen become nitwits: the green-eyed skin made at run time, or hers
        Identifier nitwitSkin = mod("generated/nitwit_male");
        assertEquals(List.of(nitwitSkin, mod("nitwit_eyes")), textures(nitwit));
        // The nitwit skin is built at run time and registered as a DynamicTexture rather than
        // loaded from a file.
        assertTrue(Minecraft.getInstance().getTextureManager().getTexture(nitwitSkin) instanceof DynamicTexture);
        // Only the first two layers are compared, since more layers may follow the skin and eyes.
        assertEquals(List.of(mod("nitwit_female"), mod("nitwit_female_eyes")), textures(nitwitFemale).subList(0, 2));
        assertTrue(state(nitwit).nitwit && state(nitwitFemale).female);
        // a baby: no chest; her flower (a carried block) goes into her hand, that arm held out
        girl.setCarriedBlock(Blocks.EMERALD_ORE.defaultBlockState());
        host.tick();
        assertTrue(state(girl).baby);
        // The baby's carried block is not drawn as a block node.
        assertTrue(nodes(girl).stream().noneMatch(n -> n.kind().equals("block")));
        // Instead it is drawn as an item node of the same block, emerald ore.
        assertTrue(nodes(girl).stream().anyMatch(n -> n.kind().equals("item") && ((ItemStack) n.what()).is(Items.EMERALD_ORE)));
        assertNotNull(state(girl).flowerHand);
        // a male carrying a block draws it
        male.setCarriedBlock(Blocks.GRASS_BLOCK.defaultBlockState());
        host.tick();
        assertTrue(nodes(male).stream().anyMatch(n -> n.kind().equals("block")));

    }

    @Test
    void clothesHeadFlowerAndRopesAreLayersOnHer() {
        StandInServerMain host = StandInServerMain.boot();
        // Only one enderwoman spawns within 8 blocks, so get(0) below picks her.
        host.type("/friendlyenderman spawn enderwoman tamed NoAI");
        FEnderman her = host.level.getEntitiesOfClass(FEnderman.class, host.player.getBoundingBox().inflate(8), e -> true).get(0);
        her.setPos(0.5, 64, 6.5);
        // the player dresses her: the maid dress (its own skin and the maid hem) and a poppy
        her.dressWith(host.level, host.player, new ItemStack(ModItems.MAID_DRESS));
        her.dressWith(host.level, host.player, new ItemStack(Items.POPPY));
        host.tick();
        List<Identifier> t = textures(her);
        // The maid dress replaces the body skin as the first texture.
        assertEquals(mod("clothes/maid"), t.get(0));
        assertTrue(t.contains(mod("clothes/maid_hem")), t.toString());
        assertTrue(t.contains(Identifier.fromNamespaceAndPath("friendlyenderman", E + "flowers/poppy.png")), t.toString());

        // Endrina tied up in a boat wears the ropes
        host.type("/friendlyenderman endrina tied");
        host.tick();
        // Filtering on isCaptive picks the tied Endrina and skips the dressed enderwoman from
        // earlier in this test.
        FEnderman tied = host.level.getEntitiesOfClass(FEnderman.class, host.player.getBoundingBox().inflate(8), FEnderman::isCaptive).get(0);
        assertTrue(textures(tied).contains(mod("endy_ropes")), textures(tied).toString());
        assertTrue(state(tied).captive && state(tied).sitting);
    }

    @Test
    void endrinasNameTagIsHiddenDuringHerScene() {
        StandInServerMain host = StandInServerMain.boot();
        host.player.setOnGround(true);
        // Lays a 13 by 13 stone floor at y 63, from x and z -6 to 6, under the player's feet.
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                host.level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
            }
        }
        host.type("/friendlyenderman endrina spawn 40");
        host.tick();
        // Exactly one name tag reading "Endrina" is drawn before her scene starts.
        assertEquals(1, nameTags("Endrina"));
        // The selector targets a single friendlyenderman:enderman.
        host.type("/friendlyenderman firstwords @e[type=friendlyenderman:enderman,limit=1]");
        host.tick();
        assertEquals(0, nameTags("Endrina"));
    }

    private static long nameTags(String name) {
        // Counts name_tag nodes whose component text equals the name exactly.
        return Minecraft.getInstance().lastSubmits.nodes().stream()
                .filter(n -> n.kind().equals("name_tag") && ((Component) n.what()).getString().equals(name)).count();
    }

    @Test
    void sleepingMaleSkinIsMadeOnceAndRemadeAfterAResourceReload() {
        StandInServerMain host = StandInServerMain.boot();
        FEnderman male = summon(host, "male", FEnderman.class, 0.5);
        male.setAsleep(true);
        host.tick();
        // The generated id nests the vanilla texture's namespace and path under generated/sleep/.
        Identifier asleep = mod("generated/sleep/minecraft/textures/entity/enderman/enderman");
        // shut eyes: the generated skin (eye pixels painted dark) and the closed-eyes layer; no glow
        assertEquals(List.of(asleep, mod("enderman_eyes_closed")), textures(male));
        AbstractTexture made = Minecraft.getInstance().getTextureManager().getTexture(asleep);
        assertEquals(0xFF060406, ((DynamicTexture) made).getPixels().getPixel(9, 12));
        assertEquals(0xFF161616, ((DynamicTexture) made).getPixels().getPixel(10, 12));
        host.tick();
        // A second tick returns the same texture instance, so the skin is built once and cached.
        assertSame(made, Minecraft.getInstance().getTextureManager().getTexture(asleep));
        Minecraft.getInstance().reloadResourcePacks();
        host.tick();
        // After reloadResourcePacks and one tick, a new instance sits under the same id, so a
        // reload rebuilds the skin.
        assertNotSame(made, Minecraft.getInstance().getTextureManager().getTexture(asleep));
        // skin() still resolves to the generated id after the rebuild.
        assertEquals(asleep, FEndermanTextures.skin(state(male)));
    }

    /**
     * The client entry point registers the animation pack and the EMF variables only when the loader
     * reports Entity Model Features, and it runs once per JVM; so this start runs in a JVM of its own,
     * with the loader knowing that mod, and reports what it saw.
     */
    @Test
    void withEntityModelFeaturesTheAnimationPackAndVariablesAreRegistered() throws Exception {
        Path dir = Files.createTempDirectory("fe-emf");
        // The child runs the java binary under java.home with the same class path and system class
        // loader and class-data sharing off, and its main class is WithEntityModelFeatures.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Xshare:off", "-Djava.system.class.loader=" + System.getProperty("java.system.class.loader"),
                "-cp", System.getProperty("java.class.path"), WithEntityModelFeatures.class.getName()));
        // stderr is merged into stdout so the assertion messages can show everything the child
        // printed; a fresh temporary folder is its working directory.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // readAllBytes blocks until the child closes its output, which is normally when it exits.
        String out = new String(process.getInputStream().readAllBytes());
        // waitFor returns false if the child is still running after 120 seconds.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        // Only lines starting with "> " are compared; everything else the child prints is log
        // output.
        List<String> seen = out.lines().filter(l -> l.startsWith("> ")).toList();
        // The flower value may print as 1.0 or 2.0, so both are normalised to FLOWER before
        // comparing.
        assertEquals(List.of(
                "> pack friendlyenderman:fresh_animations \"Friendly Enderman Animations\" DEFAULT_ENABLED friendlyenderman",
                "> her hem=4.0 baby=0.0 sitting=1.0 captive=0.0",
                "> girl baby=1.0 flower=" + "FLOWER" + " carrying=1.0 hem=0.0",
                "> nitwit talk=1.0 baby=0.0",
                "> preview keepsVanilla=false/true"), seen.stream().map(l -> l.replaceAll("flower=[12]\\.0", "flower=FLOWER")).toList(), out);
        assertTrue(out.contains("Entity Model Features found: registered the friendlyenderman_* animation variables"), out);
    }

    /** The start with Entity Model Features present (run by the test above in its own JVM). */
    public static final class WithEntityModelFeatures {
        public static void main(String[] args) {
            // The EMF container is added to the loader before boot, so the client entry point sees
            // EMF as present.
            FabricLoader.getInstance().addMod(new ModContainer(new ModMetadata("entity_model_features",
                    "Entity Model Features", new Version("1.0.0"))));
            StandInServerMain host = StandInServerMain.boot();
            // Prints each built-in pack's id, display name, activation type and owning mod id.
            for (ResourceLoader.BuiltinPack p : ResourceLoader.getBuiltinPacks()) {
                System.out.println("> pack " + p.id() + " \"" + p.displayName().getString() + "\" " + p.activationType()
                        + " " + p.container().getMetadata().getId());
            }
            host.type("/friendlyenderman spawn enderwoman tamed NoAI");
            FEnderman her = host.level.getEntitiesOfClass(FEnderman.class, host.player.getBoundingBox().inflate(8), e -> true).get(0);
            her.dressWith(host.level, host.player, new ItemStack(ModItems.MAID_DRESS));
            FEnderman girl = summon(host, "girl", FEnderman.class, 2.5);
            girl.setCarriedBlock(Blocks.EMERALD_ORE.defaultBlockState());
            EnderMan nitwit = summon(host, "nitwit", EnderMan.class, -2.5);
            // Sends a speech bubble for the nitwit, which the parent test expects to read back as
            // talk=1.0.
            BubblePayload.send(host.player, nitwit.getId(), "hm", false, 3, 40);
            // Six ticks pass before the variables are read.
            for (int i = 0; i < 6; i++) {
                host.tick();
            }
            // variable() reads for the entity set here, so each setCurrentEntity call must come
            // before its reads.
            EMFAnimationApi.setCurrentEntity(her);
            System.out.println("> her hem=" + v("hem") + " baby=" + v("baby") + " sitting=" + v("sitting") + " captive=" + v("captive"));
            EMFAnimationApi.setCurrentEntity(girl);
            System.out.println("> girl baby=" + v("baby") + " flower=" + v("flower") + " carrying=" + v("carrying") + " hem=" + v("hem"));
            EMFAnimationApi.setCurrentEntity(nitwit);
            System.out.println("> nitwit talk=" + v("talk") + " baby=" + v("baby"));
            // EMF keeps off the settings preview figure, which it sees drawn without an entity
            boolean before = EMFAnimationApi.keepsVanillaModel(null);
            Minecraft.getInstance().setScreen(new EndrinaConfigScreen(null));
            // Expected output is false before the settings screen opens and true after.
            System.out.println("> preview keepsVanilla=" + before + "/" + EMFAnimationApi.keepsVanillaModel(null));
            // Ends the child JVM at once, so the parent's waitFor returns.
            System.exit(0);
        }

        private static Float v(String name) {
            // All variables are registered with the friendlyenderman_ prefix, for example
            // friendlyenderman_hem.
            return EMFAnimationApi.variable("friendlyenderman_" + name);
        }
    }
}
