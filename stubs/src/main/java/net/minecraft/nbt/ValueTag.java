// Stand-in for Minecraft's primitive NBT tags (numbers, string, arrays): one value.
package net.minecraft.nbt;

record ValueTag(byte getId, Object value) implements Tag {
    @Override
    public Tag copy() {
        if (value instanceof long[] a) return new ValueTag(getId, a.clone());
        if (value instanceof int[] a) return new ValueTag(getId, a.clone());
        if (value instanceof byte[] a) return new ValueTag(getId, a.clone());
        return this;
    }

    Number number() {
        return value instanceof Number n ? n : 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueTag v && v.getId == getId && java.util.Objects.deepEquals(v.value, value);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.deepHashCode(new Object[] {value});
    }

    /**
     * Prints arrays as Arrays.toString and always double-quotes strings, unlike Minecraft's SNBT,
     * which prefixes arrays with B;, I; or L; and may pick single quotes.
     */
    @Override
    public String toString() {
        return switch (getId) {
            case TAG_BYTE -> value + "b";
            case TAG_SHORT -> value + "s";
            case TAG_LONG -> value + "L";
            case TAG_FLOAT -> value + "f";
            case TAG_DOUBLE -> value + "d";
            case TAG_STRING -> '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
            case TAG_LONG_ARRAY -> java.util.Arrays.toString((long[]) value);
            case TAG_INT_ARRAY -> java.util.Arrays.toString((int[]) value);
            case TAG_BYTE_ARRAY -> java.util.Arrays.toString((byte[]) value);
            default -> String.valueOf(value);
        };
    }
}
