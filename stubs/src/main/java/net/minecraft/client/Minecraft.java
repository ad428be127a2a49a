// Stand-in for the game's net.minecraft.client.Minecraft: the client of this process. It holds the
// local player, a level with its own copies of the server's entities, the open screen and the options. The host
// joins it to a server player, then runs a client tick and a frame each game tick: the frame places
// the camera, turns the player by the mouse, picks the entity under the crosshair, renders every
// entity and draws the HUD and the open screen (the results stay readable until the next frame).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

public class Minecraft {
    private static @Nullable Minecraft instance;

    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable Screen screen;
    public @Nullable Entity crosshairPickEntity;
    public final Font font = new Font();
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final Gui gui = new Gui(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    private final Window window = new Window();
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(soundManager);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ResourceManager resourceManager =
            new MultiPackResourceManager(PackType.CLIENT_RESOURCES, Minecraft.class.getClassLoader());
    private User user = new User("Player");
    private @Nullable ServerPlayer serverPlayer;
    private boolean pause;
    /** What the last frame drew: the GUI (HUD and screen) and the entities' submissions. */
    public @Nullable GuiGraphicsExtractor lastGui;
    public @Nullable SubmitNodeCollector lastSubmits;

    /**
     * The client is built on the first call here; the game's client is built once at start-up, and
     * getInstance only returns it.
     */
    public static Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public User getUser() {
        return user;
    }

    /**
     * True here whenever the client has joined a server player; the game's method tells whether
     * this client runs an integrated server.
     */
    public boolean hasSingleplayerServer() {
        return serverPlayer != null;
    }

    /**
     * pause is never set here, so this is always false; the game pauses a singleplayer world while
     * a screen that pauses the game is open.
     */
    public boolean isPaused() {
        return pause;
    }

    /**
     * The game also releases or grabs the mouse and, when there is no level, opens the title
     * screen instead of leaving no screen; neither happens here.
     */
    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Host: the client joins the world as this server player (same id and UUID). */
    public void join(ServerPlayer serverPlayer) {
        // A client leaves the world it is in before it joins another.
        if (this.serverPlayer != null) {
            disconnect();
        }
        this.serverPlayer = serverPlayer;
        this.user = new User(serverPlayer.getGameProfile().name());
        this.level = new ClientLevel(serverPlayer.level());
        this.player = new LocalPlayer(level, serverPlayer.getGameProfile());
        player.setId(serverPlayer.getId());
        player.setYRot(serverPlayer.getYRot());
        player.setXRot(serverPlayer.getXRot());
        player.setYHeadRot(serverPlayer.getYHeadRot());
        level.setLocalPlayer(player);
        syncPlayer();
        ServerPlayNetworking.connect(serverPlayer);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(new ClientPacketListener(), ClientPlayNetworking::send, this);
    }

    /** Host: the client leaves the world. */
    public void disconnect() {
        if (serverPlayer != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), this);
            ServerPlayNetworking.disconnect();
        }
        serverPlayer = null;
        player = null;
        level = null;
        crosshairPickEntity = null;
    }

    /** Host: the resources are loaded again (F3+T, a resource pack turned on or off); reload listeners run. */
    public void reloadResourcePacks() {
        // The reload runs at once here and returns nothing; the game's reload returns a future and
        // runs behind the loading overlay.
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(resourceManager);
    }

    /** The server moves the player; the client turns it. */
    private void syncPlayer() {
        if (player == null || serverPlayer == null) {
            return;
        }
        if (serverPlayer.level() != level.getServerLevel()) {
            level = new ClientLevel(serverPlayer.level());
            level.setLocalPlayer(player);
        }
        player.setLevel(level);
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        serverPlayer.setYRot(player.getYRot());
        serverPlayer.setXRot(player.getXRot());
        serverPlayer.setYHeadRot(player.getYHeadRot());
        // the server's effect updates: the client player has the effects its server player has
        player.removeAllEffects();
        for (net.minecraft.world.effect.MobEffectInstance effect : serverPlayer.getActiveEffects()) {
            // Each effect gets amplifier 0 and an endless duration here; the game's client
            // receives each effect's amplifier and remaining duration from the server.
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(effect.getEffect(), Integer.MAX_VALUE));
        }
    }

    /** One client tick. */
    public void tick() {
        if (level != null) {
            level.handleServerUpdates();
        }
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        syncPlayer();
        if (level != null) {
            level.tickEntities();
        }
        if (screen != null) {
            screen.tick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        syncPlayer();
    }

    /** One frame, partialTick of the way to the next tick. */
    public void runFrame(float partialTick) {
        deltaTracker.setPartialTick(partialTick);
        mouseHandler.handleAccumulatedMovement(0.05);
        int width = window.getGuiScaledWidth();
        int height = window.getGuiScaledHeight();
        SubmitNodeCollector submits = new SubmitNodeCollector();
        if (level != null && player != null) {
            gameRenderer.getMainCamera().setup(level, player, false, partialTick, (float) width / height);
            gameRenderer.pick(partialTick);
            entityRenderDispatcher.submitEntities(level, gameRenderer.getMainCamera(), partialTick, submits);
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(width, height);
        if (level != null) {
            gui.extractRenderState(graphics, deltaTracker);
        }
        if (screen != null) {
            int mouseX = (int) mouseHandler.xpos();
            int mouseY = (int) mouseHandler.ypos();
            screen.extractBackground(graphics, mouseX, mouseY, partialTick);
            screen.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        lastGui = graphics;
        lastSubmits = submits;
    }

    /** Host: a key goes down (held keys, key mappings bound to it). */
    public void pressKey(int key) {
        InputConstants.Key k = new InputConstants.Key(InputConstants.Type.KEYSYM, key);
        window.keysDown.add(key);
        KeyMapping.set(k, true);
        KeyMapping.click(k);
    }

    /** Host: a key comes up. */
    public void releaseKey(int key) {
        window.keysDown.remove(key);
        KeyMapping.set(new InputConstants.Key(InputConstants.Type.KEYSYM, key), false);
    }
}
