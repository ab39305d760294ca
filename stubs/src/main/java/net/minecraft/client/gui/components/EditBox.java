// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field with value, cursor, selection, max length, filter, responder and hint.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = highlightPos = value.length();
        onValueChange();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursorPos = Math.min(cursorPos, maxLength);
            highlightPos = Math.min(highlightPos, maxLength);
            onValueChange();
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean canConsumeInput() {
        return visible && isFocused();
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    // Replaces the selection (or inserts at the cursor), cut to the room left under maxLength.
    private void insertText(String text) {
        int from = Math.min(cursorPos, highlightPos), to = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (to - from);
        if (text.length() > room) text = text.substring(0, Math.max(0, room));
        String next = value.substring(0, from) + text + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = highlightPos = from + text.length();
        onValueChange();
    }

    private void deleteChars(int count) {
        if (cursorPos == highlightPos) {
            highlightPos = Math.max(0, Math.min(value.length(), cursorPos + count));
        }
        if (cursorPos != highlightPos) insertText("");
    }

    private void moveCursor(int pos, boolean select) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        if (!select) highlightPos = cursorPos;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // There is no editable flag here, so a visible focused field always takes keys; the game's
        // EditBox also requires it to be editable.
        if (!canConsumeInput()) return false;
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        if (keyCode == GLFW.GLFW_KEY_A && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
            cursorPos = value.length();
            highlightPos = 0;
            return true;
        }
        // Clipboard shortcuts (copy, cut, paste) and Ctrl word-wise moves and deletes are not
        // handled here, unlike the game's EditBox.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
            case GLFW.GLFW_KEY_LEFT -> moveCursor(cursorPos - 1, shift);
            case GLFW.GLFW_KEY_RIGHT -> moveCursor(cursorPos + 1, shift);
            case GLFW.GLFW_KEY_HOME -> moveCursor(0, shift);
            case GLFW.GLFW_KEY_END -> moveCursor(value.length(), shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput()) return false;
        // Control characters, DEL and the formatting sign are not typed into a field.
        if (c < ' ' || c == 127 || c == '\u00a7') return false;
        insertText(Character.toString(c));
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !clicked(mouseX, mouseY)) return false;
        // Puts the cursor before the character under the mouse.
        int rel = (int) mouseX - getX() - (bordered ? 4 : 0);
        // The field never scrolls here, so the click is measured from the start of the value
        // rather than from a display offset.
        moveCursor(font.plainSubstrByWidth(value, rel).length(), false);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int tx = bordered ? getX() + 4 : getX();
        int ty = bordered ? getY() + (height - 8) / 2 : getY();
        // No cursor, selection highlight or border background is drawn here, unlike the game.
        if (!value.isEmpty()) graphics.drawString(font, font.plainSubstrByWidth(value, getInnerWidth()), tx, ty, textColor);
        else if (hint != null && !isFocused()) graphics.drawString(font, hint, tx, ty, 0x707070);
    }
}
