// Example host for the start (not the game's): runs the loader stand-in, then a stand-in server with
// one overworld level and one player, 20 ticks a second (the client side and its frame in the same
// process). Each line typed on standard input runs as
// that player's command (a line starting with '/') or is said by the player in chat; each message
// the player receives is printed. Tests use the same host through boot(), type() and tick().
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.StandInLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;

public final class StandInServerMain {
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    /** A new player UUID per boot, the same in every run. */
    private static final AtomicLong BOOTS = new AtomicLong();
    private int printedMessages;
    private int printedOverlay;

    private StandInServerMain() {
        server = new MinecraftServer();
        level = new ServerLevel(server, Level.OVERWORLD, 0L);
        server.addLevel(level);
        Enchantments.bootstrap(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT));
        loadAdvancements();
        player = new ServerPlayer(server, level, new GameProfile(new UUID(0x5715EL, BOOTS.incrementAndGet()), "Steve"));
        player.setPos(0.5, 64, 0.5);
        // The one player hosts the world, so its commands run at the operator's level.
        player.setPermissionLevel(4);
        ServerPlayNetworking.connect(player);
        server.getPlayerList().placeNewPlayer(player);
        Minecraft.getInstance().join(player);
    }

    /** As the game does from the data packs: each data/<ns>/advancement/<path>.json with its criteria. */
    private void loadAdvancements() {
        try {
            java.util.Enumeration<java.net.URL> roots = getClass().getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                java.nio.file.Path data = java.nio.file.Path.of(roots.nextElement().toURI());
                try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(data)) {
                    for (java.nio.file.Path f : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                        java.nio.file.Path rel = data.relativize(f);
                        if (rel.getNameCount() < 3 || !rel.getName(1).toString().equals("advancement")) continue;
                        String path = rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/');
                        com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(
                                java.nio.file.Files.readString(f)).getAsJsonObject();
                        java.util.Map<String, net.minecraft.resources.Identifier> criteria = new java.util.LinkedHashMap<>();
                        for (var c : json.getAsJsonObject("criteria").entrySet()) {
                            criteria.put(c.getKey(), net.minecraft.resources.Identifier.parse(
                                    c.getValue().getAsJsonObject().get("trigger").getAsString()));
                        }
                        // Parents, display and rewards are dropped and every criterion is
                        // required, even where the file lists its own requirements, unlike the
                        // game's loading.
                        server.getAdvancements().add(new net.minecraft.advancements.AdvancementHolder(
                                net.minecraft.resources.Identifier.fromNamespaceAndPath(rel.getName(0).toString(),
                                        path.substring(0, path.length() - 5)),
                                new net.minecraft.advancements.Advancement(java.util.Optional.empty(),
                                        java.util.Optional.empty(), criteria,
                                        net.minecraft.advancements.AdvancementRequirements.allOf(criteria.keySet()))));
                    }
                }
            }
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot read the advancements", e);
        }
    }

    /** Runs the loader (entry points, once per JVM) and starts a new server with its player. */
    public static StandInServerMain boot() {
        StandInLoader.start();
        return new StandInServerMain();
    }

    /** One tick: the server, then the client, then one frame drawn. */
    public void tick() {
        server.tick();
        Minecraft.getInstance().tick();
        Minecraft.getInstance().runFrame(1.0F);
    }

    /** Runs a typed line as the player: a command when it starts with '/', otherwise chat. */
    public void type(String line) {
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            return;
        }
        Component shown = Component.literal("<" + player.getName().getString() + "> " + line);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Sent as a system message here; the game delivers chat as a player chat message
            // shaped by its chat type.
            p.sendSystemMessage(shown);
        }
        ServerMessageEvents.CHAT_MESSAGE.invoker().onChatMessage(PlayerChatMessage.unsigned(player.getUUID(), line),
                player, new ChatType.Bound(player.getName()));
    }

    /** The player right-clicks an entity with the item in that hand, as the game's use packet does. */
    public net.minecraft.world.InteractionResult use(net.minecraft.world.entity.Entity target,
                                                     net.minecraft.world.InteractionHand hand) {
        // Only the callback runs here; on PASS the game goes on to the entity's own interaction
        // and then the held item's.
        return net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.invoker()
                .interact(player, player.level(), hand, target, null);
    }

    /** The player hits an entity: the attack callback first, then the hit lands unless it was claimed. */
    public void attack(net.minecraft.world.entity.Entity target, float damage) {
        if (net.fabricmc.fabric.api.event.player.AttackEntityCallback.EVENT.invoker().interact(player,
                player.level(), net.minecraft.world.InteractionHand.MAIN_HAND, target, null)
                == net.minecraft.world.InteractionResult.PASS) {
            // The given damage lands as is; the game's attack works it out from attributes,
            // cooldown and enchantments and adds knockback.
            target.hurtServer((net.minecraft.server.level.ServerLevel) target.level(),
                    level.damageSources().playerAttack(player), damage);
        }
    }

    /** The player mines a block: the break events around its removal, as the game's block breaking does. */
    public void breakBlock(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.getBlockEntity(pos);
        // A refused break just returns here, where Fabric also fires
        // PlayerBlockBreakEvents.CANCELED.
        if (!net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.BEFORE.invoker()
                .beforeBlockBreak(level, player, pos, state, blockEntity)) return;
        // Only removes the block; the game also drops its loot and wears the tool.
        level.removeBlock(pos, false);
        net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.AFTER.invoker()
                .afterBlockBreak(level, player, pos, state, blockEntity);
    }

    /** The player right-clicks a block with the main hand, as the game's use packet does: the callback, then the held item's useOn. */
    public net.minecraft.world.InteractionResult useBlock(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(
                net.minecraft.world.phys.Vec3.atCenterOf(pos), net.minecraft.core.Direction.UP, pos, false);
        net.minecraft.world.InteractionResult result = net.fabricmc.fabric.api.event.player.UseBlockCallback.EVENT
                .invoker().interact(player, level, net.minecraft.world.InteractionHand.MAIN_HAND, hit);
        net.minecraft.world.item.ItemStack held = player.getMainHandItem();
        // Goes straight to the item on PASS; the game first lets the block itself react, as a
        // chest opening does.
        if (result != net.minecraft.world.InteractionResult.PASS || held.isEmpty()) return result;
        return held.getItem().useOn(new net.minecraft.world.item.context.UseOnContext(level, player,
                net.minecraft.world.InteractionHand.MAIN_HAND, held, hit));
    }

    /** The messages the player received since the last call, as text (action bar lines marked). */
    public List<String> newMessages() {
        List<String> out = new ArrayList<>();
        while (printedMessages < player.messages.size()) {
            out.add(player.messages.get(printedMessages++).getString());
        }
        while (printedOverlay < player.overlayMessages.size()) {
            out.add("[action bar] " + player.overlayMessages.get(printedOverlay++).getString());
        }
        return out;
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServerMain host = boot();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (java.io.IOException ignored) {
                // standard input closed
            }
            lines.add("\0");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        System.out.println("[start] server running; type a /command or a chat line");
        int lastTicks = -1;
        while (lastTicks != 0) {
            long begin = System.nanoTime();
            String line;
            while ((line = lines.poll()) != null) {
                if (line.equals("\0")) {
                    // input ended: a few more seconds for what the lines set going, then stop
                    lastTicks = 60;
                } else if (!line.isBlank()) {
                    host.type(line.strip());
                }
            }
            host.tick();
            host.newMessages().forEach(m -> System.out.println("[to Steve] " + m));
            if (lastTicks > 0) {
                lastTicks--;
            }
            // Sleeps only what is left of 50 ms, so a slow tick is not made up, unlike the game's
            // server, which runs late ticks back to back to catch up.
            long sleep = 50_000_000L - (System.nanoTime() - begin);
            if (sleep > 0) {
                Thread.sleep(sleep / 1_000_000L);
            }
        }
        System.out.println("[start] stopped");
    }
}
