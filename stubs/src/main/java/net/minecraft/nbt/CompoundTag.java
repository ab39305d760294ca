// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: named tags; a missing or mistyped key reads as zero or empty.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps keys in a LinkedHashMap, so getAllKeys, toString and NbtIo's output follow insertion
 * order, unlike Minecraft's CompoundTag, whose HashMap gives no fixed order.
 */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag out = new CompoundTag();
        tags.forEach((k, v) -> out.tags.put(k, v.copy()));
        return out;
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key, int type) {
        Tag t = tags.get(key);
        if (t == null) return false;
        return t.getId() == type || type == TAG_ANY_NUMERIC && t instanceof ValueTag v && v.value() instanceof Number;
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    /**
     * Accepts a null value, unlike Minecraft, which throws IllegalArgumentException for a null
     * tag.
     */
    public Tag put(String key, Tag value) {
        return tags.put(key, value);
    }

    public void putBoolean(String key, boolean v) {
        tags.put(key, new ValueTag(TAG_BYTE, (byte) (v ? 1 : 0)));
    }

    public void putByte(String key, byte v) {
        tags.put(key, new ValueTag(TAG_BYTE, v));
    }

    public void putShort(String key, short v) {
        tags.put(key, new ValueTag(TAG_SHORT, v));
    }

    public void putLongArray(String key, long[] v) {
        tags.put(key, new ValueTag(TAG_LONG_ARRAY, v));
    }

    public void putInt(String key, int v) {
        tags.put(key, new ValueTag(TAG_INT, v));
    }

    public void putLong(String key, long v) {
        tags.put(key, new ValueTag(TAG_LONG, v));
    }

    public void putFloat(String key, float v) {
        tags.put(key, new ValueTag(TAG_FLOAT, v));
    }

    public void putString(String key, String v) {
        tags.put(key, new ValueTag(TAG_STRING, v));
    }

    private Number number(String key) {
        return tags.get(key) instanceof ValueTag v ? v.number() : 0;
    }

    public boolean getBoolean(String key) {
        return number(key).byteValue() != 0;
    }

    public byte getByte(String key) {
        return number(key).byteValue();
    }

    public long[] getLongArray(String key) {
        return tags.get(key) instanceof ValueTag v && v.value() instanceof long[] a ? a : new long[0];
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public float getFloat(String key) {
        return number(key).floatValue();
    }

    public String getString(String key) {
        return tags.get(key) instanceof ValueTag v && v.value() instanceof String s ? s : "";
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == elementType)) return l;
        return new ListTag();
    }

    public int size() {
        return tags.size();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
