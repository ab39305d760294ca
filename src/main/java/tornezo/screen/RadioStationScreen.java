/*
 * Client-side screen for a radio station block that lets the player pick a band, tune a frequency
 * and hold push-to-talk, with each change sent to the server as a packet for the menu's block
 * position. The screen keeps its own copy of mode and frequency, seeded from the menu when it is
 * built. The band button, the two step buttons and the draggable bar all feed that copy through
 * the same snap-and-clamp helpers. Push-to-talk can come from the V key or from pressing the PTT
 * button, and the two flags record which one started it so that the matching release sends the off
 * packet.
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

import tornezo.block.RadioStationBlockEntity;
import tornezo.network.RadioNetwork;

@OnlyIn(Dist.CLIENT)
public class RadioStationScreen extends AbstractContainerScreen<RadioStationMenu> {

    /**
     * Panel size in pixels; the widgets and drawn text are placed as offsets from the panel's
     * top-left corner.
     */
    private static final int W = 200;
    private static final int H = 120;
    /**
     * Geometry of the frequency bar, relative to the panel origin, shared by rendering and mouse
     * hit-testing.
     */
    private static final int BAR_X = 30;
    private static final int BAR_Y = 70;
    private static final int BAR_W = 140;
    private static final int BAR_H = 6;

    /**
     * Local working copy of the band and frequency; the draw code reads these rather than the
     * menu.
     */
    private int currentMode;
    private float currentFreq;
    /**
     * True from a left press on the bar until the mouse is released, so drag events keep retuning.
     */
    private boolean dragging = false;
    /**
     * True while the off packet for a sent talk-on packet is still owed to the server.
     */
    private boolean pttHeld = false;
    /**
     * Set when the PTT button started the talk, so only then does a mouse release end it.
     */
    private boolean pttByMouse = false;
    private Button modeBtn;
    private Button pttBtn;

    public RadioStationScreen(RadioStationMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Set before super.init runs, because the panel's centred leftPos and topPos are computed
        // from these sizes.
        this.imageWidth = W;
        this.imageHeight = H;
        this.currentMode = menu.getMode();
        this.currentFreq = menu.getFrequency();
    }

    @Override
    protected void init() {
        super.init();
        int x = this.leftPos;
        int y = this.topPos;

        this.modeBtn = Button.builder(Component.literal(modeLabel()), b -> {
            // Alternates the mode between 0 and 1; the frequency is then forced into the new band
            // and both values are sent, the mode first.
            this.currentMode = (currentMode + 1) % 2;
            clampFreqToMode();
            PacketDistributor.sendToServer(
                    new RadioNetwork.C2SRadioStationSetMode(menu.getBlockPos(), currentMode));
            PacketDistributor.sendToServer(
                    new RadioNetwork.C2SRadioStationSetFreq(menu.getBlockPos(), currentFreq));
            modeBtn.setMessage(Component.literal(modeLabel()));
        }).bounds(x + 8, y + 22, 60, 16).build();
        addRenderableWidget(modeBtn);

        addRenderableWidget(Button.builder(Component.literal("<"), b -> {
            // Moves one band step down, snaps to the step grid and clamps to the band, so repeated
            // presses stop at the band minimum.
            this.currentFreq = clamp(roundStep(currentFreq - step()));
            sendFreq();
        }).bounds(x + 8, y + 66, 16, 14).build());

        addRenderableWidget(Button.builder(Component.literal(">"), b -> {
            this.currentFreq = clamp(roundStep(currentFreq + step()));
            sendFreq();
        }).bounds(x + BAR_X + BAR_W + 4, y + 66, 16, 14).build());

        // The button's own action is empty; mouseClicked and mouseReleased handle its press and
        // release instead.
        this.pttBtn = Button.builder(Component.literal("PTT (hold)"), b -> {}).bounds(x + W / 2 - 40, y + H - 26, 80, 16).build();
        addRenderableWidget(pttBtn);
    }

    /**
     * Step size for the current band, used both for the buttons and for snapping in roundStep.
     */
    private float step() {
        return (currentMode == RadioStationBlockEntity.MODE_VHF ? RadioStationBlockEntity.VHF_STEP : RadioStationBlockEntity.FM_STEP);
    }

    /**
     * Unlike clamp, an out-of-band frequency is reset to the band minimum rather than to the
     * nearer edge.
     */
    private void clampFreqToMode() {
        if (currentMode == RadioStationBlockEntity.MODE_VHF) {
            if (currentFreq < RadioStationBlockEntity.VHF_MIN || currentFreq > RadioStationBlockEntity.VHF_MAX) {
                this.currentFreq = RadioStationBlockEntity.VHF_MIN;
            }
        } else {
            if (currentFreq < RadioStationBlockEntity.FM_MIN || currentFreq > RadioStationBlockEntity.FM_MAX) {
                this.currentFreq = RadioStationBlockEntity.FM_MIN;
            }
        }
    }

    private float clamp(float f) {
        float lo, hi;
        if (currentMode == RadioStationBlockEntity.MODE_VHF) {
            lo = RadioStationBlockEntity.VHF_MIN;
            hi = RadioStationBlockEntity.VHF_MAX;
        } else {
            lo = RadioStationBlockEntity.FM_MIN;
            hi = RadioStationBlockEntity.FM_MAX;
        }
        // Limits f to the band range, for example a value just above the maximum comes back as the
        // maximum.
        return Math.max(lo, Math.min(hi, f));
    }

    /**
     * Snaps to the nearest multiple of the step; with a step of 0.1, 100.26 gives 1002.6, which
     * rounds to 1003, so the result is about 100.3 (float arithmetic may leave a small error).
     */
    private float roundStep(float f) {
        float s = step();
        return Math.round(f / s) * s;
    }

    private String modeLabel() {
        return currentMode == RadioStationBlockEntity.MODE_VHF ? "VHF" : "FM";
    }

    /**
     * Updates the menu's copy as well as telling the server, so the menu's frequency stays in step
     * with the screen.
     */
    private void sendFreq() {
        menu.setFrequency(currentFreq);
        PacketDistributor.sendToServer(
                new RadioNetwork.C2SRadioStationSetFreq(menu.getBlockPos(), currentFreq));
    }

    // V is the push-to-talk key
    @Override
    public boolean keyPressed(int keyCode, int scan, int mods) {
        // The pttHeld guard means held-key repeats send no further on packets, and V does nothing
        // extra while a mouse-started talk is active.
        if (keyCode == GLFW.GLFW_KEY_V && !pttHeld) {
            pttHeld = true;
            pttByMouse = false;
            PacketDistributor.sendToServer(
                    new RadioNetwork.C2SRadioStationPtt(menu.getBlockPos(), true));
            return true;
        }
        return super.keyPressed(keyCode, scan, mods);
    }

    @Override
    public boolean keyReleased(int keyCode, int scan, int mods) {
        // Releasing V ends any active talk, including one that the PTT button started.
        if (keyCode == GLFW.GLFW_KEY_V && pttHeld) {
            pttHeld = false;
            PacketDistributor.sendToServer(
                    new RadioNetwork.C2SRadioStationPtt(menu.getBlockPos(), false));
            return true;
        }
        return super.keyReleased(keyCode, scan, mods);
    }

    @Override
    public void onClose() {
        // Sends the off packet for a talk still in progress before the screen closes.
        if (pttHeld) {
            PacketDistributor.sendToServer(
                    new RadioNetwork.C2SRadioStationPtt(menu.getBlockPos(), false));
            pttHeld = false;
        }
        super.onClose();
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        VanillaGuiStyle.drawBackground(g, leftPos, topPos, W, H);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Draws the background and widgets first, so the text and bar below are drawn over them.
        super.render(g, mx, my, pt);
        g.drawString(font, title, leftPos + 8, topPos + 6, 0x555555, false);

        String band = currentMode == RadioStationBlockEntity.MODE_VHF ? "VHF" : "FM";
        // Shows the frequency to one decimal place, for example "FM 100.3 MHz".
        g.drawString(font, String.format("%s %.1f MHz", band, currentFreq),
                leftPos + 76, topPos + 28, 0x0066AA, false);

        if (pttHeld) {
            g.drawString(font, "ON AIR",
                    leftPos + W - 60, topPos + 6, 0xCC2222, false);
        }

        g.drawString(font, "Hold V to talk",
                leftPos + 8, topPos + H - 42, 0x666666, false);

        renderBar(g);
        // Drawn last so that tooltips appear above the bar.
        renderTooltip(g, mx, my);
    }

    private void renderBar(GuiGraphics g) {
        float min, max;
        if (currentMode == RadioStationBlockEntity.MODE_VHF) {
            min = RadioStationBlockEntity.VHF_MIN;
            max = RadioStationBlockEntity.VHF_MAX;
        } else {
            min = RadioStationBlockEntity.FM_MIN;
            max = RadioStationBlockEntity.FM_MAX;
        }

        int bx = leftPos + BAR_X;
        int by = topPos + BAR_Y;

        VanillaGuiStyle.drawBarFrame(g, bx, by, BAR_W, BAR_H);
        // Dark track first, then the coloured fill on top of it, covering the band fraction
        // reached by the frequency.
        g.fill(bx, by, bx + BAR_W, by + BAR_H, 0xFF333333);

        // For example, a frequency midway through the band gives ratio 0.5 and fillW 70 of 140
        // pixels, and the 2-pixel white marker starts at bx+69.
        float ratio = (currentFreq - min) / (max - min);
        int fillW = (int) (BAR_W * ratio);
        int color = currentMode == RadioStationBlockEntity.MODE_VHF ? 0xFF4488CC : 0xFFCC4444;
        g.fill(bx, by, bx + fillW, by + BAR_H, color);

        int indicatorX = bx + fillW - 1;
        // The marker extends 2 pixels above and below the bar so that it stays visible over the
        // frame.
        g.fill(indicatorX, by - 2, indicatorX + 2, by + BAR_H + 2, 0xFFFFFFFF);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Handled before super so that PTT turns on at press and stays on until the left release.
        if (button == 0 && pttBtn != null && pttBtn.isMouseOver(mx, my)) {
            pttHeld = true;
            pttByMouse = true;
            PacketDistributor.sendToServer(
                    new RadioNetwork.C2SRadioStationPtt(menu.getBlockPos(), true));
            return true;
        }
        // A press anywhere in the enlarged hit area starts a drag and tunes at once to the pressed
        // point.
        if (button == 0 && isInBar(mx, my)) {
            dragging = true;
            updateDrag(mx);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int b, double dx, double dy) {
        if (dragging) {
            updateDrag(mx);
            return true;
        }
        return super.mouseDragged(mx, my, b, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int b) {
        // Only a left release ends the talk, and only if the button started it, so a talk started
        // by the V key survives mouse clicks.
        if (pttHeld && pttByMouse && b == 0) {
            pttHeld = false;
            pttByMouse = false;
            PacketDistributor.sendToServer(
                    new RadioNetwork.C2SRadioStationPtt(menu.getBlockPos(), false));
        }
        // While dragging, only the local copy changes; the single packet is sent here, on release.
        if (dragging) {
            sendFreq();
            dragging = false;
        }
        // Always passed on, so widgets still see releases that this screen also used.
        return super.mouseReleased(mx, my, b);
    }

    private boolean isInBar(double mx, double my) {
        int bx = leftPos + BAR_X;
        int by = topPos + BAR_Y;
        // The hit area is 2 pixels wider on each side and 4 pixels taller above and below than the
        // drawn bar.
        return mx >= bx - 2 && mx <= bx + BAR_W + 2
                && my >= by - 4 && my <= by + BAR_H + 4;
    }

    private void updateDrag(double mx) {
        float min, max;
        if (currentMode == RadioStationBlockEntity.MODE_VHF) {
            min = RadioStationBlockEntity.VHF_MIN;
            max = RadioStationBlockEntity.VHF_MAX;
        } else {
            min = RadioStationBlockEntity.FM_MIN;
            max = RadioStationBlockEntity.FM_MAX;
        }
        // Maps the mouse x to a 0–1 fraction of the bar; for example, bx+35 gives 0.25, and
        // positions past either end clamp to 0 or 1.
        float ratio = Math.max(0f, Math.min(1f, (float) (mx - (leftPos + BAR_X)) / BAR_W));
        this.currentFreq = clamp(roundStep(min + ratio * (max - min)));
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) { }
}
