// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: draws nothing, keeps every string drawn (with its place and colour).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    public record Drawn(String text, int x, int y, int color, boolean tooltip) {}

    public final List<Drawn> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    private final int guiWidth;

    // The HUD or screen size in GUI pixels.
    public GuiGraphics(int guiWidth) {
        this.guiWidth = guiWidth;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public PoseStack pose() {
        return pose;
    }

    public List<String> strings() {
        return drawn.stream().map(Drawn::text).toList();
    }

    private int keep(Font font, String text, int x, int y, int color, boolean tooltip) {
        drawn.add(new Drawn(text, (int) pose.transformX(x), (int) pose.transformY(y), color, tooltip));
        return x + font.width(text);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return keep(font, text, x, y, color, false);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return keep(font, text.getString(), x, y, color, false);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        // Records the tooltip at the cursor, 12 right and 12 up, without Minecraft's shifting to
        // keep it on screen.
        keep(font, text.getString(), mouseX + 12, mouseY - 12, 0xFFFFFF, true);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
    }

    /**
     * Strings drawn while a scissor is on are still recorded in full, though Minecraft would clip
     * them to this box.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }
}
