// Stand-in for Minecraft's net.minecraft.world.item.component.ItemContainerContents: item stacks stored in an item, copied in and out.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    public static ItemContainerContents fromItems(List<ItemStack> items) {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack s : items) copy.add(s.copy());
        // Trailing empty slots are not kept.
        while (!copy.isEmpty() && copy.get(copy.size() - 1).isEmpty()) copy.remove(copy.size() - 1);
        return new ItemContainerContents(copy);
    }

    public int getSlots() {
        return items.size();
    }

    public ItemStack getStackInSlot(int slot) {
        return items.get(slot).copy();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only the slot count, so contents of equal length collide; the game's version
        // hashes each stack.
        return items.size();
    }
}
