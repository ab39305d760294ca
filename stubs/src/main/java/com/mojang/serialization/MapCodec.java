// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec: here only a decoder from a block's properties.
package com.mojang.serialization;

@FunctionalInterface
public interface MapCodec<A> {
    A decode(Object input);
}
