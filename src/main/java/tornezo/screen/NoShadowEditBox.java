package tornezo.screen;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * EditBox that draws its text, caret and hint without drop shadow and draws no box of its own,
 * for fields on brown or paper backgrounds. The hint is drawn in its own colour.
 */
public class NoShadowEditBox extends EditBox {

    private final Font font;
    private int textColor = 0xE0E0E0;
    private int hintColor = 0x707070;
    private Component hint;
    /** First visible character; moves so that the caret stays inside the box. */
    private int displayPos = 0;

    public NoShadowEditBox(Font font, int x, int y, int w, int h, Component message) {
        super(font, x, y, w, h, message);
        this.font = font;
    }

    public void setHintColor(int rgb) { this.hintColor = rgb; }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        this.textColor = color;
    }

    @Override
    public void setHint(Component hint) {
        super.setHint(hint);
        this.hint = hint;
    }

    @Override
    public void renderWidget(GuiGraphics g, int mx, int my, float pt) {
        if (!isVisible()) return;
        String value = getValue();
        int cursor = getCursorPosition();
        int innerW = getInnerWidth();
        // Same text origin as the vanilla box: inset 4 px and centred when bordered.
        int tx = isBordered() ? getX() + 4 : getX();
        int ty = isBordered() ? getY() + (height - 8) / 2 : getY();

        displayPos = Math.min(displayPos, Math.min(cursor, value.length()));
        String shown = font.plainSubstrByWidth(value.substring(displayPos), innerW);
        if (cursor > displayPos + shown.length()) {
            // Scroll right until the caret is the last visible position.
            displayPos = cursor - font.plainSubstrByWidth(value.substring(0, cursor), innerW, true).length();
            shown = font.plainSubstrByWidth(value.substring(displayPos), innerW);
        }

        int color = 0xFF000000 | textColor;
        if (value.isEmpty() && hint != null && !isFocused()) {
            g.drawString(font, hint, tx, ty, 0xFF000000 | hintColor, false);
        }
        g.drawString(font, shown, tx, ty, color, false);

        // Selection: the other end lies after the caret if the selected text starts there.
        String sel = getHighlighted();
        if (!sel.isEmpty()) {
            int other = value.startsWith(sel, cursor) ? cursor + sel.length() : cursor - sel.length();
            int end = displayPos + shown.length();
            int a = Math.max(displayPos, Math.min(cursor, other));
            int b = Math.min(end, Math.max(cursor, other));
            if (b > a) {
                int ax = tx + font.width(value.substring(displayPos, a));
                int bx = tx + font.width(value.substring(displayPos, b));
                g.fill(ax, ty - 1, bx, ty + font.lineHeight, 0x800000FF);
            }
        }

        // Blinking caret, 300 ms on and 300 ms off.
        if (isFocused() && (Util.getMillis() / 300L) % 2L == 0L) {
            int cx = tx + font.width(value.substring(displayPos, Math.min(cursor, displayPos + shown.length())));
            g.fill(cx, ty - 1, cx + 1, ty + font.lineHeight, color);
        }
    }
}
