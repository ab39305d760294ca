package tornezo.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

/**
 * Shared label/tooltip logic for the phone's ring + wait slots.
 */
final class PhoneSlots {

    // Ring + wait slots at x=150
    static final int RING_X = 150;
    /**
     * The tooltip matches slots by exact x/y, so these must equal the positions the slots are
     * created at.
     */
    static final int RING_Y = 16;
    static final int WAIT_X = 150;
    static final int WAIT_Y = 38;

    private PhoneSlots() {}

    /** Draw the ring/wait letters just left of the two slots at their given slot offsets. */
    static void drawLetters(GuiGraphics graphics, Font font, int leftPos, int topPos) {
        Component r = Component.translatable("gui.example_radio_mod.phone.slot_ring_letter");
        Component w = Component.translatable("gui.example_radio_mod.phone.slot_wait_letter");
        // Each letter is right-aligned 3 px left of its slot and drawn 5 px below the slot top.
        graphics.drawString(font, r, leftPos + RING_X - font.width(r) - 3, topPos + RING_Y + 5, 0x555555, false);
        graphics.drawString(font, w, leftPos + WAIT_X - font.width(w) - 3, topPos + WAIT_Y + 5, 0x555555, false);
    }

    /** Tooltip for an empty ring/wait slot under the cursor. */
    static void renderEmptySlotTooltip(GuiGraphics graphics, Font font, Slot hovered, int mx, int my) {
        // The hint shows only for empty slots. Slots are identified by position, not by index.
        if (hovered == null || hovered.hasItem()) return;
        if (hovered.x == RING_X && hovered.y == RING_Y) {
            graphics.renderTooltip(font, Component.translatable("gui.example_radio_mod.phone.slot_ring"), mx, my);
        } else if (hovered.x == WAIT_X && hovered.y == WAIT_Y) {
            graphics.renderTooltip(font, Component.translatable("gui.example_radio_mod.phone.slot_wait"), mx, my);
        }
    }
}
