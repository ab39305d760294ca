/*
 * Lets a player dial a number on a telephone block, with the on-screen pad or the keyboard, and
 * send it to the server either as a call or as the block's own number. Every input path writes
 * digits into one bounded buffer: pad buttons, number and numpad keys, backspace, and a paper
 * overlay that can fill the buffer through setDialed. The overlay gets the first chance at mouse
 * clicks and drags. Calling or saving sends a packet with the block position and the digits, then
 * closes the screen.
 */
package tornezo.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

import tornezo.client.screen.PhonePaperOverlay;
import tornezo.network.RadioNetwork;
import tornezo.telephone.TelephoneRegistry;

/**
 * GUI for the Telephone block (176x230): own number, dialed number display,
 * a 4x3 number pad, a "Save as own number" button and the menu's slots.
 */
@OnlyIn(Dist.CLIENT)
public class TelephoneScreen extends AbstractContainerScreen<TelephoneMenu> {
    private static final int W = 176, H = 230;
    /**
     * Digit buffer, never longer than TelephoneRegistry.NUMBER_DIGITS; pressDigit and setDialed
     * both enforce that cap.
     */
    private final StringBuilder dialed = new StringBuilder();
    /**
     * Read once at construction, so the displayed own number does not change while the screen is
     * open.
     */
    private final String ownNumber;
    private final PhonePaperOverlay paperOverlay = new PhonePaperOverlay();

    public TelephoneScreen(TelephoneMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth  = W;
        this.imageHeight = H;
        this.ownNumber   = menu.getOwnNumber();
    }

    @Override
    protected void init() {
        super.init();
        int x = leftPos, y = topPos;

        // Number pad — 4 rows × 3 cols
        int kx = x + 28, ky = y + 50, kw = 36, kh = 16, gap = 3;
        // Digits 1 to 9 fill three columns left to right, so digit 5 lands at col 1, row 1; the
        // final copy lets the lambda capture this loop's value.
        for (int i = 1; i <= 9; i++) {
            int col = (i - 1) % 3, row = (i - 1) / 3;
            final int digit = i;
            addRenderableWidget(Button.builder(Component.literal(String.valueOf(digit)),
                            b -> pressDigit(digit))
                    .bounds(kx + col * (kw + gap), ky + row * (kh + gap), kw, kh).build());
        }
        // Row 4: backspace, 0, call
        addRenderableWidget(Button.builder(Component.literal("⌫"), b -> pressBackspace())
                .bounds(kx, ky + 3 * (kh + gap), kw, kh).build());
        addRenderableWidget(Button.builder(Component.literal("0"), b -> pressDigit(0))
                .bounds(kx + (kw + gap), ky + 3 * (kh + gap), kw, kh).build());
        addRenderableWidget(Button.builder(Component.literal("☎"), b -> pressCall())
                .bounds(kx + 2*(kw + gap), ky + 3 * (kh + gap), kw, kh).build());

        // Save own number button
        addRenderableWidget(Button.builder(Component.literal("Save as own number"), b -> pressSaveOwnNumber())
                .bounds(x + 8, y + 128, 160, 14).build());

        // Repositions the overlay from the panel's current corner; init runs again when the window
        // is resized, which keeps the overlay aligned.
        paperOverlay.rebuild(leftPos, topPos, imageWidth);
    }

    public void setDialed(String number) {
        dialed.setLength(0);
        // Treats null as empty and strips every non-digit, so "12-34" becomes "1234", then
        // truncates to the limit; the old buffer is cleared first, so this replaces rather than
        // appends.
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        if (digits.length() > TelephoneRegistry.NUMBER_DIGITS) digits = digits.substring(0, TelephoneRegistry.NUMBER_DIGITS);
        dialed.append(digits);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The overlay handles the click first and may call setDialed; only when it declines does
        // the click reach the widgets and slots.
        if (paperOverlay.mouseClicked(mx, my, button, this::setDialed)) return true;
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (paperOverlay.mouseDragged(mx, my, button)) return true;
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Always notifies the overlay, even when it was not dragging, so its drag state cannot
        // stick.
        paperOverlay.mouseReleased();
        return super.mouseReleased(mx, my, button);
    }

    private void pressDigit(int d) {
        // Digits past the limit are silently ignored.
        if (dialed.length() >= TelephoneRegistry.NUMBER_DIGITS) return;
        dialed.append(d);
    }

    private void pressBackspace() {
        if (dialed.length() == 0) return;
        dialed.setLength(dialed.length() - 1);
    }

    private void pressCall() {
        // Empty input sends nothing and leaves the screen open; pressSaveOwnNumber follows the
        // same rule.
        if (dialed.length() == 0) return;
        PacketDistributor.sendToServer(new RadioNetwork.C2STelephoneDial(menu.getBlockPos(), dialed.toString()));
        // Closes the screen right after sending; the null check covers the case where the
        // minecraft field is unset.
        if (minecraft != null) minecraft.setScreen(null);
    }

    private void pressSaveOwnNumber() {
        if (dialed.length() == 0) return;
        PacketDistributor.sendToServer(new RadioNetwork.C2STelephoneSetNumber(menu.getBlockPos(), dialed.toString()));
        if (minecraft != null) minecraft.setScreen(null);
    }

    @Override
    public boolean keyPressed(int keyCode, int scan, int mods) {
        // Number row: 0-9 are GLFW keycodes 48-57, numpad KP_0-KP_9 are 320-329
        if (keyCode >= GLFW.GLFW_KEY_0 && keyCode <= GLFW.GLFW_KEY_9) {
            // Digit keys are consumed here and never reach the superclass, so they do not act as
            // hotbar swap keys while this screen is open.
            pressDigit(keyCode - GLFW.GLFW_KEY_0);
            return true;
        }
        if (keyCode >= GLFW.GLFW_KEY_KP_0 && keyCode <= GLFW.GLFW_KEY_KP_9) {
            pressDigit(keyCode - GLFW.GLFW_KEY_KP_0);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) { pressBackspace(); return true; }
        // Enter places a call; every other key, Escape included, falls through to the default
        // handling.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) { pressCall(); return true; }
        return super.keyPressed(keyCode, scan, mods);
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        // Every slot in the menu gets a background drawn one pixel up and left of its item
        // position.
        VanillaGuiStyle.drawBackground(g, leftPos, topPos, W, H);
        // Slot backgrounds
        for (Slot s : menu.slots)
            VanillaGuiStyle.drawSlot(g, leftPos + s.x - 1, topPos + s.y - 1);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // Title
        g.drawString(font, this.title, leftPos + 8, topPos + 6, 0x555555, false);
        // Own number
        g.drawString(font, Component.translatable("gui.glaidens_radio_mod.telephone.own_number", ownNumber),
                leftPos + 8, topPos + 22, 0x333333, false);
        // Dialed display
        String shown = dialed.length() == 0 ? "Type a number..." : pad(dialed.toString());
        int color = dialed.length() == 0 ? 0xAAAAAA : 0x000000;
        // Centres the text on x offset 88, half of the 176-pixel panel width.
        int sx = leftPos + 88 - font.width(shown) / 2;
        g.drawString(font, shown, sx, topPos + 40, color, false);

        PhoneSlots.drawLetters(g, font, leftPos, topPos);
        // The overlay is drawn after the slot letters but before the tooltips, so tooltips stay on
        // top of it.
        paperOverlay.render(g, mx, my);
        renderTooltip(g, mx, my);
        PhoneSlots.renderEmptySlotTooltip(g, font, this.hoveredSlot, mx, my);
    }

    /** Show underscores for undialed digits — e.g. "1 2 3 _ _ _" */
    private String pad(String s) {
        // Entered digits are joined with spaces, then each missing digit adds " _"; with a limit
        // of four, "12" becomes "1 2 _ _".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) { if (i > 0) sb.append(' '); sb.append(s.charAt(i)); }
        for (int i = s.length(); i < TelephoneRegistry.NUMBER_DIGITS; i++) sb.append(" _");
        return sb.toString();
    }

    @Override protected void renderLabels(GuiGraphics g, int mx, int my) {}
}
