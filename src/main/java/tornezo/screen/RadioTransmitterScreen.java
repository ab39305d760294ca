/*
 * Client-side screen for a radio transmitter block, drawn over the player inventory grid. Buttons
 * and the station-name field change the menu at once and send a matching packet to the server, and
 * render re-reads the menu every frame so that labels follow server-side changes. While the
 * transmitter is playing, init starts a local player at volume zero so that its position and
 * duration can feed the timecode bar, and removed stops it. The frequency and timecode bars share
 * a drag cycle: mouseClicked starts a drag, mouseDragged updates currentFreq or dragSeekPos, and
 * mouseReleased commits the value with one packet.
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

import org.lwjgl.glfw.GLFW;

import tornezo.audio.RadioAudioManager;
import tornezo.network.RadioNetwork;

@OnlyIn(Dist.CLIENT)
public class RadioTransmitterScreen extends AbstractContainerScreen<RadioTransmitterMenu> {
    /**
     * Panel size in pixels, copied into imageWidth and imageHeight, from which the container
     * screen works out leftPos and topPos. The background is drawn at this size too.
     */
    private static final int W = 176, H = 166;
    
    /**
     * render draws the frequency bar at these offsets and the clicks are tested against them, so
     * the two line up.
     */
    private static final int FREQ_X = 30, FREQ_Y = 40, FREQ_W = 108;
    /**
     * Offsets of the timecode bar, relative to leftPos and topPos. renderTimecodeBar, isInBar and
     * updateTimecodeDrag all use them, so changing one moves both the drawing and the hit area.
     */
    private static final int TC_X = 8, TC_Y = 68, TC_W = 88;
    /**
     * Bar height shared by both bars. isInBar adds 4 px above and below it, so the hit area is 14
     * px tall.
     */
    private static final int BAR_H = 6;

    private Button playBtn, silenceBtn;
    private NoShadowEditBox stationNameField;

    /**
     * Local frequency in 88.0 to 108.0, kept to one decimal place. During a drag it changes
     * without sending anything, and the menu and server get it only through sendFrequency.
     */
    private float currentFreq;
    private boolean draggingFreq = false;
    private boolean draggingTimecode = false;
    // When dragging, we visually show this position instead of the audio player's position,
    // so the bar doesn't snap back before the seek actually takes effect.
    private long dragSeekPos = -1;

    public RadioTransmitterScreen(RadioTransmitterMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        imageWidth  = W;
        imageHeight = H;
        currentFreq = menu.getFrequency();
    }

    @Override
    protected void init() {
        super.init();
        int x = leftPos, y = topPos;

        // ── Start silent tracker if already playing ──
        startSilentTracker();

        // Play/Stop
        playBtn = Button.builder(Component.literal(menu.isPlaying() ? "[] Stop" : "> Play"),
            btn -> togglePlay())
            .bounds(x + 8, y + 18, 44, 16).build();
        addRenderableWidget(playBtn);

        // Silence toggle
        silenceBtn = Button.builder(Component.literal(menu.isSilenced() ? "[S]" : "S"),
            btn -> toggleSilence())
            .bounds(x + 54, y + 18, 18, 16).build();
        addRenderableWidget(silenceBtn);

        // Skip < >
        addRenderableWidget(Button.builder(Component.literal("|<"), btn ->
            PacketDistributor.sendToServer(new RadioNetwork.C2STransmitterSkip(menu.getBlockPos(), false)))
            .bounds(x + 74, y + 18, 20, 16).build());
        addRenderableWidget(Button.builder(Component.literal(">|"), btn ->
            PacketDistributor.sendToServer(new RadioNetwork.C2STransmitterSkip(menu.getBlockPos(), true)))
            .bounds(x + 96, y + 18, 20, 16).build());

        // Playlist
        addRenderableWidget(Button.builder(Component.literal("Playlist"), btn ->
            PacketDistributor.sendToServer(new RadioNetwork.C2SOpenPlaylist(menu.getBlockPos())))
            .bounds(x + 120, y + 18, 48, 16).build());

        // Frequency nudge
        addRenderableWidget(Button.builder(Component.literal("<"), btn -> {
            // Rounding to tenths removes float drift from the subtraction. At 88.0 the step gives
            // 87.9, which the max clamps back to 88.0.
            currentFreq = Math.max(88.0f, Math.round((currentFreq - 0.1f) * 10) / 10.0f);
            sendFrequency(); RadioSounds.playChannelChange();
        }).bounds(x + 8, y + 36, 16, 14).build());
        addRenderableWidget(Button.builder(Component.literal(">"), btn -> {
            // Same as the down step. At 108.0 the result 108.1 is clamped back to 108.0.
            currentFreq = Math.min(108.0f, Math.round((currentFreq + 0.1f) * 10) / 10.0f);
            sendFrequency(); RadioSounds.playChannelChange();
        }).bounds(x + FREQ_X + FREQ_W + 4, y + 36, 16, 14).build());

        // Station name field at top
        stationNameField = new NoShadowEditBox(font, x + 8, y + 6, 120, 12, Component.literal("Station"));
        stationNameField.setMaxLength(32);
        stationNameField.setBordered(false);
        stationNameField.setTextColor(0xFFFFFF);
        stationNameField.setValue(menu.getStationName());
        stationNameField.setHint(Component.literal("Station name..."));
        stationNameField.setHintColor(0x999999);
        // The responder runs on every text change, so each keystroke updates the menu and sends
        // its own name packet.
        stationNameField.setResponder(name -> {
            menu.setStationName(name);
            PacketDistributor.sendToServer(new RadioNetwork.C2SStationName(menu.getBlockPos(), name));
        });
        addRenderableWidget(stationNameField);
    }

    private void startSilentTracker() {
        // A player is only created when the transmitter is playing with a non-empty URL. When
        // there is no player, the timecode bar is not drawn, because render requires the playing
        // state.
        if (menu.isPlaying() && !menu.getCurrentUrl().isEmpty()) {
            // Always create player — getDuration/getPosition use it even when silenced
            RadioAudioManager.play(menu.getBlockPos(), menu.getCurrentUrl(), menu.getStartTime());
            // The volume is zeroed straight after play, so this tracking player stays silent.
            RadioAudioManager.setVolume(menu.getBlockPos(), 0.0f);
        }
    }

    @Override
    public void removed() {
        // Stop the silently-tracking client player
        RadioAudioManager.stop(menu.getBlockPos());
        super.removed();
    }

    private void togglePlay() {
        // The menu is updated optimistically before the packet is sent. render overwrites the
        // label from the menu on each frame anyway.
        boolean play = !menu.isPlaying();
        menu.setPlaying(play);
        PacketDistributor.sendToServer(new RadioNetwork.C2STransmitterPlay(menu.getBlockPos(), play));
        playBtn.setMessage(Component.literal(play ? "[] Stop" : "> Play"));
    }

    private void toggleSilence() {
        boolean sil = !menu.isSilenced();
        menu.setSilenced(sil);
        PacketDistributor.sendToServer(new RadioNetwork.C2STransmitterSilence(menu.getBlockPos(), sil));
        silenceBtn.setMessage(Component.literal(sil ? "[S]" : "S"));
    }

    private void sendFrequency() {
        menu.setFrequency(currentFreq);
        PacketDistributor.sendToServer(new RadioNetwork.C2STransmitterFreq(menu.getBlockPos(), currentFreq));
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        int x = leftPos, y = topPos;
        VanillaGuiStyle.drawBackground(g, x, y, W, H);

        // Slot backgrounds for the player inventory: three rows of nine at an 18 px pitch starting
        // at y+83, with the hotbar row below at y+141.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                drawSlotBg(g, x + 7 + col * 18, y + 83 + row * 18);
        for (int col = 0; col < 9; col++) drawSlotBg(g, x + 7 + col * 18, y + 141);
    }

    private void drawSlotBg(GuiGraphics g, int sx, int sy) {
        VanillaGuiStyle.drawSlot(g, sx, sy);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Let the station name field handle ALL keys when focused,
        // except ESC which closes the screen
        if (keyCode != GLFW.GLFW_KEY_ESCAPE && stationNameField != null && stationNameField.canConsumeInput()) {
            stationNameField.keyPressed(keyCode, scanCode, modifiers);
            // Returning true keeps super.keyPressed from seeing the key, so keys such as the
            // inventory key type into the field instead of closing the screen.
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);

        // Labels are rebuilt every frame from the menu, so play or silence changes made elsewhere
        // appear without a click.
        if (playBtn != null) playBtn.setMessage(Component.literal(menu.isPlaying() ? "[] Stop" : "> Play"));
        if (silenceBtn != null) silenceBtn.setMessage(Component.literal(menu.isSilenced() ? "[S]" : "S"));
        // Sync station name only if not focused (avoid overwriting while typing)
        if (stationNameField != null && !stationNameField.isFocused()
                && !stationNameField.getValue().equals(menu.getStationName())) {
            stationNameField.setValue(menu.getStationName());
        }

        int x = leftPos, y = topPos;

        // ON AIR label
        if (menu.isPlaying())
            g.drawString(font, "ON AIR", x + 132, y + 7, 0xAA0000, false);

        // Freq bar
        String freqStr = String.format("%.1f FM", currentFreq);
        g.drawString(font, freqStr, x + 8, y + 50, 0xAA0000, false);
        // The frequency maps linearly onto the bar: 98.0 gives (98-88)/20 = 0.5, which fills 54 of
        // 108 px.
        renderBar(g, x + FREQ_X, y + FREQ_Y, FREQ_W, (currentFreq - 88.0f) / 20.0f, 0xFFCC4444);

        // Track info + timecode bar
        String trackName = menu.getCurrentTrackName();
        if (menu.isPlaying() && !trackName.isEmpty()) {
            // The index is stored zero-based and shown one-based, so index 0 appears as "[1]".
            String info = "[" + (menu.getCurrentIndex() + 1) + "] " + trackName;
            // Characters are trimmed from the end until the text plus ".." fits in 160 px, but at
            // least three characters are kept, so a very wide short string can still overflow.
            if (font.width(info) > 160) { while (font.width(info + "..") > 160 && info.length() > 3) info = info.substring(0, info.length() - 1); info += ".."; }
            g.drawString(font, info, x + 8, y + 58, 0x008000, false);
            renderTimecodeBar(g, x, y);
        } else if (!menu.isPlaying()) {
            g.drawString(font, "Stopped", x + 8, y + 58, 0x666666, false);
        }
        renderTooltip(g, mx, my);
    }

    private void renderTimecodeBar(GuiGraphics g, int x, int y) {
        int bx = x + TC_X, by = y + TC_Y;
        // When dragging, show the drag position so the bar doesn't snap back
        long pos = (draggingTimecode && dragSeekPos >= 0)
                ? dragSeekPos
                : RadioAudioManager.getPosition(menu.getBlockPos());
        // Duration is read as three cases: greater than 0 and finite means seekable,
        // Long.MAX_VALUE means a live stream, and anything else is shown as loading.
        long dur = RadioAudioManager.getDuration(menu.getBlockPos());

        VanillaGuiStyle.drawBarFrame(g, bx, by, TC_W, BAR_H);
        g.fill(bx, by, bx + TC_W, by + BAR_H, 0xFF333333);

        if (dur > 0 && dur < Long.MAX_VALUE) {
            // ── Seekbar with position ──
            float ratio = Math.min(1.0f, (float) pos / dur);
            int fillW = (int)(TC_W * ratio);
            g.fill(bx, by, bx + fillW, by + BAR_H, 0xFF44AA44);
            // The marker is 2 px wide and sticks out 2 px above and below the bar. It is skipped
            // at zero fill.
            if (fillW > 0) g.fill(bx + fillW - 1, by - 2, bx + fillW + 1, by + BAR_H + 2, 0xFFFFFFFF);
            // Position text beside bar
            String timeStr = formatTime(pos) + " / " + formatTime(dur);
            g.drawString(font, timeStr, bx + TC_W + 4, by - 1, 0x555555, false);
        } else if (dur == Long.MAX_VALUE) {
            // ── Live stream ──
            g.fill(bx, by, bx + TC_W, by + BAR_H, 0xFF884444);
            g.drawString(font, "LIVE", bx + TC_W + 4, by - 1, 0xAA0000, false);
        } else {
            // ── Buffering ──
            g.drawString(font, "loading…", bx + TC_W + 4, by - 1, 0x777777, false);
        }
    }

    private void renderBar(GuiGraphics g, int bx, int by, int w, float ratio, int color) {
        VanillaGuiStyle.drawBarFrame(g, bx, by, w, BAR_H);
        g.fill(bx, by, bx + w, by + BAR_H, 0xFF333333);
        // The ratio is clamped to 0..1, so frequencies outside the range still draw inside the
        // frame.
        int fillW = (int)(w * Math.max(0, Math.min(1, ratio)));
        g.fill(bx, by, bx + fillW, by + BAR_H, color);
        if (fillW > 0) g.fill(bx + fillW - 1, by - 2, bx + fillW + 1, by + BAR_H + 2, 0xFFFFFFFF);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {}

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            // The frequency bar is tested first and takes the click even when the transmitter is
            // stopped.
            if (isInBar(mx, my, FREQ_X, FREQ_Y, FREQ_W)) {
                draggingFreq = true; updateFreqDrag(mx); return true;
            }
            // Seeking is only possible with a finite positive duration. Clicks on a live or
            // loading bar fall through to super.
            if (menu.isPlaying() && isInBar(mx, my, TC_X, TC_Y, TC_W)) {
                long dur = RadioAudioManager.getDuration(menu.getBlockPos());
                if (dur > 0 && dur < Long.MAX_VALUE) {
                    draggingTimecode = true; updateTimecodeDrag(mx, dur); return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // The drag keeps following the mouse even outside the bar, because updateFreqDrag clamps
        // the ratio.
        if (draggingFreq) { updateFreqDrag(mx); return true; }
        if (draggingTimecode) {
            long dur = RadioAudioManager.getDuration(menu.getBlockPos());
            // If the duration becomes unknown mid-drag, the last dragSeekPos is kept, but the
            // event is still consumed.
            if (dur > 0 && dur < Long.MAX_VALUE) updateTimecodeDrag(mx, dur);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // The frequency is sent once here, not on every drag event, so a drag produces a single
        // packet and a single sound.
        if (draggingFreq) { sendFrequency(); draggingFreq = false; RadioSounds.playChannelChange(); }
        if (draggingTimecode) {
            draggingTimecode = false;
            // Seek audio + send packet to server
            if (dragSeekPos >= 0) {
                // The server packet and the local seek use the same position. Resetting to -1
                // afterwards makes renderTimecodeBar read the player's position again.
                PacketDistributor.sendToServer(new RadioNetwork.C2STransmitterSeek(menu.getBlockPos(), dragSeekPos));
                RadioAudioManager.seek(menu.getBlockPos(), dragSeekPos);
                dragSeekPos = -1;
            }
        }
        return super.mouseReleased(mx, my, button);
    }

    private boolean isInBar(double mx, double my, int barX, int barY, int barW) {
        int bx = leftPos + barX, by = topPos + barY;
        // The hit box is 2 px wider than the bar on each side and 4 px taller above and below. For
        // the frequency bar that spans leftPos+28 to leftPos+140.
        return mx >= bx - 2 && mx <= bx + barW + 2 && my >= by - 4 && my <= by + BAR_H + 4;
    }

    private void updateFreqDrag(double mx) {
        // The mouse x is mapped across the bar width: at leftPos+84 the ratio is 54/108 = 0.5,
        // giving 88 + 10 = 98.0.
        float ratio = Math.max(0, Math.min(1, (float)(mx - (leftPos + FREQ_X)) / FREQ_W));
        currentFreq = Math.round((88.0f + ratio * 20.0f) * 10) / 10.0f;
        currentFreq = Math.max(88.0f, Math.min(108.0f, currentFreq));
    }

    private void updateTimecodeDrag(double mx, long dur) {
        float ratio = Math.max(0, Math.min(1, (float)(mx - (leftPos + TC_X)) / TC_W));
        // The seek target is in the same units as the duration. For example, half way across a
        // 180000 ms track gives 90000.
        dragSeekPos = (long)(ratio * dur);
    }

    private static String formatTime(long ms) {
        // Zero or negative times print as "0:00". 125000 ms becomes 125 s, which prints as "2:05".
        // Minutes are not wrapped into hours.
        if (ms <= 0) return "0:00";
        long s = ms / 1000;
        return String.format("%d:%02d", s / 60, s % 60);
    }

    public static void register() {}
}
