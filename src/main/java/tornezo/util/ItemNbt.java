package tornezo.util;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Key/value item data kept in the stack's custom data component. Each getter returns its default
 * when the key is absent.
 */
public final class ItemNbt {
    private ItemNbt() {}

    public static boolean hasTag(ItemStack stack) {
        return stack.has(DataComponents.CUSTOM_DATA);
    }

    /** A copy of the stack's data (empty when none); changes reach the stack only through setTag. */
    public static CompoundTag getTag(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null ? data.copyTag() : new CompoundTag();
    }

    /** An empty tag removes the component, so the stack stacks with a fresh one again. */
    public static void setTag(ItemStack stack, CompoundTag tag) {
        if (tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static void remove(ItemStack stack, String key) {
        CompoundTag tag = getTag(stack);
        tag.remove(key);
        setTag(stack, tag);
    }

    public static float getFloat(ItemStack stack, String key, float def) {
        CompoundTag tag = getTag(stack);
        return tag.contains(key) ? tag.getFloat(key) : def;
    }

    public static void putFloat(ItemStack stack, String key, float value) {
        CompoundTag tag = getTag(stack);
        tag.putFloat(key, value);
        setTag(stack, tag);
    }

    public static boolean getBoolean(ItemStack stack, String key, boolean def) {
        CompoundTag tag = getTag(stack);
        return tag.contains(key) ? tag.getBoolean(key) : def;
    }

    public static void putBoolean(ItemStack stack, String key, boolean value) {
        CompoundTag tag = getTag(stack);
        tag.putBoolean(key, value);
        setTag(stack, tag);
    }

    public static long getLong(ItemStack stack, String key, long def) {
        CompoundTag tag = getTag(stack);
        return tag.contains(key) ? tag.getLong(key) : def;
    }

    public static void putLong(ItemStack stack, String key, long value) {
        CompoundTag tag = getTag(stack);
        tag.putLong(key, value);
        setTag(stack, tag);
    }

    public static String getString(ItemStack stack, String key, String def) {
        CompoundTag tag = getTag(stack);
        return tag.contains(key) ? tag.getString(key) : def;
    }

    public static void putString(ItemStack stack, String key, String value) {
        CompoundTag tag = getTag(stack);
        tag.putString(key, value);
        setTag(stack, tag);
    }
}
