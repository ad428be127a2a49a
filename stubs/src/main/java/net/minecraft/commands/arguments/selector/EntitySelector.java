// Stand-in for the game's net.minecraft.commands.arguments.selector.EntitySelector: a parsed target
// (@s, @p, @r, @a, @e with [type=, distance=, limit=, sort=, tag=], a player name or a
// UUID), resolved against the source's server when the command runs.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    private int maxResults = Integer.MAX_VALUE;
    private boolean includesEntities = true;
    private boolean currentEntity;
    private String playerName;
    private UUID entityUUID;
    private String order = "arbitrary";
    private Double minDistance;
    private Double maxDistance;
    private final List<Predicate<Entity>> predicates = new ArrayList<>();

    public int getMaxResults() {
        return maxResults;
    }

    public boolean includesEntities() {
        return includesEntities;
    }

    public boolean isSelfSelector() {
        return currentEntity;
    }

    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        EntitySelector selector = new EntitySelector();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) {
                throw CommandSyntaxException.at(reader, "Missing selector type");
            }
            char kind = reader.read();
            switch (kind) {
                case 'p' -> {
                    selector.maxResults = 1;
                    selector.includesEntities = false;
                    selector.order = "nearest";
                }
                case 'a' -> selector.includesEntities = false;
                case 'r' -> {
                    selector.maxResults = 1;
                    selector.includesEntities = false;
                    selector.order = "random";
                }
                case 's' -> {
                    selector.maxResults = 1;
                    selector.currentEntity = true;
                }
                case 'e' -> selector.predicates.add(Entity::isAlive);
                // The game also accepts @n for the nearest entity, which this stub rejects here.
                default -> {
                    reader.setCursor(reader.getCursor() - 1);
                    throw CommandSyntaxException.at(reader, "Unknown selector type '@" + kind + "'");
                }
            }
            if (reader.canRead() && reader.peek() == '[') {
                reader.skip();
                selector.parseOptions(reader);
            }
            return selector;
        }
        int start = reader.getCursor();
        String name = reader.readString();
        try {
            selector.entityUUID = UUID.fromString(name);
        } catch (IllegalArgumentException e) {
            if (name.isEmpty() || name.length() > 16) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Invalid name or UUID");
            }
            selector.playerName = name;
            selector.includesEntities = false;
        }
        selector.maxResults = 1;
        return selector;
    }

    private void parseOptions(StringReader reader) throws CommandSyntaxException {
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            reader.skipWhitespace();
            int start = reader.getCursor();
            String option = reader.readUnquotedString();
            reader.skipWhitespace();
            reader.expect('=');
            reader.skipWhitespace();
            boolean not = reader.canRead() && reader.peek() == '!';
            if (not) {
                reader.skip();
            }
            switch (option) {
                case "type" -> {
                    Identifier id = readIdentifier(reader);
                    if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                        throw CommandSyntaxException.at(reader, "Unknown entity type '" + id + "'");
                    }
                    predicates.add(e -> id.equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())) != not);
                    if (!not && id.equals(Identifier.withDefaultNamespace("player"))) {
                        includesEntities = false;
                    }
                }
                case "distance" -> readDistance(reader);
                case "limit" -> {
                    int limit = reader.readInt();
                    if (limit < 1) {
                        throw CommandSyntaxException.at(reader, "Limit must be at least 1");
                    }
                    // Giving limit, sort or distance twice just overwrites the value here, where
                    // the game rejects the option as not applicable.
                    maxResults = limit;
                }
                case "sort" -> {
                    String sort = reader.readUnquotedString();
                    // The game also accepts furthest and random, which this stub rejects.
                    if (!List.of("nearest", "arbitrary").contains(sort)) {
                        throw CommandSyntaxException.at(reader, "Invalid or unknown sort type '" + sort + "'");
                    }
                    order = sort;
                }
                case "tag" -> {
                    String tag = reader.readUnquotedString();
                    predicates.add(e -> (tag.isEmpty() ? e.entityTags().isEmpty() : e.entityTags().contains(tag)) != not);
                }
                // The game accepts many more options, such as coordinates, scores, team, name and
                // gamemode; this stub rejects them.
                default -> {
                    reader.setCursor(start);
                    throw CommandSyntaxException.at(reader, "Unknown option '" + option + "'");
                }
            }
            reader.skipWhitespace();
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
            } else if (!reader.canRead() || reader.peek() != ']') {
                throw CommandSyntaxException.at(reader, "Expected end of options");
            }
        }
        reader.expect(']');
    }

    private static Identifier readIdentifier(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedInUnquotedString(reader.peek()) || reader.peek() == ':'
                || reader.peek() == '/')) {
            reader.skip();
        }
        return Identifier.parse(reader.getString().substring(start, reader.getCursor()));
    }

    private void readDistance(StringReader reader) throws CommandSyntaxException {
        String text = reader.getRemaining();
        int end = 0;
        while (end < text.length() && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.'
                || text.charAt(end) == '-')) {
            end++;
        }
        String range = text.substring(0, end);
        try {
            int dots = range.indexOf("..");
            if (dots < 0) {
                minDistance = maxDistance = Double.parseDouble(range);
            } else {
                String low = range.substring(0, dots);
                String high = range.substring(dots + 2);
                minDistance = low.isEmpty() ? null : Double.parseDouble(low);
                maxDistance = high.isEmpty() ? null : Double.parseDouble(high);
            }
        } catch (NumberFormatException e) {
            throw CommandSyntaxException.at(reader, "Invalid distance '" + range + "'");
        }
        if (minDistance != null && minDistance < 0 || maxDistance != null && maxDistance < 0) {
            throw CommandSyntaxException.at(reader, "Distance cannot be negative");
        }
        reader.setCursor(reader.getCursor() + end);
    }

    private boolean matches(Entity e, Vec3 from) {
        if (minDistance != null || maxDistance != null) {
            double d = Math.sqrt(e.distanceToSqr(from));
            if (minDistance != null && d < minDistance || maxDistance != null && d > maxDistance) {
                return false;
            }
        }
        for (Predicate<Entity> p : predicates) {
            if (!p.test(e)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Selectors run for any source here, while the game refuses them to sources without operator
     * permission.
     */
    public List<? extends Entity> findEntities(CommandSourceStack source) {
        Vec3 from = source.getPosition();
        List<Entity> found = new ArrayList<>();
        if (currentEntity) {
            Entity self = source.getEntity();
            if (self != null && matches(self, from)) {
                found.add(self);
            }
            return found;
        }
        if (playerName != null) {
            for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) {
                if (p.getName().getString().equalsIgnoreCase(playerName)) {
                    found.add(p);
                }
            }
            return found;
        }
        boolean local = minDistance != null || maxDistance != null;
        if (includesEntities) {
            Iterable<ServerLevel> levels = local ? List.of(source.getLevel()) : source.getServer().getAllLevels();
            for (ServerLevel level : levels) {
                for (Entity e : level.getAllEntities()) {
                    if (!e.isRemoved() && (entityUUID == null || entityUUID.equals(e.getUUID())) && matches(e, from)) {
                        found.add(e);
                    }
                }
            }
        } else {
            for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) {
                if ((!local || p.level() == source.getLevel()) && matches(p, from)) {
                    found.add(p);
                }
            }
        }
        switch (order) {
            case "nearest" -> found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(from)));
            case "random" -> Collections.shuffle(found);
            default -> {
            }
        }
        return found.size() > maxResults ? new ArrayList<>(found.subList(0, maxResults)) : found;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : findEntities(source)) {
            if (e instanceof ServerPlayer p) {
                players.add(p);
            }
        }
        return players;
    }

    @Override
    public String toString() {
        return "EntitySelector{max=" + maxResults + ", entities=" + includesEntities + ", sort=" + order + "}";
    }
}
