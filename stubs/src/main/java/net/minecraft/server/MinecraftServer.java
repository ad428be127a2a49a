// Stand-in for the game's net.minecraft.server.MinecraftServer: the levels by dimension, the player list, the
// commands, the advancements and the tick counter. tick() fires Fabric's server and level tick events around
// ticking each level, as the Fabric API does in the game.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jspecify.annotations.Nullable;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final GameRules gameRules = new GameRules();
    private final PotionBrewing potionBrewing = PotionBrewing.bootstrap();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private int tickCount;

    public MinecraftServer() {
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public PotionBrewing potionBrewing() {
        return potionBrewing;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Runs the task with the next tick's queued work. */
    public void execute(Runnable task) {
        // Always queued here, even from the server's own thread, where the game's server can run
        // the task at once.
        tasks.add(task);
    }

    /** One server tick: queued tasks, START_SERVER_TICK, each level's tick between its level events, END_SERVER_TICK. */
    public void tick() {
        tickCount++;
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        for (ServerLevel level : levels.values()) {
            ServerTickEvents.START_LEVEL_TICK.invoker().onStartTick(level);
            // Each level gets a time check that always allows more work, where the game passes the
            // time left in the tick.
            level.tick(() -> true);
            ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
