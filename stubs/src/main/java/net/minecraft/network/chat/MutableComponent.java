// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style = style.applyFormat(f);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> op) {
        style = op.apply(style);
        return this;
    }

    /**
     * Replaces the whole style, unlike Minecraft's withStyle(Style), which merges the given style
     * over the current one.
     */
    public MutableComponent withStyle(Style s) {
        style = s;
        return this;
    }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent append(String s) {
        return append(Component.literal(s));
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, args);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    private String own() {
        if (key == null) return text;
        String fmt = Language.getInstance().getOrDefault(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < fmt.length(); i++) {
            char ch = fmt.charAt(i);
            if (ch != '%' || i + 1 >= fmt.length()) {
                out.append(ch);
                continue;
            }
            int j = i + 1, idx = -1;
            while (j < fmt.length() && Character.isDigit(fmt.charAt(j))) j++;
            if (j > i + 1 && j + 1 < fmt.length() && fmt.charAt(j) == '$' && fmt.charAt(j + 1) == 's') {
                idx = Integer.parseInt(fmt.substring(i + 1, j)) - 1;
                i = j + 1;
            } else if (fmt.charAt(i + 1) == 's') {
                idx = next++;
                i++;
            } else if (fmt.charAt(i + 1) == '%') {
                out.append('%');
                i++;
                continue;
            } else {
                out.append(ch);
                continue;
            }
            // An index past the arguments gives an empty string, and an unsupported % code is kept
            // as written, where Minecraft treats both as format errors.
            Object a = idx >= 0 && idx < args.length ? args[idx] : "";
            out.append(a instanceof Component c ? c.getString() : String.valueOf(a));
        }
        return out.toString();
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(own());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Compares the flattened text and the style, so literal("ab") equals
        // literal("a").append("b"), unlike Minecraft, which compares contents and siblings.
        return o instanceof MutableComponent m && getString().equals(m.getString()) && style.equals(m.style);
    }

    @Override
    public int hashCode() {
        return getString().hashCode();
    }

    @Override
    public String toString() {
        return getString();
    }
}
