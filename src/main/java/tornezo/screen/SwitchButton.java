package tornezo.screen;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** On/off toggle switch. The state comes from the supplier every frame, so the owner keeps it. */
public class SwitchButton extends Button {
    private static final int OUTLINE    = 0xFF000000;
    private static final int TRACK_ON   = 0xFF44AA44;
    private static final int TRACK_OFF  = 0xFF555555;
    private static final int KNOB       = 0xFFC6C6C6;
    private static final int KNOB_HOVER = 0xFFE0E0E0;
    private static final int KNOB_OFF   = 0xFF8B8B8B;
    private static final int HI         = 0xFFFFFFFF;

    private final BooleanSupplier state;

    public SwitchButton(int x, int y, int w, int h, BooleanSupplier state, OnPress onPress) {
        super(x, y, w, h, Component.empty(), onPress, DEFAULT_NARRATION);
        this.state = state;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
        int x = getX(), y = getY(), w = width, h = height;
        boolean on = state.getAsBoolean();
        // Track: green when on, dark grey when off.
        g.fill(x, y, x + w, y + h, OUTLINE);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, on ? TRACK_ON : TRACK_OFF);
        // The knob covers half the track: right when on, left when off.
        int kw = w / 2;
        int kx = on ? x + w - kw : x;
        int knob = !active ? KNOB_OFF : (isHoveredOrFocused() ? KNOB_HOVER : KNOB);
        g.fill(kx, y, kx + kw, y + h, OUTLINE);
        g.fill(kx + 1, y + 1, kx + kw - 1, y + h - 1, knob);
        g.fill(kx + 1, y + 1, kx + kw - 1, y + 2, HI);
    }
}
