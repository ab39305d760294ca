package tornezo.item;

import net.minecraft.world.item.Item;

/**
 * Held frequency scanner. The server sends it nearby stations while it is held, and the HUD
 * overlay shows them.
 */
public class FrequencyScannerItem extends Item {
    public FrequencyScannerItem(Properties props) { super(props); }
}
