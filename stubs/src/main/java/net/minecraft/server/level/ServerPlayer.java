// Stand-in for the game's net.minecraft.server.level.ServerPlayer: a player on the server. Messages sent to it are
// kept in `messages` (the start prints them); its connection keeps the packets sent; it has its advancements,
// stats, respawn point and a command source with its permission level.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    /** Every system message this player received, in order. */
    public final List<Component> messages = new ArrayList<>();
    private final PlayerAdvancements advancements;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private @Nullable RespawnConfig respawnConfig;
    public boolean wonGame;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
        this.advancements = new PlayerAdvancements(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** A move into another level tells Fabric's level-change listeners, as the game's player teleport does. */
    @Override
    public net.minecraft.world.entity.@Nullable Entity teleport(
            net.minecraft.world.level.portal.TeleportTransition transition) {
        ServerLevel origin = level();
        net.minecraft.world.entity.Entity moved = super.teleport(transition);
        if (transition.newLevel() != origin) {
            net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker()
                    .afterChangeLevel(this, origin, transition.newLevel());
        }
        return moved;
    }

    @Override
    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    /** A system message; an overlay one goes to the action bar. */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) {
            sendOverlayMessage(message);
        } else {
            sendSystemMessage(message);
        }
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    @Override
    public void awardStat(Stat<?> stat, int amount) {
        stats.increment(this, stat, amount);
    }

    public @Nullable RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    public void setRespawnPosition(@Nullable RespawnConfig respawnConfig, boolean showMessage) {
        // The showMessage flag is ignored here; the game tells the player when a new respawn point
        // is set.
        this.respawnConfig = respawnConfig;
    }

    /** Where the player would respawn: its respawn point's level and position, else the overworld spawn. */
    public TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean keepInventory,
                                                                  TeleportTransition.PostTeleportTransition post) {
        // Takes the stored position as it is, without checking that a bed or anchor is still
        // there, unlike the game, which checks the block and falls back to the world spawn.
        ServerLevel target = respawnConfig == null ? null : server.getLevel(respawnConfig.respawnData().dimension());
        if (target == null) {
            target = server.overworld();
            return new TeleportTransition(target, Vec3.atBottomCenterOf(target.getRespawnData().pos()), post);
        }
        return new TeleportTransition(target, Vec3.atBottomCenterOf(respawnConfig.respawnData().pos()), post);
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, level(), position(), permissionLevel, getName().getString(), getDisplayName(), server);
    }

    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }
}
