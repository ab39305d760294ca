package tornezo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tornezo.block.AudioLoudnessManager;
import tornezo.block.BoomboxBlockEntity;
import tornezo.block.CassetteRecorderBlockEntity;
import tornezo.block.RadioTransmitterBlockEntity;
import tornezo.block.RedstoneDynamicBlockEntity;
import tornezo.client.ClientSetup;
import tornezo.command.RadioCommand;
import tornezo.init.ModBlockEntities;
import tornezo.init.ModBlocks;
import tornezo.init.ModCreativeTabs;
import tornezo.init.ModItems;
import tornezo.init.ModMenuTypes;
import tornezo.init.ModParticles;
import tornezo.init.ModRecipes;
import tornezo.init.ModSounds;
import tornezo.network.CellphoneFakeDialTracker;
import tornezo.network.CellphoneRingtoneManager;
import tornezo.network.CellphoneServerLogic;
import tornezo.network.RadioNetwork;
import tornezo.radio.RadioConfig;
import tornezo.radio.RadioFrequencyManager;
import tornezo.telephone.TelephoneCallManager;
import tornezo.telephone.TelephoneRegistry;
import tornezo.voice.ConverterManager;
import tornezo.voice.LoudspeakerManager;
import tornezo.voice.MicrophoneManager;
import tornezo.voice.RadioStationManager;
import tornezo.voice.RadioStationRegistry;
import tornezo.voice.RadioVoicechatPlugin;
import tornezo.voice.SubLevelVoiceBridge;
import tornezo.voice.WalkieTalkieManager;

@Mod(TorneZo.MOD_ID)
public class TorneZo {
    public static final String MOD_ID = "hollis_radio_mod";
    private static final Logger LOG = LogManager.getLogger("TorneZo");

    // Throttle per-task error logs so a persistent failure can't spam every tick.
    private static final Map<String, Long> lastGuardLog = new ConcurrentHashMap<>();
    private static void logGuard(String what, Throwable t) {
        long now = System.currentTimeMillis();
        Long last = lastGuardLog.get(what);
        // Each task name keeps its own timestamp, so the first failure always logs and repeats
        // within 10,000 ms are dropped. A task that fails at 0 s, 4 s and 11 s logs at 0 s and 11
        // s only.
        if (last == null || now - last > 10_000) {
            lastGuardLog.put(what, now);
            LOG.error("[TorneZo] {} failed — kept the server running instead of crashing the tick", what, t);
        }
    }

    /**
     * Isolates a single server task so one throwing subsystem cannot propagate out
     * of the event listener; the failure is logged (throttled) instead.
     */
    static void guard(String what, Runnable step) {
        // Catches Throwable, Errors included, so nothing thrown by a task ever leaves the tick
        // listener.
        try {
            step.run();
        } catch (Throwable t) {
            logGuard(what, t);
        }
    }

    /**
     * Overload so method references that take the server can be passed without wrapping them in a
     * lambda.
     */
    static void guard(String what, MinecraftServer server, Consumer<MinecraftServer> step) {
        try {
            step.accept(server);
        } catch (Throwable t) {
            logGuard(what, t);
        }
    }

    /**
     * Copies the /gamerule radioTowerRange value into the runtime config whenever
     * the two differ. Runs once per second from the tick handler, and when a level
     * loads, before its towers are restored or registered.
     */
    private static void syncTowerRange(MinecraftServer server) {
        int grRange = server.getGameRules().getInt(RULE_TOWER_RANGE);

        // The gamerule has priority; the config value is overwritten to match.
        if (grRange != RadioConfig.getTowerBaseRadius()) {
            // Writes only on a difference, so an unchanged rule costs one read per second.
            RadioConfig.setTowerBaseRadius(grRange);
        }
    }

    /**
     * Server gamerule controlling the radio-tower broadcast radius. Admins can change
     * it via /gamerule radioTowerRange <blocks>; the value is copied into
     * RadioConfig by syncTowerRange.
     */
    public static final GameRules.Key<GameRules.IntegerValue> RULE_TOWER_RANGE =
        GameRules.register("radioTowerRange",
            GameRules.Category.MISC,
            GameRules.IntegerValue.create(1700));

    public TorneZo(IEventBus modBus, ModContainer modContainer) {
        // The deferred registers must attach to the mod bus in the constructor, before the
        // registration events fire.
        ModBlocks.BLOCKS.register(modBus);
        ModBlocks.ITEMS.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);
        ModMenuTypes.MENUS.register(modBus);
        ModRecipes.RECIPE_SERIALIZERS.register(modBus);
        ModCreativeTabs.TABS.register(modBus);
        ModParticles.PARTICLES.register(modBus);
        ModSounds.SOUND_EVENTS.register(modBus);

        modBus.addListener(this::commonSetup);
        modBus.addListener(RadioNetwork::register);
        modBus.addListener(this::registerCapabilities);

        // Client listeners are registered only on the client dist, so a dedicated server never
        // loads client-only classes.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modBus.addListener(this::clientSetup);
            // Client-only listeners on the mod bus.
            ClientSetup.registerModBusEvents(modBus);
        }

        // One guarded handler for every per-tick server task, so a throwing
        // subsystem just logs instead of taking the server down.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post evt) -> {
            // No server means no tick work; the handler returns before touching any task.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return;
            // The modulo schedule assumes 20 ticks per second: 20 ticks is 1 s, 60 is 3 s and 130
            // is 6.5 s. On tick 0 every periodic task fires together, and both tone tasks coincide
            // every 780 ticks.
            int tick = server.getTickCount();

            // ── Every tick: must run at full rate for audio + signal ──
            guard("subLevelVoice", () -> SubLevelVoiceBridge.refresh());
            // Every task has its own guard, so one throwing task does not skip the tasks after it
            // in the same tick.
            guard("micComparators", server, MicrophoneManager::tickComparators);
            guard("loudnessComparators", server, AudioLoudnessManager::tickComparators);

            // ── Once per second ──
            if (tick % 20 == 0) {
                // A changed gamerule reaches RadioConfig up to 20 ticks later.
                guard("towerRangeSync", server, TorneZo::syncTowerRange);
                guard("boomboxReconcile", server, RadioNetwork::checkBoomboxPlayers);
                guard("receiverReconcile", server, RadioNetwork::tickRadioReceivers);
            }

            // ── Cellphone: fake dial + outbound/waiting ringtone ──
            guard("cellFakeDial", server, CellphoneFakeDialTracker::tick);
            guard("cellRingtone", server, CellphoneRingtoneManager::tick);
            // The key differs from "cellRingtone" above, so the two tasks are throttled
            // separately.
            if (tick % 130 == 0) guard("cellRingtones", server, TorneZo::tickCellphoneRingtones);
            if (tick % 60 == 0) guard("cellWaitingTones", server, TorneZo::tickCellphoneWaitingTones);
        });

        // Bind the TelephoneRegistry to the live MinecraftServer once it has started.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent evt) -> {
            // Not guarded, so a throw here propagates out of the started event.
            TelephoneRegistry.attach(evt.getServer());
        });

        // Wipe every piece of runtime state when the server stops so nothing
        // survives into the next world load.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent evt) -> {
            // These resets are not guarded, so each one runs only if every reset before it
            // returned normally.
            RadioFrequencyManager.reset();
            TelephoneRegistry.reset();
            TelephoneCallManager.reset();
            RadioStationManager.reset();
            RadioStationRegistry.reset();
            LoudspeakerManager.reset();
            MicrophoneManager.reset();
            ConverterManager.reset();
            SubLevelVoiceBridge.reset();
            // Cellphone ringtone/fake-dial scheduler state.
            CellphoneFakeDialTracker.reset();
            CellphoneRingtoneManager.reset();
            // Voice sessions hold channels of the stopped voice server; failures are ignored.
            try { RadioVoicechatPlugin.reset(); } catch (Throwable ignored) {}
        });

        // Restore saved towers when a server level loads.
        NeoForge.EVENT_BUS.addListener((LevelEvent.Load evt) -> {
            // Only server levels restore towers; client-side level loads are ignored.
            if (evt.getLevel() instanceof ServerLevel sl) {
                guard("towerRangeSync", sl.getServer(), TorneZo::syncTowerRange);
                guard("restoreTowers", () -> RadioFrequencyManager.restoreTowersFor(sl));
            }
        });

        // ── Sync radio state to players who start tracking another player ──
        NeoForge.EVENT_BUS.addListener((PlayerEvent.StartTracking evt) -> {
            // Both the tracked entity and the tracker must be server players; tracking of any
            // other entity is ignored.
            if (!(evt.getTarget() instanceof ServerPlayer target)) return;
            if (!(evt.getEntity() instanceof ServerPlayer tracker)) return;
            guard("startTracking", () -> RadioNetwork.onStartTracking(tracker, target));
        });

        // Drop the logging-out player's walkie/station entries so we don't keep
        // broadcasting to a UUID that's no longer online, and hang up any active
        // cellphone call.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent evt) -> {
            if (!(evt.getEntity() instanceof ServerPlayer sp)) return;
            guard("playerLogout", () -> {
                WalkieTalkieManager.clearForUuid(sp.getUUID());
                RadioStationManager.clearForUuid(sp.getUUID());
                // Drop this uuid's voice-chat listener record; failures are ignored.
                try { RadioVoicechatPlugin.onListenerDisconnect(sp.getUUID()); }
                catch (Throwable ignored) {}
                // Hang up an active cellphone call.
                if (TelephoneCallManager.getCellState(sp.getUUID()) != TelephoneCallManager.STATE_IDLE) {
                    CellphoneServerLogic.hangup(sp);
                }
            });
        });

        // Drop a player's radio tracking bookkeeping on respawn/dimension-change
        // so no stale entry from their prior state remains.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent evt) -> {
            if (!(evt.getEntity() instanceof ServerPlayer sp)) return;
            guard("playerRespawn", () -> {
                RadioNetwork.forgetPlayer(sp.getUUID());
                // Runs after forgetPlayer in the same guard, so if forgetPlayer throws, no item is
                // given for that respawn.
                giveEasterEggPocket(sp);
            });
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent evt) -> {
            if (!(evt.getEntity() instanceof ServerPlayer sp)) return;
            guard("playerChangedDim", () -> RadioNetwork.forgetPlayer(sp.getUUID()));
        });

        // Action-bar announcement to everyone when a specific player joins.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent evt) -> {
            // Short-circuits in order: server player, exact case-sensitive profile name, then a
            // non-null server, which the lambda relies on.
            if (!(evt.getEntity() instanceof ServerPlayer joined)
                    || !"Hollis_".equals(joined.getGameProfile().getName())
                    || joined.getServer() == null) {
                return;
            }
            guard("hollisJoin", () -> {
                for (ServerPlayer p : joined.getServer().getPlayerList().getPlayers()) {
                    // The true flag shows the message in the action bar rather than in chat.
                    p.displayClientMessage(Component.translatable(
                        "message.hollis_radio_mod.hollis_joined"), true);
                }
            });
        });

        // Register the mod's commands.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent evt) ->
            RadioCommand.register(evt.getDispatcher()));
    }

    /** Easter egg: gives one specific player (matched by name) a pocket on respawn. */
    private static void giveEasterEggPocket(ServerPlayer sp) {
        // Exact, case-sensitive profile-name match; any other player gets nothing.
        if (!"Mireth_".equals(sp.getGameProfile().getName())) return;
        ItemStack stack = new ItemStack(ModItems.POCKET.get());
        // The stack holds one item, so add either takes it or returns false and it is dropped at
        // the player.
        if (!sp.getInventory().add(stack)) {
            // Inventory full — drop it rather than silently losing the grant.
            sp.drop(stack, false);
        }
    }

    /**
     * Cellphone outbound ringtone: every ringing cellphone side gets the
     * procedural ring played, unless the player has a custom ring set.
     */
    private static void tickCellphoneRingtones(MinecraftServer server) {
        for (TelephoneCallManager.CallSide side : TelephoneCallManager.snapshot()) {
            // Only ringing cellphone sides ring; landline sides and other states are skipped.
            if (!side.ownIsCell || side.state != TelephoneCallManager.STATE_RINGING) continue;
            // Null when that UUID is not online, which skips the side.
            ServerPlayer p = server.getPlayerList().getPlayer(side.ownUuid);
            // Procedural ring only if no custom ring is set.
            if (p != null && !CellphoneRingtoneManager.hasCustomRing(p.getUUID())) {
                CellphoneServerLogic.playRingAt(p);
            }
        }
    }

    /**
     * Cellphone waiting tone: every dialing cellphone side gets the procedural
     * waiting sound played, unless the player has a custom one set. Fires every 3s.
     */
    private static void tickCellphoneWaitingTones(MinecraftServer server) {
        for (TelephoneCallManager.CallSide side : TelephoneCallManager.snapshot()) {
            // Same filter as the ringtone pass, but for dialing sides.
            if (!side.ownIsCell || side.state != TelephoneCallManager.STATE_DIALING) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(side.ownUuid);
            // Procedural fallback only if no custom waiting sound is set.
            if (p != null && !CellphoneRingtoneManager.hasCustomWaiting(p.getUUID())) {
                CellphoneServerLogic.playWaitingAt(p);
            }
        }
    }

    private void commonSetup(FMLCommonSetupEvent e) {}

    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The casts rely on each registered type producing that block entity class; side is
        // ignored, so every face exposes the same inventory.
        event.registerBlockEntity(
            Capabilities.ItemHandler.BLOCK,
            ModBlockEntities.BOOMBOX.get(),
            (be, side) -> ((BoomboxBlockEntity) be).getInventory()
        );
        event.registerBlockEntity(
            Capabilities.ItemHandler.BLOCK,
            ModBlockEntities.CASSETTE_RECORDER.get(),
            (be, side) -> ((CassetteRecorderBlockEntity) be).getInventory()
        );
        event.registerBlockEntity(
            Capabilities.ItemHandler.BLOCK,
            ModBlockEntities.RADIO_TRANSMITTER.get(),
            (be, side) -> ((RadioTransmitterBlockEntity) be).getInventory()
        );
        // Expose the block's inventory so hoppers/pipes can access it.
        event.registerBlockEntity(
            Capabilities.ItemHandler.BLOCK,
            ModBlockEntities.REDSTONE_DYNAMIC.get(),
            (be, side) -> ((RedstoneDynamicBlockEntity) be).getInventory()
        );
    }

    private void clientSetup(FMLClientSetupEvent e) {
        // enqueueWork defers ClientSetup.init to the main thread instead of running it during
        // parallel setup dispatch.
        e.enqueueWork(ClientSetup::init);
    }
}
