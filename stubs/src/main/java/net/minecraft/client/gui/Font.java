// Stand-in for Minecraft's net.minecraft.client.gui.Font: measures text at a fixed 6 px per character, 9 px per line.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            // A section sign and the code after it are formatting, not drawn.
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            if (!Character.isLowSurrogate(text.charAt(i))) w += CHAR_WIDTH;
        }
        return w;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    // The longest start (or, with tail, end) of the text that fits in maxWidth.
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        int n = 0;
        while (n < text.length() && width(tail ? text.substring(text.length() - n - 1) : text.substring(0, n + 1)) <= maxWidth) n++;
        return tail ? text.substring(text.length() - n) : text.substring(0, n);
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth, false);
    }
}
