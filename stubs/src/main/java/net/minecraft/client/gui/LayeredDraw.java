// Stand-in for Minecraft's net.minecraft.client.gui.LayeredDraw: holds the HUD layer type (the layers live in Gui).
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker delta);
    }
}
