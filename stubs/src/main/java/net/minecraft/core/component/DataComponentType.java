// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: a typed item component, with its NBT form when it is saved.
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.nbt.Tag;

public final class DataComponentType<T> {
    private final String name;
    final Function<T, Tag> save;
    final Function<Tag, T> load;

    DataComponentType(String name, Function<T, Tag> save, Function<Tag, T> load) {
        this.name = name;
        this.save = save;
        this.load = load;
    }

    public Tag save(T value) {
        return save.apply(value);
    }

    public T load(Tag tag) {
        return load.apply(tag);
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
