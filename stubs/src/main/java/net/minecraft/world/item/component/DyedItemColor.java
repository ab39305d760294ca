// Stand-in for Minecraft's net.minecraft.world.item.component.DyedItemColor: an item's dye colour, 0xRRGGBB.
package net.minecraft.world.item.component;

public record DyedItemColor(int rgb, boolean showInTooltip) {
}
