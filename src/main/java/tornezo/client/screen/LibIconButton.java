package tornezo.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Square title-screen button with a music-note icon that opens the audio library setup. */
@OnlyIn(Dist.CLIENT)
public class LibIconButton extends Button {
    private static final int OUTLINE    = 0xFF000000;
    private static final int FACE       = 0xFF8B8B8B;
    private static final int FACE_HOVER = 0xFFA0A0C8;
    private static final int HI         = 0xFFC6C6C6;
    private static final int SHADOW     = 0xFF555555;
    private static final int INK        = 0xFFFFFFFF;

    public LibIconButton(int x, int y, int size, OnPress onPress) {
        // The message is only narrated; the icon is drawn instead.
        super(x, y, size, size, Component.translatable("gui.glaidens_radio_mod.native_setup.title"),
                onPress, DEFAULT_NARRATION);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
        int x = getX(), y = getY(), s = width;
        g.fill(x, y, x + s, y + s, OUTLINE);
        g.fill(x + 1, y + 1, x + s - 1, y + s - 1, isHoveredOrFocused() ? FACE_HOVER : FACE);
        g.fill(x + 1, y + 1, x + s - 1, y + 2, HI);
        g.fill(x + 1, y + 1, x + 2, y + s - 1, HI);
        g.fill(x + 1, y + s - 2, x + s - 1, y + s - 1, SHADOW);
        g.fill(x + s - 2, y + 1, x + s - 1, y + s - 1, SHADOW);
        // Eighth note on a grid of s/8: stem, flag, then the head at the stem's foot.
        int u = Math.max(1, s / 8);
        g.fill(x + 5 * u - 1, y + 2 * u, x + 5 * u + 1, y + 6 * u, INK);
        g.fill(x + 5 * u, y + 2 * u, x + 6 * u + u / 2, y + 3 * u, INK);
        g.fill(x + 3 * u, y + 5 * u, x + 5 * u + 1, y + 6 * u + u / 2, INK);
    }
}
