// Stand-in for the Fabric API's AttachmentTarget, which Fabric adds to entities: typed data kept in
// a map the target exposes. Persistent types are saved and loaded with the target through their
// codec; copyAttachmentsFrom carries them over to a respawned player.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.Map;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jspecify.annotations.Nullable;

public interface AttachmentTarget {
    /** The target's own attachment map (an entity keeps one per instance). */
    Map<AttachmentType<?>, Object> attachments();

    @SuppressWarnings("unchecked")
    default <A> @Nullable A getAttached(AttachmentType<A> type) {
        return (A) attachments().get(type);
    }

    default <A> @Nullable A setAttached(AttachmentType<A> type, @Nullable A value) {
        @SuppressWarnings("unchecked")
        A old = (A) (value == null ? attachments().remove(type) : attachments().put(type, value));
        return old;
    }

    /** Writes every persistent attachment under its id (called from the target's save). */
    default void writeAttachments(ValueOutput output) {
        // Writes each attachment straight under its own id in the entity's data; the Fabric API
        // nests them all under one fabric:attachments entry.
        for (Map.Entry<AttachmentType<?>, Object> e : attachments().entrySet()) {
            store(output, e.getKey(), e.getValue());
        }
    }

    private static <A> void store(ValueOutput output, AttachmentType<A> type, Object value) {
        Codec<A> codec = type.persistenceCodec();
        if (codec != null) {
            @SuppressWarnings("unchecked")
            A typed = (A) value;
            output.store(type.identifier().toString(), codec, typed);
        }
    }

    /** Reads every persistent attachment found under its id (called from the target's load). */
    default void readAttachments(ValueInput input) {
        for (AttachmentType<?> type : AttachmentRegistry.types()) {
            read(input, type);
        }
    }

    private <A> void read(ValueInput input, AttachmentType<A> type) {
        Codec<A> codec = type.persistenceCodec();
        if (codec != null) {
            input.read(type.identifier().toString(), codec).ifPresent(value -> setAttached(type, value));
        }
    }

    /**
     * Copies the original's attachments onto this respawned player: all of them when it came back
     * alive (from the End), only the copyOnDeath ones after a death.
     */
    default void copyAttachmentsFrom(AttachmentTarget original, boolean death) {
        for (Map.Entry<AttachmentType<?>, Object> e : original.attachments().entrySet()) {
            if (!death || e.getKey().copyOnDeath()) {
                attachments().put(e.getKey(), e.getValue());
            }
        }
    }
}
