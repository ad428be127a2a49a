// Stand-in for the game's net.minecraft.world.damagesource.DamageSource: the damage type key, the
// entity responsible and the entity that hit directly.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import org.jspecify.annotations.Nullable;

public class DamageSource {
    /** What the damage type tags the mod checks hold. */
    private static final Map<TagKey<DamageType>, Set<ResourceKey<DamageType>>> TAGS =
            Map.of(DamageTypeTags.IS_DROWNING, Set.of(DamageTypes.DROWN));

    private final ResourceKey<DamageType> type;
    private final @Nullable Entity causingEntity;
    private final @Nullable Entity directEntity;

    public DamageSource(ResourceKey<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(ResourceKey<DamageType> type, @Nullable Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(ResourceKey<DamageType> type) {
        this(type, null, null);
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.equals(key);
    }

    /**
     * Only is_drowning, holding drown, is known here, and every other tag answers false; the game
     * reads the tag from the damage type's registry holder.
     */
    public boolean is(TagKey<DamageType> tag) {
        return TAGS.getOrDefault(tag, Set.of()).contains(type);
    }

    public @Nullable Entity getEntity() {
        return causingEntity;
    }

    public @Nullable Entity getDirectEntity() {
        return directEntity;
    }

    public String getMsgId() {
        return type.identifier().getPath();
    }

    @Override
    public String toString() {
        return "DamageSource (" + getMsgId() + ")";
    }
}
