// Stand-in for Minecraft's net.minecraft.client.gui.components.OptionsList: the list of option rows in an options screen.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;

public class OptionsList implements GuiEventListener, Renderable {
    private final List<Entry> entries = new ArrayList<>();
    private boolean focused;

    public void addBig(OptionInstance<?> option) {
        entries.add(new Entry(option));
    }

    // The live rows, in order: changing this list reorders the screen.
    public List<Entry> children() {
        return entries;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    public static class Entry {
        public final OptionInstance<?> option;

        Entry(OptionInstance<?> option) {
            this.option = option;
        }
    }
}
