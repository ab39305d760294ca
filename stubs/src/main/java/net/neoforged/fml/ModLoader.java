// Stand-in for NeoForge's net.neoforged.fml.ModLoader (the host's part): constructs the @Mod class and posts the mod-bus events in the game's order.
package net.neoforged.fml;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public class ModLoader {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ModContainer load(String modClass) throws ReflectiveOperationException {
        Class<?> type = Class.forName(modClass);
        IEventBus bus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(type.getAnnotation(Mod.class).value(), bus);
        // Requires exactly an (IEventBus, ModContainer) constructor; NeoForge also accepts other
        // parameter sets, such as one taking Dist.
        type.getConstructor(IEventBus.class, ModContainer.class).newInstance(bus, container);
        // BuiltInRegistries keeps its registries in the game's order: blocks before items, then the rest.
        BuiltInRegistries.REGISTRIES.forEach((key, registry) -> bus.post(new RegisterEvent((ResourceKey) key, registry)));
        bus.post(new RegisterPayloadHandlersEvent());
        bus.post(new RegisterCapabilitiesEvent());
        bus.post(new FMLCommonSetupEvent(container));
        // No server-only setup event is posted, whereas NeoForge posts
        // FMLDedicatedServerSetupEvent on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            bus.post(new RegisterMenuScreensEvent());
            bus.post(new RegisterGuiLayersEvent());
            bus.post(new RegisterColorHandlersEvent.Item());
            bus.post(new RegisterParticleProvidersEvent());
            bus.post(new FMLClientSetupEvent(container));
        }
        return container;
    }
}
