// Stand-in for Minecraft's primitive NBT tags (byte, int, long, float, double, string): one immutable value.
package net.minecraft.nbt;

record ValueTag(byte getId, Object value) implements Tag {
    @Override
    public Tag copy() {
        return this;
    }

    Number number() {
        return value instanceof Number n ? n : 0;
    }
}
