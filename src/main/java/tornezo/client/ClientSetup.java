/*
 * Wires up the client side of the mod. init() subscribes this class to the NeoForge game bus,
 * applies native audio library paths when they are installed, sets cutout render layers for six
 * blocks and registers two item model properties. registerModBusEvents attaches item colours,
 * particle providers, two HUD overlays and menu screen factories to the mod bus. On the game bus,
 * each client tick drives RadioAudioManager and logout stops all of its players. Three handlers
 * share ScreenEvent.Init.Post and each filters by screen type: a title screen button, a mod volume
 * slider in sound options, and a one-time setup prompt guarded by the static setupPromptShown
 * flag.
 */
package tornezo.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.DyedItemColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import tornezo.audio.RadioAudioManager;
import tornezo.client.particle.RadioPulseParticle;
import tornezo.client.screen.LibIconButton;
import tornezo.init.ModBlocks;
import tornezo.init.ModItems;
import tornezo.init.ModMenuTypes;
import tornezo.init.ModParticles;
import tornezo.screen.BandConverterScreen;
import tornezo.screen.BoomboxScreen;
import tornezo.screen.CassetteHolderMenu;
import tornezo.screen.CassetteHolderScreen;
import tornezo.screen.CassetteRecorderScreen;
import tornezo.screen.CellphoneScreen;
import tornezo.screen.InterdimRetranslatorScreen;
import tornezo.screen.LoudspeakerScreen;
import tornezo.screen.MicrophoneScreen;
import tornezo.screen.PhonePaperScreen;
import tornezo.screen.RadioReceiverScreen;
import tornezo.screen.RadioScreen;
import tornezo.screen.RadioStationScreen;
import tornezo.screen.RadioTransmitterScreen;
import tornezo.screen.RedstoneDynamicScreen;
import tornezo.screen.SmartRadioTowerScreen;
import tornezo.screen.TelephoneScreen;
import tornezo.screen.TransmitterPlaylistScreen;
import tornezo.screen.WalkieTalkieScreen;

@OnlyIn(Dist.CLIENT)
public class ClientSetup {

    /** Только один раз за сессию пробуем показать NativeSetupScreen. */
    private static boolean setupPromptShown = false;

    /** Клиентская инициализация: event bus, render layers, item properties. */
    public static void init() {
        // Registering the class object subscribes only its static @SubscribeEvent methods, so
        // without this call no tick, logout or screen handler below would fire.
        NeoForge.EVENT_BUS.register(ClientSetup.class);
        // Если библиотеки установлены — применяем пути NativeAudioLibs.
        tornezo.client.audio.NativeAudioLibs.applyIfInstalled();
        // The cutout layer discards fully transparent texture pixels, so these block models can
        // have see-through gaps.
        ItemBlockRenderTypes.setRenderLayer(ModBlocks.BOOMBOX.get(), RenderType.cutout());
        ItemBlockRenderTypes.setRenderLayer(ModBlocks.RADIO_RECEIVER.get(), RenderType.cutout());
        ItemBlockRenderTypes.setRenderLayer(ModBlocks.RADIO_TOWER.get(), RenderType.cutout());
        ItemBlockRenderTypes.setRenderLayer(ModBlocks.SMART_RADIO_TOWER.get(), RenderType.cutout());
        ItemBlockRenderTypes.setRenderLayer(ModBlocks.INTERDIM_RETRANSLATOR.get(), RenderType.cutout());
        ItemBlockRenderTypes.setRenderLayer(ModBlocks.BAND_CONVERTER.get(), RenderType.cutout());
        // cassette_holder — свойство "fill" по числу кассет внутри.
        ItemProperties.register(
                ModItems.CASSETTE_HOLDER.get(),
                ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "fill"),
                (stack, level, entity, seed) -> {
                    // Maps the stored cassette count to three model states: 0 gives 0.0, a partly
                    // filled holder (for example 3 when SIZE is larger) gives 0.5, and SIZE or
                    // more gives 1.0.
                    int count = tornezo.item.CassetteHolderItem.getCassetteCount(stack);
                    if (count >= CassetteHolderMenu.SIZE) return 1.0F;
                    if (count > 0) return 0.5F;
                    return 0.0F;
                }
        );
        // Свойство "scanner_angle" для сканера частот.
        ItemProperties.register(
                ModItems.FREQUENCY_SCANNER.get(),
                ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "scanner_angle"),
                new ScannerCompassPredicate()
        );
    }

    /** Регистрирует слушатели mod-bus. */
    public static void registerModBusEvents(IEventBus modBus) {
        // Each method reference's parameter type picks which mod-bus event it receives.
        modBus.addListener(ClientSetup::registerItemColors);
        modBus.addListener(ClientSetup::registerParticleProviders);
        modBus.addListener(ScannerHudOverlay::register);
        modBus.addListener(WalkieHudOverlay::register);
        modBus.addListener(ClientSetup::registerScreens);
    }

    /** Регистрация всех screen factories. */
    private static void registerScreens(net.neoforged.neoforge.client.event.RegisterMenuScreensEvent event) {
        event.register(ModMenuTypes.RADIO.get(), RadioScreen::new);
        event.register(ModMenuTypes.BOOMBOX.get(), BoomboxScreen::new);
        event.register(ModMenuTypes.CASSETTE_RECORDER.get(), CassetteRecorderScreen::new);
        event.register(ModMenuTypes.CASSETTE_HOLDER.get(), CassetteHolderScreen::new);
        event.register(ModMenuTypes.REDSTONE_DYNAMIC.get(), RedstoneDynamicScreen::new);
        event.register(ModMenuTypes.RADIO_TRANSMITTER.get(), RadioTransmitterScreen::new);
        event.register(ModMenuTypes.RADIO_RECEIVER.get(), RadioReceiverScreen::new);
        event.register(ModMenuTypes.SMART_RADIO_TOWER.get(), SmartRadioTowerScreen::new);
        event.register(ModMenuTypes.INTERDIM_RETRANSLATOR.get(), InterdimRetranslatorScreen::new);
        event.register(ModMenuTypes.BAND_CONVERTER.get(), BandConverterScreen::new);
        event.register(ModMenuTypes.TRANSMITTER_PLAYLIST.get(), TransmitterPlaylistScreen::new);
        event.register(ModMenuTypes.WALKIE_TALKIE.get(), WalkieTalkieScreen::new);
        event.register(ModMenuTypes.LOUDSPEAKER.get(), LoudspeakerScreen::new);
        event.register(ModMenuTypes.TELEPHONE.get(), TelephoneScreen::new);
        event.register(ModMenuTypes.RADIO_STATION.get(), RadioStationScreen::new);
        event.register(ModMenuTypes.CELLPHONE.get(), CellphoneScreen::new);
        event.register(ModMenuTypes.MICROPHONE.get(), MicrophoneScreen::new);
        event.register(ModMenuTypes.PHONE_PAPER.get(), PhonePaperScreen::new);
    }

    private static void registerParticleProviders(
            net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent event) {
        // The particle provider is built from the sprite set loaded for RADIO_PULSE.
        event.registerSpriteSet(ModParticles.RADIO_PULSE.get(), RadioPulseParticle.Provider::new);
    }

    private static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        // DataComponents.DYED_COLOR хранит 0xRRGGBB без альфы,
        // поэтому явно ставим alpha=0xFF.
        event.register(
                (stack, tintIndex) -> {
                    // Only tint layer 0 takes the dye, so a DYED_COLOR of 0x3366CC becomes
                    // 0xFF3366CC. Every other layer, and an undyed stack, returns opaque white,
                    // which leaves the texture unchanged.
                    if (tintIndex == 0) {
                        DyedItemColor c = stack.get(net.minecraft.core.component.DataComponents.DYED_COLOR);
                        if (c != null) return 0xFF000000 | c.rgb();
                    }
                    return 0xFFFFFFFF;
                },
                ModItems.CASSETTE_COLORED.get()
        );
    }

    /** Каждый клиентский тик — тикаем RadioAudioManager. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Runs after each client tick, so audio state advances once per tick even with no world
        // loaded.
        RadioAudioManager.tick();
    }

    /** При выходе из мира останавливаем все активные плееры. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        RadioAudioManager.stopAll();
    }

    /** Кнопка в левом верхнем углу title screen, открывает NativeSetupScreen. */
    @SubscribeEvent
    public static void onTitleButtons(ScreenEvent.Init.Post event) {
        // The matched title screen is passed to NativeSetupScreen as its parent.
        if (!(event.getScreen() instanceof net.minecraft.client.gui.screens.TitleScreen title)) return;
        // The button is placed near the top-left corner of the title screen and replaces the
        // current screen when pressed.
        LibIconButton btn = new LibIconButton(4, 4, 32,
                b -> Minecraft.getInstance().setScreen(new tornezo.client.screen.NativeSetupScreen(title)));
        event.addListener(btn);
    }

    /** Ползунок mod-volume в Options → Sound, сразу после первого entry. */
    @SubscribeEvent
    public static void onSoundOptions(ScreenEvent.Init.Post event) {
        // The title button, sound option and setup prompt handlers all receive this same event, so
        // each one returns early on any screen it does not handle.
        if (!(event.getScreen() instanceof net.minecraft.client.gui.screens.options.SoundOptionsScreen)) return;
        for (net.minecraft.client.gui.components.events.GuiEventListener child :
                event.getScreen().children()) {
            if (!(child instanceof net.minecraft.client.gui.components.OptionsList list)) continue;
            // addBig appends the slider at the end of the list.
            list.addBig(makeModVolumeOption());
            // Перемещаем наш entry чтобы он шёл сразу после первого.
            List entries = list.children();
            // The appended slider is moved from the last index to index 1, just after the first
            // entry. If the list holds only the slider, it stays where it is.
            if (entries.size() > 1) {
                Object last = entries.remove(entries.size() - 1);
                entries.add(1, last);
            }
            // Only the first OptionsList found receives the slider, so it is never added twice on
            // one screen.
            break;
        }
    }

    private static OptionInstance<Double> makeModVolumeOption() {
        // The UnitDouble range is 0 to 1 and the label shows it as a rounded percent, so 0.754
        // appears as "caption: 75%". The slider starts from ModAudioVolume.get() and each change
        // is passed to ModAudioVolume.set.
        return new OptionInstance<>(
                "options.glaidens_radio_mod.mod_volume",
                OptionInstance.noTooltip(),
                (caption, value) -> Component.literal(caption.getString() + ": "
                        + (int) Math.round(value * 100) + "%"),
                OptionInstance.UnitDouble.INSTANCE,
                (double) tornezo.client.audio.ModAudioVolume.get(),
                v -> tornezo.client.audio.ModAudioVolume.set(v.floatValue())
        );
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // The flag is set below before the prompt actually opens, so each session makes at most
        // one attempt, even if the deferred open is later skipped.
        if (setupPromptShown) return;
        Minecraft mc = Minecraft.getInstance();
        // Не показываем prompt, если игрок уже в мире.
        if (mc.level != null) return;
        // Skips the setup screen's own init, so opening it does not trigger another prompt.
        if (event.getScreen() instanceof tornezo.client.screen.NativeSetupScreen) return;
        // Если все libs уже на месте — окошка не нужно.
        if (tornezo.client.audio.NativeAudioLibs.isInstalled()
                && tornezo.client.audio.YoutubeAudioLibs.isInstalled()) {
            return;
        }
        // The flag is set only after both checks pass, so the prompt can still appear later if a
        // world was loaded or the libraries were present on an earlier screen.
        setupPromptShown = true;
        // Откладываем открытие до конца текущего init.
        mc.execute(() -> {
            // The conditions are checked again when the deferred task runs, because the player may
            // have joined a world or changed screens since the event fired. The current screen
            // becomes the prompt's parent.
            if (mc.level == null && mc.screen != null
                    && !(mc.screen instanceof tornezo.client.screen.NativeSetupScreen)) {
                mc.setScreen(new tornezo.client.screen.NativeSetupScreen(mc.screen));
            }
        });
    }
}
