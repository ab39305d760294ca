// Stand-in for Minecraft's net.minecraft.client.gui.Gui: the HUD, drawing the registered layers in order.
package net.minecraft.client.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.resources.ResourceLocation;

public class Gui {
    public final Map<ResourceLocation, LayeredDraw.Layer> layers = new LinkedHashMap<>();

    public void render(GuiGraphics graphics, DeltaTracker delta) {
        for (LayeredDraw.Layer l : layers.values()) l.render(graphics, delta);
    }
}
