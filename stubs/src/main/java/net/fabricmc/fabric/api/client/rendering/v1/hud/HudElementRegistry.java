// Stand-in for Fabric API's HudElementRegistry: the HUD elements in drawing order; the crosshair draws nothing here.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final List<Map.Entry<Identifier, HudElement>> ELEMENTS = new CopyOnWriteArrayList<>(
            List.of(Map.entry(VanillaHudElements.CROSSHAIR, (graphics, tickCounter) -> { })));

    private HudElementRegistry() {
    }

    public static void attachElementAfter(Identifier before, Identifier id, HudElement element) {
        for (int i = 0; i < ELEMENTS.size(); i++) {
            if (ELEMENTS.get(i).getKey().equals(before)) {
                ELEMENTS.add(i + 1, Map.entry(id, element));
                return;
            }
        }
        throw new IllegalArgumentException("Unknown HUD element: " + before);
    }

    /** Draws every element in order, as the game does each frame. */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        ELEMENTS.forEach(element -> element.getValue().render(graphics, tickCounter));
    }
}
