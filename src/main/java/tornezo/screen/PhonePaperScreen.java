/*
 * Client-side editor for the held paper's title and its list of caption and number rows. init
 * copies the paper's entries into a local list and builds the title, caption and number fields
 * plus an add button. Adding or deleting a row changes the local list, sends the whole state
 * through save, and rebuilds the per-row delete buttons. Closing the screen sends the state once
 * more. The background is a texture region drawn at double size, and the row captions are drawn in
 * render.
 */
package tornezo.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

import tornezo.item.PhoneNumberPaperItem;
import tornezo.network.RadioNetwork;
import tornezo.telephone.TelephoneRegistry;

/**
 * Custom-draw editor for a held phone-number paper. This screen edits a local
 * copy and writes it back on every change via {@link RadioNetwork.C2SPhonePaperEdit}.
 */
@OnlyIn(Dist.CLIENT)
public class PhonePaperScreen extends AbstractContainerScreen<PhonePaperMenu> {

    /**
     * The paper frame is the 100x104 region at (TEX_U, TEX_V) of a 256x256 sheet.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("example_radio_mod", "textures/gui/phone_number_paper.png");

    // Paper frame inside the texture
    private static final int TEX_U = 4;
    private static final int TEX_V = 2;
    private static final int PAPER_W = 100;
    private static final int PAPER_H = 104;
    private static final int TEX_SIZE = 256;
    private static final int SCALE = 2; // 200x208 GUI

    private static final int TITLE_COLOR = 0x3A2E1E;

    // Layout coords (relative to leftPos / topPos)
    private static final int LIST_X = 12;
    private static final int LIST_Y = 24;
    private static final int ROW_H = 13;
    /**
     * Caps both the drawn captions and the delete buttons at eight. Entries past the eighth stay
     * in the list and are still saved, but they are neither shown nor deletable here.
     */
    private static final int LIST_ROWS = 8;

    /**
     * The local working copy. save always sends this list, not the item's current contents.
     */
    private final List<PhoneNumberPaperItem.Entry> entries = new ArrayList<>();

    private EditBox titleBox;
    private EditBox capBox;
    private EditBox numBox;

    public PhonePaperScreen(PhonePaperMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // These are the paper frame's 100x104 size times SCALE.
        this.imageWidth = 200;
        this.imageHeight = 208;
    }

    @Override
    protected void init() {
        super.init();

        // init runs again when the window is resized, so the list is cleared first to avoid
        // duplicate entries. It is then reloaded from the paper.
        entries.clear();
        entries.addAll(PhoneNumberPaperItem.getEntries(menu.getPaper()));

        int x = leftPos;
        int y = topPos;

        String curTitle = PhoneNumberPaperItem.getTitle(menu.getPaper());

        titleBox = new NoShadowEditBox(font, x + LIST_X, y + 8, 176, 12,
                Component.literal("title"));
        titleBox.setMaxLength(24);
        titleBox.setHint(Component.translatable("gui.example_radio_mod.phone_paper.title"));
        styleField(titleBox);
        // An empty title leaves the box empty so that its hint shows.
        if (!curTitle.isEmpty()) titleBox.setValue(curTitle);
        addRenderableWidget(titleBox);

        // Add row: [ caption (176) ]  [ number (120) ]  [ Add (52) ]
        capBox = new NoShadowEditBox(font, x + LIST_X, y + 156, 176, 14,
                Component.literal("caption"));
        capBox.setHint(Component.translatable("gui.example_radio_mod.phone_paper.caption_hint"));
        capBox.setMaxLength(24);
        styleField(capBox);
        addRenderableWidget(capBox);

        numBox = new NoShadowEditBox(font, x + LIST_X, y + 174, 120, 14,
                Component.literal("number"));
        numBox.setHint(Component.translatable("gui.example_radio_mod.phone_paper.number_hint"));
        numBox.setMaxLength(TelephoneRegistry.NUMBER_DIGITS);
        // Input containing any non-digit is rejected as a whole, including pasted text, so the box
        // only ever holds digits.
        numBox.setFilter(s -> s.chars().allMatch(Character::isDigit));
        styleField(numBox);
        addRenderableWidget(numBox);

        addRenderableWidget(new BrownButton(x + LIST_X + 124, y + 174, 52, 14,
                Component.translatable("gui.example_radio_mod.phone_paper.add"),
                b -> addEntry()));

        // This clears every widget, including the add button created just above, and re-adds a
        // fresh set.
        rebuildRowButtons();
    }

    private static void styleField(EditBox box) {
        box.setTextColor(TITLE_COLOR);
        if (box instanceof NoShadowEditBox ns) ns.setHintColor(0x8A7458);
    }

    /** One small [ x delete ] button per existing row. */
    private void rebuildRowButtons() {
        // clearWidgets drops every child, so the three existing fields are re-added. Because they
        // are the same EditBox objects, their typed text survives.
        clearWidgets();
        addRenderableWidget(titleBox);
        addRenderableWidget(capBox);
        addRenderableWidget(numBox);

        int x = leftPos;
        int y = topPos;
        addRenderableWidget(new BrownButton(x + LIST_X + 124, y + 174, 52, 14,
                Component.translatable("gui.example_radio_mod.phone_paper.add"),
                b -> addEntry()));

        int shown = Math.min(entries.size(), LIST_ROWS);
        for (int i = 0; i < shown; i++) {
            final int idx = i;
            // Sits at the right edge, at x + 176 for the 200-wide image. Row i sits at y + 22 +
            // 13i, so row 3 is at y + 61. Each lambda captures its own idx so that it deletes its
            // own row.
            addRenderableWidget(new BrownButton(x + imageWidth - 24, y + LIST_Y + i * ROW_H - 2, 12, 12,
                    Component.literal("x"), b -> deleteEntry(idx)));
        }
    }

    private void addEntry() {
        String cap = capBox.getValue().trim();
        String num = numBox.getValue().trim();
        // With an empty number or a full list nothing happens, and the fields keep their text.
        if (num.isEmpty() || entries.size() >= PhoneNumberPaperItem.MAX_ENTRIES) return;
        // A blank caption falls back to the number itself, so every added row shows something.
        if (cap.isEmpty()) cap = num;
        entries.add(new PhoneNumberPaperItem.Entry(cap, num));

        capBox.setValue("");
        numBox.setValue("");
        capBox.setFocused(false);
        numBox.setFocused(false);

        // The state is sent before the buttons are rebuilt, so the server sees the new list
        // immediately.
        save();
        rebuildRowButtons();
    }

    private void deleteEntry(int idx) {
        // Ignores an index that no longer exists in the list.
        if (idx < 0 || idx >= entries.size()) return;
        entries.remove(idx);
        save();
        rebuildRowButtons();
    }

    /** Push the current local state (title + rows) to the server. */
    private void save() {
        // Sends the hand ordinal, the trimmed title and a new list copied from entries. Title
        // edits reach the server only through this call.
        PacketDistributor.sendToServer(new RadioNetwork.C2SPhonePaperEdit(
                menu.getHandOrd(), titleBox.getValue().trim(), new ArrayList<>(entries)));
    }

    @Override
    public void removed() {
        super.removed();
        // Typing in the title box never calls save by itself, so closing the screen is what sends
        // a changed title when no row was added or deleted.
        save();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Every key except Escape goes to the focused text box and is consumed, so keys such as
        // the inventory key type text instead of closing the screen. Escape falls through and
        // closes as usual.
        if (keyCode != GLFW.GLFW_KEY_ESCAPE && getFocused() instanceof EditBox box && box.isFocused()) {
            box.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        // Translating first and then scaling makes the 100x104 region fill 200x208 starting at the
        // screen's corner. pushPose and popPose keep the scaling from affecting later drawing.
        g.pose().pushPose();
        g.pose().translate(leftPos, topPos, 0f);
        g.pose().scale(SCALE, SCALE, 1f);
        g.blit(TEXTURE, 0, 0, TEX_U, TEX_V, PAPER_W, PAPER_H, TEX_SIZE, TEX_SIZE);
        g.pose().popPose();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);

        int x = leftPos;
        int y = topPos;

        // A one-pixel rule under the title box.
        g.fill(x + LIST_X, y + 20, x + LIST_X + 176, y + 21, 0xFF8A7458);

        int shown = Math.min(entries.size(), LIST_ROWS);
        for (int i = 0; i < shown; i++) {
            String cap = entries.get(i).caption();
            // Entries read from the paper can still carry a blank caption, even though addEntry
            // never creates one.
            if (cap.isEmpty()) cap = "—";
            // The width limit is 200 - 12 - 30 = 158 px, which leaves room for the delete button.
            cap = trimToWidth(cap, imageWidth - LIST_X - 30);
            g.drawString(font, cap, x + LIST_X, y + LIST_Y + i * ROW_H, TITLE_COLOR, false);
        }

        // These are underlines beneath the caption field and the narrower number field.
        g.fill(x + LIST_X, y + 168, x + LIST_X + 176, y + 169, 0xFF8A7458);
        g.fill(x + LIST_X, y + 186, x + LIST_X + 120, y + 187, 0xFF8A7458);

        renderTooltip(g, mx, my);
    }

    private String trimToWidth(String s, int maxW) {
        if (font.width(s) <= maxW) return s;
        while (s.length() > 1 && font.width(s + "…") > maxW) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    /**
     * Left empty so that the default title and inventory labels are not drawn over the paper.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
    }
}
