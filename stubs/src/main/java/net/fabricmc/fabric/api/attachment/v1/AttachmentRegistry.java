// Stand-in for the Fabric API's AttachmentRegistry: creates and keeps the attachment types by id.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public final class AttachmentRegistry {
    private static final Map<Identifier, AttachmentType<?>> TYPES = new LinkedHashMap<>();

    private AttachmentRegistry() {
    }

    public static synchronized <A> AttachmentType<A> create(Identifier id, Consumer<Builder<A>> setup) {
        if (TYPES.containsKey(id)) {
            throw new IllegalArgumentException("Attachment type " + id + " is already registered");
        }
        Builder<A> builder = new Builder<>();
        setup.accept(builder);
        AttachmentType<A> type = new AttachmentType<>(id, builder.codec, builder.copyOnDeath);
        TYPES.put(id, type);
        return type;
    }

    /** Every registered type, in registration order (for saving and loading attachments). */
    public static Collection<AttachmentType<?>> types() {
        return Collections.unmodifiableCollection(TYPES.values());
    }

    /**
     * Fabric's builder also takes an initializer and sync settings; this one keeps only a codec
     * and the copy-on-death flag.
     */
    public static final class Builder<A> {
        private @Nullable Codec<A> codec;
        private boolean copyOnDeath;

        private Builder() {
        }

        public Builder<A> persistent(Codec<A> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<A> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }
    }
}
