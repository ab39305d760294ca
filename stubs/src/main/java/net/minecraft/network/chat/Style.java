// Stand-in for Minecraft's net.minecraft.network.chat.Style: colour and text flags of a component.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, boolean bold, boolean italic, boolean underlined) {
    public static final Style EMPTY = new Style(null, false, false, false);

    public Style withColor(ChatFormatting f) {
        return new Style(f.getColor(), bold, italic, underlined);
    }

    public Style withColor(int rgb) {
        return new Style(rgb, bold, italic, underlined);
    }

    public Style withBold(Boolean b) {
        return new Style(color, b, italic, underlined);
    }

    public Style withItalic(Boolean b) {
        return new Style(color, bold, b, underlined);
    }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> new Style(color, bold, italic, true);
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }
}
