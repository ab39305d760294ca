package tornezo.screen;

import net.minecraft.client.gui.GuiGraphics;

/** Vanilla-look container panel, slot and bar frames, drawn with fills only (no texture). */
public final class VanillaGuiStyle {

    private static final int OUTLINE = 0xFF000000;
    private static final int FACE    = 0xFFC6C6C6;
    private static final int LIGHT   = 0xFFFFFFFF;
    private static final int DARK    = 0xFF555555;
    private static final int INSET   = 0xFF373737;
    private static final int SLOT    = 0xFF8B8B8B;

    private VanillaGuiStyle() {}

    /** Grey panel with a light top/left bevel, a dark bottom/right bevel and a black outline. */
    public static void drawBackground(GuiGraphics g, int x, int y, int w, int h) {
        // The outline skips the four corner pixels, which rounds the corners off.
        g.fill(x + 1, y, x + w - 1, y + 1, OUTLINE);
        g.fill(x + 1, y + h - 1, x + w - 1, y + h, OUTLINE);
        g.fill(x, y + 1, x + 1, y + h - 1, OUTLINE);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, OUTLINE);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, FACE);
        // Two-pixel bevels; the dark one is drawn last, so it wins at the shared corners.
        g.fill(x + 1, y + 1, x + w - 3, y + 3, LIGHT);
        g.fill(x + 1, y + 1, x + 3, y + h - 3, LIGHT);
        g.fill(x + 3, y + h - 3, x + w - 1, y + h - 1, DARK);
        g.fill(x + w - 3, y + 3, x + w - 1, y + h - 1, DARK);
    }

    /** 18x18 inset slot frame; callers pass the slot position minus one. */
    public static void drawSlot(GuiGraphics g, int x, int y) {
        g.fill(x, y, x + 18, y + 18, SLOT);
        g.fill(x, y, x + 17, y + 1, INSET);
        g.fill(x, y, x + 1, y + 17, INSET);
        g.fill(x + 1, y + 17, x + 18, y + 18, LIGHT);
        g.fill(x + 17, y + 1, x + 18, y + 18, LIGHT);
    }

    /**
     * One-pixel inset frame just outside the bar rectangle (x, y, w, h), which callers fill
     * right after this call.
     */
    public static void drawBarFrame(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x - 1, y - 1, x + w, y, INSET);
        g.fill(x - 1, y - 1, x, y + h, INSET);
        g.fill(x, y + h, x + w + 1, y + h + 1, LIGHT);
        g.fill(x + w, y, x + w + 1, y + h + 1, LIGHT);
    }
}
