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

import tornezo.audio.RadioAudioManager;
import tornezo.block.AudioComparators;
import tornezo.network.RadioNetwork;

/**
 * GUI for the redstone dynamic block (176x166 + inventory): the cassette slot, a button that
 * cycles the five redstone modes and a 0-300% volume bar.
 */
@OnlyIn(Dist.CLIENT)
public class RedstoneDynamicScreen extends AbstractContainerScreen<RedstoneDynamicMenu> {

    private static final int W = 176, H = 166;
    private static final int VOL_X = 30, VOL_Y = 50, VOL_W = 108;
    private static final int BAR_H = 6;

    /** Lang key suffixes in mode id order, MODE_REPEAT (0) to MODE_RS_TOGGLE (4). */
    private static final String[] MODE_KEYS = {"repeat", "standard", "queue", "override", "toggle"};

    private int currentMode;
    /** Applied to audio locally while dragging and sent on release. */
    private float currentVolume;
    private boolean draggingVolume = false;
    private Button modeBtn;

    public RedstoneDynamicScreen(RedstoneDynamicMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth  = W;
        this.imageHeight = H;
        this.currentMode = menu.getMode();
        this.currentVolume = menu.getVolume();
    }

    @Override
    protected void init() {
        super.init();
        // Right of the cassette slot, level with it.
        modeBtn = addRenderableWidget(Button.builder(modeLabel(), btn -> {
            currentMode = (currentMode + 1) % MODE_KEYS.length;
            menu.setMode(currentMode);
            PacketDistributor.sendToServer(new RadioNetwork.C2SDynamicMode(menu.getBlockPos(), currentMode));
            modeBtn.setMessage(modeLabel());
        }).bounds(leftPos + 30, topPos + RedstoneDynamicMenu.SLOT_Y - 1, 138, 18).build());
    }

    private Component modeLabel() {
        // An id outside 0..4 from the server shows as the first mode's label.
        int m = currentMode >= 0 && currentMode < MODE_KEYS.length ? currentMode : 0;
        return Component.translatable("gui.glaidens_radio_mod.redstone_dynamic.mode." + MODE_KEYS[m]);
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        VanillaGuiStyle.drawBackground(g, leftPos, topPos, W, H);
        for (Slot s : menu.slots)
            VanillaGuiStyle.drawSlot(g, leftPos + s.x - 1, topPos + s.y - 1);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        int x = leftPos, y = topPos;
        g.drawString(font, title, x + 8, y + 6, 0x555555, false);

        int bx = x + VOL_X, by = y + VOL_Y;
        g.drawString(font, "Vol", x + 8, by - 1, 0x555555, false);
        VanillaGuiStyle.drawBarFrame(g, bx, by, VOL_W, BAR_H);
        g.fill(bx, by, bx + VOL_W, by + BAR_H, 0xFF333333);
        // 0..3 across the bar; above 1.0 the fill turns red.
        int fillW = (int) (VOL_W * (currentVolume / AudioComparators.MAX_VOLUME));
        g.fill(bx, by, bx + fillW, by + BAR_H, currentVolume > 1.0f ? 0xFFCC4444 : 0xFF4488CC);
        g.fill(bx + fillW - 1, by - 2, bx + fillW + 1, by + BAR_H + 2, 0xFFFFFFFF);
        g.drawString(font, (int) (currentVolume * 100) + "%", bx + VOL_W + 4, by - 1, 0x555555, false);

        renderTooltip(g, mx, my);
    }

    @Override protected void renderLabels(GuiGraphics g, int mx, int my) {}

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int bx = leftPos + VOL_X, by = topPos + VOL_Y;
        // The hit area is padded 2 px left and right and 4 px above and below the bar.
        if (button == 0 && mx >= bx - 2 && mx <= bx + VOL_W + 2 && my >= by - 4 && my <= by + BAR_H + 4) {
            draggingVolume = true;
            updateVolumeDrag(mx);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (draggingVolume) { updateVolumeDrag(mx); return true; }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Sent once on release, not on every drag step.
        if (draggingVolume) {
            draggingVolume = false;
            menu.setVolume(currentVolume);
            PacketDistributor.sendToServer(new RadioNetwork.C2SDynamicVolume(menu.getBlockPos(), currentVolume));
        }
        return super.mouseReleased(mx, my, button);
    }

    private void updateVolumeDrag(double mx) {
        float ratio = Math.max(0f, Math.min(1f, (float) (mx - (leftPos + VOL_X)) / VOL_W));
        currentVolume = ratio * AudioComparators.MAX_VOLUME;
        RadioAudioManager.setVolume(menu.getBlockPos(), currentVolume);
    }
}
