// Stand-in for Minecraft's net.minecraft.client.color.item.ItemColors: the tint handler registered per item.
package net.minecraft.client.color.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;

public class ItemColors {
    public static final Map<Item, ItemColor> COLORS = new HashMap<>();
}
