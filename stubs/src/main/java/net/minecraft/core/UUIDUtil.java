// Stand-in for the game's net.minecraft.core.UUIDUtil: the UUID codec.
package net.minecraft.core;

import java.util.UUID;

import com.mojang.serialization.Codec;

public final class UUIDUtil {
    /**
     * The game's codec writes a UUID as four ints; this one uses its text form.
     */
    public static final Codec<UUID> CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    private UUIDUtil() {
    }
}
