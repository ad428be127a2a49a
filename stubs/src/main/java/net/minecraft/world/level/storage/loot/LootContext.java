// Stand-in for the game's net.minecraft.world.level.storage.loot.LootContext: the level, random and parameters of
// one loot roll.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;

import org.jspecify.annotations.Nullable;

public class LootContext {
    private final ServerLevel level;
    private final RandomSource random;
    private final Map<ContextKey<?>, Object> params = new HashMap<>();

    public LootContext(ServerLevel level) {
        this.level = level;
        this.random = level.getRandom();
    }

    public ServerLevel getLevel() {
        return level;
    }

    public RandomSource getRandom() {
        return random;
    }

    /**
     * The game's LootContext has no setter and takes its parameters from LootParams when it is
     * built; here they can be set at any time.
     */
    public <T> void setParameter(ContextKey<T> key, T value) {
        params.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T getOptionalParameter(ContextKey<T> key) {
        return (T) params.get(key);
    }
}
