// Stand-in for DataFixerUpper's com.mojang.datafixers.types.Type: a data-fixer type (none are used; null is passed).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
