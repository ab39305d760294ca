/*
 * A client screen for a radio receiver that works either as a placed block, addressed by its
 * position, or as a held item, tied to the player. menu.isItemMode decides which packet family
 * each change uses. Frequency moves in 0.1 steps within 88 to 108, either by the arrow buttons or
 * by dragging its bar. Volume is dragged on its own bar. Dragging only updates local fields, and
 * the packet is sent on mouse release. Volume is pushed to the local audio straight away while
 * dragging. Each frame reads playback state from RadioAudioManager to choose a status word and a
 * scrolling station and track line.
 */
package tornezo.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

import tornezo.audio.RadioAudioManager;
import tornezo.block.AudioComparators;
import tornezo.network.RadioNetwork;

@OnlyIn(Dist.CLIENT)
public class RadioReceiverScreen extends AbstractContainerScreen<RadioReceiverMenu> {

    // GUI dimensions
    private static final int W = 176, H = 166;

    // Frequency bar position & size
    private static final int FREQ_X = 30, FREQ_Y = 28, FREQ_W = 108;

    // Volume bar position & size
    private static final int VOL_X = 30, VOL_Y = 48, VOL_W = 108;

    // Bar height
    private static final int BAR_H = 6;

    private SwitchButton powerBtn;

    /**
     * These are local copies taken from the menu at construction. The bars, labels and packets all
     * read these fields.
     */
    private float currentFreq;
    private float currentVolume;

    // Drag state
    private boolean draggingFreq = false;
    /**
     * At most one of these is set, because mouseClicked returns after the first bar it hits.
     */
    private boolean draggingVolume = false;

    // Power state
    private boolean powered = false;

    /**
     * Together these reset the scroll position whenever the displayed text changes.
     */
    private long marqueeStartTime = 0;
    private String lastMarqueeText = "";

    public RadioReceiverScreen(RadioReceiverMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        imageWidth = W; imageHeight = H;
        currentFreq = menu.getFrequency();
        currentVolume = menu.getVolume();
    }

    private int selfEntityId() {
        // Returns -1 when no local player exists.
        return Minecraft.getInstance().player != null ? Minecraft.getInstance().player.getId() : -1;
    }

    @Override
    protected void init() {
        super.init();
        int x = leftPos, y = topPos;

        // Freq stepper buttons: < >
        addRenderableWidget(Button.builder(Component.literal("<"), btn -> {
            // Rounding to tenths stops float error from building up over repeated presses. For
            // example, 95.3 becomes 95.2, and at 88.0 the max keeps it at 88.0.
            currentFreq = Math.max(88.0f, Math.round((currentFreq - 0.1f) * 10f) / 10f);
            sendFrequency();
            RadioSounds.playChannelChange();
        }).bounds(x + 8, y + 24, 16, 14).build());
        addRenderableWidget(Button.builder(Component.literal(">"), btn -> {
            currentFreq = Math.min(108.0f, Math.round((currentFreq + 0.1f) * 10f) / 10f);
            sendFrequency();
            RadioSounds.playChannelChange();
        }).bounds(x + FREQ_X + FREQ_W + 4, y + 24, 16, 14).build());

        powered = menu.isPowered();
        // The switch is given a supplier that reads powered, so it always shows the current field
        // value rather than a copied one.
        powerBtn = new SwitchButton(x + 8, y + 58, 32, 16, () -> powered, btn -> togglePower());
        addRenderableWidget(powerBtn);
    }

    private void togglePower() {
        powered = !powered;
        // Item mode only sends the packet. Block mode also updates the menu's powered flag
        // locally.
        if (menu.isItemMode()) {
            PacketDistributor.sendToServer(new RadioNetwork.C2SPlayerReceiverToggle(powered));
        } else {
            PacketDistributor.sendToServer(new RadioNetwork.C2SReceiverToggle(menu.getBlockPos(), powered));
            menu.setPowered(powered);
        }
    }

    private void sendFrequency() {
        // The menu's frequency is updated before the packet is sent, keeping the client menu in
        // step.
        menu.setFrequency(currentFreq);
        if (menu.isItemMode()) {
            PacketDistributor.sendToServer(new RadioNetwork.C2SPlayerReceiverFreq(currentFreq));
        } else {
            PacketDistributor.sendToServer(new RadioNetwork.C2SReceiverFreq(menu.getBlockPos(), currentFreq));
        }
    }

    /**
     * Unlike frequency, volume is not written back to the menu here.
     */
    private void sendVolume() {
        if (menu.isItemMode()) {
            PacketDistributor.sendToServer(new RadioNetwork.C2SPlayerReceiverVolume(currentVolume));
        } else {
            PacketDistributor.sendToServer(new RadioNetwork.C2SReceiverVolume(menu.getBlockPos(), currentVolume));
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        int x = leftPos, y = topPos;

        VanillaGuiStyle.drawBackground(g, x, y, W, H);

        // slots
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) drawSlotBg(g, x + 7 + col * 18, y + 83 + row * 18);
        for (int col = 0; col < 9; col++) drawSlotBg(g, x + 7 + col * 18, y + 141);
    }

    private void drawSlotBg(GuiGraphics g, int sx, int sy) {
        VanillaGuiStyle.drawSlot(g, sx, sy);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);

        int x = leftPos, y = topPos;

        g.drawString(font, title, x + 8, y + 6, 0x555555, false);

        // Frequency text
        String freqStr = String.format("%.1f FM", currentFreq);
        g.drawString(font, freqStr, x + 8, y + 15, 0xAA0000, false);

        // Frequency bar
        renderFrequencyBar(g, x, y);

        // Volume label + bar
        g.drawString(font, "Vol", x + 8, y + 45, 0x555555, false);
        renderVolumeBar(g, x, y);

        // Status line — "RECEIVING" while radio audio is actually playing, "ON AIR" when
        // powered and tuned to a station, "NO SIGNAL" when powered without a station,
        // and "OFF" when unpowered
        boolean receiving;
        // In item mode playback counts only while powered. Block mode relies on isPlaying alone.
        if (menu.isItemMode()) {
            receiving = powered && RadioAudioManager.isEntityPlaying(RadioAudioManager.radioKey(selfEntityId()));
        } else {
            receiving = RadioAudioManager.isPlaying(menu.getBlockPos());
        }
        RadioAudioManager.RadioInfo info;
        if (menu.isItemMode()) {
            info = RadioAudioManager.getEntityRadioInfo(selfEntityId());
        } else {
            info = RadioAudioManager.getRadioInfo(menu.getBlockPos());
        }
        // The radio counts as tuned only when info exists and has a non-empty station name.
        boolean tunedToStation = info != null && !info.stationName.isEmpty();
        int statusX = x + 44;
        int statusY = y + 62;
        if (receiving) {
            g.drawString(font, "RECEIVING", statusX, statusY, 0x8000, false);
        } else if (powered && tunedToStation) {
            g.drawString(font, "ON AIR", statusX, statusY, 0x8000, false);
        } else if (powered) {
            g.drawString(font, "NO SIGNAL", statusX, statusY, 0xAA0000, false);
        } else {
            g.drawString(font, "OFF", statusX, statusY, 0x666666, false);
        }

        // Station + song info line
        if ((receiving || tunedToStation) && info != null) {
            String infoText = buildInfoText(info.stationName, info.trackName);
            if (!infoText.isEmpty()) {
                renderMarquee(g, x + 8, y + 74, 160, infoText, 0x404040);
            }
        }

        renderTooltip(g, mx, my);
    }

    private void renderFrequencyBar(GuiGraphics g, int x, int y) {
        int bx = x + FREQ_X, by = y + FREQ_Y;
        VanillaGuiStyle.drawBarFrame(g, bx, by, FREQ_W, BAR_H);

        // Bar background
        g.fill(bx, by, bx + FREQ_W, by + BAR_H, 0xFF333333);

        // Filled portion
        float ratio = (currentFreq - 88.0f) / 20.0f;
        int fillW = (int)(FREQ_W * ratio);
        g.fill(bx, by, bx + fillW, by + BAR_H, 0xFFCC4444);

        // Slider knob
        g.fill(bx + fillW - 1, by - 2, bx + fillW + 1, by + BAR_H + 2, 0xFFFFFFFF);
    }

    private void renderVolumeBar(GuiGraphics g, int x, int y) {
        int bx = x + VOL_X, by = y + VOL_Y;
        VanillaGuiStyle.drawBarFrame(g, bx, by, VOL_W, BAR_H);

        g.fill(bx, by, bx + VOL_W, by + BAR_H, 0xFF333333);

        // Volume is shown as a fraction of MAX_VOLUME. The fill turns red once the volume goes
        // above 1.0.
        int fillW = (int)(VOL_W * (currentVolume / AudioComparators.MAX_VOLUME));
        int volColor = currentVolume > 1.0f ? 0xFFCC4444 : 0xFF4488CC;
        g.fill(bx, by, bx + fillW, by + BAR_H, volColor);
        g.fill(bx + fillW - 1, by - 2, bx + fillW + 1, by + BAR_H + 2, 0xFFFFFFFF);

        // The percentage is relative to 1.0, so a volume of 1.5 shows as 150%.
        String volPct = (int)(currentVolume * 100) + "%";
        g.drawString(font, volPct, bx + VOL_W + 4, by - 1, 0x555555, false);
    }

    private String buildInfoText(String stationName, String trackName) {
        // The result is both names joined by " - " when both exist, whichever one exists
        // otherwise, or "" when neither does.
        if (stationName.isEmpty() && trackName.isEmpty()) return "";
        if (stationName.isEmpty()) return trackName;
        if (trackName.isEmpty()) return stationName;
        return stationName + " - " + trackName;
    }

    // Renders text in a clipped area, scrolling horizontally if wider than maxWidth
    private void renderMarquee(GuiGraphics g, int drawX, int drawY, int maxWidth, String text, int color) {
        // New text restarts its scroll from offset zero.
        if (!text.equals(lastMarqueeText)) {
            lastMarqueeText = text;
            marqueeStartTime = System.currentTimeMillis();
        }

        int textWidth = font.width(text);

        if (textWidth <= maxWidth) {
            // Text that fits is centred and does not scroll.
            g.drawString(font, text, drawX + (maxWidth - textWidth) / 2, drawY, color);
        } else {
            String gap = "     •     ";
            int cycleWidth = font.width(text + gap);

            long elapsed = System.currentTimeMillis() - marqueeStartTime;
            // Scrolls one pixel per 30 ms and wraps at one text-plus-gap width. For example, 3000
            // ms gives 100 px. Drawing the text twice means the second copy fills the space the
            // first scrolls out of.
            int scrollPixels = (int)(elapsed / 30) % cycleWidth;

            String doubled = text + gap + text + gap;
            // The scissor clips the scrolled string to the maxWidth box, with one pixel of slack
            // above and below.
            g.enableScissor(drawX, drawY - 1, drawX + maxWidth, drawY + font.lineHeight + 1);
            g.drawString(font, doubled, drawX - scrollPixels, drawY, color);
            g.disableScissor();
        }
    }

    @Override protected void renderLabels(GuiGraphics g, int mx, int my) {}

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            // Only the left button starts a drag. The frequency bar is tested before the volume
            // bar.
            if (isInBar(mx, my, FREQ_X, FREQ_Y, FREQ_W)) {
                draggingFreq = true;
                updateFreqDrag(mx);
                return true;
            }
            if (isInBar(mx, my, VOL_X, VOL_Y, VOL_W)) {
                draggingVolume = true;
                updateVolumeDrag(mx);
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // While dragging, the frequency changes only locally and no packet is sent.
        if (draggingFreq) { updateFreqDrag(mx); return true; }
        if (draggingVolume) { updateVolumeDrag(mx); return true; }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Both the packet and the sound happen once, on release, rather than on every drag step.
        if (draggingFreq) { sendFrequency(); draggingFreq = false; RadioSounds.playChannelChange(); }
        if (draggingVolume) { sendVolume(); draggingVolume = false; }
        return super.mouseReleased(mx, my, button);
    }

    private boolean isInBar(double mx, double my, int barOffX, int barOffY, int barW) {
        int bx = leftPos + barOffX, by = topPos + barOffY;
        // The hit area extends 2 pixels past each end of the bar and 4 pixels above and below it.
        return mx >= bx - 2 && mx <= bx + barW + 2 && my >= by - 4 && my <= by + BAR_H + 4;
    }

    private void updateFreqDrag(double mx) {
        float ratio = getBarRatio(mx, FREQ_X, FREQ_W);
        currentFreq = 88.0f + ratio * 20.0f;
        // The value is rounded to tenths and then clamped. For example, a pointer halfway along
        // the bar gives 98.0.
        currentFreq = Math.round(currentFreq * 10) / 10.0f;
        currentFreq = Math.max(88.0f, Math.min(108.0f, currentFreq));
    }

    private void updateVolumeDrag(double mx) {
        // Volume is not rounded, and it goes straight to the local audio. The server only receives
        // it on release.
        currentVolume = getBarRatio(mx, VOL_X, VOL_W) * AudioComparators.MAX_VOLUME;
        if (menu.isItemMode()) {
            RadioAudioManager.setEntityVolume(RadioAudioManager.radioKey(selfEntityId()), currentVolume);
        } else {
            RadioAudioManager.setVolume(menu.getBlockPos(), currentVolume);
        }
    }

    private float getBarRatio(double mx, int barOffX, int barW) {
        int bx = leftPos + barOffX;
        // The clamp means that dragging past either end yields exactly 0 or 1.
        return Math.max(0.0f, Math.min(1.0f, (float)(mx - bx) / barW));
    }

    public static void register() {}
}
