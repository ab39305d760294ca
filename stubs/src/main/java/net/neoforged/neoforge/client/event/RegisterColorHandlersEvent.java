// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterColorHandlersEvent: registers item tint handlers (into ItemColors).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    public static class Item extends RegisterColorHandlersEvent {
        public void register(ItemColor color, ItemLike... items) {
            for (ItemLike i : items) ItemColors.COLORS.put(i.asItem(), color);
        }
    }
}
