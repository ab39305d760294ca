// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: the item components the mod uses, by id.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemContainerContents;

public final class DataComponents {
    public static final Map<String, DataComponentType<?>> BY_NAME = new LinkedHashMap<>();

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("minecraft:custom_data",
        d -> d.copyTag(), t -> CustomData.of((CompoundTag) t));
    // Block entity data that a placed block item hands to its block entity.
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("minecraft:block_entity_data",
        d -> d.copyTag(), t -> CustomData.of((CompoundTag) t));
    /**
     * Only the plain text survives saving, in a {v:...} tag, while Minecraft saves the whole
     * component with its styling.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = register("minecraft:custom_name",
        c -> wrap(c.getString()), t -> Component.literal(((CompoundTag) t).getString("v")));
    public static final DataComponentType<DyedItemColor> DYED_COLOR = register("minecraft:dyed_color",
        d -> {
            CompoundTag t = new CompoundTag();
            t.putInt("rgb", d.rgb());
            t.putBoolean("show_in_tooltip", d.showInTooltip());
            return t;
        }, t -> new DyedItemColor(((CompoundTag) t).getInt("rgb"), ((CompoundTag) t).getBoolean("show_in_tooltip")));
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("minecraft:container",
        c -> {
            ListTag l = new ListTag();
            // Every slot is written, empty ones too, while Minecraft writes only the slots that
            // hold items.
            for (int i = 0; i < c.getSlots(); i++) {
                CompoundTag e = new CompoundTag();
                e.putInt("slot", i);
                e.put("item", c.getStackInSlot(i).save(RegistryAccess.INSTANCE));
                l.add(e);
            }
            return l;
        }, t -> {
            ListTag l = (ListTag) t;
            java.util.List<ItemStack> items = new java.util.ArrayList<>();
            for (int i = 0; i < l.size(); i++) {
                int slot = l.getCompound(i).getInt("slot");
                while (items.size() <= slot) items.add(ItemStack.EMPTY);
                items.set(slot, ItemStack.parseOptional(RegistryAccess.INSTANCE, l.getCompound(i).getCompound("item")));
            }
            return ItemContainerContents.fromItems(items);
        });

    private DataComponents() {}

    private static CompoundTag wrap(String s) {
        CompoundTag t = new CompoundTag();
        t.putString("v", s);
        return t;
    }

    private static <T> DataComponentType<T> register(String name, Function<T, Tag> save, Function<Tag, T> load) {
        DataComponentType<T> type = new DataComponentType<>(name, save, load);
        BY_NAME.put(name, type);
        return type;
    }
}
