/*
 * Draws the holder menu: a vanilla-style panel, a slot frame behind every menu slot, then the
 * title and hovered-item tooltips.
 */
package tornezo.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * GUI for a held cassette holder (176x133): a row of six cassette slots above the player
 * inventory.
 */
@OnlyIn(Dist.CLIENT)
public class CassetteHolderScreen extends AbstractContainerScreen<CassetteHolderMenu> {
    /**
     * 133 px leaves room below the hotbar row, which the menu places at y 109.
     */
    private static final int W = 176, H = 133;

    public CassetteHolderScreen(CassetteHolderMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth  = W;
        this.imageHeight = H;
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        VanillaGuiStyle.drawBackground(g, leftPos, topPos, W, H);
        // Each frame is drawn one pixel up and left of the slot's item position.
        for (Slot s : menu.slots)
            VanillaGuiStyle.drawSlot(g, leftPos + s.x - 1, topPos + s.y - 1);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // super.render draws the background and items first; the title goes on top, and the
        // tooltip last so it covers everything.
        super.render(g, mx, my, pt);
        g.drawString(font, title, leftPos + 8, topPos + 6, 0x555555, false);
        renderTooltip(g, mx, my);
    }

    /** Left empty; the title is drawn in render. */
    @Override protected void renderLabels(GuiGraphics g, int mx, int my) {}
}
