// Stand-in for the game's net.minecraft.client.renderer.entity.state.EntityRenderState: what a
// renderer copied out of an entity for one frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

public class EntityRenderState {
    public static final int NO_OUTLINE = 0;
    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public boolean isInvisible;
    public int outlineColor = NO_OUTLINE;
    public int lightCoords = 0xF000F0;
    public @Nullable Component nameTag;
}
