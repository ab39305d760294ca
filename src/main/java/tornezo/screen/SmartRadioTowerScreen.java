/*
 * Lets a client player edit a radio tower's relay settings: the FM and VHF relay toggles, a filter
 * toggle for each band, the FM and VHF frequencies, and a broadcast radius. The constructor copies
 * the menu's values into local fields, and every widget, drag and render reads and writes those
 * copies. Each change is written back through the menu's setters and sent to the server in one of
 * three packets: FM frequency, radius, or a config packet that carries all four toggles plus the
 * VHF frequency. Bar drags change only local state, and the packet goes out when the mouse is
 * released.
 */
package tornezo.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

import tornezo.network.RadioNetwork;

/**
 * GUI for the Smart Radio Tower (176x182, player inventory below).
 *
 * Rows: FM relay toggle + filter toggle with frequency bar, VHF relay toggle + filter
 * toggle with frequency bar, and the radius bar. Each bar has "<" / ">" nudge buttons.
 * The frequency bars can only be dragged while their relay and filter are both on.
 */
@OnlyIn(Dist.CLIENT)
public class SmartRadioTowerScreen extends AbstractContainerScreen<SmartRadioTowerMenu> {

    /**
     * Panel size in pixels; all bar and button positions below are offsets from leftPos/topPos,
     * and each nudge button sits 3 pixels above its bar's top.
     */
    private static final int W = 176, H = 182;
    private static final int FM_FREQ_X = 30, FM_FREQ_Y = 32, FREQ_W = 108;
    private static final int VHF_FREQ_X = 30, VHF_FREQ_Y = 62;
    private static final int RAD_X = 30, RAD_Y = 84, RAD_W = 108;
    private static final int BAR_H = 6;
    private static final int RADIUS_STEP = 50;
    /**
     * Band limits that the bars map linearly, so an FM value of 98.0 fills (98 - 88) / 20 = 0.5 of
     * the bar.
     */
    private static final float FM_MIN = 88.0f, FM_MAX = 108.0f;
    private static final float VHF_MIN = 130.0f, VHF_MAX = 170.0f;

    /**
     * Local copies of the menu state: widgets and drags edit these, and the send methods push them
     * back.
     */
    private float   currentFreq;
    private float   currentVhfFreq;
    private int     currentRadius;
    private boolean relayFm;
    private boolean relayVhf;
    private boolean fmFilter;
    private boolean vhfFilter;

    /**
     * Set by a left click inside a bar and cleared on mouse release; while one is set, drag events
     * move only that bar.
     */
    private boolean draggingFreq = false;
    private boolean draggingVhf = false;
    private boolean draggingRadius = false;

    // Widget refs for label updates
    private Button relayFmBtn;
    private Button fmFilterBtn;
    private Button relayVhfBtn;
    private Button vhfFilterBtn;

    /**
     * Reads the menu once, so from then on the screen shows its own edits rather than re-reading
     * the menu's frequency and toggle values.
     */
    public SmartRadioTowerScreen(SmartRadioTowerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth  = W;
        this.imageHeight = H;
        this.currentFreq   = menu.getFrequency();
        this.currentVhfFreq = menu.getVhfFrequency();
        this.currentRadius = menu.getRadius();
        this.relayFm    = menu.isRelayFm();
        this.relayVhf   = menu.isRelayVhf();
        this.fmFilter   = menu.isFmFilter();
        this.vhfFilter  = menu.isVhfFilter();
    }

    @Override
    protected void init() {
            super.init();
        int x = leftPos, y = topPos;

        // ── FM Relay toggle ───────────────────────────────────────
        relayFmBtn = addRenderableWidget(Button.builder(fmLabel(), b -> {
            // Flip first, then rebuild the label, because the label methods read the field; then
            // send the new state.
            relayFm = !relayFm;
            relayFmBtn.setMessage(fmLabel());
            sendConfig();
        }).bounds(x + 8, y + 16, 36, 12).build());

        // ── FM Filter toggle ──────────────────────────────────────
        fmFilterBtn = addRenderableWidget(Button.builder(fmFilterLabel(), b -> {
            fmFilter = !fmFilter;
            fmFilterBtn.setMessage(fmFilterLabel());
            sendConfig();
        }).bounds(x + 100, y + 16, 68, 12).build());

        // ── FM frequency nudge ────────────────────────────────────
        addRenderableWidget(Button.builder(Component.literal("<"), b -> {
            // Rounding to one decimal after each step keeps float error from piling up, and the
            // clamp holds the band edge: 88.0 - 0.1 gives 87.9, and max keeps 88.0. Nudges ignore
            // the relay and filter state, unlike bar drags.
            currentFreq = Math.max(FM_MIN, Math.round((currentFreq - 0.1f) * 10) / 10f);
            sendFrequency();
            RadioSounds.playChannelChange();
        }).bounds(x + 8, y + FM_FREQ_Y - 3, 16, 12).build());

        addRenderableWidget(Button.builder(Component.literal(">"), b -> {
            // Same step upward: 107.9 + 0.1 rounds to 108.0, and min caps anything past FM_MAX.
            currentFreq = Math.min(FM_MAX, Math.round((currentFreq + 0.1f) * 10) / 10f);
            sendFrequency();
            RadioSounds.playChannelChange();
        }).bounds(x + FM_FREQ_X + FREQ_W + 4, y + FM_FREQ_Y - 3, 16, 12).build());

        // ── VHF Relay toggle ──────────────────────────────────────
        relayVhfBtn = addRenderableWidget(Button.builder(vhfLabel(), b -> {
            relayVhf = !relayVhf;
            relayVhfBtn.setMessage(vhfLabel());
            sendConfig();
        }).bounds(x + 8, y + 46, 36, 12).build());

        // ── VHF Filter toggle ─────────────────────────────────────
        vhfFilterBtn = addRenderableWidget(Button.builder(vhfFilterLabel(), b -> {
            vhfFilter = !vhfFilter;
            vhfFilterBtn.setMessage(vhfFilterLabel());
            sendConfig();
        }).bounds(x + 100, y + 46, 68, 12).build());

        // ── VHF frequency nudge ───────────────────────────────────
        addRenderableWidget(Button.builder(Component.literal("<"), b -> {
            // The VHF frequency has no packet of its own, so VHF nudges go through sendConfig,
            // which carries it.
            currentVhfFreq = Math.max(VHF_MIN, Math.round((currentVhfFreq - 0.1f) * 10) / 10f);
            sendConfig();
            RadioSounds.playChannelChange();
        }).bounds(x + 8, y + VHF_FREQ_Y - 3, 16, 12).build());

        addRenderableWidget(Button.builder(Component.literal(">"), b -> {
            currentVhfFreq = Math.min(VHF_MAX, Math.round((currentVhfFreq + 0.1f) * 10) / 10f);
            sendConfig();
            RadioSounds.playChannelChange();
        }).bounds(x + VHF_FREQ_X + FREQ_W + 4, y + VHF_FREQ_Y - 3, 16, 12).build());

        // ── Radius < > ────────────────────────────────────────────
        addRenderableWidget(Button.builder(Component.literal("<"), b -> {
            // Steps by 50 and clamps to the menu's current min and max radius; radius changes play
            // no sound.
            currentRadius = clampRadius(currentRadius - RADIUS_STEP);
            sendRadius();
        }).bounds(x + 8, y + RAD_Y - 3, 16, 12).build());

        addRenderableWidget(Button.builder(Component.literal(">"), b -> {
            currentRadius = clampRadius(currentRadius + RADIUS_STEP);
            sendRadius();
        }).bounds(x + RAD_X + RAD_W + 4, y + RAD_Y - 3, 16, 12).build());
    }

    // ── Toggle button labels ──────────────────────────────────────────────────
    private Component fmLabel() { return Component.literal("FM: " + (relayFm ? "✔" : "✘")); }
    private Component vhfLabel() { return Component.literal("VHF: " + (relayVhf ? "✔" : "✘")); }

    private Component fmFilterLabel() {
        return Component.translatable(fmFilter
                ? "gui.glaidens_radio_mod.tower.one_freq"
                : "gui.glaidens_radio_mod.tower.all_freqs");
    }

    private Component vhfFilterLabel() {
        return Component.translatable(vhfFilter
                ? "gui.glaidens_radio_mod.tower.one_freq"
                : "gui.glaidens_radio_mod.tower.all_freqs");
    }

    // ── Senders ───────────────────────────────────────────────────────────────
    private void sendFrequency() {
        menu.setFrequency(currentFreq);
        PacketDistributor.sendToServer(new RadioNetwork.C2STowerFreq(menu.getBlockPos(), currentFreq));
    }

    private void sendRadius() {
        menu.setRadius(currentRadius);
        PacketDistributor.sendToServer(new RadioNetwork.C2STowerRange(menu.getBlockPos(), currentRadius));
    }

    /**
     * Sends every toggle and the VHF frequency together, so any single toggle click also resends
     * the current VHF value.
     */
    private void sendConfig() {
        menu.setRelayFm(relayFm);
        menu.setRelayVhf(relayVhf);
        menu.setFmFilter(fmFilter);
        menu.setVhfFilter(vhfFilter);
        menu.setVhfFrequency(currentVhfFreq);
        PacketDistributor.sendToServer(new RadioNetwork.C2STowerConfig(
                menu.getBlockPos(), relayFm, relayVhf, fmFilter, vhfFilter, currentVhfFreq));
    }

    /**
     * Clamps into the menu's [min, max] radius; if min exceeds max, the result is min, because the
     * outer max is applied last.
     */
    private int clampRadius(int r) {
        return Math.max(menu.getMinRadius(), Math.min(menu.getMaxRadius(), r));
    }

    // ── Background ────────────────────────────────────────────────────────────
    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        int x = leftPos, y = topPos;
        VanillaGuiStyle.drawBackground(g, x, y, W, H);
        // Three rows of nine slot backgrounds, 18 pixels apart, for the main inventory at y+99,
        // then the hotbar row at y+157.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++)
            VanillaGuiStyle.drawSlot(g, x + 7 + col * 18, y + 99 + row * 18);
        for (int col = 0; col < 9; col++)
            VanillaGuiStyle.drawSlot(g, x + 7 + col * 18, y + 157);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // super.render draws the widgets and slots first, so the text and bars below paint over
        // them; renderLabels is empty, so all text is drawn here in screen coordinates.
        super.render(g, mx, my, pt);
        int x = leftPos, y = topPos;

        // ── Title ─────────────────────────────────────────────────
        g.drawString(font, title, x + 8, y + 6, 0x555555, false);

        // ── FM Relay row ──────────────────────────────────────────
        int fmColor = relayFm ? 0xAA0000 : 0x888888;
        // With the filter on, the exact frequency shows to one decimal; with it off, the
        // translated all-frequencies label replaces the number.
        String fmStr = fmFilter
                ? String.format("%.1f FM", currentFreq)
                : "FM " + allBandLabel();
        g.drawString(font, fmStr, x + 46, y + 18, fmColor, false);
        // The bar is red, and draggable, only when relay and filter are both on; otherwise it is
        // grey.
        renderBar(g, x + FM_FREQ_X, y + FM_FREQ_Y, FREQ_W,
                (currentFreq - FM_MIN) / (FM_MAX - FM_MIN),
                (relayFm && fmFilter) ? 0xFFCC4444 : 0xFF666666);

        // ── VHF Relay row ─────────────────────────────────────────
        int vhfColor = relayVhf ? 0x0044AA : 0x888888;
        String vhfStr = vhfFilter
                ? String.format("%.1f VHF", currentVhfFreq)
                : "VHF " + allBandLabel();
        g.drawString(font, vhfStr, x + 46, y + 48, vhfColor, false);
        renderBar(g, x + VHF_FREQ_X, y + VHF_FREQ_Y, FREQ_W,
                (currentVhfFreq - VHF_MIN) / (VHF_MAX - VHF_MIN),
                (relayVhf && vhfFilter) ? 0xFF4488CC : 0xFF666666);

        // ── Radius row ────────────────────────────────────────────
        String radStr = "Radius: " + currentRadius + " / " + menu.getMaxRadius();
        // Label drawn above the bar
        g.drawString(font, radStr, x + 8, y + RAD_Y - 12, 0x555555, false);
        int min = menu.getMinRadius(), max = menu.getMaxRadius();
        // Guards against division by zero by showing a full bar when max does not exceed min; for
        // example, min 50, max 250 and radius 150 give 0.5.
        float rr = max > min ? (float)(currentRadius - min) / (max - min) : 1.0f;
        renderBar(g, x + RAD_X, y + RAD_Y, RAD_W, rr, 0xFF44AA44);

        renderTooltip(g, mx, my);
    }

    private String allBandLabel() {
        // Short inline label when "All Freqs" is selected
        return Component.translatable("gui.glaidens_radio_mod.tower.all_freqs").getString();
    }

    // ── Bar renderer ──────────────────────────────────────────────────────────
    private void renderBar(GuiGraphics g, int bx, int by, int w, float ratio, int fillColor) {
        // Draws the frame, then a dark track, then the fill, then the marker, each over the last.
        VanillaGuiStyle.drawBarFrame(g, bx, by, w, BAR_H);
        g.fill(bx, by, bx + w, by + BAR_H, 0xFF333333);
        // Clamping keeps out-of-range values from drawing past the track.
        ratio = Math.max(0f, Math.min(1f, ratio));
        int fillW = (int)(w * ratio);
        g.fill(bx, by, bx + fillW, by + BAR_H, fillColor);
        // White marker two pixels wide, centred on the fill edge and reaching 2 pixels above and
        // below the bar: for w 108 and ratio 0.5, fillW is 54 and the marker spans bx+53 to bx+55.
        g.fill(bx + fillW - 1, by - 2, bx + fillW + 1, by + BAR_H + 2, 0xFFFFFFFF);
    }

    @Override protected void renderLabels(GuiGraphics g, int mx, int my) {}

    // ── Mouse interaction ─────────────────────────────────────────────────────
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button starts a drag; the checks run FM, then VHF, then radius, and the
        // first hit sets its flag, snaps the value to the cursor and consumes the click.
        if (button == 0) {
            // Frequency bars take clicks only while their relay and filter are both on; the radius
            // bar always does.
            if (relayFm && fmFilter && isInBar(mx, my, FM_FREQ_X, FM_FREQ_Y, FREQ_W))
                { draggingFreq = true; updateFreqDrag(mx); return true; }
            if (relayVhf && vhfFilter && isInBar(mx, my, VHF_FREQ_X, VHF_FREQ_Y, FREQ_W))
                { draggingVhf = true; updateVhfDrag(mx); return true; }
            if (isInBar(mx, my, RAD_X, RAD_Y, RAD_W))
                { draggingRadius = true; updateRadiusDrag(mx); return true; }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (draggingFreq)   { updateFreqDrag(mx);   return true; }
        if (draggingVhf)    { updateVhfDrag(mx);    return true; }
        if (draggingRadius) { updateRadiusDrag(mx); return true; }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Packets and sounds go out only here, once per drag rather than on every mouse move; the
        // flags are checked whichever button was released.
        if (draggingFreq)   { sendFrequency(); draggingFreq   = false; RadioSounds.playChannelChange(); }
        if (draggingVhf)    { sendConfig();    draggingVhf    = false; RadioSounds.playChannelChange(); }
        if (draggingRadius) { sendRadius();    draggingRadius = false; }
        return super.mouseReleased(mx, my, button);
    }

    private boolean isInBar(double mx, double my, int barOffX, int barOffY, int barW) {
        int bx = leftPos + barOffX, by = topPos + barOffY;
        // The hit box extends 2 pixels past each end of the bar and 4 pixels above and below it,
        // which covers the marker where it sticks out of the track.
        return mx >= bx - 2 && mx <= bx + barW + 2 && my >= by - 4 && my <= by + BAR_H + 4;
    }

    private void updateFreqDrag(double mx) {
        // Maps cursor x to a ratio clamped to 0..1 along the bar, then into the band rounded to
        // one decimal: a cursor 54 pixels in gives 0.5 and 98.0.
        float ratio = Math.max(0f, Math.min(1f, (float)(mx - (leftPos + FM_FREQ_X)) / FREQ_W));
        currentFreq = Math.round((FM_MIN + ratio * (FM_MAX - FM_MIN)) * 10) / 10f;
        currentFreq = Math.max(FM_MIN, Math.min(FM_MAX, currentFreq));
    }

    private void updateVhfDrag(double mx) {
        float ratio = Math.max(0f, Math.min(1f, (float)(mx - (leftPos + VHF_FREQ_X)) / FREQ_W));
        // Same mapping for VHF: 54 pixels in gives 130 + 0.5 * 40 = 150.0.
        currentVhfFreq = Math.round((VHF_MIN + ratio * (VHF_MAX - VHF_MIN)) * 10) / 10f;
        currentVhfFreq = Math.max(VHF_MIN, Math.min(VHF_MAX, currentVhfFreq));
    }

    private void updateRadiusDrag(double mx) {
        float ratio = Math.max(0f, Math.min(1f, (float)(mx - (leftPos + RAD_X)) / RAD_W));
        int min = menu.getMinRadius(), max = menu.getMaxRadius();
        // Math.round on the float gives an int radius, which clampRadius clamps again.
        currentRadius = clampRadius(Math.round(min + ratio * (max - min)));
    }

    public static void register() {}
}
