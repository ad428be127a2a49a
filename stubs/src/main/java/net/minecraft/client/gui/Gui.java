// Stand-in for the game's net.minecraft.client.gui.Gui: the in-game HUD, drawn each frame through
// Fabric's HUD element list unless the HUD is hidden (F1).
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (!minecraft.options.hideGui) {
            HudElementRegistry.extractRenderState(graphics, deltaTracker);
        }
    }
}
