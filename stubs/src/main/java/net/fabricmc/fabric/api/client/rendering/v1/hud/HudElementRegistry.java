// Stand-in for the Fabric API's HudElementRegistry: the HUD elements in drawing order. It starts
// with the game's own elements (the stand-in game draws nothing for them; each only notes that it
// ran); mods attach theirs before or after one of them, or wrap one. The host draws them all each
// frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final List<Map.Entry<Identifier, HudElement>> ELEMENTS = new ArrayList<>();

    static {
        for (Identifier id : VanillaHudElements.ORDER) {
            ELEMENTS.add(Map.entry(id, (graphics, delta) -> graphics.vanillaElements.add(id)));
        }
    }

    private HudElementRegistry() {
    }

    private static int indexOf(Identifier id) {
        for (int i = 0; i < ELEMENTS.size(); i++) {
            if (ELEMENTS.get(i).getKey().equals(id)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No HUD element with id " + id);
    }

    private static void checkNew(Identifier id) {
        for (Map.Entry<Identifier, HudElement> e : ELEMENTS) {
            if (e.getKey().equals(id)) {
                throw new IllegalArgumentException("A HUD element with id " + id + " already exists");
            }
        }
    }

    public static void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        checkNew(id);
        ELEMENTS.add(indexOf(beforeThis), Map.entry(id, element));
    }

    public static void attachElementAfter(Identifier afterThis, Identifier id, HudElement element) {
        checkNew(id);
        ELEMENTS.add(indexOf(afterThis) + 1, Map.entry(id, element));
    }

    public static void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        int i = indexOf(id);
        ELEMENTS.set(i, Map.entry(id, replacer.apply(ELEMENTS.get(i).getValue())));
    }

    /** Draws every element in order (the host's HUD calls this once a frame). */
    public static void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Map.Entry<Identifier, HudElement> e : List.copyOf(ELEMENTS)) {
            e.getValue().extractRenderState(graphics, deltaTracker);
        }
    }
}
