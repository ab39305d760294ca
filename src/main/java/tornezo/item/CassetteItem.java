package tornezo.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import tornezo.util.ItemNbt;

/**
 * A cassette carries one audio URL on its stack. Every cassette slot accepts it.
 */
public class CassetteItem extends Item {
    private static final String NBT_URL = "url";

    public CassetteItem(Properties props) { super(props); }

    /** The recorded URL, or "" for a blank cassette. */
    public static String getUrl(ItemStack stack) { return ItemNbt.getString(stack, NBT_URL, ""); }

    public static void setUrl(ItemStack stack, String url) { ItemNbt.putString(stack, NBT_URL, url); }

    public static boolean hasUrl(ItemStack stack) { return !getUrl(stack).isEmpty(); }
}
