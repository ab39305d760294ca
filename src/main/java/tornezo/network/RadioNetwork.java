/*
 * Defines every custom network payload of a radio and audio mod for NeoForge, registers each one,
 * and runs the server-side sync that keeps client audio in step with server state.
 * Client-to-server payloads check that the sender is close enough and that the target block has
 * the right type. They then update a block entity or the data on a held item, and answer with
 * server-to-client payloads whose handlers drive RadioAudioManager on each client. The tick
 * methods tickRadioReceivers and checkBoomboxPlayers work out which transmitter each receiver,
 * loudspeaker, station and carried radio hears, and compare that with the last state they sent.
 * Per-source known-player sets, combined with reconcileBroadcast or reconcileNearHolder, make sure
 * a play packet goes to each listener once and again only when the track changes. register must
 * run during the payload registration event before any of these payloads is sent.
 */
package tornezo.network;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import tornezo.block.BoomboxBlock;
import tornezo.block.CassetteRecorderBlock;
import tornezo.block.RadioBlock;
import tornezo.block.RedstoneDynamicBlock;
import java.util.HashSet;
import java.util.function.Consumer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import tornezo.audio.RadioAudioManager;
import tornezo.block.RadioBlockEntity;
import tornezo.radio.RadioFrequencyManager;
import tornezo.voice.ConverterManager;
import tornezo.voice.LoudspeakerManager;
import tornezo.voice.RadioStationRegistry;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import tornezo.block.BoomboxBlockEntity;
import tornezo.block.CassetteRecorderBlockEntity;
import tornezo.item.BoomboxItem;
import tornezo.item.CassetteItem;
import tornezo.item.PhoneNumberPaperItem;
import tornezo.util.ItemNbt;
import java.nio.file.Path;
import net.minecraft.world.level.storage.LevelResource;
import tornezo.audio.AudioFileStorage;
import net.minecraft.advancements.AdvancementHolder;
import tornezo.block.RadioReceiverBlock;
import tornezo.block.RadioTransmitterBlock;
import tornezo.block.RadioTransmitterBlockEntity;
import tornezo.block.RedstoneDynamicBlockEntity;
import tornezo.block.SmartRadioTowerBlock;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import tornezo.block.RadioReceiverBlockEntity;
import tornezo.block.SmartRadioTowerBlockEntity;
import tornezo.screen.RadioTransmitterMenu;
import tornezo.screen.TransmitterPlaylistMenu;
import tornezo.block.AudioLoudnessManager;
import tornezo.block.BandConverterBlock;
import tornezo.block.AdvancedRadioTransmitterBlockEntity;
import tornezo.block.BandConverterBlockEntity;
import tornezo.block.InterdimRetranslatorBlock;
import tornezo.block.InterdimRetranslatorBlockEntity;
import tornezo.block.MicrophoneBlockEntity;
import net.minecraft.client.Minecraft;
import tornezo.init.ModBlocks;
import tornezo.item.RadioReceiverItem;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import tornezo.client.ScannerHudOverlay;
import tornezo.init.ModParticles;
import tornezo.init.ModSounds;
import net.minecraft.server.MinecraftServer;
import tornezo.init.ModItems;
import java.util.Iterator;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.phys.Vec3;
import org.apache.logging.log4j.LogManager;
import tornezo.block.LoudspeakerBlockEntity;
import tornezo.item.WalkieTalkieItem;
import tornezo.voice.WalkieTalkieManager;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import tornezo.block.RadioStationBlockEntity;
import tornezo.block.TelephoneBlock;
import tornezo.block.TelephoneBlockEntity;
import tornezo.item.CellphoneItem;
import tornezo.telephone.TelephoneCallManager;
import tornezo.telephone.TelephoneRegistry;
import tornezo.voice.RadioStationManager;

/**
 * Every member is static, so no instance is ever made. The boombox collections below are shared
 * between the packet handlers, the tick methods, onStartTracking and forgetPlayer.
 */
public class RadioNetwork {

    /**
     * Passed to event.registrar, which NeoForge compares with the value on the other side of the
     * connection. It should change whenever the field order or type in any encode/decode pair
     * below changes.
     */
    private static final String VERSION = "5";

    /**
     * Holds the entity ids of players whose carried boombox was started through
     * C2SBoomboxItemPlay. checkBoomboxPlayers walks this set each time it runs and removes ids
     * through its iterator, which a concurrent key set allows while other code adds ids.
     */
    public static final Set<Integer> BOOMBOX_ENTITY_PLAYERS = ConcurrentHashMap.newKeySet();

    /**
     * Maps a holder's entity id to the UUIDs of listeners that have already received that holder's
     * boombox play packet. reconcileNearHolder sends only to UUIDs not yet in the set.
     * forgetPlayer removes a UUID from every value. checkBoomboxPlayers drops the whole entry once
     * the holder is gone or has stopped playing.
     */
    private static final Map<Integer, Set<UUID>> BOOMBOX_KNOWN = new ConcurrentHashMap<>();

    /**
     * Binds each payload's TYPE id to its STREAM_CODEC and handler. playToServer marks payloads a
     * client may send, and playToClient marks payloads the server may send. Any new payload class
     * needs its own line here, or sending it fails because no codec is known for its id.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every registration below goes through this one versioned registrar, so all of these
        // payloads share the single VERSION string.
        PayloadRegistrar registrar = event.registrar(VERSION);

        // Each lambda only forwards to the payload's static handle method. The decoded message and
        // the context arrive on the network thread, and handle moves the real work onto the main
        // thread.
        registrar.playToServer(C2SRadioPlay.TYPE, C2SRadioPlay.STREAM_CODEC,
                (msg, ctx) -> C2SRadioPlay.handle(msg, ctx));
        // Client-bound payloads are registered on both sides as well. The server needs the codec
        // to encode them, and the handler lambda runs only on the receiving client.
        registrar.playToClient(S2CRadioPlay.TYPE, S2CRadioPlay.STREAM_CODEC,
                (msg, ctx) -> S2CRadioPlay.handle(msg, ctx));
        registrar.playToClient(S2CPhoneRingtoneBlock.TYPE, S2CPhoneRingtoneBlock.STREAM_CODEC,
                (msg, ctx) -> S2CPhoneRingtoneBlock.handle(msg, ctx));
        registrar.playToClient(S2CPhoneRingtoneEntity.TYPE, S2CPhoneRingtoneEntity.STREAM_CODEC,
                (msg, ctx) -> S2CPhoneRingtoneEntity.handle(msg, ctx));
        registrar.playToServer(C2SRadioSeek.TYPE, C2SRadioSeek.STREAM_CODEC,
                (msg, ctx) -> C2SRadioSeek.handle(msg, ctx));
        registrar.playToClient(S2CRadioSeek.TYPE, S2CRadioSeek.STREAM_CODEC,
                (msg, ctx) -> S2CRadioSeek.handle(msg, ctx));
        registrar.playToServer(C2SRadioVolume.TYPE, C2SRadioVolume.STREAM_CODEC,
                (msg, ctx) -> C2SRadioVolume.handle(msg, ctx));
        registrar.playToClient(S2CRadioVolume.TYPE, S2CRadioVolume.STREAM_CODEC,
                (msg, ctx) -> S2CRadioVolume.handle(msg, ctx));
        registrar.playToClient(S2CRadioPause.TYPE, S2CRadioPause.STREAM_CODEC,
                (msg, ctx) -> S2CRadioPause.handle(msg, ctx));

        // The cassette recorder has a single client-to-server payload and no reply; the recorder's
        // block entity holds the changed stack.
        registrar.playToServer(C2SCassetteRecord.TYPE, C2SCassetteRecord.STREAM_CODEC,
                (msg, ctx) -> C2SCassetteRecord.handle(msg, ctx));

        // Boombox payloads come in block variants, which carry a BlockPos and are checked with
        // validateBoombox, and item variants, which carry a hand ordinal and act on the sender's
        // held stack.
        registrar.playToServer(C2SBoomboxBlockPlay.TYPE, C2SBoomboxBlockPlay.STREAM_CODEC,
                (msg, ctx) -> C2SBoomboxBlockPlay.handle(msg, ctx));
        registrar.playToServer(C2SBoomboxBlockVolume.TYPE, C2SBoomboxBlockVolume.STREAM_CODEC,
                (msg, ctx) -> C2SBoomboxBlockVolume.handle(msg, ctx));
        registrar.playToServer(C2SBoomboxBlockSeek.TYPE, C2SBoomboxBlockSeek.STREAM_CODEC,
                (msg, ctx) -> C2SBoomboxBlockSeek.handle(msg, ctx));
        registrar.playToServer(C2SBoomboxItemVolume.TYPE, C2SBoomboxItemVolume.STREAM_CODEC,
                (msg, ctx) -> C2SBoomboxItemVolume.handle(msg, ctx));
        registrar.playToServer(C2SBoomboxItemPlay.TYPE, C2SBoomboxItemPlay.STREAM_CODEC,
                (msg, ctx) -> C2SBoomboxItemPlay.handle(msg, ctx));
        registrar.playToClient(S2CBoomboxEntityPlay.TYPE, S2CBoomboxEntityPlay.STREAM_CODEC,
                (msg, ctx) -> S2CBoomboxEntityPlay.handle(msg, ctx));
        registrar.playToClient(S2CBoomboxEntityVolume.TYPE, S2CBoomboxEntityVolume.STREAM_CODEC,
                (msg, ctx) -> S2CBoomboxEntityVolume.handle(msg, ctx));
        registrar.playToClient(S2CBoomboxEntityPause.TYPE, S2CBoomboxEntityPause.STREAM_CODEC,
                (msg, ctx) -> S2CBoomboxEntityPause.handle(msg, ctx));
        registrar.playToServer(C2SBoomboxItemSeek.TYPE, C2SBoomboxItemSeek.STREAM_CODEC,
                (msg, ctx) -> C2SBoomboxItemSeek.handle(msg, ctx));
        registrar.playToClient(S2CBoomboxEntitySeek.TYPE, S2CBoomboxEntitySeek.STREAM_CODEC,
                (msg, ctx) -> S2CBoomboxEntitySeek.handle(msg, ctx));
        registrar.playToServer(C2SBoomboxRepeat.TYPE, C2SBoomboxRepeat.STREAM_CODEC,
                (msg, ctx) -> C2SBoomboxRepeat.handle(msg, ctx));
        registrar.playToClient(S2CBoomboxRepeat.TYPE, S2CBoomboxRepeat.STREAM_CODEC,
                (msg, ctx) -> S2CBoomboxRepeat.handle(msg, ctx));
        // Audio uploads travel client to server in chunks. C2SAudioFileRequest and
        // S2CAudioFileResponse move stored files back to a client, and S2CUploadResult ends an
        // upload.
        registrar.playToServer(C2SAudioUpload.TYPE, C2SAudioUpload.STREAM_CODEC,
                (msg, ctx) -> C2SAudioUpload.handle(msg, ctx));
        registrar.playToServer(C2SAudioFileRequest.TYPE, C2SAudioFileRequest.STREAM_CODEC,
                (msg, ctx) -> C2SAudioFileRequest.handle(msg, ctx));
        registrar.playToClient(S2CAudioFileResponse.TYPE, S2CAudioFileResponse.STREAM_CODEC,
                (msg, ctx) -> S2CAudioFileResponse.handle(msg, ctx));
        registrar.playToClient(S2CUploadResult.TYPE, S2CUploadResult.STREAM_CODEC,
                (msg, ctx) -> S2CUploadResult.handle(msg, ctx));

        registrar.playToServer(C2SRickrolled.TYPE, C2SRickrolled.STREAM_CODEC,
                (msg, ctx) -> C2SRickrolled.handle(msg, ctx));
        registrar.playToServer(C2SPhonePaperEdit.TYPE, C2SPhonePaperEdit.STREAM_CODEC,
                (msg, ctx) -> C2SPhonePaperEdit.handle(msg, ctx));

        // Redstone dynamic block payloads. Volume changes reuse S2CRadioVolume, so clients handle
        // them keyed by position, just like radio blocks.
        registrar.playToServer(C2SDynamicMode.TYPE, C2SDynamicMode.STREAM_CODEC,
                (msg, ctx) -> C2SDynamicMode.handle(msg, ctx));
        registrar.playToServer(C2SDynamicVolume.TYPE, C2SDynamicVolume.STREAM_CODEC,
                (msg, ctx) -> C2SDynamicVolume.handle(msg, ctx));
        registrar.playToServer(C2STrackEndReport.TYPE, C2STrackEndReport.STREAM_CODEC,
                (msg, ctx) -> C2STrackEndReport.handle(msg, ctx));
        registrar.playToClient(S2CDynamicInit.TYPE, S2CDynamicInit.STREAM_CODEC,
                (msg, ctx) -> S2CDynamicInit.handle(msg, ctx));

        // Transmitter, receiver, tower, converter and microphone configuration payloads. Most of
        // them change a block entity and send no reply from this class.
        registrar.playToServer(C2STransmitterPlay.TYPE, C2STransmitterPlay.STREAM_CODEC,
                (msg, ctx) -> C2STransmitterPlay.handle(msg, ctx));
        registrar.playToServer(C2STransmitterFreq.TYPE, C2STransmitterFreq.STREAM_CODEC,
                (msg, ctx) -> C2STransmitterFreq.handle(msg, ctx));
        registrar.playToServer(C2STransmitterVolume.TYPE, C2STransmitterVolume.STREAM_CODEC,
                (msg, ctx) -> C2STransmitterVolume.handle(msg, ctx));
        registrar.playToServer(C2STransmitterRepeat.TYPE, C2STransmitterRepeat.STREAM_CODEC,
                (msg, ctx) -> C2STransmitterRepeat.handle(msg, ctx));
        registrar.playToServer(C2STransmitterSilence.TYPE, C2STransmitterSilence.STREAM_CODEC,
                (msg, ctx) -> C2STransmitterSilence.handle(msg, ctx));
        registrar.playToServer(C2STransmitterSkip.TYPE, C2STransmitterSkip.STREAM_CODEC,
                (msg, ctx) -> C2STransmitterSkip.handle(msg, ctx));
        registrar.playToServer(C2SOpenPlaylist.TYPE, C2SOpenPlaylist.STREAM_CODEC,
                (msg, ctx) -> C2SOpenPlaylist.handle(msg, ctx));
        registrar.playToServer(C2SOpenTransmitter.TYPE, C2SOpenTransmitter.STREAM_CODEC,
                (msg, ctx) -> C2SOpenTransmitter.handle(msg, ctx));
        registrar.playToServer(C2STransmitterTrackEnd.TYPE, C2STransmitterTrackEnd.STREAM_CODEC,
                (msg, ctx) -> C2STransmitterTrackEnd.handle(msg, ctx));
        registrar.playToServer(C2SReceiverFreq.TYPE, C2SReceiverFreq.STREAM_CODEC,
                (msg, ctx) -> C2SReceiverFreq.handle(msg, ctx));
        registrar.playToServer(C2SReceiverVolume.TYPE, C2SReceiverVolume.STREAM_CODEC,
                (msg, ctx) -> C2SReceiverVolume.handle(msg, ctx));
        registrar.playToServer(C2STowerFreq.TYPE, C2STowerFreq.STREAM_CODEC,
                (msg, ctx) -> C2STowerFreq.handle(msg, ctx));
        registrar.playToServer(C2STowerRange.TYPE, C2STowerRange.STREAM_CODEC,
                (msg, ctx) -> C2STowerRange.handle(msg, ctx));
        registrar.playToServer(C2STowerConfig.TYPE, C2STowerConfig.STREAM_CODEC,
                (msg, ctx) -> C2STowerConfig.handle(msg, ctx));
        registrar.playToServer(C2SRetranslatorConfig.TYPE, C2SRetranslatorConfig.STREAM_CODEC,
                (msg, ctx) -> C2SRetranslatorConfig.handle(msg, ctx));
        registrar.playToServer(C2SBandConverterConfig.TYPE, C2SBandConverterConfig.STREAM_CODEC,
                (msg, ctx) -> C2SBandConverterConfig.handle(msg, ctx));
        registrar.playToServer(C2SMicRadius.TYPE, C2SMicRadius.STREAM_CODEC,
                (msg, ctx) -> C2SMicRadius.handle(msg, ctx));
        registrar.playToServer(C2SAudioLoudness.TYPE, C2SAudioLoudness.STREAM_CODEC,
                (msg, ctx) -> C2SAudioLoudness.handle(msg, ctx));
        // Signal payloads are mostly sent from tickRadioReceivers when a receiver gains, changes
        // or loses a transmitter.
        registrar.playToClient(S2CRadioSignal.TYPE, S2CRadioSignal.STREAM_CODEC,
                (msg, ctx) -> S2CRadioSignal.handle(msg, ctx));
        registrar.playToClient(S2CRadioSignalStop.TYPE, S2CRadioSignalStop.STREAM_CODEC,
                (msg, ctx) -> S2CRadioSignalStop.handle(msg, ctx));
        registrar.playToClient(S2CPlayerRadioSignal.TYPE, S2CPlayerRadioSignal.STREAM_CODEC,
                (msg, ctx) -> S2CPlayerRadioSignal.handle(msg, ctx));
        registrar.playToClient(S2CPlayerRadioSignalStop.TYPE, S2CPlayerRadioSignalStop.STREAM_CODEC,
                (msg, ctx) -> S2CPlayerRadioSignalStop.handle(msg, ctx));
        registrar.playToServer(C2SPlayerReceiverFreq.TYPE, C2SPlayerReceiverFreq.STREAM_CODEC,
                (msg, ctx) -> C2SPlayerReceiverFreq.handle(msg, ctx));
        registrar.playToServer(C2SPlayerReceiverVolume.TYPE, C2SPlayerReceiverVolume.STREAM_CODEC,
                (msg, ctx) -> C2SPlayerReceiverVolume.handle(msg, ctx));
        registrar.playToServer(C2SPlayerReceiverToggle.TYPE, C2SPlayerReceiverToggle.STREAM_CODEC,
                (msg, ctx) -> C2SPlayerReceiverToggle.handle(msg, ctx));
        registrar.playToClient(S2CTransmitterSync.TYPE, S2CTransmitterSync.STREAM_CODEC,
                (msg, ctx) -> S2CTransmitterSync.handle(msg, ctx));
        registrar.playToServer(C2STransmitterSeek.TYPE, C2STransmitterSeek.STREAM_CODEC,
                (msg, ctx) -> C2STransmitterSeek.handle(msg, ctx));
        registrar.playToServer(C2SReceiverToggle.TYPE, C2SReceiverToggle.STREAM_CODEC,
                (msg, ctx) -> C2SReceiverToggle.handle(msg, ctx));
        registrar.playToClient(S2CReceiverNoise.TYPE, S2CReceiverNoise.STREAM_CODEC,
                (msg, ctx) -> S2CReceiverNoise.handle(msg, ctx));
        registrar.playToClient(S2CPlayerReceiverNoise.TYPE, S2CPlayerReceiverNoise.STREAM_CODEC,
                (msg, ctx) -> S2CPlayerReceiverNoise.handle(msg, ctx));
        registrar.playToClient(S2CTuneBurst.TYPE, S2CTuneBurst.STREAM_CODEC,
                (msg, ctx) -> S2CTuneBurst.handle(msg, ctx));
        registrar.playToClient(S2CScannerData.TYPE, S2CScannerData.STREAM_CODEC,
                (msg, ctx) -> S2CScannerData.handle(msg, ctx));
        registrar.playToClient(S2CCommandPlayBlock.TYPE, S2CCommandPlayBlock.STREAM_CODEC,
                (msg, ctx) -> S2CCommandPlayBlock.handle(msg, ctx));
        registrar.playToClient(S2CCommandPlayGlobal.TYPE, S2CCommandPlayGlobal.STREAM_CODEC,
                (msg, ctx) -> S2CCommandPlayGlobal.handle(msg, ctx));
        registrar.playToClient(S2CCommandStopAll.TYPE, S2CCommandStopAll.STREAM_CODEC,
                (msg, ctx) -> S2CCommandStopAll.handle(msg, ctx));
        registrar.playToClient(S2CPlayerRadioQuality.TYPE, S2CPlayerRadioQuality.STREAM_CODEC,
                (msg, ctx) -> S2CPlayerRadioQuality.handle(msg, ctx));
        registrar.playToServer(C2SStationName.TYPE, C2SStationName.STREAM_CODEC,
                (msg, ctx) -> C2SStationName.handle(msg, ctx));
        registrar.playToClient(S2CRadioConnectedPulse.TYPE, S2CRadioConnectedPulse.STREAM_CODEC,
                (msg, ctx) -> S2CRadioConnectedPulse.handle(msg, ctx));
        registrar.playToClient(S2CRadioInfo.TYPE, S2CRadioInfo.STREAM_CODEC,
                (msg, ctx) -> S2CRadioInfo.handle(msg, ctx));
        registrar.playToClient(S2CPlayerRadioInfo.TYPE, S2CPlayerRadioInfo.STREAM_CODEC,
                (msg, ctx) -> S2CPlayerRadioInfo.handle(msg, ctx));
        registrar.playToClient(S2CMovingRadioPlay.TYPE, S2CMovingRadioPlay.STREAM_CODEC,
                (msg, ctx) -> S2CMovingRadioPlay.handle(msg, ctx));
        registrar.playToClient(S2CMovingRadioPos.TYPE, S2CMovingRadioPos.STREAM_CODEC,
                (msg, ctx) -> S2CMovingRadioPos.handle(msg, ctx));
        registrar.playToClient(S2CMovingRadioStop.TYPE, S2CMovingRadioStop.STREAM_CODEC,
                (msg, ctx) -> S2CMovingRadioStop.handle(msg, ctx));
        registrar.playToClient(S2CMovingReceiverNoise.TYPE, S2CMovingReceiverNoise.STREAM_CODEC,
                (msg, ctx) -> S2CMovingReceiverNoise.handle(msg, ctx));
        // Walkie-talkie, loudspeaker, telephone, radio station and cellphone payloads. Several of
        // these check reach with their own inline distance test instead of a validate method.
        registrar.playToServer(C2SWalkiePtt.TYPE, C2SWalkiePtt.STREAM_CODEC,
                (msg, ctx) -> C2SWalkiePtt.handle(msg, ctx));
        registrar.playToServer(C2SWalkieSetFreq.TYPE, C2SWalkieSetFreq.STREAM_CODEC,
                (msg, ctx) -> C2SWalkieSetFreq.handle(msg, ctx));
        registrar.playToServer(C2SLoudspeakerSet.TYPE, C2SLoudspeakerSet.STREAM_CODEC,
                (msg, ctx) -> C2SLoudspeakerSet.handle(msg, ctx));
        registrar.playToServer(C2STelephoneDial.TYPE, C2STelephoneDial.STREAM_CODEC,
                (msg, ctx) -> C2STelephoneDial.handle(msg, ctx));
        registrar.playToServer(C2STelephoneSetNumber.TYPE, C2STelephoneSetNumber.STREAM_CODEC,
                (msg, ctx) -> C2STelephoneSetNumber.handle(msg, ctx));
        registrar.playToServer(C2SRadioStationSetFreq.TYPE, C2SRadioStationSetFreq.STREAM_CODEC,
                (msg, ctx) -> C2SRadioStationSetFreq.handle(msg, ctx));
        registrar.playToServer(C2SRadioStationSetMode.TYPE, C2SRadioStationSetMode.STREAM_CODEC,
                (msg, ctx) -> C2SRadioStationSetMode.handle(msg, ctx));
        registrar.playToServer(C2SRadioStationPtt.TYPE, C2SRadioStationPtt.STREAM_CODEC,
                (msg, ctx) -> C2SRadioStationPtt.handle(msg, ctx));
        registrar.playToServer(C2SCellphoneDial.TYPE, C2SCellphoneDial.STREAM_CODEC,
                (msg, ctx) -> C2SCellphoneDial.handle(msg, ctx));
        registrar.playToServer(C2SCellphoneSetNumber.TYPE, C2SCellphoneSetNumber.STREAM_CODEC,
                (msg, ctx) -> C2SCellphoneSetNumber.handle(msg, ctx));
    }

    /**
     * True only when a player is present within 8 blocks of pos's centre, the reach the menus'
     * stillValid allows. It is checked before the block is read, so a far position loads no chunk,
     * and a missing player returns false instead of throwing.
     */
    private static boolean inReach(ServerPlayer player, BlockPos pos) {
        // Compares squared distances, so no square root is taken. A player 7 blocks east of and 4
        // blocks above the block centre gives 49 + 16 = 65, which is more than 64, so the check
        // fails.
        return player != null && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    /**
     * True only when the player is in reach and the block at pos on that player's server level is a
     * RadioBlock or a subclass of it.
     */
    private static boolean validateRadio(ServerPlayer player, BlockPos pos) {
        return inReach(player, pos) && player.serverLevel().getBlockState(pos).getBlock() instanceof RadioBlock;
    }

    /**
     * Same shape as validateRadio, for the cassette recorder block. Only the block class is
     * checked here; callers test the block entity type again before they use it.
     */
    private static boolean validateRecorder(ServerPlayer player, BlockPos pos) {
        return inReach(player, pos) && player.serverLevel().getBlockState(pos).getBlock() instanceof CassetteRecorderBlock;
    }

    /**
     * Accepts BoomboxBlock and its subclasses at pos when the player is within 8 blocks. Both the
     * block-mode repeat handler and the block play, volume and seek handlers use it.
     */
    private static boolean validateBoombox(ServerPlayer player, BlockPos pos) {
        return inReach(player, pos) && player.serverLevel().getBlockState(pos).getBlock() instanceof BoomboxBlock;
    }

    /**
     * Accepts a RedstoneDynamicBlock within reach. C2STrackEndReport does not use it, because that
     * report may come from a listener that is farther away.
     */
    private static boolean validateDynamic(ServerPlayer player, BlockPos pos) {
        return inReach(player, pos) && player.serverLevel().getBlockState(pos).getBlock() instanceof RedstoneDynamicBlock;
    }

	// ---- Broadcast helpers ----

	private static void broadcast(ServerLevel level, BlockPos pos, CustomPacketPayload msg) {
		// Reaches players whose clients track the chunk that holds pos, so the audience follows
		// view distance rather than a fixed block radius. A player outside that area misses the
		// update and keeps whatever state it had before.
		PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(pos), msg);
	}

	/**
	 * Send {@code msg} to every player in the holder's level within 64 blocks.
	 */
	private static void broadcastNearHolder(ServerPlayer holder, CustomPacketPayload msg) {
		// 4096 is 64 squared, so this is a 64-block sphere around the holder. The holder is always
		// at distance 0 and receives the message too.
		double rangeSq = 4096.0;
		ServerLevel level = holder.serverLevel();
		// level.players() lists only players in the holder's dimension, so players elsewhere are
		// never reached, however close their coordinates are.
		for (ServerPlayer sp : level.players()) {
			if (sp.distanceToSqr(holder) <= rangeSq)
				PacketDistributor.sendToPlayer(sp, msg);
		}
	}

	/**
	 * Calls {@code sendToNew} for each player that has come within range of {@code pos}
	 * and is not yet in {@code known}; afterwards {@code known} holds exactly the players
	 * in range. With {@code reset}, {@code known} is cleared first so every player in
	 * range is sent again.
	 */
	private static void reconcileBroadcast(ServerLevel level, BlockPos pos, double rangeSq, Set<UUID> known,
	                                       boolean reset, Consumer<ServerPlayer> sendToNew) {
		// Clearing first makes every player in range look new. That is how a changed track or
		// start time gets resent to listeners who already had the old one.
		if (reset) known.clear();
		// Collects this tick's in-range UUIDs so that the set can be trimmed to them afterwards.
		Set<UUID> inRange = new HashSet<>();
		for (ServerPlayer sp : level.players()) {
			// Measured from the block's corner coordinates with a strict less-than test, so a
			// player exactly at the range limit counts as out of range.
			if (sp.distanceToSqr(pos.getX(), pos.getY(), pos.getZ()) >= rangeSq)
				continue;
			UUID id = sp.getUUID();
			inRange.add(id);
			// Set.add returns true only for a UUID that was not there before. This makes sendToNew
			// run once per player until that player leaves range and is removed.
			if (known.add(id))
				sendToNew.accept(sp);
		}
		// Drops players who left range or the level, so they count as new again when they return.
		// Example: known {A,B} and in range {B,C} means C is sent the packet and known becomes
		// {B,C}.
		known.retainAll(inRange);
	}

	/**
	 * Looks for a converter on {@code vhfFreq} whose VHF coverage reaches {@code pos} and
	 * returns the transmitter covering that converter's FM frequency, if it has a URL.
	 */
	private static RadioFrequencyManager.TransmitterInfo findConverterTransmitter(
			RadioFrequencyManager mgr, ServerLevel level, BlockPos pos, float vhfFreq) {
		// The dimension id as text, for example minecraft:overworld, because ConverterManager keys
		// its entries by that string.
		String dim = level.dimension().location().toString();
		// Converters are tried in the order matchingVhf returns them, and the first one that both
		// reaches pos and has a transmitter with a URL decides the result.
		for (ConverterManager.Entry conv : ConverterManager.matchingVhf(dim, vhfFreq)) {
			// A negative coverage result from the converter's position, radius and VHF frequency
			// is taken as not reaching pos, so that converter is skipped.
			if (mgr.bfsCoverageFrom(level.dimension(), pos, conv.pos, conv.radius,
					RadioFrequencyManager.Band.VHF, conv.vhfFreq) < 0)
				continue;
			// The converter relays FM, so the transmitter is looked up by the coverage at the
			// converter's own position on its FM frequency, not at pos.
			RadioFrequencyManager.TransmitterInfo tx =
					mgr.coverage(conv.pos, level, conv.fmFreq).transmitter;
			// A covering transmitter with an empty URL does not end the search; the loop moves on
			// to the next converter.
			if (tx != null && !tx.url.isEmpty()) return tx;
		}
		// Callers treat null as no signal, and the loudspeaker and station branches then stop what
		// they were playing.
		return null;
	}

	/**
	 * Same as {@link #reconcileBroadcast}, but for players within 64 blocks of
	 * {@code holder}.
	 */
	private static void reconcileNearHolder(ServerPlayer holder, Set<UUID> known, boolean reset,
	                                        Consumer<ServerPlayer> sendToNew) {
		// Works like reconcileBroadcast, but the range is centred on a moving player and compared
		// with greater-than, so a listener exactly 64 blocks away still counts as in range.
		if (reset) known.clear();
		double rangeSq = 4096.0;
		ServerLevel level = holder.serverLevel();
		Set<UUID> inRange = new HashSet<>();
		for (ServerPlayer sp : level.players()) {
			// Measures from the holder entity itself, so the circle moves with the holder each
			// time this runs.
			if (sp.distanceToSqr(holder) > rangeSq) continue;
			UUID id = sp.getUUID();
			inRange.add(id);
			if (known.add(id))
				sendToNew.accept(sp);
		}
		// Trimming to this tick's in-range set means a listener who walks away and comes back is
		// sent the current state again.
		known.retainAll(inRange);
	}

	/** Sends {@code msg} to the players of {@code known} who are online with {@code player}. */
	private static void sendToKnown(ServerPlayer player, Set<UUID> known, CustomPacketPayload msg) {
		// Each UUID is resolved through the server's player list. Players who went offline give
		// null and are skipped, and the set itself is left unchanged.
		for (UUID id : known) {
			ServerPlayer sp = player.getServer().getPlayerList().getPlayer(id);
			if (sp != null) PacketDistributor.sendToPlayer(sp, msg);
		}
	}

	/** Removes the provided player UUID from every known-player set. */
	public static void forgetPlayer(UUID uuid) {
		// Removing the UUID from every known-player set means that player counts as new the next
		// time any reconcile sees them in range, so they are sent the current play state again.
		RadioFrequencyManager rfm = RadioFrequencyManager.get();
		for (RadioFrequencyManager.ReceiverInfo rx : rfm.getAllReceivers())
			rx.knownPlayers.remove(uuid);
		for (RadioFrequencyManager.PlayerReceiverInfo pr : rfm.getAllPlayerReceivers())
			pr.knownPlayers.remove(uuid);
		for (RadioFrequencyManager.MovingReceiverInfo mrx : rfm.getAllMovingReceivers())
			mrx.knownPlayers.remove(uuid);
		for (LoudspeakerManager.Entry ls : LoudspeakerManager.all())
			ls.knownPlayers.remove(uuid);
		// snapshot() is iterated here, just as in tickRadioReceivers, so the station entries
		// touched are the same objects the tick loop reconciles.
		for (RadioStationRegistry.Entry st : RadioStationRegistry.snapshot())
			st.knownPlayers.remove(uuid);
		// Only the per-holder sets are edited; the map keys and BOOMBOX_ENTITY_PLAYERS stay as
		// they are.
		for (Set<UUID> known : BOOMBOX_KNOWN.values())
			known.remove(uuid);
	}

	// ---- Radio play ----

	public static class C2SRadioPlay implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<C2SRadioPlay> TYPE = new CustomPacketPayload.Type<>(
				ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "c2_s_radio_play"));
		/**
		 * StreamCodec.of takes the encoder as (buffer, message), so the lambda swaps the arguments
		 * to match this class's encode(message, buffer) signature.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, C2SRadioPlay> STREAM_CODEC = StreamCodec.of(
				(buf, m) -> encode(m, buf), b -> decode(b));

		public final BlockPos pos;
		public final String url;

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		public C2SRadioPlay(BlockPos pos, String url) {
			this.pos = pos;
			this.url = url;
		}

		/**
		 * Writes the position, then the URL. decode must read in exactly this order, or the URL
		 * bytes would be read as part of the position.
		 */
		public static void encode(C2SRadioPlay m, FriendlyByteBuf b) {
			b.writeBlockPos(m.pos);
			b.writeUtf(m.url);
		}

		public static C2SRadioPlay decode(FriendlyByteBuf b) {
			return new C2SRadioPlay(b.readBlockPos(), b.readUtf());
		}

		/**
		 * enqueueWork moves the body onto the main game thread, where block entities and the level
		 * may be touched, instead of the network thread the payload arrives on.
		 */
		public static void handle(C2SRadioPlay m, IPayloadContext ctx) {
			ctx.enqueueWork(() -> {
				// validateRadio also handles a null player, so the cast result is never
				// dereferenced before that check.
				ServerPlayer player = (ServerPlayer) ctx.player();
				if (!validateRadio(player, m.pos)) return;
				ServerLevel level = player.serverLevel();

				// A stop stores 0. A play stores the server's current wall-clock milliseconds, and
				// the same value goes both into the block entity and to every client, so all of
				// them share one start reference.
				long startTime = m.url.isEmpty() ? 0L : System.currentTimeMillis();
				// The block entity is looked up separately from the block check. If it is missing
				// or has another type, the state is not stored, but the broadcast still goes out.
				BlockEntity be = level.getBlockEntity(m.pos);
				if (be instanceof RadioBlockEntity rbe) {
					rbe.setUrl(m.url);
					rbe.setPlaying(!m.url.isEmpty());
					rbe.setStartTime(startTime);
					// setChanged marks the chunk dirty, so the new URL, flag and start time are
					// saved with the world.
					rbe.setChanged();
				}

				// Sent for stops too. The empty URL makes each tracking client call
				// RadioAudioManager.stop for this position.
				broadcast(level, m.pos, new S2CRadioPlay(m.pos, m.url, startTime));
			});
		}
	}

	/**
	 * Server-to-client play or stop for a position-keyed audio source. Radio blocks, boombox
	 * blocks and redstone-free sources that share the position key all use it.
	 */
	public static class S2CRadioPlay implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<S2CRadioPlay> TYPE = new CustomPacketPayload.Type<>(
				ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "s2_c_radio_play"));
		public static final StreamCodec<RegistryFriendlyByteBuf, S2CRadioPlay> STREAM_CODEC = StreamCodec.of(
				(buf, m) -> encode(m, buf), b -> decode(b));

		public final BlockPos pos;
		public final String url;
		public final long startTime;

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		public S2CRadioPlay(BlockPos pos, String url, long startTime) {
			this.pos = pos;
			this.url = url;
			this.startTime = startTime;
		}

		public static void encode(S2CRadioPlay m, FriendlyByteBuf b) {
			b.writeBlockPos(m.pos);
			b.writeUtf(m.url);
			b.writeLong(m.startTime);
		}

		public static S2CRadioPlay decode(FriendlyByteBuf b) {
			return new S2CRadioPlay(b.readBlockPos(), b.readUtf(), b.readLong());
		}

		/**
		 * An empty URL stops the source at pos. Anything else starts it with the server's start
		 * time, so a client that joins later can begin partway through the track.
		 */
		public static void handle(S2CRadioPlay m, IPayloadContext ctx) {
			ctx.enqueueWork(() -> {
				if (m.url.isEmpty())
					RadioAudioManager.stop(m.pos);
				else
					RadioAudioManager.play(m.pos, m.url, m.startTime);
			});
		}
	}

	// ---- Phone ringtone ----

	/**
	 * Sends the ringtone at {@code pos} to players tracking that chunk; an empty
	 * {@code url} stops it.
	 */
	public static void sendRingtoneBlock(ServerLevel level, BlockPos pos, String url) {
		PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(pos),
				new S2CPhoneRingtoneBlock(pos, url));
	}

	/**
	 * Sends the ringtone for the player's own entity to that player; an empty
	 * {@code url} stops it.
	 */
	public static void sendRingtoneEntity(ServerPlayer player, String url) {
		PacketDistributor.sendToPlayer(player,
				new S2CPhoneRingtoneEntity(player.getId(), url));
	}

	/**
	 * Stops/starts a ringtone at a block position.
	 */
	public static class S2CPhoneRingtoneBlock implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<S2CPhoneRingtoneBlock> TYPE =
				new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
						"sample_radio_mod", "s2_c_phone_ringtone_block"));
		public static final StreamCodec<RegistryFriendlyByteBuf, S2CPhoneRingtoneBlock> STREAM_CODEC =
				StreamCodec.of((buf, m) -> encode(m, buf), b -> decode(b));

		public final BlockPos pos;
		public final String url;

		@Override
		public Type<? extends CustomPacketPayload> type() { return TYPE; }

		public S2CPhoneRingtoneBlock(BlockPos pos, String url) {
			this.pos = pos;
			this.url = url;
		}

		/**
		 * Field order here must match decode: the position first, then the URL string.
		 */
		public static void encode(S2CPhoneRingtoneBlock m, FriendlyByteBuf b) {
			b.writeBlockPos(m.pos);
			b.writeUtf(m.url);
		}

		public static S2CPhoneRingtoneBlock decode(FriendlyByteBuf b) {
			return new S2CPhoneRingtoneBlock(b.readBlockPos(), b.readUtf());
		}

		/**
		 * Runs on the client thread. The URL alone decides between stopping and starting the
		 * ringtone at that block.
		 */
		public static void handle(S2CPhoneRingtoneBlock m, IPayloadContext ctx) {
			ctx.enqueueWork(() -> {
				if (m.url.isEmpty())
					RadioAudioManager.stopRingtoneBlock(m.pos);
				else
					RadioAudioManager.startRingtoneBlock(m.pos, m.url);
			});
		}
	}

	/**
	 * Stops/starts a ringtone attached to an entity.
	 */
	public static class S2CPhoneRingtoneEntity implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<S2CPhoneRingtoneEntity> TYPE =
				new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
						"sample_radio_mod", "s2_c_phone_ringtone_entity"));
		public static final StreamCodec<RegistryFriendlyByteBuf, S2CPhoneRingtoneEntity> STREAM_CODEC =
				StreamCodec.of((buf, m) -> encode(m, buf), b -> decode(b));

		public final int entityId;
		public final String url;

		@Override
		public Type<? extends CustomPacketPayload> type() { return TYPE; }

		public S2CPhoneRingtoneEntity(int entityId, String url) {
			this.entityId = entityId;
			this.url = url;
		}

		public static void encode(S2CPhoneRingtoneEntity m, FriendlyByteBuf b) {
			// The entity id is written as a VarInt here, while the boombox and radio entity
			// payloads use a fixed four-byte int; each decode must keep the same choice.
			b.writeVarInt(m.entityId);
			b.writeUtf(m.url);
		}

		public static S2CPhoneRingtoneEntity decode(FriendlyByteBuf b) {
			return new S2CPhoneRingtoneEntity(b.readVarInt(), b.readUtf());
		}

		public static void handle(S2CPhoneRingtoneEntity m, IPayloadContext ctx) {
			ctx.enqueueWork(() -> {
				if (m.url.isEmpty())
					RadioAudioManager.stopRingtoneEntity(m.entityId);
				else
					RadioAudioManager.startRingtoneEntity(m.entityId, m.url);
			});
		}
	}

	// ---- Radio seek ----

	public static class C2SRadioSeek implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<C2SRadioSeek> TYPE = new CustomPacketPayload.Type<>(
				ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "c2_s_radio_seek"));
		public static final StreamCodec<RegistryFriendlyByteBuf, C2SRadioSeek> STREAM_CODEC = StreamCodec.of(
				(buf, m) -> encode(m, buf), b -> decode(b));

		public final BlockPos pos;
		public final long timeMs;

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		public C2SRadioSeek(BlockPos pos, long timeMs) {
			this.pos = pos;
			this.timeMs = timeMs;
		}

		public static void encode(C2SRadioSeek m, FriendlyByteBuf b) {
			b.writeBlockPos(m.pos);
			b.writeLong(m.timeMs);
		}

		public static C2SRadioSeek decode(FriendlyByteBuf b) {
			return new C2SRadioSeek(b.readBlockPos(), b.readLong());
		}

		/**
		 * Rebuilds the stored start time from the requested position, so later joiners who compute
		 * their offset from startTime land on the same point.
		 */
		public static void handle(C2SRadioSeek m, IPayloadContext ctx) {
			ctx.enqueueWork(() -> {
				ServerPlayer player = (ServerPlayer) ctx.player();
				if (!validateRadio(player, m.pos)) return;
				ServerLevel level = player.serverLevel();

				BlockEntity be = level.getBlockEntity(m.pos);
				if (be instanceof RadioBlockEntity rbe) {
					// With now = 100000 and timeMs = 30000, the stored start becomes 70000, and
					// now minus start again gives 30 seconds of elapsed play.
					rbe.setStartTime(System.currentTimeMillis() - m.timeMs);
					rbe.setChanged();
				}

				// Clients receive the offset itself, not the rebuilt start time, and seek their
				// running source by it.
				broadcast(level, m.pos, new S2CRadioSeek(m.pos, m.timeMs));
			});
		}
	}

	/**
	 * Client-side seek for the position-keyed source; radio blocks and boombox blocks both send
	 * it.
	 */
	public static class S2CRadioSeek implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<S2CRadioSeek> TYPE = new CustomPacketPayload.Type<>(
				ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "s2_c_radio_seek"));
		public static final StreamCodec<RegistryFriendlyByteBuf, S2CRadioSeek> STREAM_CODEC = StreamCodec.of(
				(buf, m) -> encode(m, buf), b -> decode(b));

		public final BlockPos pos;
		public final long timeMs;

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		public S2CRadioSeek(BlockPos pos, long timeMs) {
			this.pos = pos;
			this.timeMs = timeMs;
		}

		public static void encode(S2CRadioSeek m, FriendlyByteBuf b) {
			b.writeBlockPos(m.pos);
			b.writeLong(m.timeMs);
		}

		public static S2CRadioSeek decode(FriendlyByteBuf b) {
			return new S2CRadioSeek(b.readBlockPos(), b.readLong());
		}

		public static void handle(S2CRadioSeek m, IPayloadContext ctx) {
			// Passes the offset straight to RadioAudioManager.seek on the client thread.
			ctx.enqueueWork(() -> RadioAudioManager.seek(m.pos, m.timeMs));
		}
	}

	// ---- Radio volume ----

	public static class C2SRadioVolume implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<C2SRadioVolume> TYPE = new CustomPacketPayload.Type<>(
				ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "c2_s_radio_volume"));
		public static final StreamCodec<RegistryFriendlyByteBuf, C2SRadioVolume> STREAM_CODEC = StreamCodec.of(
				(buf, m) -> encode(m, buf), b -> decode(b));

		public final BlockPos pos;
		public final float volume;

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		public C2SRadioVolume(BlockPos pos, float volume) {
			this.pos = pos;
			this.volume = volume;
		}

		public static void encode(C2SRadioVolume m, FriendlyByteBuf b) {
			b.writeBlockPos(m.pos);
			b.writeFloat(m.volume);
		}

		public static C2SRadioVolume decode(FriendlyByteBuf b) {
			return new C2SRadioVolume(b.readBlockPos(), b.readFloat());
		}

		/**
		 * The float is stored and sent as received, after the reach and block checks pass.
		 */
		public static void handle(C2SRadioVolume m, IPayloadContext ctx) {
			ctx.enqueueWork(() -> {
				ServerPlayer player = (ServerPlayer) ctx.player();
				if (!validateRadio(player, m.pos)) return;
				ServerLevel level = player.serverLevel();

				BlockEntity be = level.getBlockEntity(m.pos);
				if (be instanceof RadioBlockEntity rbe) {
					rbe.setVolume(m.volume);
					rbe.setChanged();
				}

				// Broadcast after storing, so the saved value and the value clients use agree.
				broadcast(level, m.pos, new S2CRadioVolume(m.pos, m.volume));
			});
		}
	}

	/**
	 * Shared by radio blocks, boombox blocks, redstone dynamic blocks and the receiver volume
	 * handler, which all key their client audio by position.
	 */
	public static class S2CRadioVolume implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<S2CRadioVolume> TYPE = new CustomPacketPayload.Type<>(
				ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "s2_c_radio_volume"));
		public static final StreamCodec<RegistryFriendlyByteBuf, S2CRadioVolume> STREAM_CODEC = StreamCodec.of(
				(buf, m) -> encode(m, buf), b -> decode(b));

		public final BlockPos pos;
		public final float volume;

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		public S2CRadioVolume(BlockPos pos, float volume) {
			this.pos = pos;
			this.volume = volume;
		}

		public static void encode(S2CRadioVolume m, FriendlyByteBuf b) {
			b.writeBlockPos(m.pos);
			b.writeFloat(m.volume);
		}

		public static S2CRadioVolume decode(FriendlyByteBuf b) {
			return new S2CRadioVolume(b.readBlockPos(), b.readFloat());
		}

		public static void handle(S2CRadioVolume m, IPayloadContext ctx) {
			// Applies the volume to whatever source the client has at that position.
			ctx.enqueueWork(() -> RadioAudioManager.setVolume(m.pos, m.volume));
		}
	}

	// ---- Radio pause flag ----

	public static class S2CRadioPause implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<S2CRadioPause> TYPE = new CustomPacketPayload.Type<>(
				ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "s2_c_radio_pause"));
		public static final StreamCodec<RegistryFriendlyByteBuf, S2CRadioPause> STREAM_CODEC = StreamCodec.of(
				(buf, m) -> encode(m, buf), b -> decode(b));

		public final BlockPos pos;
		public final boolean paused;

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}

		public S2CRadioPause(BlockPos pos, boolean paused) {
			this.pos = pos;
			this.paused = paused;
		}

		public static void encode(S2CRadioPause m, FriendlyByteBuf b) {
			b.writeBlockPos(m.pos);
			b.writeBoolean(m.paused);
		}

		public static S2CRadioPause decode(FriendlyByteBuf b) {
			return new S2CRadioPause(b.readBlockPos(), b.readBoolean());
		}

		/**
		 * True pauses and false resumes the same source without restarting it.
		 */
		public static void handle(S2CRadioPause m, IPayloadContext ctx) {
			ctx.enqueueWork(() -> {
				if (m.paused)
					RadioAudioManager.pause(m.pos);
				else
					RadioAudioManager.resume(m.pos);
			});
		}
	}

    // ---- C2S : Enregistrer une cassette ----
    public static class C2SCassetteRecord implements CustomPacketPayload {
        public static final Type<C2SCassetteRecord> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "c2_s_cassette_record"));
        /**
         * Built the same way as the other payloads: (buffer, message) is swapped into
         * encode(message, buffer).
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SCassetteRecord> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> encode(m, buf), buf -> decode(buf));
        public final BlockPos pos;
        public final String url;
        public final String name;

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SCassetteRecord(BlockPos pos, String url, String name) {
            this.pos = pos;
            this.url = url;
            this.name = name;
        }

        /**
         * Field order: position, URL, name. decode reads the same three in the same order.
         */
        public static void encode(C2SCassetteRecord m, FriendlyByteBuf b) {
            b.writeBlockPos(m.pos);
            b.writeUtf(m.url);
            b.writeUtf(m.name);
        }

        public static C2SCassetteRecord decode(FriendlyByteBuf b) {
            return new C2SCassetteRecord(b.readBlockPos(), b.readUtf(), b.readUtf());
        }

        /**
         * Sends no reply. The client learns about the change through the normal sync of the
         * recorder's inventory, if it has one.
         */
        public static void handle(C2SCassetteRecord m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (!validateRecorder(player, m.pos)) return;
                ServerLevel level = player.serverLevel();
                BlockEntity be = level.getBlockEntity(m.pos);
                if (be instanceof CassetteRecorderBlockEntity crbe) {
                    // Slot 0 of the recorder's item handler is the only slot this handler reads.
                    ItemStackHandler inv = crbe.getInventory();
                    ItemStack cassette = inv.getStackInSlot(0);
                    // Nothing happens, and no message is sent, when slot 0 is empty or holds an
                    // item other than a cassette.
                    if (!cassette.isEmpty() && cassette.getItem() instanceof CassetteItem) {
                        CassetteItem.setUrl(cassette, m.url);
                        // An empty name leaves any existing custom name on the cassette in place.
                        if (!m.name.isEmpty()) {
                            // Vanilla draws custom names in italics. Turning italic off makes the
                            // typed name look like a normal item name.
                            cassette.set(DataComponents.CUSTOM_NAME, Component.literal(m.name)
                                .withStyle(s -> s.withItalic(false)));
                        }
                        // The stack was changed in place inside the handler, so the block entity
                        // is marked changed to get it saved with the chunk.
                        crbe.setChanged();
                    }
                }
            });
        }
    }

    // ---- C2S : Boombox bloc play/stop ----
    public static class C2SBoomboxBlockPlay implements CustomPacketPayload {
        public static final Type<C2SBoomboxBlockPlay> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "c2_s_boombox_block_play"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SBoomboxBlockPlay> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> encode(m, buf), buf -> decode(buf));
        public final BlockPos pos;
        public final int action;

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SBoomboxBlockPlay(BlockPos pos, int action) {
            this.pos = pos;
            this.action = action;
        }

        public static void encode(C2SBoomboxBlockPlay m, FriendlyByteBuf b) {
            b.writeBlockPos(m.pos);
            b.writeInt(m.action);
        }

        public static C2SBoomboxBlockPlay decode(FriendlyByteBuf b) {
            return new C2SBoomboxBlockPlay(b.readBlockPos(), b.readInt());
        }

        /**
         * Every action first passes validateBoombox, so a far-off or wrong block is ignored
         * without a reply.
         */
        public static void handle(C2SBoomboxBlockPlay m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (!validateBoombox(player, m.pos)) return;
                ServerLevel level = player.serverLevel();
                BlockEntity be = level.getBlockEntity(m.pos);
                if (be instanceof BoomboxBlockEntity bbe) {
                    // Action 1 restarts from the beginning each time, because a new start time is
                    // taken from the current clock.
                    if (m.action == 1) {
                        String url = bbe.getCassetteUrl();
                        // With no cassette URL, the handler returns before any state changes, so a
                        // boombox without a cassette can't be set to playing.
                        if (url.isEmpty()) return;
                        long startTime = System.currentTimeMillis();
                        bbe.setPlaying(true);
                        bbe.setStartTime(startTime);
                        bbe.setChanged();
                        // Reuses S2CRadioPlay, so clients treat the boombox block like any other
                        // position-keyed source.
                        broadcast(level, m.pos, new S2CRadioPlay(m.pos, url, startTime));
                    } else if (m.action == 2) {
                        // Pause and resume only notify clients. The block entity's playing flag
                        // and start time stay as they are.
                        broadcast(level, m.pos, new S2CRadioPause(m.pos, true));
                    } else if (m.action == 3) {
                        broadcast(level, m.pos, new S2CRadioPause(m.pos, false));
                    } else {
                        // The stop branch catches every action other than 1, 2 and 3. It clears
                        // the flag and start time, then sends an empty URL, which clients read as
                        // stop.
                        bbe.setPlaying(false);
                        bbe.setStartTime(0L);
                        bbe.setChanged();
                        broadcast(level, m.pos, new S2CRadioPlay(m.pos, "", 0L));
                    }
                }
            });
        }
    }

    // ---- C2S : Boombox bloc volume ----
    public static class C2SBoomboxBlockVolume implements CustomPacketPayload {
        public static final Type<C2SBoomboxBlockVolume> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "c2_s_boombox_block_volume"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SBoomboxBlockVolume> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> encode(m, buf), buf -> decode(buf));
        public final BlockPos pos;
        public final float volume;

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SBoomboxBlockVolume(BlockPos pos, float volume) {
            this.pos = pos;
            this.volume = volume;
        }

        public static void encode(C2SBoomboxBlockVolume m, FriendlyByteBuf b) {
            b.writeBlockPos(m.pos);
            b.writeFloat(m.volume);
        }

        public static C2SBoomboxBlockVolume decode(FriendlyByteBuf b) {
            return new C2SBoomboxBlockVolume(b.readBlockPos(), b.readFloat());
        }

        public static void handle(C2SBoomboxBlockVolume m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (!validateBoombox(player, m.pos)) return;
                ServerLevel level = player.serverLevel();
                BlockEntity be = level.getBlockEntity(m.pos);
                if (be instanceof BoomboxBlockEntity bbe) {
                    bbe.setVolume(m.volume);
                    bbe.setChanged();
                }
                // Sent even when the block entity is not a BoomboxBlockEntity, as long as
                // validateBoombox passed.
                broadcast(level, m.pos, new S2CRadioVolume(m.pos, m.volume));
            });
        }
    }

    // ---- C2S : Boombox bloc seek (depuis le client, position = seconde courante) ----
    public static class C2SBoomboxBlockSeek implements CustomPacketPayload {
        public static final Type<C2SBoomboxBlockSeek> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "c2_s_boombox_block_seek"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SBoomboxBlockSeek> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> encode(m, buf), buf -> decode(buf));
        public final BlockPos pos;
        public final long timeMs;

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SBoomboxBlockSeek(BlockPos pos, long timeMs) {
            this.pos = pos;
            this.timeMs = timeMs;
        }

        public static void encode(C2SBoomboxBlockSeek m, FriendlyByteBuf b) {
            b.writeBlockPos(m.pos);
            b.writeLong(m.timeMs);
        }

        public static C2SBoomboxBlockSeek decode(FriendlyByteBuf b) {
            return new C2SBoomboxBlockSeek(b.readBlockPos(), b.readLong());
        }

        public static void handle(C2SBoomboxBlockSeek m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (!validateBoombox(player, m.pos)) return;
                ServerLevel level = player.serverLevel();
                BlockEntity be = level.getBlockEntity(m.pos);
                if (be instanceof BoomboxBlockEntity bbe) {
                    // timeMs = seconde courante en ms depuis le début → on recalcule startTime
                    bbe.setStartTime(System.currentTimeMillis() - m.timeMs);
                    bbe.setChanged();
                }
                // Clients receive the offset and seek their position-keyed source by it.
                broadcast(level, m.pos, new S2CRadioSeek(m.pos, m.timeMs));
            });
        }
    }

    // ---- C2S : Boombox volume depuis l'item ----
    public static class C2SBoomboxItemVolume implements CustomPacketPayload {
        public static final Type<C2SBoomboxItemVolume> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "c2_s_boombox_item_volume"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SBoomboxItemVolume> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> encode(m, buf), buf -> decode(buf));
        /**
         * Ordinal of InteractionHand: 0 is the main hand and 1 is the off hand.
         */
        public final int hand;
        public final float volume;

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SBoomboxItemVolume(int hand, float volume) {
            this.hand = hand;
            this.volume = volume;
        }

        public static void encode(C2SBoomboxItemVolume m, FriendlyByteBuf b) {
            b.writeInt(m.hand);
            b.writeFloat(m.volume);
        }

        public static C2SBoomboxItemVolume decode(FriendlyByteBuf b) {
            return new C2SBoomboxItemVolume(b.readInt(), b.readFloat());
        }

        public static void handle(C2SBoomboxItemVolume m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                // A missing player ends the handler before any item access.
                if (player == null) return;
                InteractionHand[] hands = InteractionHand.values();
                // Rejects an ordinal outside InteractionHand.values(), which would otherwise throw
                // ArrayIndexOutOfBoundsException.
                if (m.hand < 0 || m.hand >= hands.length) return;
                InteractionHand h = hands[m.hand];
                ItemStack boombox = player.getItemInHand(h);
                if (boombox.getItem() instanceof BoomboxItem) {
                    // Stored under boombox_volume, which C2SBoomboxItemPlay and sendBoomboxPlayTo
                    // read when they build a play packet.
                    ItemNbt.putFloat(boombox, "boombox_volume", m.volume);
                }
                // Keyed by the holder's entity id, because client-side audio for a carried boombox
                // follows that entity.
                broadcastNearHolder(player, new S2CBoomboxEntityVolume(player.getId(), m.volume));
            });
        }
    }

    // ---- C2S : Livret téléphone (titre + entrées) ----
    public static class C2SPhonePaperEdit implements CustomPacketPayload {
        public static final Type<C2SPhonePaperEdit> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "c2_s_phone_paper_edit"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SPhonePaperEdit> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> encode(m, buf), buf -> decode(buf));
        public final int handOrd;
        public final String title;
        /**
         * Capped at PhoneNumberPaperItem.MAX_ENTRIES on both the encode and the decode side.
         */
        public final List<PhoneNumberPaperItem.Entry> entries;

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SPhonePaperEdit(int handOrd, String title, List<PhoneNumberPaperItem.Entry> entries) {
            this.handOrd = handOrd;
            this.title = title;
            this.entries = entries;
        }

        public static void encode(C2SPhonePaperEdit m, FriendlyByteBuf b) {
            b.writeInt(m.handOrd);
            b.writeUtf(m.title);
            // Writes at most MAX_ENTRIES pairs, so extra entries on the sending side are dropped
            // before they reach the wire.
            int n = Math.min(m.entries.size(), PhoneNumberPaperItem.MAX_ENTRIES);
            b.writeVarInt(n);
            for (int i = 0; i < n; i++) {
                b.writeUtf(m.entries.get(i).caption());
                b.writeUtf(m.entries.get(i).number());
            }
        }

        public static C2SPhonePaperEdit decode(FriendlyByteBuf b) {
            int h = b.readInt();
            // readUtf with a limit rejects a longer string with a decoding error: the title may be
            // at most 64 characters, captions 64 and numbers 32.
            String title = b.readUtf(64);
            int n = b.readVarInt();
            List<PhoneNumberPaperItem.Entry> list = new ArrayList<>();
            // All n pairs are read even when fewer are kept, so the buffer is consumed to its end
            // and no bytes are left over.
            for (int i = 0; i < n; i++) {
                String cap = b.readUtf(64);
                String num = b.readUtf(32);
                // Keeps only the first MAX_ENTRIES pairs and reads past the rest without storing
                // them.
                if (list.size() < PhoneNumberPaperItem.MAX_ENTRIES) {
                    list.add(new PhoneNumberPaperItem.Entry(cap, num));
                }
            }
            return new C2SPhonePaperEdit(h, title, list);
        }

        public static void handle(C2SPhonePaperEdit m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                // The pattern match both checks for a server player and binds it, so a missing
                // player ends the handler.
                if (!(ctx.player() instanceof ServerPlayer player)) return;
                InteractionHand[] hands = InteractionHand.values();
                // An ordinal outside the hand range falls back to the main hand instead of
                // ignoring the packet, which differs from the boombox item handlers.
                InteractionHand hand = (m.handOrd >= 0 && m.handOrd < hands.length) ? hands[m.handOrd] : InteractionHand.MAIN_HAND;
                ItemStack held = player.getItemInHand(hand);
                // Nothing changes unless the chosen hand holds the paper item; the title and
                // entries are then written together.
                if (held.getItem() instanceof PhoneNumberPaperItem) {
                    PhoneNumberPaperItem.setTitle(held, m.title);
                    PhoneNumberPaperItem.setEntries(held, m.entries);
                }
            });
        }
    }

    // ---- C2S : Boombox item play/stop ----
    public static class C2SBoomboxItemPlay implements CustomPacketPayload {
        public static final Type<C2SBoomboxItemPlay> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "c2_s_boombox_item_play"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SBoomboxItemPlay> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> encode(m, buf), buf -> decode(buf));
        public final int hand;
        public final int action;

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SBoomboxItemPlay(int hand, int action) {
            this.hand = hand;
            this.action = action;
        }

        public static void encode(C2SBoomboxItemPlay m, FriendlyByteBuf b) {
            b.writeInt(m.hand);
            b.writeInt(m.action);
        }

        public static C2SBoomboxItemPlay decode(FriendlyByteBuf b) {
            return new C2SBoomboxItemPlay(b.readInt(), b.readInt());
        }

        /**
         * The held stack must be a boombox before any action runs, so a packet naming an empty or
         * other hand does nothing.
         */
        public static void handle(C2SBoomboxItemPlay m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (player == null) return;
                InteractionHand[] hands = InteractionHand.values();
                if (m.hand < 0 || m.hand >= hands.length) return;
                InteractionHand h = hands[m.hand];
                ItemStack boombox = player.getItemInHand(h);
                if (!(boombox.getItem() instanceof BoomboxItem)) return;

                if (m.action == 1) {
                    // play — couper les autres boombox du joueur d'abord
                    stopOtherBoomboxes(player, boombox);

                    // Reads the URL from the cassette inside the boombox's container component.
                    // Without one, play returns after the other boomboxes have already been
                    // stopped.
                    String url = getCassetteUrlFromItem(boombox);
                    if (url.isEmpty()) return;
                    long startTime = System.currentTimeMillis();
                    // A missing tag or a stored volume of 0 or less both become 1.0, so a boombox
                    // whose volume was never set plays at full volume.
                    float vol = ItemNbt.hasTag(boombox)
                        ? ItemNbt.getFloat(boombox, "boombox_volume", 0.0f) : 0.0f;
                    if (vol <= 0.0f) vol = 1.0f;
                    // Playing, not-paused and the start time are stored on the item, so
                    // sendBoomboxPlayTo can rebuild the same play packet for listeners who arrive
                    // later.
                    ItemNbt.putBoolean(boombox, "boombox_playing", true);
                    ItemNbt.putBoolean(boombox, "boombox_paused", false);
                    ItemNbt.putLong(boombox, "boombox_startTime", startTime);
                    // Registers the holder with checkBoomboxPlayers, which keeps syncing newcomers
                    // and notices when playback stops.
                    BOOMBOX_ENTITY_PLAYERS.add(player.getId());
                    // The listeners sent the play now are known, so the range check sends it only to newcomers.
                    S2CBoomboxEntityPlay play = new S2CBoomboxEntityPlay(player.getId(), url, startTime, vol);
                    // reset=true clears the holder's known set first, so every listener within 64
                    // blocks gets the new start time even if they had the previous track.
                    reconcileNearHolder(player, BOOMBOX_KNOWN.computeIfAbsent(player.getId(), k -> ConcurrentHashMap.newKeySet()),
                            true, l -> PacketDistributor.sendToPlayer(l, play));
                } else if (m.action == 2) {
                    // pause
                    if (!ItemNbt.hasTag(boombox) || !ItemNbt.getBoolean(boombox, "boombox_playing", false)) return;
                    ItemNbt.putBoolean(boombox, "boombox_paused", true);
                    // Only the paused flag changes; the start time stays, and a later resume goes
                    // through S2CBoomboxEntityPause rather than a new play packet.
                    broadcastNearHolder(player, new S2CBoomboxEntityPause(player.getId(), true));
                } else if (m.action == 3) {
                    // resume
                    if (!ItemNbt.hasTag(boombox) || !ItemNbt.getBoolean(boombox, "boombox_playing", false)) return;
                    // Resume clears the paused flag and notifies nearby players; it likewise needs
                    // the playing flag set.
                    ItemNbt.putBoolean(boombox, "boombox_paused", false);
                    broadcastNearHolder(player, new S2CBoomboxEntityPause(player.getId(), false));
                } else {
                    // stop
                    if (!ItemNbt.hasTag(boombox) || !ItemNbt.getBoolean(boombox, "boombox_playing", false)) return;
                    // Stop clears both flags but leaves boombox_startTime on the item;
                    // checkBoomboxPlayers would also drop the holder once it sees no playing
                    // boombox.
                    ItemNbt.putBoolean(boombox, "boombox_playing", false);
                    ItemNbt.putBoolean(boombox, "boombox_paused", false);
                    // Removing the id here means checkBoomboxPlayers no longer visits this holder,
                    // so its BOOMBOX_KNOWN entry stays until that holder plays again.
                    BOOMBOX_ENTITY_PLAYERS.remove(player.getId());
                    // An empty URL is the stop signal for S2CBoomboxEntityPlay; the start time and
                    // volume are not used in that case.
                    broadcastNearHolder(player, new S2CBoomboxEntityPlay(player.getId(), "", 0L, 0.0f));
                }
            });
        }
    }

    /**
     * Clears the playing and paused flags on every other boombox in the player's inventory. The
     * comparison is by reference, so the stack about to start is skipped even if an identical copy
     * exists. No packet is sent; only the item data changes.
     */
    private static void stopOtherBoomboxes(ServerPlayer player, ItemStack current) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack == current) continue;
            // Only boomboxes that have a tag and are marked as playing are rewritten, so idle ones
            // are left untouched.
            if (stack.getItem() instanceof BoomboxItem && ItemNbt.hasTag(stack)
                    && ItemNbt.getBoolean(stack, "boombox_playing", false)) {
                ItemNbt.putBoolean(stack, "boombox_playing", false);
                ItemNbt.putBoolean(stack, "boombox_paused", false);
            }
        }
    }

    // ==============================================================
    //  BOOMBOX ENTITY PLAYBACK  (item or block entity → broadcast near entity)
    // ==============================================================

    /** S2C. Starts audio bound to an entity position. url="" to stop. */
    public static class S2CBoomboxEntityPlay implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<S2CBoomboxEntityPlay> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod","s2_c_boombox_entity_play"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CBoomboxEntityPlay> STREAM_CODEC =
            StreamCodec.of((b,m)->encode(m,b), b->decode(b));

        /**
         * The entity id is the holder's id for carried boomboxes, or a radio key made by
         * RadioAudioManager.radioKey for carried radios.
         */
        public final int entityId; public final String url; public final long startTime; public final float volume;

        @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
        public S2CBoomboxEntityPlay(int entityId,String url,long startTime,float volume){
            this.entityId=entityId;this.url=url;this.startTime=startTime;this.volume=volume;}
        public static void encode(S2CBoomboxEntityPlay m,net.minecraft.network.FriendlyByteBuf b){
            // Field order: entity id, URL, start time, volume. decode reads them back in the same
            // order.
            b.writeInt(m.entityId);b.writeUtf(m.url);b.writeLong(m.startTime);b.writeFloat(m.volume);}
        public static S2CBoomboxEntityPlay decode(net.minecraft.network.FriendlyByteBuf b){
            return new S2CBoomboxEntityPlay(b.readInt(),b.readUtf(),b.readLong(),b.readFloat());}

        /**
         * Runs on the client; the URL alone decides between stopping and starting the audio bound
         * to that entity.
         */
        public static void handle(S2CBoomboxEntityPlay m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                if (m.url.isEmpty()) RadioAudioManager.stopForEntity(m.entityId);
                else RadioAudioManager.playForEntity(m.entityId, m.url, m.startTime, m.volume);
            });
        }
    }

    /** S2C. Volume update for entity-bound boombox. */
    public static class S2CBoomboxEntityVolume implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<S2CBoomboxEntityVolume> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod","s2_c_boombox_entity_volume"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CBoomboxEntityVolume> STREAM_CODEC =
            StreamCodec.of((b,m)->encode(m,b), b->decode(b));

        /**
         * The entity id is either a holder's id or a radio key, which is how
         * C2SPlayerReceiverVolume reuses this payload for carried radios.
         */
        public final int entityId; public final float volume;

        @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
        public S2CBoomboxEntityVolume(int entityId,float volume){this.entityId=entityId;this.volume=volume;}
        public static void encode(S2CBoomboxEntityVolume m,net.minecraft.network.FriendlyByteBuf b){
            b.writeInt(m.entityId);b.writeFloat(m.volume);}
        public static S2CBoomboxEntityVolume decode(net.minecraft.network.FriendlyByteBuf b){
            return new S2CBoomboxEntityVolume(b.readInt(),b.readFloat());}
        public static void handle(S2CBoomboxEntityVolume m,IPayloadContext ctx){
            // Applies the new volume to the entity-bound source on the client thread.
            ctx.enqueueWork(()->RadioAudioManager.setEntityVolume(m.entityId,m.volume));}
    }

    /** S2C. Pause/resume entity-bound boombox. */
    public static class S2CBoomboxEntityPause implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<S2CBoomboxEntityPause> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod","s2_c_boombox_entity_pause"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CBoomboxEntityPause> STREAM_CODEC =
            StreamCodec.of((b,m)->encode(m,b), b->decode(b));

        /**
         * True pauses and false resumes the source bound to entityId.
         */
        public final int entityId; public final boolean paused;

        @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
        public S2CBoomboxEntityPause(int entityId,boolean paused){this.entityId=entityId;this.paused=paused;}
        public static void encode(S2CBoomboxEntityPause m,net.minecraft.network.FriendlyByteBuf b){
            b.writeInt(m.entityId);b.writeBoolean(m.paused);}
        public static S2CBoomboxEntityPause decode(net.minecraft.network.FriendlyByteBuf b){
            return new S2CBoomboxEntityPause(b.readInt(),b.readBoolean());}

        public static void handle(S2CBoomboxEntityPause m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                if (m.paused) RadioAudioManager.pauseForEntity(m.entityId);
                else RadioAudioManager.resumeForEntity(m.entityId);
            });
        }
    }

    /** C2S. Seek the held boombox to timeMs and broadcast to all players near the holder. */
    public static class C2SBoomboxItemSeek implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<C2SBoomboxItemSeek> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod","c2_s_boombox_item_seek"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SBoomboxItemSeek> STREAM_CODEC =
            StreamCodec.of((b,m)->encode(m,b), b->decode(b));

        /**
         * hand is an InteractionHand ordinal and timeMs an offset from the start of the track in
         * milliseconds.
         */
        public final int hand; public final long timeMs;

        @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
        public C2SBoomboxItemSeek(int hand,long timeMs){this.hand=hand;this.timeMs=timeMs;}
        public static void encode(C2SBoomboxItemSeek m,net.minecraft.network.FriendlyByteBuf b){
            b.writeInt(m.hand);b.writeLong(m.timeMs);}
        public static C2SBoomboxItemSeek decode(net.minecraft.network.FriendlyByteBuf b){
            return new C2SBoomboxItemSeek(b.readInt(),b.readLong());}

        /**
         * Rebuilds boombox_startTime from the offset, as the block seek does, then tells nearby
         * players to seek.
         */
        public static void handle(C2SBoomboxItemSeek m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (player == null) return;
                ItemStack boombox = player.getItemInHand(InteractionHand.values()[m.hand]);
                if (boombox.getItem() instanceof BoomboxItem)
                    ItemNbt.putLong(boombox, "boombox_startTime", System.currentTimeMillis() - m.timeMs);
                // Keyed by the holder's entity id, which is how clients find the entity-bound
                // source.
                broadcastNearHolder(player, new S2CBoomboxEntitySeek(player.getId(), m.timeMs));
            });
        }
    }

    /** S2C. Seek entity-bound boombox. */
    public static class S2CBoomboxEntitySeek implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<S2CBoomboxEntitySeek> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod","s2_c_boombox_entity_seek"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CBoomboxEntitySeek> STREAM_CODEC =
            StreamCodec.of((b,m)->encode(m,b), b->decode(b));

        public final int entityId; public final long timeMs;

        @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
        public S2CBoomboxEntitySeek(int entityId,long timeMs){this.entityId=entityId;this.timeMs=timeMs;}
        public static void encode(S2CBoomboxEntitySeek m,net.minecraft.network.FriendlyByteBuf b){
            b.writeInt(m.entityId);b.writeLong(m.timeMs);}
        public static S2CBoomboxEntitySeek decode(net.minecraft.network.FriendlyByteBuf b){
            return new S2CBoomboxEntitySeek(b.readInt(),b.readLong());}
        /**
         * Seeks the entity-bound source by the given offset on the client thread.
         */
        public static void handle(S2CBoomboxEntitySeek m,IPayloadContext ctx){
            ctx.enqueueWork(()->RadioAudioManager.seekEntity(m.entityId,m.timeMs));}
    }

    // ==============================================================
    //  BOOMBOX REPEAT  (block entity or item entity)
    // ==============================================================

    /** C2S. Change repeat mode. Block mode if blockMode=true; otherwise item. */
    public static class C2SBoomboxRepeat implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<C2SBoomboxRepeat> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod","c2_s_boombox_repeat"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SBoomboxRepeat> STREAM_CODEC =
            StreamCodec.of((b,m)->encode(m,b), b->decode(b));

        /**
         * blockMode selects between pos and hand: pos is used only in block mode and hand only in
         * item mode.
         */
        public final boolean blockMode; public final BlockPos pos; public final int hand; public final boolean repeat;

        @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
        public C2SBoomboxRepeat(boolean blockMode,BlockPos pos,int hand,boolean repeat){
            this.blockMode=blockMode;this.pos=pos;this.hand=hand;this.repeat=repeat;}
        public static void encode(C2SBoomboxRepeat m,net.minecraft.network.FriendlyByteBuf b){
            b.writeBoolean(m.blockMode);b.writeBlockPos(m.pos);b.writeInt(m.hand);b.writeBoolean(m.repeat);}
        public static C2SBoomboxRepeat decode(net.minecraft.network.FriendlyByteBuf b){
            return new C2SBoomboxRepeat(b.readBoolean(),b.readBlockPos(),b.readInt(),b.readBoolean());}

        /**
         * Block mode goes through validateBoombox and chunk trackers; item mode acts on the held
         * stack and the 64-block circle around the holder.
         */
        public static void handle(C2SBoomboxRepeat m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (player == null) return;
                if (m.blockMode) {
                    if (!validateBoombox(player, m.pos)) return;
                    ServerLevel level = player.serverLevel();
                    BlockEntity be = level.getBlockEntity(m.pos);
                    // The repeat flag is stored on the block entity and marked for saving before
                    // clients are told.
                    if (be instanceof BoomboxBlockEntity bbe) { bbe.setRepeat(m.repeat); bbe.setChanged(); }
                    // The entity-id slot is filled with 0 in block mode, because the client
                    // handler uses only pos when blockMode is true.
                    broadcast(level, m.pos, new S2CBoomboxRepeat(true, m.pos, 0, m.repeat));
                } else {
                    // The hand ordinal indexes InteractionHand.values() directly, so the value
                    // must be 0 or 1.
                    InteractionHand h = InteractionHand.values()[m.hand];
                    ItemStack boombox = player.getItemInHand(h);
                    if (boombox.getItem() instanceof BoomboxItem)
                        ItemNbt.putBoolean(boombox, "boombox_repeat", m.repeat);
                    // In item mode the position is a BlockPos.ZERO placeholder, and the holder's
                    // entity id takes the slot that carried the hand ordinal in the request.
                    broadcastNearHolder(player, new S2CBoomboxRepeat(false, BlockPos.ZERO, player.getId(), m.repeat));
                }
            });
        }
    }

    /** S2C. Repeat update. */
    public static class S2CBoomboxRepeat implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<S2CBoomboxRepeat> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod","s2_c_boombox_repeat"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CBoomboxRepeat> STREAM_CODEC =
            StreamCodec.of((b,m)->encode(m,b), b->decode(b));

        /**
         * entityId holds the holder's id in item mode and 0 in block mode.
         */
        public final boolean blockMode; public final BlockPos pos; public final int entityId; public final boolean repeat;

        @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
        public S2CBoomboxRepeat(boolean blockMode,BlockPos pos,int entityId,boolean repeat){
            this.blockMode=blockMode;this.pos=pos;this.entityId=entityId;this.repeat=repeat;}
        public static void encode(S2CBoomboxRepeat m,net.minecraft.network.FriendlyByteBuf b){
            b.writeBoolean(m.blockMode);b.writeBlockPos(m.pos);b.writeInt(m.entityId);b.writeBoolean(m.repeat);}
        public static S2CBoomboxRepeat decode(net.minecraft.network.FriendlyByteBuf b){
            return new S2CBoomboxRepeat(b.readBoolean(),b.readBlockPos(),b.readInt(),b.readBoolean());}

        /**
         * blockMode decides whether the flag is applied by position or by entity id.
         */
        public static void handle(S2CBoomboxRepeat m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                if (m.blockMode) RadioAudioManager.setRepeat(m.pos, m.repeat);
                else RadioAudioManager.setEntityRepeat(m.entityId, m.repeat);
            });
        }
    }

    // ==============================================================
    //  AUDIO FILE UPLOAD  (client → server)
    // ==============================================================

    /** C2S. Chunked file upload. */
    public static class C2SAudioUpload implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<C2SAudioUpload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod","c2_s_audio_upload"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SAudioUpload> STREAM_CODEC =
            StreamCodec.of((b,m)->encode(m,b), b->decode(b));

        /**
         * fileId ties chunks to one upload session, chunkIndex and totalChunks place each piece,
         * and fileName is used in the confirmation message.
         */
        public final String fileId; public final String fileName; public final int chunkIndex; public final int totalChunks; public final byte[] data;

        @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
        public C2SAudioUpload(String fileId,String fileName,int chunkIndex,int totalChunks,byte[] data){
            this.fileId=fileId;this.fileName=fileName;this.chunkIndex=chunkIndex;this.totalChunks=totalChunks;this.data=data;}
        public static void encode(C2SAudioUpload m,net.minecraft.network.FriendlyByteBuf b){
            // writeByteArray writes a VarInt length and then the bytes, and readByteArray reads
            // them back the same way.
            b.writeUtf(m.fileId);b.writeUtf(m.fileName);b.writeInt(m.chunkIndex);b.writeInt(m.totalChunks);b.writeByteArray(m.data);}
        public static C2SAudioUpload decode(net.minecraft.network.FriendlyByteBuf b){
            return new C2SAudioUpload(b.readUtf(),b.readUtf(),b.readInt(),b.readInt(),b.readByteArray());}

        /**
         * Each chunk goes to AudioFileStorage.receiveChunk. Only the call that completes the file
         * moves the upload into the world folder and answers the uploader.
         */
        public static void handle(C2SAudioUpload m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (player == null) return;
                // True only once every chunk of the session has arrived. Earlier chunks get no
                // reply at all.
                boolean complete = AudioFileStorage.receiveChunk(m.fileId,m.fileName,m.chunkIndex,m.totalChunks,m.data);
                if (complete) {
                    ServerLevel level = player.serverLevel();
                    // The world root directory is passed in, so AudioFileStorage decides where
                    // inside the save folder the file ends up.
                    Path worldDir = level.getServer().getWorldPath(LevelResource.ROOT);
                    // A null reference means finalizing failed. Otherwise the reference is the
                    // name clients later ask for with C2SAudioFileRequest.
                    String ref = AudioFileStorage.finalizeUpload(m.fileId,worldDir);
                    boolean ok = ref != null;
                    // The § codes are Minecraft formatting codes: §a shows the text green and §c
                    // shows it red.
                    if (ok) player.sendSystemMessage(Component.literal("§a[TorneZo] File uploaded: "+m.fileName));
                    else    player.sendSystemMessage(Component.literal("§c[TorneZo] Upload failed!"));
                    // The reply carries the same fileId as the request, so the client can match it
                    // to its pending upload. A failure carries an empty reference.
                    PacketDistributor.sendToPlayer(player, new S2CUploadResult(m.fileId,ok,ok?ref:""));
                }
            });
        }
    }

    // ==============================================================
    //  AUDIO FILE SYNC  (file transfer for multiplayer)
    // ==============================================================

    /** C2S. Client requests a file from the server. */
    public static class C2SAudioFileRequest implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<C2SAudioFileRequest> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "c2_s_audio_file_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SAudioFileRequest> STREAM_CODEC =
            StreamCodec.of((b,m) -> encode(m,b), b -> decode(b));

        public final String storedName;

        @Override public Type<? extends CustomPacketPayload> type(){ return TYPE; }
        public C2SAudioFileRequest(String storedName){ this.storedName = storedName; }
        public static void encode(C2SAudioFileRequest m, net.minecraft.network.FriendlyByteBuf b){
            b.writeUtf(m.storedName); }
        public static C2SAudioFileRequest decode(net.minecraft.network.FriendlyByteBuf b){
            return new C2SAudioFileRequest(b.readUtf()); }

        /**
         * Every chunk goes only to the requester.
         */
        public static void handle(C2SAudioFileRequest m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (player == null) return;
                Path worldDir = player.serverLevel().getServer().getWorldPath(LevelResource.ROOT);
                // A null result from readServerFile means the file could not be read, which is
                // answered with a single packet whose chunk count is -1.
                byte[] fileData = AudioFileStorage.readServerFile(m.storedName, worldDir);
                if (fileData == null) {
                    // The -1 total is the missing-file signal that S2CAudioFileResponse checks
                    // before it opens a session.
                    PacketDistributor.sendToPlayer(player, new S2CAudioFileResponse(m.storedName, 0, -1, new byte[0]));
                    return;
                }
                // Split into chunks of 24000 bytes
                int totalChunks = (int) Math.ceil((double) fileData.length / AudioFileStorage.CHUNK_SIZE);
                for (int i = 0; i < totalChunks; i++) {
                    int offset = i * AudioFileStorage.CHUNK_SIZE;
                    // Only the last chunk is shorter: in the 2500-byte example the offsets are 0,
                    // 1000 and 2000, and the lengths are 1000, 1000 and 500.
                    int len = Math.min(AudioFileStorage.CHUNK_SIZE, fileData.length - offset);
                    byte[] chunk = new byte[len];
                    System.arraycopy(fileData, offset, chunk, 0, len);
                    // Each packet repeats the stored name and total count, so the client can open
                    // its session from whichever chunk arrives first.
                    PacketDistributor.sendToPlayer(player, new S2CAudioFileResponse(m.storedName, i, totalChunks, chunk));
                }
            });
        }
    }

    // =========================================================================
    // Audio file transfer
    // =========================================================================

    /**
     * Server → Client: one chunk of an audio file.
     * A negative chunk count means the file is missing on the server.
     */
    public static class S2CAudioFileResponse implements CustomPacketPayload {
        public static final Type<S2CAudioFileResponse> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "s2_c_audio_file_response"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CAudioFileResponse> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public final String storedName;
        public final int chunkIndex;
        public final int totalChunks;
        public final byte[] data;
        // Chunks received so far, per stored file name
        private static final Map<String, AudioFileStorage.UploadSession> downloadSessions = new ConcurrentHashMap<>();
        public S2CAudioFileResponse(String storedName, int chunkIndex, int totalChunks, byte[] data) {
            this.storedName = storedName; this.chunkIndex = chunkIndex; this.totalChunks = totalChunks; this.data = data;
        }
        public static void encode(S2CAudioFileResponse m, FriendlyByteBuf b) {
            b.writeUtf(m.storedName); b.writeInt(m.chunkIndex); b.writeInt(m.totalChunks); b.writeByteArray(m.data);
        }
        public static S2CAudioFileResponse decode(FriendlyByteBuf b) {
            return new S2CAudioFileResponse(b.readUtf(), b.readInt(), b.readInt(), b.readByteArray());
        }
        public static void handle(S2CAudioFileResponse m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                // A negative total drops any partial download under that name and reports the file
                // as missing.
                if (m.totalChunks < 0) {
                    downloadSessions.remove(m.storedName);
                    AudioFileStorage.onFileMissing(m.storedName);
                    return;
                }
                // The first chunk to arrive for a name creates the session and sizes it from that
                // chunk's total. Later chunks join the same session.
                downloadSessions.computeIfAbsent(m.storedName,
                        k -> new AudioFileStorage.UploadSession("", m.storedName, m.totalChunks));
                AudioFileStorage.UploadSession session = downloadSessions.get(m.storedName);
                // addChunk returns true once every index has been filled.
                boolean complete = session.addChunk(m.chunkIndex, m.data);
                if (complete) {
                    // The session is removed before the file is handed on, so a later request for
                    // the same name starts a fresh download.
                    downloadSessions.remove(m.storedName);
                    AudioFileStorage.onFileReceived(m.storedName, session.assemble());
                }
            });
        }
    }

    /** Server → Client: result of an audio upload. */
    public static class S2CUploadResult implements CustomPacketPayload {
        public static final Type<S2CUploadResult> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "s2_c_upload_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CUploadResult> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public final String fileId;
        public final boolean ok;
        public final String storedRef;
        public S2CUploadResult(String fileId, boolean ok, String storedRef) {
            this.fileId = fileId; this.ok = ok; this.storedRef = storedRef;
        }
        public static void encode(S2CUploadResult m, FriendlyByteBuf b) {
            b.writeUtf(m.fileId); b.writeBoolean(m.ok); b.writeUtf(m.storedRef);
        }
        public static S2CUploadResult decode(FriendlyByteBuf b) {
            return new S2CUploadResult(b.readUtf(), b.readBoolean(), b.readUtf());
        }
        public static void handle(S2CUploadResult m, IPayloadContext ctx) {
            // Passes the id, the success flag and the stored reference to AudioFileStorage on the
            // client thread.
            ctx.enqueueWork(() -> AudioFileStorage.onUploadResult(m.fileId, m.ok, m.storedRef));
        }
    }
    /**
     * Client → Server: player triggered the rickroll easter egg.
     * Server grants the rickrolled advancement.
     */
    public static class C2SRickrolled implements CustomPacketPayload {
        /**
         * The payload has no fields, so one shared instance serves every message.
         */
        public static final C2SRickrolled INSTANCE = new C2SRickrolled();
        public static final Type<C2SRickrolled> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "c2_s_rickrolled"));
        /**
         * StreamCodec.unit writes nothing and always decodes to INSTANCE.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SRickrolled> STREAM_CODEC =
                StreamCodec.unit(INSTANCE);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        private static final ResourceLocation ADV =
                ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "rickrolled");

        /**
         * The server looks up and awards the advancement itself; the client only reports the
         * event.
         */
        public static void handle(C2SRickrolled m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                // Both a missing player and a missing server end the handler before the
                // advancement lookup.
                if (player == null || player.getServer() == null) return;
                // An advancement that isn't loaded, for example because a data pack removed it,
                // returns null and is skipped.
                AdvancementHolder adv = player.getServer().getAdvancements().get(ADV);
                if (adv != null) {
                    // Awards the single criterion hear_rickroll of that advancement to the sender.
                    player.getAdvancements().award(adv, "hear_rickroll");
                }
            });
        }
    }

    /* =========================================================================
     * Redstone Dynamic Block Entity packets
     * ======================================================================= */

    /** Client → Server: change track mode. */
    public static class C2SDynamicMode implements CustomPacketPayload {
        public static final Type<C2SDynamicMode> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "c2_s_dynamic_mode"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SDynamicMode> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public final BlockPos pos;
        public final int mode;
        public C2SDynamicMode(BlockPos pos, int mode) { this.pos = pos; this.mode = mode; }
        public static void encode(C2SDynamicMode m, FriendlyByteBuf b) { b.writeBlockPos(m.pos); b.writeInt(m.mode); }
        public static C2SDynamicMode decode(FriendlyByteBuf b) { return new C2SDynamicMode(b.readBlockPos(), b.readInt()); }
        /**
         * Passes the mode integer to the block entity after validateDynamic; nothing is broadcast
         * from here.
         */
        public static void handle(C2SDynamicMode m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (!validateDynamic(player, m.pos)) return;
                BlockEntity be = player.serverLevel().getBlockEntity(m.pos);
                if (be instanceof RedstoneDynamicBlockEntity rdbe) rdbe.setMode(m.mode);
            });
        }
    }

    /** Client → Server: change volume. */
    public static class C2SDynamicVolume implements CustomPacketPayload {
        public static final Type<C2SDynamicVolume> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "c2_s_dynamic_volume"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SDynamicVolume> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public final BlockPos pos;
        public final float volume;
        public C2SDynamicVolume(BlockPos pos, float volume) { this.pos = pos; this.volume = volume; }
        public static void encode(C2SDynamicVolume m, FriendlyByteBuf b) { b.writeBlockPos(m.pos); b.writeFloat(m.volume); }
        public static C2SDynamicVolume decode(FriendlyByteBuf b) { return new C2SDynamicVolume(b.readBlockPos(), b.readFloat()); }
        /**
         * Stores the volume and then tells chunk trackers, the same way radio blocks do.
         */
        public static void handle(C2SDynamicVolume m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (!validateDynamic(player, m.pos)) return;
                ServerLevel level = player.serverLevel();
                BlockEntity be = level.getBlockEntity(m.pos);
                if (be instanceof RedstoneDynamicBlockEntity rdbe) {
                    // setChanged follows so the new volume is saved with the chunk.
                    rdbe.setVolume(m.volume);
                    rdbe.setChanged();
                }
                // Tell clients about the new volume
                broadcast(level, m.pos, new S2CRadioVolume(m.pos, m.volume));
            });
        }
    }

    /**
     * Client → Server: client finished playing the track assigned to this block entity.
     * The start time lets the block entity tell which track the report is about.
     */
    public static class C2STrackEndReport implements CustomPacketPayload {
        public static final Type<C2STrackEndReport> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "c2_s_track_end_report"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2STrackEndReport> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public final BlockPos pos;
        public final long startTime;
        public C2STrackEndReport(BlockPos pos, long startTime) { this.pos = pos; this.startTime = startTime; }
        public static void encode(C2STrackEndReport m, FriendlyByteBuf b) { b.writeBlockPos(m.pos); b.writeLong(m.startTime); }
        public static C2STrackEndReport decode(FriendlyByteBuf b) { return new C2STrackEndReport(b.readBlockPos(), b.readLong()); }
        /**
         * Any player may report, which is why only a null player is rejected.
         */
        public static void handle(C2STrackEndReport m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                // A listener reports from wherever it hears the block, so no reach is asked.
                if (player == null) return;
                BlockEntity be = player.serverLevel().getBlockEntity(m.pos);
                // The start time is passed on so the block entity can compare it with the track it
                // is playing.
                if (be instanceof RedstoneDynamicBlockEntity rdbe) rdbe.onClientTrackEnd(m.startTime);
            });
        }
    }

    /** Server → Client: configure a redstone dynamic block entity. */
    public static class S2CDynamicInit implements CustomPacketPayload {
        public static final Type<S2CDynamicInit> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "s2_c_dynamic_init"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CDynamicInit> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public final BlockPos pos;
        public final float distanceMultiplier;
        public final boolean reportTrackEnd;
        /**
         * Becomes the client's start reference for the block's current track, and reportTrackEnd
         * decides whether the client later sends C2STrackEndReport.
         */
        public final long startTime;
        public S2CDynamicInit(BlockPos pos, float distanceMultiplier, boolean reportTrackEnd, long startTime) {
            this.pos = pos;
            this.distanceMultiplier = distanceMultiplier;
            this.reportTrackEnd = reportTrackEnd;
            this.startTime = startTime;
        }
        public static void encode(S2CDynamicInit m, FriendlyByteBuf b) {
            b.writeBlockPos(m.pos);
            b.writeFloat(m.distanceMultiplier);
            b.writeBoolean(m.reportTrackEnd);
            b.writeLong(m.startTime);
        }
        public static S2CDynamicInit decode(FriendlyByteBuf b) {
            return new S2CDynamicInit(b.readBlockPos(), b.readFloat(), b.readBoolean(), b.readLong());
        }
        public static void handle(S2CDynamicInit m, IPayloadContext ctx) {
            // Passes all four values to RadioAudioManager.configureDynamic on the client thread.
            ctx.enqueueWork(() -> RadioAudioManager.configureDynamic(
                    m.pos, m.distanceMultiplier, m.reportTrackEnd, m.startTime));
        }
    }

    /* =========================================================================
     * Transmitter packets
     * ======================================================================= */

    private static boolean validateTransmitter(ServerPlayer player, BlockPos pos) {
        // Accepts RadioTransmitterBlock and subclasses within 8 blocks; all transmitter
        // configuration handlers go through it.
        return inReach(player, pos) && player.serverLevel().getBlockState(pos).getBlock() instanceof RadioTransmitterBlock;
    }

    private static boolean validateReceiver(ServerPlayer player, BlockPos pos) {
        // Accepts a RadioReceiverBlock within 8 blocks. C2SReceiverToggle uses its own reach test
        // instead.
        return inReach(player, pos) && player.serverLevel().getBlockState(pos).getBlock() instanceof RadioReceiverBlock;
    }

    private static boolean validateSmartTower(ServerPlayer player, BlockPos pos) {
        // Accepts a SmartRadioTowerBlock within 8 blocks, for the tower frequency, range and relay
        // settings.
        return inReach(player, pos) && player.serverLevel().getBlockState(pos).getBlock() instanceof SmartRadioTowerBlock;
    }

    /** Client → Server: play/stop. */
    public static class C2STransmitterPlay implements CustomPacketPayload {
        public static final Type<C2STransmitterPlay> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "c2_s_transmitter_play"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2STransmitterPlay> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public final BlockPos pos;
        public final boolean play;
        public C2STransmitterPlay(BlockPos pos, boolean play) { this.pos = pos; this.play = play; }
        public static void encode(C2STransmitterPlay m, FriendlyByteBuf b) { b.writeBlockPos(m.pos); b.writeBoolean(m.play); }
        public static C2STransmitterPlay decode(FriendlyByteBuf b) { return new C2STransmitterPlay(b.readBlockPos(), b.readBoolean()); }
        /**
         * True starts the transmitter and false stops it. Any resulting client update is left to
         * the block entity.
         */
        public static void handle(C2STransmitterPlay m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (!validateTransmitter(player, m.pos)) return;
                BlockEntity be = player.serverLevel().getBlockEntity(m.pos);
                if (be instanceof RadioTransmitterBlockEntity tx) {
                    if (m.play) tx.startPlaying(); else tx.stopPlaying();
                }
            });
        }
    }

    /** Client → Server: set frequency. */
    public static class C2STransmitterFreq implements CustomPacketPayload {
        public static final Type<C2STransmitterFreq> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "c2_s_transmitter_freq"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2STransmitterFreq> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public final BlockPos pos;
        public final float freq;
        public C2STransmitterFreq(BlockPos pos, float freq) { this.pos = pos; this.freq = freq; }
        public static void encode(C2STransmitterFreq m, FriendlyByteBuf b) { b.writeBlockPos(m.pos); b.writeFloat(m.freq); }
        public static C2STransmitterFreq decode(FriendlyByteBuf b) { return new C2STransmitterFreq(b.readBlockPos(), b.readFloat()); }
        /**
         * Only the block entity's setter runs here; receivers pick up the new frequency on the
         * next tick through coverage.
         */
        public static void handle(C2STransmitterFreq m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (!validateTransmitter(player, m.pos)) return;
                BlockEntity be = player.serverLevel().getBlockEntity(m.pos);
                if (be instanceof RadioTransmitterBlockEntity tx) tx.setFrequency(m.freq);
            });
        }
    }

    /** Client → Server: set volume. */
    public static class C2STransmitterVolume implements CustomPacketPayload {
        public static final Type<C2STransmitterVolume> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "c2_s_transmitter_volume"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2STransmitterVolume> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public final BlockPos pos;
        public final float volume;
        public C2STransmitterVolume(BlockPos pos, float volume) { this.pos = pos; this.volume = volume; }
        public static void encode(C2STransmitterVolume m, FriendlyByteBuf b) { b.writeBlockPos(m.pos); b.writeFloat(m.volume); }
        public static C2STransmitterVolume decode(FriendlyByteBuf b) { return new C2STransmitterVolume(b.readBlockPos(), b.readFloat()); }
        /**
         * Passes the volume to the transmitter's block entity after validateTransmitter.
         */
        public static void handle(C2STransmitterVolume m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (!validateTransmitter(player, m.pos)) return;
                BlockEntity be = player.serverLevel().getBlockEntity(m.pos);
                if (be instanceof RadioTransmitterBlockEntity tx) tx.setVolume(m.volume);
            });
        }
    }

    /**
     * Client-to-server payloads for radio transmitters, receivers and smart towers. Each handler
     * checks the target with the matching validate method, then looks up the block entity again and
     * acts only if it has the expected type.
     */
    // --- C2S Messages ---

    public static class C2STransmitterRepeat implements CustomPacketPayload {
        public static final Type<C2STransmitterRepeat> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "c2_s_transmitter_repeat"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2STransmitterRepeat> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));

        public final BlockPos pos;
        public final boolean repeat;
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2STransmitterRepeat(BlockPos pos, boolean repeat) { this.pos = pos; this.repeat = repeat; }

        public static void encode(C2STransmitterRepeat m, FriendlyByteBuf b) { b.writeBlockPos(m.pos); b.writeBoolean(m.repeat); }
        public static C2STransmitterRepeat decode(FriendlyByteBuf b) { return new C2STransmitterRepeat(b.readBlockPos(), b.readBoolean()); }

        /**
         * Sets whether the transmitter loops its playlist; the block entity applies it.
         */
        public static void handle(C2STransmitterRepeat m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (!validateTransmitter(player, m.pos)) return;
                BlockEntity be = player.serverLevel().getBlockEntity(m.pos);
                if (be instanceof RadioTransmitterBlockEntity tx) tx.setRepeat(m.repeat);
            });
        }
    }

    public static class C2STransmitterSilence implements CustomPacketPayload {
        public static final Type<C2STransmitterSilence> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "c2_s_transmitter_silence"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2STransmitterSilence> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));

        public final BlockPos pos;
        public final boolean silenced;
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2STransmitterSilence(BlockPos pos, boolean silenced) { this.pos = pos; this.silenced = silenced; }

        public static void encode(C2STransmitterSilence m, FriendlyByteBuf b) { b.writeBlockPos(m.pos); b.writeBoolean(m.silenced); }
        public static C2STransmitterSilence decode(FriendlyByteBuf b) { return new C2STransmitterSilence(b.readBlockPos(), b.readBoolean()); }

        /**
         * A silenced transmitter makes tickRadioReceivers send an empty URL, so listeners stop
         * while the transmitter still counts as reachable.
         */
        public static void handle(C2STransmitterSilence m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (!validateTransmitter(player, m.pos)) return;
                BlockEntity be = player.serverLevel().getBlockEntity(m.pos);
                if (be instanceof RadioTransmitterBlockEntity tx) tx.setSilenced(m.silenced);
            });
        }
    }

    public static class C2STransmitterSkip implements CustomPacketPayload {
        public static final Type<C2STransmitterSkip> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "c2_s_transmitter_skip"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2STransmitterSkip> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));

        public final BlockPos pos;
        /**
         * True moves to the next track and false to the previous one.
         */
        public final boolean forward;
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2STransmitterSkip(BlockPos pos, boolean forward) { this.pos = pos; this.forward = forward; }

        public static void encode(C2STransmitterSkip m, FriendlyByteBuf b) { b.writeBlockPos(m.pos); b.writeBoolean(m.forward); }
        public static C2STransmitterSkip decode(FriendlyByteBuf b) { return new C2STransmitterSkip(b.readBlockPos(), b.readBoolean()); }

        /**
         * advanceTrack and previousTrack are chosen by the flag; the block entity decides what
         * happens at either end of the playlist.
         */
        public static void handle(C2STransmitterSkip m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (!validateTransmitter(player, m.pos)) return;
                BlockEntity be = player.serverLevel().getBlockEntity(m.pos);
                if (be instanceof RadioTransmitterBlockEntity tx) {
                    if (m.forward) tx.advanceTrack();
                    else tx.previousTrack();
                }
            });
        }
    }

    /**
     * Opens the playlist menu for a transmitter. The extra data lets the client build the menu
     * without a separate sync.
     */
    public static class C2SOpenPlaylist implements CustomPacketPayload {
        public static final Type<C2SOpenPlaylist> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "c2_s_open_playlist"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SOpenPlaylist> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));

        public final BlockPos pos;
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SOpenPlaylist(BlockPos pos) { this.pos = pos; }

        public static void encode(C2SOpenPlaylist m, FriendlyByteBuf b) {
            b.writeBlockPos(m.pos);
        }

        public static C2SOpenPlaylist decode(FriendlyByteBuf b) {
            return new C2SOpenPlaylist(b.readBlockPos());
        }

        /**
         * The same reach and block checks as the configuration handlers guard the menu, so it
         * can't be opened from a distance.
         */
        public static void handle(C2SOpenPlaylist m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (!validateTransmitter(player, m.pos)) return;
                BlockEntity be = player.serverLevel().getBlockEntity(m.pos);
                if (be instanceof RadioTransmitterBlockEntity tx) {
                    player.openMenu(new MenuProvider() {
                        @Override public Component getDisplayName() {
                            // A translation key, so the menu title follows the client's language.
                            return Component.translatable("block.sample_radio_mod.radio_transmitter");
                        }
                        @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                            // The server-side menu gets the live block entity, while the client
                            // builds its copy from the buffer written below.
                            return new TransmitterPlaylistMenu(id, inv, tx);
                        }
                    }, buf -> {
                        buf.writeBlockPos(m.pos);
                        buf.writeInt(tx.getCurrentIndex());
                        buf.writeBoolean(tx.isPlaying());
                    });
                }
            });
        }
    }

    /**
     * Opens the main transmitter menu and sends the block entity's full current state with it.
     */
    public static class C2SOpenTransmitter implements CustomPacketPayload {
        public static final Type<C2SOpenTransmitter> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "c2_s_open_transmitter"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SOpenTransmitter> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));

        public final BlockPos pos;
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SOpenTransmitter(BlockPos pos) { this.pos = pos; }

        public static void encode(C2SOpenTransmitter m, FriendlyByteBuf b) {
            b.writeBlockPos(m.pos);
        }

        public static C2SOpenTransmitter decode(FriendlyByteBuf b) {
            return new C2SOpenTransmitter(b.readBlockPos());
        }

        /**
         * The buffer written here is the initial state of the client's transmitter screen, so the
         * field order must match its constructor.
         */
        public static void handle(C2SOpenTransmitter m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (!validateTransmitter(player, m.pos)) return;
                BlockEntity be = player.serverLevel().getBlockEntity(m.pos);
                if (be instanceof RadioTransmitterBlockEntity tx) {
                    player.openMenu(new MenuProvider() {
                        @Override public Component getDisplayName() {
                            return Component.translatable("block.sample_radio_mod.radio_transmitter");
                        }
                        @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                            return new RadioTransmitterMenu(id, inv, tx);
                        }
                    }, buf -> {
                        buf.writeBlockPos(m.pos);
                        buf.writeFloat(tx.getFrequency());
                        buf.writeFloat(tx.getVolume());
                        buf.writeBoolean(tx.isPlaying());
                        buf.writeBoolean(tx.isRepeat());
                        buf.writeInt(tx.getCurrentIndex());
                        buf.writeLong(tx.getStartTime());
                        // The stack in the current playlist slot supplies the track name; an empty
                        // slot is sent as an empty string.
                        ItemStack current = tx.getInventory().getStackInSlot(tx.getCurrentIndex());
                        // getHoverName includes a custom name if the item has one, so a renamed
                        // cassette shows its new name.
                        buf.writeUtf(current.isEmpty() ? "" : current.getHoverName().getString());
                        buf.writeUtf(tx.getCurrentUrl());
                        buf.writeUtf(tx.getStationName());
                        // The silenced flag goes last, matching its position in the reading code.
                        buf.writeBoolean(tx.isSilenced());
                    });
                }
            });
        }
    }

    public static class C2STransmitterTrackEnd implements CustomPacketPayload {
        public static final Type<C2STransmitterTrackEnd> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "c2_s_transmitter_track_end"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2STransmitterTrackEnd> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));

        public final BlockPos pos;
        public final long startTime;
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2STransmitterTrackEnd(BlockPos pos, long startTime) { this.pos = pos; this.startTime = startTime; }

        public static void encode(C2STransmitterTrackEnd m, FriendlyByteBuf b) { b.writeBlockPos(m.pos); b.writeLong(m.startTime); }
        public static C2STransmitterTrackEnd decode(FriendlyByteBuf b) { return new C2STransmitterTrackEnd(b.readBlockPos(), b.readLong()); }

        /**
         * Receivers' listeners report the end of a track through the S2CRadioSignal and
         * S2CPlayerRadioSignal callbacks, and each report carries the start time it was given.
         */
        public static void handle(C2STransmitterTrackEnd m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                // An AdvancedRadioTransmitterBlockEntity is handed the report through onTrackEnd
                // with the client's start time.
                if (player != null && player.serverLevel().getBlockEntity(m.pos) instanceof AdvancedRadioTransmitterBlockEntity atx) atx.onTrackEnd(m.startTime);
                // Receivers' listeners report from anywhere in coverage, so no reach is asked.
                if (player == null) return;
                BlockEntity be = player.serverLevel().getBlockEntity(m.pos);
                // Any RadioTransmitterBlockEntity at pos also receives the same report through its
                // own onTrackEnd.
                if (be instanceof RadioTransmitterBlockEntity tx) tx.onTrackEnd(m.startTime);
            });
        }
    }

    /**
     * Sets a receiver block's frequency and plays a short tuning burst near it.
     */
    public static class C2SReceiverFreq implements CustomPacketPayload {
        public static final Type<C2SReceiverFreq> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "c2_s_receiver_freq"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SReceiverFreq> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));

        public final BlockPos pos;
        public final float freq;
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SReceiverFreq(BlockPos pos, float freq) { this.pos = pos; this.freq = freq; }

        public static void encode(C2SReceiverFreq m, FriendlyByteBuf b) { b.writeBlockPos(m.pos); b.writeFloat(m.freq); }
        public static C2SReceiverFreq decode(FriendlyByteBuf b) { return new C2SReceiverFreq(b.readBlockPos(), b.readFloat()); }

        /**
         * The new frequency takes effect for listeners on the next receiver tick, when coverage is
         * computed again.
         */
        public static void handle(C2SReceiverFreq m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (!validateReceiver(player, m.pos)) return;
                BlockEntity be = player.serverLevel().getBlockEntity(m.pos);
                if (be instanceof RadioReceiverBlockEntity rx) {
                    rx.setFrequency(m.freq);
                    // Players within 64 blocks of the block's corner hear the burst. The entity id
                    // -1 makes clients play it at the block, at volume 0.5 for 300 ms.
                    for (ServerPlayer sp : player.serverLevel().players()) {
                        if (sp.distanceToSqr(m.pos.getX(), m.pos.getY(), m.pos.getZ()) < 64*64)
                            PacketDistributor.sendToPlayer(sp, new S2CTuneBurst(m.pos, -1, 0.5f, 300));
                    }
                }
            });
        }
    }

    public static class C2SReceiverVolume implements CustomPacketPayload {
        public static final Type<C2SReceiverVolume> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "c2_s_receiver_volume"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SReceiverVolume> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));

        public final BlockPos pos;
        public final float volume;
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SReceiverVolume(BlockPos pos, float volume) { this.pos = pos; this.volume = volume; }

        public static void encode(C2SReceiverVolume m, FriendlyByteBuf b) { b.writeBlockPos(m.pos); b.writeFloat(m.volume); }
        public static C2SReceiverVolume decode(FriendlyByteBuf b) { return new C2SReceiverVolume(b.readBlockPos(), b.readFloat()); }

        /**
         * Stores the receiver's volume, then updates the players already listening to it.
         */
        public static void handle(C2SReceiverVolume m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (!validateReceiver(player, m.pos)) return;
                BlockEntity be = player.serverLevel().getBlockEntity(m.pos);
                if (be instanceof RadioReceiverBlockEntity rx) {
                    rx.setVolume(m.volume);
                    // Players who hear it get the new volume without a restart; the noise is resent.
                    RadioFrequencyManager.ReceiverInfo info = RadioFrequencyManager.get().getReceiver(m.pos);
                    if (info == null) return;
                    // -1 is at least 1 away from any ratio between 0 and 1, so the next tick's
                    // change test fires and resends the noise at the new volume times 0.3.
                    info.lastNoiseRatio = -1;
                    // Only players already sent the signal get the new volume; a newcomer receives
                    // it with its first S2CRadioSignal.
                    sendToKnown(player, info.knownPlayers, new S2CRadioVolume(m.pos, rx.getVolume()));
                }
            });
        }
    }

    // --- Smart Radio Tower messages ---

    public static class C2STowerFreq implements CustomPacketPayload {
        public static final Type<C2STowerFreq> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "c2_s_tower_freq"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2STowerFreq> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));

        public final BlockPos pos;
        public final float freq;
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2STowerFreq(BlockPos pos, float freq) { this.pos = pos; this.freq = freq; }

        public static void encode(C2STowerFreq m, FriendlyByteBuf b) { b.writeBlockPos(m.pos); b.writeFloat(m.freq); }
        public static C2STowerFreq decode(FriendlyByteBuf b) { return new C2STowerFreq(b.readBlockPos(), b.readFloat()); }

        /**
         * Sets the tower's frequency after validateSmartTower; the tower's block entity handles
         * the rest.
         */
        public static void handle(C2STowerFreq m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (!validateSmartTower(player, m.pos)) return;
                BlockEntity be = player.serverLevel().getBlockEntity(m.pos);
                if (be instanceof SmartRadioTowerBlockEntity tower) tower.setFrequency(m.freq);
            });
        }
    }

    public static class C2STowerRange implements CustomPacketPayload {
        public static final Type<C2STowerRange> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "c2_s_tower_range"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2STowerRange> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));

        public final BlockPos pos;
        public final int radius;
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2STowerRange(BlockPos pos, int radius) { this.pos = pos; this.radius = radius; }

        /**
         * The radius is a VarInt on the wire, so small values take one byte.
         */
        public static void encode(C2STowerRange m, FriendlyByteBuf b) { b.writeBlockPos(m.pos); b.writeVarInt(m.radius); }
        public static C2STowerRange decode(FriendlyByteBuf b) { return new C2STowerRange(b.readBlockPos(), b.readVarInt()); }

        /**
         * Passes the radius to the tower's block entity after validateSmartTower.
         */
        public static void handle(C2STowerRange m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (!validateSmartTower(player, m.pos)) return;
                BlockEntity be = player.serverLevel().getBlockEntity(m.pos);
                if (be instanceof SmartRadioTowerBlockEntity tower) tower.setRadius(m.radius);
            });
        }
    }

    public static class C2STowerConfig implements CustomPacketPayload {
        public static final Type<C2STowerConfig> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "c2_s_tower_config"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2STowerConfig> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));

        public final BlockPos pos;
        /**
         * Whether the tower relays FM and VHF, and whether it filters each band, all sent together
         * with the VHF frequency.
         */
        public final boolean relayFm, relayVhf, fmFilter, vhfFilter;
        public final float vhfFreq;

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2STowerConfig(BlockPos pos, boolean relayFm, boolean relayVhf, boolean fmFilter, boolean vhfFilter, float vhfFreq) {
            this.pos = pos; this.relayFm = relayFm; this.relayVhf = relayVhf;
            this.fmFilter = fmFilter; this.vhfFilter = vhfFilter; this.vhfFreq = vhfFreq;
        }

        public static void encode(C2STowerConfig m, FriendlyByteBuf b) {
            b.writeBlockPos(m.pos);
            b.writeBoolean(m.relayFm); b.writeBoolean(m.relayVhf);
            b.writeBoolean(m.fmFilter); b.writeBoolean(m.vhfFilter);
            b.writeFloat(m.vhfFreq);
        }

        public static C2STowerConfig decode(FriendlyByteBuf b) {
            return new C2STowerConfig(b.readBlockPos(), b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readFloat());
        }

        /**
         * All five settings are applied in one setConfig call, so the tower never holds a
         * half-updated configuration.
         */
        public static void handle(C2STowerConfig m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer p = (ServerPlayer) ctx.player();
                if (!validateSmartTower(p, m.pos)) return;
                BlockEntity be = p.serverLevel().getBlockEntity(m.pos);
                if (be instanceof SmartRadioTowerBlockEntity t)
                    t.setConfig(m.relayFm, m.relayVhf, m.fmFilter, m.vhfFilter, m.vhfFreq);
            });
        }
    }

    public static class C2SRetranslatorConfig implements CustomPacketPayload {
        public static final Type<C2SRetranslatorConfig> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "c2_s_retranslator_config"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SRetranslatorConfig> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));

        public final BlockPos pos;
        public final String targetDim;
        public final int radius;

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SRetranslatorConfig(BlockPos pos, String targetDim, int radius) {
            this.pos = pos; this.targetDim = targetDim; this.radius = radius;
        }

        public static void encode(C2SRetranslatorConfig m, FriendlyByteBuf b) {
            b.writeBlockPos(m.pos); b.writeUtf(m.targetDim); b.writeVarInt(m.radius);
        }

        public static C2SRetranslatorConfig decode(FriendlyByteBuf b) {
            return new C2SRetranslatorConfig(b.readBlockPos(), b.readUtf(), b.readVarInt());
        }

        /**
         * The same 8-block reach and block-class test as inReach is written out inline here,
         * followed by a block-entity type check.
         */
        public static void handle(C2SRetranslatorConfig m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer p = (ServerPlayer) ctx.player();
                if (p == null) return;
                // 64 is 8 squared, measured from the block centre as in inReach.
                if (p.distanceToSqr(m.pos.getX()+0.5, m.pos.getY()+0.5, m.pos.getZ()+0.5) > 64.0) return;
                if (!(p.serverLevel().getBlockState(m.pos).getBlock() instanceof InterdimRetranslatorBlock)) return;
                BlockEntity be = p.serverLevel().getBlockEntity(m.pos);
                // targetDim arrives as a plain string; the block entity is given it unchanged
                // together with the radius.
                if (be instanceof InterdimRetranslatorBlockEntity r) r.setConfig(m.targetDim, m.radius);
            });
        }
    }

    public static class C2SBandConverterConfig implements CustomPacketPayload {
        public static final Type<C2SBandConverterConfig> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "c2_s_band_converter_config"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SBandConverterConfig> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));

        public final BlockPos pos;
        public final float fmFreq, vhfFreq;
        public final int radius;

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SBandConverterConfig(BlockPos pos, float fmFreq, float vhfFreq, int radius) {
            this.pos = pos; this.fmFreq = fmFreq; this.vhfFreq = vhfFreq; this.radius = radius;
        }

        public static void encode(C2SBandConverterConfig m, FriendlyByteBuf b) {
            b.writeBlockPos(m.pos); b.writeFloat(m.fmFreq);
            b.writeFloat(m.vhfFreq); b.writeVarInt(m.radius);
        }

        public static C2SBandConverterConfig decode(FriendlyByteBuf b) {
            return new C2SBandConverterConfig(b.readBlockPos(), b.readFloat(), b.readFloat(), b.readVarInt());
        }

        /**
         * Checks reach and the BandConverterBlock class inline, then passes both frequencies and
         * the radius to the block entity.
         */
        public static void handle(C2SBandConverterConfig m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer p = (ServerPlayer) ctx.player();
                if (p == null) return;
                if (p.distanceToSqr(m.pos.getX()+0.5, m.pos.getY()+0.5, m.pos.getZ()+0.5) > 64.0) return;
                if (!(p.serverLevel().getBlockState(m.pos).getBlock() instanceof BandConverterBlock)) return;
                BlockEntity be = p.serverLevel().getBlockEntity(m.pos);
                if (be instanceof BandConverterBlockEntity c) c.setConfig(m.fmFreq, m.vhfFreq, m.radius);
            });
        }
    }

    public static class C2SMicRadius implements CustomPacketPayload {
        public static final Type<C2SMicRadius> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "c2_s_mic_radius"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SMicRadius> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));

        public final BlockPos pos;
        public final int radius;

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SMicRadius(BlockPos pos, int radius) { this.pos=pos; this.radius=radius; }

        public static void encode(C2SMicRadius m, FriendlyByteBuf b) {
            b.writeBlockPos(m.pos); b.writeVarInt(m.radius);
        }

        public static C2SMicRadius decode(FriendlyByteBuf b) {
            return new C2SMicRadius(b.readBlockPos(), b.readVarInt());
        }

        /**
         * Checks reach inline, then acts only if the block entity at pos is a
         * MicrophoneBlockEntity.
         */
        public static void handle(C2SMicRadius m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer p = (ServerPlayer) ctx.player();
                if (p == null) return;
                if (p.distanceToSqr(m.pos.getX()+0.5, m.pos.getY()+0.5, m.pos.getZ()+0.5) > 64.0) return;
                BlockEntity be = p.serverLevel().getBlockEntity(m.pos);
                if (be instanceof MicrophoneBlockEntity mic) mic.setRadius(m.radius);
            });
        }
    }

    /**
     * A client's measured loudness for a block it is hearing, squeezed into one byte.
     */
    public static class C2SAudioLoudness implements CustomPacketPayload {
        public static final Type<C2SAudioLoudness> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "c2_s_audio_loudness"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SAudioLoudness> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));

        public final BlockPos pos;
        public final float level;

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SAudioLoudness(BlockPos pos, float level) { this.pos=pos; this.level=level; }

        public static void encode(C2SAudioLoudness m, FriendlyByteBuf b) {
            b.writeBlockPos(m.pos);
            // Clamps to 0..1, scales to 0..255 and rounds. 0.5 becomes 127.5, which rounds to 128;
            // values below 0 send 0 and values above 1 send 255.
            b.writeByte(Math.round(Math.max(0.0f, Math.min(1.0f, m.level)) * 255.0f));
        }

        public static C2SAudioLoudness decode(FriendlyByteBuf b) {
            BlockPos pos = b.readBlockPos();
            // Read unsigned, so byte 255 comes back as exactly 1.0 and 128 as about 0.502.
            return new C2SAudioLoudness(pos, b.readUnsignedByte() / 255.0f);
        }

        public static void handle(C2SAudioLoudness m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer p = (ServerPlayer) ctx.player();
                if (p == null) return;
                ServerLevel sl = p.serverLevel();
                // Allows reports from up to 256 blocks away, which is wider than the menu reach,
                // because listeners hear sources from far off.
                if (p.distanceToSqr(m.pos.getX()+0.5, m.pos.getY()+0.5, m.pos.getZ()+0.5) > 256.0 * 256.0) return;
                // Verify a block is actually emitting audio at this position before accepting the report
                BlockEntity be = sl.getBlockEntity(m.pos);
                // A report counts only for a boombox or radio block that is playing, a receiver
                // that is receiving, or a redstone dynamic block that is playing.
                boolean playing =
                    (be instanceof BoomboxBlockEntity bb && bb.isPlaying()) ||
                    (be instanceof RadioBlockEntity r && r.isPlaying()) ||
                    (be instanceof RadioReceiverBlockEntity rx && rx.isReceiving()) ||
                    (be instanceof RedstoneDynamicBlockEntity rd && rd.isPlaying());
                if (!playing) return;
                // The report is keyed by dimension string and position, so blocks at the same
                // coordinates in different dimensions stay apart.
                AudioLoudnessManager.report(sl.dimension().location().toString(), m.pos, m.level);
            });
        }
    }

    /**
     * Starts playback of a transmitter's track at a receiver-like block. Receivers, loudspeakers
     * and radio stations all send it from tickRadioReceivers.
     */
    public static class S2CRadioSignal implements CustomPacketPayload {
        public static final Type<S2CRadioSignal> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "s2_c_radio_signal"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CRadioSignal> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));

        public final BlockPos      receiverPos;
        public final String        url;
        public final long          startTime;
        public final float         volume;
        /**
         * The transmitter's position is carried so the client can report the end of the track back
         * to it.
         */
        public final BlockPos      transmitterPos;

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public S2CRadioSignal(BlockPos receiverPos, String url, long startTime,
                              float volume, BlockPos transmitterPos) {
            this.receiverPos    = receiverPos;
            this.url            = url;
            this.startTime      = startTime;
            this.volume         = volume;
            this.transmitterPos = transmitterPos;
        }

        /**
         * Field order: receiver position, URL, start time, volume, transmitter position.
         */
        public static void encode(S2CRadioSignal m, FriendlyByteBuf b) {
            b.writeBlockPos(m.receiverPos);
            b.writeUtf(m.url);
            b.writeLong(m.startTime);
            b.writeFloat(m.volume);
            b.writeBlockPos(m.transmitterPos);
        }

        public static S2CRadioSignal decode(FriendlyByteBuf b) {
            return new S2CRadioSignal(b.readBlockPos(), b.readUtf(), b.readLong(),
                    b.readFloat(), b.readBlockPos());
        }

        /**
         * An empty URL does nothing here; stopping goes through S2CRadioSignalStop instead.
         */
        public static void handle(S2CRadioSignal m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                if (!m.url.isEmpty()) {
                    RadioAudioManager.play(m.receiverPos, m.url, m.startTime);
                    RadioAudioManager.setVolume(m.receiverPos, m.volume);
                    // Repeat is turned off so the track ends and the track-end callback can fire.
                    RadioAudioManager.setRepeat(m.receiverPos, false);
                    // When the track ends, this client sends the transmitter position and the
                    // start time it was given. Every listening client sends its own report.
                    RadioAudioManager.setOnTrackEnd(m.receiverPos, () ->
                        PacketDistributor.sendToServer(
                            new C2STransmitterTrackEnd(m.transmitterPos, m.startTime)));
                }
            });
        }
    }

    public static class S2CRadioSignalStop implements CustomPacketPayload {
        public static final Type<S2CRadioSignalStop> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "s2_c_radio_signal_stop"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CRadioSignalStop> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));

        public final BlockPos receiverPos;

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public S2CRadioSignalStop(BlockPos receiverPos) {
            this.receiverPos = receiverPos;
        }

        public static void encode(S2CRadioSignalStop m, FriendlyByteBuf b) {
            b.writeBlockPos(m.receiverPos);
        }

        public static S2CRadioSignalStop decode(FriendlyByteBuf b) {
            return new S2CRadioSignalStop(b.readBlockPos());
        }

        /**
         * Stops the audio and also clears the station and track display stored for that position.
         */
        public static void handle(S2CRadioSignalStop m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                RadioAudioManager.stop(m.receiverPos);
                RadioAudioManager.clearRadioInfo(m.receiverPos);
            });
        }
    }

    // Radio signal played for an entity; audio state is stored under RadioAudioManager.radioKey(entityId).
    public static class S2CPlayerRadioSignal implements CustomPacketPayload {
        public static final Type<S2CPlayerRadioSignal> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "s2_c_player_radio_signal"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CPlayerRadioSignal> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));

        public final int    entityId;
        public final String url;
        public final long   startTime;
        public final float  volume;
        /**
         * Used only for the track-end report that this client sends back.
         */
        public final BlockPos  transmitterPos;  // reported back to the server when the track ends
        public final boolean   highQuality;     // false = old radio effect

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public S2CPlayerRadioSignal(int entityId, String url, long startTime, float volume,
                                    BlockPos transmitterPos, boolean highQuality) {
            this.entityId       = entityId;
            this.url            = url;
            this.startTime      = startTime;
            this.volume         = volume;
            this.transmitterPos = transmitterPos;
            this.highQuality    = highQuality;
        }

        public static void encode(S2CPlayerRadioSignal m, FriendlyByteBuf b) {
            b.writeInt(m.entityId);
            b.writeUtf(m.url);
            b.writeLong(m.startTime);
            b.writeFloat(m.volume);
            b.writeBlockPos(m.transmitterPos);
            b.writeBoolean(m.highQuality);
        }

        public static S2CPlayerRadioSignal decode(FriendlyByteBuf b) {
            return new S2CPlayerRadioSignal(b.readInt(), b.readUtf(), b.readLong(),
                    b.readFloat(), b.readBlockPos(), b.readBoolean());
        }

        /**
         * Playback starts under the entity's id. The effect, repeat and track-end settings that
         * follow address the radio key derived from that id.
         */
        public static void handle(S2CPlayerRadioSignal m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                RadioAudioManager.playRadioForEntity(m.entityId, m.url, m.startTime, m.volume);
                int key = RadioAudioManager.radioKey(m.entityId);
                // The old-radio effect is the inverse of highQuality, as the field comment says.
                RadioAudioManager.setEntityOldRadioEffect(key, !m.highQuality);
                RadioAudioManager.setEntityRepeat(key, false);
                // Same end-of-track report as S2CRadioSignal, sent from the carried radio's
                // callback.
                RadioAudioManager.setEntityOnTrackEnd(key, () ->
                    PacketDistributor.sendToServer(
                        new C2STransmitterTrackEnd(m.transmitterPos, m.startTime)));
            });
        }
    }

    public static class S2CPlayerRadioSignalStop implements CustomPacketPayload {
        public static final Type<S2CPlayerRadioSignalStop> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "s2_c_player_radio_signal_stop"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CPlayerRadioSignalStop> STREAM_CODEC =
                StreamCodec.of((buf, m) -> encode(m, buf), buf -> decode(buf));

        public final int entityId;

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public S2CPlayerRadioSignalStop(int entityId) { this.entityId = entityId; }

        public static void encode(S2CPlayerRadioSignalStop m, FriendlyByteBuf b) {
            b.writeInt(m.entityId);
        }

        public static S2CPlayerRadioSignalStop decode(FriendlyByteBuf b) {
            return new S2CPlayerRadioSignalStop(b.readInt());
        }

        /**
         * The stop uses the radio key, while the station info is cleared by the raw entity id.
         */
        public static void handle(S2CPlayerRadioSignalStop m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                int key = RadioAudioManager.radioKey(m.entityId);
                RadioAudioManager.stopForEntity(key);
                RadioAudioManager.clearEntityRadioInfo(m.entityId);
            });
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // C2S: Player receiver tuning and toggle
    // ═══════════════════════════════════════════════════════════════

    public static class C2SPlayerReceiverToggle implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<C2SPlayerReceiverToggle> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("acme_radio_mod", "c2_s_player_receiver_toggle"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SPlayerReceiverToggle> STREAM_CODEC =
                StreamCodec.of((buf, packet) -> encode(packet, buf), buf -> decode(buf));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public final boolean on;

        public C2SPlayerReceiverToggle(boolean on) {
            this.on = on;
        }

        public static void encode(C2SPlayerReceiverToggle packet, FriendlyByteBuf buf) {
            buf.writeBoolean(packet.on);
        }

        public static C2SPlayerReceiverToggle decode(FriendlyByteBuf buf) {
            return new C2SPlayerReceiverToggle(buf.readBoolean());
        }

        /**
         * Turning on first clears receiver_active from every receiver in the inventory, so at most
         * one stack carries the flag afterwards.
         */
        public static void handle(C2SPlayerReceiverToggle packet, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (player == null) return;
                RadioFrequencyManager mgr = RadioFrequencyManager.get();
                if (packet.on) {
                    clearActiveReceiverFlag(player);
                    ItemStack receiver = ItemStack.EMPTY;
                    // Search order: main hand, then off hand, then the first receiver found
                    // anywhere in the inventory.
                    if (player.getMainHandItem().getItem() instanceof RadioReceiverItem) {
                        receiver = player.getMainHandItem();
                    } else if (player.getOffhandItem().getItem() instanceof RadioReceiverItem) {
                        receiver = player.getOffhandItem();
                    } else {
                        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                            ItemStack stack = player.getInventory().getItem(i);
                            if (stack.getItem() instanceof RadioReceiverItem) {
                                receiver = stack;
                                break;
                            }
                        }
                    }
                    // With no receiver, the flags have already been cleared and nothing is
                    // registered.
                    if (receiver.isEmpty()) return;
                    ItemNbt.putBoolean(receiver, "receiver_active", true);

                    // No tag gives 88.0. A tag without receiver_freq reads 0.0 and is raised to
                    // 88.0, and so is any stored value below 88, so 87.5 becomes 88.
                    float freq = ItemNbt.hasTag(receiver) ? ItemNbt.getFloat(receiver, "receiver_freq", 0.0f) : 88.0f;
                    if (freq < 88.0f) freq = 88.0f;
                    // No tag gives 1.0, and a stored volume of 0 or less is also replaced with
                    // 1.0.
                    float vol = ItemNbt.hasTag(receiver) ? ItemNbt.getFloat(receiver, "receiver_volume", 0.0f) : 1.0f;
                    if (vol <= 0.0f) vol = 1.0f;
                    // Registered under the player's entity id; tickRadioReceivers finds the player
                    // by that id on each run.
                    mgr.registerPlayerReceiver(player.getId(), freq);
                    RadioFrequencyManager.PlayerReceiverInfo pr = mgr.getPlayerReceiver(player.getId());
                    // Volume, position and quality are filled in right away, so the first tick
                    // works with this receiver's real values.
                    if (pr != null) {
                        pr.volume = vol;
                        pr.currentPos = player.blockPosition();
                        // High quality depends only on which receiver item it is, not on any
                        // stored data.
                        pr.highQuality = isHighQualityReceiver(receiver);
                    }
                } else {
                    RadioFrequencyManager.PlayerReceiverInfo pr = mgr.getPlayerReceiver(player.getId());
                    // A stop goes to nearby players only if the receiver was actually playing a
                    // signal.
                    if (pr != null && pr.wasReceiving) {
                        broadcastNearHolder(player, new S2CPlayerRadioSignalStop(player.getId()));
                    }
                    // Noise stop is sent only to the holder, matching the tick loop, which sends
                    // noise updates only to the holder.
                    PacketDistributor.sendToPlayer(player, new S2CPlayerReceiverNoise(player.getId(), false, 0.0f, 0.0f, 0.0f));
                    // Unregistering removes the record, so the next tick no longer visits this
                    // player.
                    mgr.unregisterPlayerReceiver(player.getId());
                    clearActiveReceiverFlag(player);
                }
            });
        }
    }

    /**
     * Retunes the sender's carried receiver.
     */
    public static class C2SPlayerReceiverFreq implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<C2SPlayerReceiverFreq> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("acme_radio_mod", "c2_s_player_receiver_freq"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SPlayerReceiverFreq> STREAM_CODEC =
                StreamCodec.of((buf, packet) -> encode(packet, buf), buf -> decode(buf));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public final float freq;

        public C2SPlayerReceiverFreq(float freq) {
            this.freq = freq;
        }

        public static void encode(C2SPlayerReceiverFreq packet, FriendlyByteBuf buf) {
            buf.writeFloat(packet.freq);
        }

        public static C2SPlayerReceiverFreq decode(FriendlyByteBuf buf) {
            return new C2SPlayerReceiverFreq(buf.readFloat());
        }

        /**
         * The registry entry, the item's stored frequency and a holder-only tuning burst are all
         * updated in one step.
         */
        public static void handle(C2SPlayerReceiverFreq packet, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (player == null) return;
                RadioFrequencyManager.get().updatePlayerReceiverFrequency(player.getId(), packet.freq);
                // Saved as receiver_freq on the receiver findReceiverItem picks, which is the
                // active one if it exists.
                saveReceiverNbt(player, "freq", packet.freq);
                // The player's id is not negative, so the client plays the burst at the player and
                // ignores the BlockPos.ZERO placeholder.
                PacketDistributor.sendToPlayer(player, new S2CTuneBurst(BlockPos.ZERO, player.getId(), 0.5f, 300));
            });
        }
    }

    /**
     * Sets the volume of the sender's carried receiver.
     */
    public static class C2SPlayerReceiverVolume implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<C2SPlayerReceiverVolume> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("acme_radio_mod", "c2_s_player_receiver_volume"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SPlayerReceiverVolume> STREAM_CODEC =
                StreamCodec.of((buf, packet) -> encode(packet, buf), buf -> decode(buf));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public final float volume;

        public C2SPlayerReceiverVolume(float volume) {
            this.volume = volume;
        }

        public static void encode(C2SPlayerReceiverVolume packet, FriendlyByteBuf buf) {
            buf.writeFloat(packet.volume);
        }

        public static C2SPlayerReceiverVolume decode(FriendlyByteBuf buf) {
            return new C2SPlayerReceiverVolume(buf.readFloat());
        }

        public static void handle(C2SPlayerReceiverVolume packet, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (player == null) return;
                RadioFrequencyManager.PlayerReceiverInfo pr = RadioFrequencyManager.get().getPlayerReceiver(player.getId());
                if (pr != null) {
                    // Resetting lastNoiseRatio to -1 makes the next tick resend the holder's noise
                    // at the new volume.
                    pr.volume = packet.volume;
                    pr.lastNoiseRatio = -1;
                    // Reuses the boombox volume payload with the radio key as the entity id, so
                    // listeners' entity-bound radio sources pick up the volume.
                    sendToKnown(player, pr.knownPlayers, new S2CBoomboxEntityVolume(
                            RadioAudioManager.radioKey(player.getId()), packet.volume));
                }
                // Stored on the item even if no receiver is registered, so the volume is used the
                // next time the receiver is switched on.
                saveReceiverNbt(player, "volume", packet.volume);
            });
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Helpers
    // ═══════════════════════════════════════════════════════════════

    private static ItemStack findActiveReceiverItem(ServerPlayer player) {
        // Returns the first receiver marked receiver_active, or an empty stack when none is
        // marked.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() instanceof RadioReceiverItem
                    && ItemNbt.hasTag(stack)
                    && ItemNbt.getBoolean(stack, "receiver_active", false)) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Prefers the active receiver, then the main hand, the off hand, and finally any receiver in
     * the inventory.
     */
    private static ItemStack findReceiverItem(ServerPlayer player) {
        ItemStack active = findActiveReceiverItem(player);
        if (!active.isEmpty()) return active;
        ItemStack main = player.getMainHandItem();
        if (main.getItem() instanceof RadioReceiverItem) return main;
        ItemStack off = player.getOffhandItem();
        if (off.getItem() instanceof RadioReceiverItem) return off;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() instanceof RadioReceiverItem) return stack;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Removes the key rather than writing false, so the stacks carry no leftover flag entry.
     */
    private static void clearActiveReceiverFlag(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() instanceof RadioReceiverItem
                    && ItemNbt.hasTag(stack)
                    && ItemNbt.getTag(stack).contains("receiver_active")) {
                ItemNbt.remove(stack, "receiver_active");
            }
        }
    }

    /**
     * RadioReceiverItem places a block; the item is high quality when that block is the
     * high-quality receiver.
     */
    private static boolean isHighQualityReceiver(ItemStack stack) {
        return stack.getItem() instanceof RadioReceiverItem receiverItem
                && receiverItem.getBlock() == ModBlocks.HIGH_QUALITY_RADIO_RECEIVER.get();
    }

    /**
     * The key gets a receiver_ prefix, so "freq" becomes receiver_freq and "volume" becomes
     * receiver_volume, the same keys C2SPlayerReceiverToggle reads.
     */
    private static void saveReceiverNbt(ServerPlayer player, String key, float value) {
        ItemStack receiver = findReceiverItem(player);
        if (!receiver.isEmpty()) {
            ItemNbt.putFloat(receiver, "receiver_" + key, value);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // S2C: Transmitter sync
    // ═══════════════════════════════════════════════════════════════

    public static class S2CTransmitterSync implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<S2CTransmitterSync> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("acme_radio_mod", "s2_c_transmitter_sync"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CTransmitterSync> STREAM_CODEC =
                StreamCodec.of((buf, packet) -> encode(packet, buf), buf -> decode(buf));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public final BlockPos pos;
        public final boolean playing;
        public final boolean repeat;
        public final int currentIndex;
        public final long startTime;
        public final String trackName;
        public final String url;
        public final String stationName;

        public S2CTransmitterSync(BlockPos pos, boolean playing, boolean repeat, int currentIndex,
                                  long startTime, String trackName, String url, String stationName) {
            this.pos = pos;
            this.playing = playing;
            this.repeat = repeat;
            this.currentIndex = currentIndex;
            this.startTime = startTime;
            this.trackName = trackName;
            this.url = url;
            this.stationName = stationName;
        }

        /**
         * Field order: position, playing, repeat, index, start time, track name, URL, station
         * name.
         */
        public static void encode(S2CTransmitterSync packet, FriendlyByteBuf buf) {
            buf.writeBlockPos(packet.pos);
            buf.writeBoolean(packet.playing);
            buf.writeBoolean(packet.repeat);
            buf.writeInt(packet.currentIndex);
            buf.writeLong(packet.startTime);
            buf.writeUtf(packet.trackName);
            buf.writeUtf(packet.url);
            buf.writeUtf(packet.stationName);
        }

        public static S2CTransmitterSync decode(FriendlyByteBuf buf) {
            return new S2CTransmitterSync(buf.readBlockPos(), buf.readBoolean(), buf.readBoolean(),
                    buf.readInt(), buf.readLong(), buf.readUtf(), buf.readUtf(), buf.readUtf());
        }

        /**
         * The client keeps its own muted copy of the transmitter's track running at the block,
         * then updates any open menu for this block.
         */
        public static void handle(S2CTransmitterSync packet, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                if (packet.playing && !packet.url.isEmpty()) {
                    RadioAudioManager.play(packet.pos, packet.url, packet.startTime);
                    // Started at volume 0, so the transmitter block itself makes no sound here.
                    RadioAudioManager.setVolume(packet.pos, 0.0f);
                } else {
                    RadioAudioManager.stop(packet.pos);
                }

                Minecraft mc = Minecraft.getInstance();
                // On a client with no player, for example while still connecting, the menus are
                // skipped.
                if (mc.player == null) return;
                if (mc.player.containerMenu instanceof RadioTransmitterMenu menu) {
                    // Only a menu opened for this exact transmitter is updated; a menu for another
                    // block is ignored.
                    if (menu.getBlockPos().equals(packet.pos)) {
                        menu.setPlaying(packet.playing);
                        menu.setRepeat(packet.repeat);
                        menu.setCurrentIndex(packet.currentIndex);
                        menu.setStartTime(packet.startTime);
                        menu.setCurrentTrackName(packet.trackName);
                        menu.setStationName(packet.stationName);
                    }
                } else if (mc.player.containerMenu instanceof TransmitterPlaylistMenu pmenu
                        && pmenu.getBlockPos().equals(packet.pos)) {
                    pmenu.setPlaying(packet.playing);
                    pmenu.setCurrentIndex(packet.currentIndex);
                }
            });
        }
    }

    /**
     * Called from the server to push a transmitter's current state to chunk trackers.
     */
    public static void broadcastTransmitterSync(RadioTransmitterBlockEntity tx) {
        // A missing or client-side level returns early, so calling this from client code sends
        // nothing.
        if (tx.getLevel() == null || tx.getLevel().isClientSide) return;
        ServerLevel level = (ServerLevel) tx.getLevel();
        BlockPos pos = tx.getBlockPos();
        // The track name comes from the stack in the current playlist slot, as in
        // C2SOpenTransmitter.
        ItemStack current = tx.getInventory().getStackInSlot(tx.getCurrentIndex());
        String trackName = current.isEmpty() ? "" : current.getHoverName().getString();
        String url = tx.getCurrentUrl();
        S2CTransmitterSync pkt = new S2CTransmitterSync(pos, tx.isPlaying(), tx.isRepeat(),
                tx.getCurrentIndex(), tx.getStartTime(), trackName, url, tx.getStationName());
        PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(pos), pkt);
    }

    // ═══════════════════════════════════════════════════════════════
    // C2S: Transmitter seek
    // ═══════════════════════════════════════════════════════════════

    public static class C2STransmitterSeek implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<C2STransmitterSeek> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("acme_radio_mod", "c2_s_transmitter_seek"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2STransmitterSeek> STREAM_CODEC =
                StreamCodec.of((buf, packet) -> encode(packet, buf), buf -> decode(buf));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public final BlockPos pos;
        public final long seekMs;

        public C2STransmitterSeek(BlockPos pos, long seekMs) {
            this.pos = pos;
            this.seekMs = seekMs;
        }

        public static void encode(C2STransmitterSeek packet, FriendlyByteBuf buf) {
            buf.writeBlockPos(packet.pos);
            buf.writeLong(packet.seekMs);
        }

        public static C2STransmitterSeek decode(FriendlyByteBuf buf) {
            return new C2STransmitterSeek(buf.readBlockPos(), buf.readLong());
        }

        /**
         * seekTo receives the offset; the transmitter's block entity works out the new start time.
         */
        public static void handle(C2STransmitterSeek packet, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (!validateTransmitter(player, packet.pos)) return;
                BlockEntity be = player.serverLevel().getBlockEntity(packet.pos);
                if (be instanceof RadioTransmitterBlockEntity tx) {
                    tx.seekTo(packet.seekMs);
                }
            });
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // C2S: Receiver toggle
    // ═══════════════════════════════════════════════════════════════

    public static class C2SReceiverToggle implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<C2SReceiverToggle> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("acme_radio_mod", "c2_s_receiver_toggle"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SReceiverToggle> STREAM_CODEC = StreamCodec.of((buf, packet) -> encode(packet, buf), buf -> decode(buf));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public final BlockPos pos;
        public final boolean on;
        public C2SReceiverToggle(BlockPos pos, boolean on) { this.pos = pos; this.on = on; }
        public static void encode(C2SReceiverToggle packet, FriendlyByteBuf buf) { buf.writeBlockPos(packet.pos); buf.writeBoolean(packet.on); }
        public static C2SReceiverToggle decode(FriendlyByteBuf buf) { return new C2SReceiverToggle(buf.readBlockPos(), buf.readBoolean()); }
        /**
         * Switches a receiver block's power. The reach test here uses the interaction range plus 4
         * blocks, not the fixed 8 blocks of validateReceiver.
         */
        public static void handle(C2SReceiverToggle packet, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (player == null) return;
                // Checking isLoaded first keeps a far position from loading its chunk for the
                // lookup.
                if (!player.serverLevel().isLoaded(packet.pos)
                        || !player.canInteractWithBlock(packet.pos, 4.0)) return;
                BlockEntity be = player.serverLevel().getBlockEntity(packet.pos);
                // Only a RadioReceiverBlockEntity is changed; tickRadioReceivers reacts to the new
                // power state on its next run.
                if (be instanceof RadioReceiverBlockEntity rx) rx.setPowered(packet.on);
            });
        }
    }

    public static class S2CReceiverNoise implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<S2CReceiverNoise> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("acme_radio_mod", "s2_c_receiver_noise"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CReceiverNoise> STREAM_CODEC = StreamCodec.of((buf, packet) -> encode(packet, buf), buf -> decode(buf));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public final BlockPos pos;
        public final boolean active;
        public final float mixRatio;
        public final float volume;
        public final float signalStrength;
        public S2CReceiverNoise(BlockPos pos, boolean active, float mixRatio, float volume, float signalStrength) {
            this.pos = pos; this.active = active; this.mixRatio = mixRatio; this.volume = volume; this.signalStrength = signalStrength;
        }
        public static void encode(S2CReceiverNoise packet, FriendlyByteBuf buf) {
            buf.writeBlockPos(packet.pos); buf.writeBoolean(packet.active); buf.writeFloat(packet.mixRatio); buf.writeFloat(packet.volume); buf.writeFloat(packet.signalStrength);
        }
        public static S2CReceiverNoise decode(FriendlyByteBuf buf) {
            return new S2CReceiverNoise(buf.readBlockPos(), buf.readBoolean(), buf.readFloat(), buf.readFloat(), buf.readFloat());
        }
        /**
         * Starts or stops the static noise at the block, then adjusts the signal level of the
         * playing track, if any.
         */
        public static void handle(S2CReceiverNoise packet, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                if (packet.active) RadioAudioManager.startNoise(packet.pos, packet.volume, packet.mixRatio);
                else RadioAudioManager.stopNoise(packet.pos);
                // The signal multiplier applies only while a track is playing there; noise alone
                // is left as it is.
                if (RadioAudioManager.isPlaying(packet.pos)) {
                    RadioAudioManager.setSignalMultiplier(packet.pos, packet.signalStrength);
                }
            });
        }
    }

    // ─── S2C: Structured radio info ───

    public static class S2CRadioInfo implements CustomPacketPayload {
        /**
         * Station and track names shown for a receiver-like block.
         */
        public static final Type<S2CRadioInfo> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("example_radio_mod", "s2_c_radio_info"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CRadioInfo> STREAM_CODEC =
                StreamCodec.of((b, m) -> encode(m, b), b -> decode(b));

        public final BlockPos receiverPos;
        public final String stationName;
        public final String trackName;

        public S2CRadioInfo(BlockPos pos, String station, String track) {
            this.receiverPos = pos;
            this.stationName = station;
            this.trackName = track;
        }

        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void encode(S2CRadioInfo m, FriendlyByteBuf b) {
            b.writeBlockPos(m.receiverPos);
            b.writeUtf(m.stationName);
            b.writeUtf(m.trackName);
        }
        public static S2CRadioInfo decode(FriendlyByteBuf b) {
            return new S2CRadioInfo(b.readBlockPos(), b.readUtf(), b.readUtf());
        }
        public static void handle(S2CRadioInfo m, IPayloadContext ctx) {
            // Stored by position on the client; S2CRadioSignalStop clears it.
            ctx.enqueueWork(() -> RadioAudioManager.setRadioInfo(m.receiverPos, m.stationName, m.trackName));
        }
    }

    // ─── S2C: Player radio info (for entity-bound radios) ───

    public static class S2CPlayerRadioInfo implements CustomPacketPayload {
        public static final Type<S2CPlayerRadioInfo> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("example_radio_mod", "s2_c_player_radio_info"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CPlayerRadioInfo> STREAM_CODEC =
                StreamCodec.of((b, m) -> encode(m, b), b -> decode(b));

        public final int entityId;
        public final String stationName;
        public final String trackName;

        public S2CPlayerRadioInfo(int entityId, String stationName, String trackName) {
            this.entityId = entityId;
            this.stationName = stationName;
            this.trackName = trackName;
        }

        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void encode(S2CPlayerRadioInfo m, FriendlyByteBuf b) {
            b.writeInt(m.entityId);
            b.writeUtf(m.stationName);
            b.writeUtf(m.trackName);
        }
        public static S2CPlayerRadioInfo decode(FriendlyByteBuf b) {
            return new S2CPlayerRadioInfo(b.readInt(), b.readUtf(), b.readUtf());
        }
        public static void handle(S2CPlayerRadioInfo m, IPayloadContext ctx) {
            // The entity counterpart of S2CRadioInfo; S2CPlayerRadioSignalStop clears it.
            ctx.enqueueWork(() -> RadioAudioManager.setEntityRadioInfo(m.entityId, m.stationName, m.trackName));
        }
    }

    // ─── C2S: Station name rename ───

    public static class C2SStationName implements CustomPacketPayload {
        public static final Type<C2SStationName> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("example_radio_mod", "c2_s_station_name"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SStationName> STREAM_CODEC =
                StreamCodec.of((b, m) -> encode(m, b), b -> decode(b));

        public final BlockPos pos;
        public final String name;

        public C2SStationName(BlockPos pos, String name) {
            this.pos = pos;
            this.name = name;
        }

        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void encode(C2SStationName m, FriendlyByteBuf b) {
            b.writeBlockPos(m.pos);
            b.writeUtf(m.name);
        }
        public static C2SStationName decode(FriendlyByteBuf b) {
            return new C2SStationName(b.readBlockPos(), b.readUtf());
        }
        /**
         * Renames a transmitter's station and immediately syncs the new name to chunk trackers.
         */
        public static void handle(C2SStationName m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (player == null) return;
                // A position out of reach or in an unloaded chunk is ignored before any
                // block-entity lookup.
                if (!inReach(player, m.pos) || !player.level().isLoaded(m.pos)) return;
                BlockEntity be = player.level().getBlockEntity(m.pos);
                if (be instanceof RadioTransmitterBlockEntity tx) {
                    tx.setStationName(m.name);
                    // broadcastTransmitterSync reads the new name from the block entity, so it
                    // must run after setStationName.
                    broadcastTransmitterSync(tx);
                }
            });
        }
    }

    // ─── S2C: Tune burst sound ───

    public static class S2CTuneBurst implements CustomPacketPayload {
        public static final Type<S2CTuneBurst> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("example_radio_mod", "s2_c_tune_burst"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CTuneBurst> STREAM_CODEC =
                StreamCodec.of((b, m) -> encode(m, b), b -> decode(b));

        public final BlockPos pos;
        public final int entityId;
        public final float volume;
        public final int durationMs;

        /**
         * durationMs is the burst length in milliseconds, and entityId picks between entity and
         * block playback.
         */
        public S2CTuneBurst(BlockPos pos, int entityId, float volume, int durationMs) {
            this.pos = pos;
            this.entityId = entityId;
            this.volume = volume;
            this.durationMs = durationMs;
        }

        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void encode(S2CTuneBurst m, FriendlyByteBuf b) {
            b.writeBlockPos(m.pos);
            b.writeInt(m.entityId);
            b.writeFloat(m.volume);
            b.writeInt(m.durationMs);
        }
        public static S2CTuneBurst decode(FriendlyByteBuf b) {
            return new S2CTuneBurst(b.readBlockPos(), b.readInt(), b.readFloat(), b.readInt());
        }
        public static void handle(S2CTuneBurst m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                // A negative entity id means the burst plays at the block position
                if (m.entityId >= 0) {
                    RadioAudioManager.playBurstAtEntity(m.entityId, m.volume, m.durationMs);
                } else {
                    RadioAudioManager.playBurstAtBlock(m.pos, m.volume, m.durationMs);
                }
            });
        }
    }
    // ─── S2C: Update receiver noise for an entity's radio ───

    public static class S2CPlayerReceiverNoise implements CustomPacketPayload {
        public static final Type<S2CPlayerReceiverNoise> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("example_radio_mod", "s2_c_player_receiver_noise"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CPlayerReceiverNoise> STREAM_CODEC =
                StreamCodec.of((b, m) -> encode(m, b), b -> decode(b));

        /**
         * Either a player's entity id or another entity id; the radio key for the signal
         * multiplier is derived from it.
         */
        public final int entityId;
        public final boolean active;  // true = start noise, false = stop it
        public final float mixRatio;
        public final float volume;
        public final float signalStrength;

        public S2CPlayerReceiverNoise(int entityId, boolean active, float mixRatio, float volume, float signalStrength) {
            this.entityId = entityId;
            this.active = active;
            this.mixRatio = mixRatio;
            this.volume = volume;
            this.signalStrength = signalStrength;
        }

        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void encode(S2CPlayerReceiverNoise m, FriendlyByteBuf b) {
            b.writeInt(m.entityId);
            b.writeBoolean(m.active);
            b.writeFloat(m.mixRatio);
            b.writeFloat(m.volume);
            b.writeFloat(m.signalStrength);
        }
        public static S2CPlayerReceiverNoise decode(FriendlyByteBuf b) {
            return new S2CPlayerReceiverNoise(b.readInt(), b.readBoolean(), b.readFloat(), b.readFloat(), b.readFloat());
        }
        public static void handle(S2CPlayerReceiverNoise m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                // The noise itself is keyed by the plain entity id, while the playing track is
                // keyed by the radio key.
                if (m.active) {
                    RadioAudioManager.startEntityNoise(m.entityId, m.volume, m.mixRatio);
                } else {
                    RadioAudioManager.stopEntityNoise(m.entityId);
                }
                // Signal strength is only applied while the entity's radio is playing
                int radioKey = RadioAudioManager.radioKey(m.entityId);
                if (RadioAudioManager.isEntityPlaying(radioKey)) {
                    RadioAudioManager.setEntitySignalMultiplier(radioKey, m.signalStrength);
                }
            });
        }
    }

    // ─── S2C: Radio particle + sound pulse ───

    public static class S2CRadioConnectedPulse implements CustomPacketPayload {
        public static final Type<S2CRadioConnectedPulse> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("example_radio_mod", "s2_c_radio_connected_pulse"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CRadioConnectedPulse> STREAM_CODEC =
                StreamCodec.of((b, m) -> encode(m, b), b -> decode(b));

        public final BlockPos pos;

        public S2CRadioConnectedPulse(BlockPos pos) { this.pos = pos; }

        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void encode(S2CRadioConnectedPulse m, FriendlyByteBuf b) { b.writeBlockPos(m.pos); }
        public static S2CRadioConnectedPulse decode(FriendlyByteBuf b) { return new S2CRadioConnectedPulse(b.readBlockPos()); }
        /**
         * Shows a pulse particle above the block, and for towers also plays a pulse sound whose
         * volume falls with distance.
         */
        public static void handle(S2CRadioConnectedPulse m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                Minecraft mc = Minecraft.getInstance();
                if (mc.level == null) return;
                BlockState state = mc.level.getBlockState(m.pos);
                // Plain and smart radio towers both count as towers; any other block only gets the
                // particle.
                boolean isTower = state.is(ModBlocks.RADIO_TOWER.get()) || state.is(ModBlocks.SMART_RADIO_TOWER.get());
                double x = m.pos.getX() + 0.5;
                // Towers get the particle 2 blocks above their base and other blocks 1 block
                // above, so it appears at the top of the structure.
                double y = m.pos.getY() + (isTower ? 2.0 : 1.0);
                double z = m.pos.getZ() + 0.5;
                mc.level.addParticle(ModParticles.RADIO_PULSE.get(), x, y, z, 0, 0, 0);
                if (isTower && mc.player != null) {
                    double dx = x - mc.player.getX();
                    double dy = y - mc.player.getEyeY();
                    double dz = z - mc.player.getZ();
                    // Measured from the player's eye height to the particle point, not from the
                    // feet.
                    double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // Full volume within 15 blocks, fading linearly to silence at 60
                    float vol;
                    // Example: 37.5 blocks away gives (60 - 37.5) / 45 = 0.5.
                    if (dist <= 15.0) vol = 1.0f;
                    else if (dist >= 60.0) vol = 0.0f;
                    else vol = (float)((60.0 - dist) / 45.0);
                    // A computed volume of 0 skips the sound call entirely.
                    if (vol > 0.0f) {
                        // Played locally on this client only, with no distance delay.
                        mc.level.playLocalSound(x, y, z, ModSounds.TOWER_PULSE.get(), SoundSource.BLOCKS, vol, 1.0f, false);
                    }
                }
            });
        }
    }

    // ─── S2C: Command-driven playback ───

    public static class S2CCommandPlayBlock implements CustomPacketPayload {
        public static final Type<S2CCommandPlayBlock> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("example_radio_mod", "s2_c_command_play_block"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CCommandPlayBlock> STREAM_CODEC = StreamCodec.of((b, m) -> encode(m, b), b -> decode(b));
        public final BlockPos pos; public final String url; public final float volume;
        public S2CCommandPlayBlock(BlockPos pos, String url, float volume) { this.pos = pos; this.url = url; this.volume = volume; }
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public static void encode(S2CCommandPlayBlock m, FriendlyByteBuf b) { b.writeBlockPos(m.pos); b.writeUtf(m.url); b.writeFloat(m.volume); }
        public static S2CCommandPlayBlock decode(FriendlyByteBuf b) { return new S2CCommandPlayBlock(b.readBlockPos(), b.readUtf(), b.readFloat()); }
        /**
         * Starts a command-driven sound at the block position with the given URL and volume.
         */
        public static void handle(S2CCommandPlayBlock m, IPayloadContext ctx) { ctx.enqueueWork(() -> RadioAudioManager.playCommandBlockSound(m.pos, m.url, m.volume)); }
    }

    public static class S2CCommandPlayGlobal implements CustomPacketPayload {
        public static final Type<S2CCommandPlayGlobal> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("example_radio_mod", "s2_c_command_play_global"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CCommandPlayGlobal> STREAM_CODEC = StreamCodec.of((b, m) -> encode(m, b), b -> decode(b));
        public final int entityId; public final String url; public final float volume;
        public S2CCommandPlayGlobal(int entityId, String url, float volume) { this.entityId = entityId; this.url = url; this.volume = volume; }
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public static void encode(S2CCommandPlayGlobal m, FriendlyByteBuf b) { b.writeInt(m.entityId); b.writeUtf(m.url); b.writeFloat(m.volume); }
        public static S2CCommandPlayGlobal decode(FriendlyByteBuf b) { return new S2CCommandPlayGlobal(b.readInt(), b.readUtf(), b.readFloat()); }
        /**
         * Starts a command-driven sound bound to an entity, as the name of the handler suggests,
         * keyed by entityId.
         */
        public static void handle(S2CCommandPlayGlobal m, IPayloadContext ctx) { ctx.enqueueWork(() -> RadioAudioManager.playCommandGlobalSound(m.entityId, m.url, m.volume)); }
    }

    /**
     * Carries no fields; encode writes nothing and decode builds a new empty instance with the
     * implicit constructor.
     */
    public static class S2CCommandStopAll implements CustomPacketPayload {
        public static final Type<S2CCommandStopAll> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("example_radio_mod", "s2_c_command_stop_all"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CCommandStopAll> STREAM_CODEC = StreamCodec.of((b, m) -> encode(m, b), b -> decode(b));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public static void encode(S2CCommandStopAll m, FriendlyByteBuf b) {}
        public static S2CCommandStopAll decode(FriendlyByteBuf b) { return new S2CCommandStopAll(); }
        /**
         * Stops every command-driven sound on this client.
         */
        public static void handle(S2CCommandStopAll m, IPayloadContext ctx) { ctx.enqueueWork(RadioAudioManager::stopAllCommandSounds); }
    }

    // ─── S2C: Player radio quality (low quality enables the old radio effect) ───

    public static class S2CPlayerRadioQuality implements CustomPacketPayload {
        public static final Type<S2CPlayerRadioQuality> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("example_radio_mod", "s2_c_player_radio_quality"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CPlayerRadioQuality> STREAM_CODEC = StreamCodec.of((b, m) -> encode(m, b), b -> decode(b));
        
        public final int entityId;
        public final boolean highQuality;
        
        public S2CPlayerRadioQuality(int entityId, boolean highQuality) {
            this.entityId = entityId;
            this.highQuality = highQuality;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void encode(S2CPlayerRadioQuality m, FriendlyByteBuf b) { b.writeInt(m.entityId); b.writeBoolean(m.highQuality); }
        public static S2CPlayerRadioQuality decode(FriendlyByteBuf b) { return new S2CPlayerRadioQuality(b.readInt(), b.readBoolean()); }
        
        /**
         * Switches the old-radio effect on for low quality and off for high quality, on the
         * entity's radio key.
         */
        public static void handle(S2CPlayerRadioQuality msg, IPayloadContext context) {
            context.enqueueWork(() -> {
                int radioKey = RadioAudioManager.radioKey(msg.entityId);
                RadioAudioManager.setEntityOldRadioEffect(radioKey, !msg.highQuality);
            });
        }
    }

    // ─── S2C: Scanner HUD data ───

    public static class S2CScannerData implements CustomPacketPayload {
        public static final Type<S2CScannerData> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("example_radio_mod", "s2_c_scanner_data"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CScannerData> STREAM_CODEC =
                StreamCodec.of((b, m) -> encode(m, b), b -> decode(b));

        /**
         * One scanner line: frequency, station name and transmitter position.
         */
        public static class Entry {
            public final float freq;
            public final String station;
            public final BlockPos pos;
            public Entry(float f, String s, BlockPos p) { freq = f; station = s; pos = p; }
        }

        public final List<Entry> entries;
        public S2CScannerData(List<Entry> entries) { this.entries = entries; }

        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void encode(S2CScannerData m, FriendlyByteBuf b) {
            // The count is written first as a VarInt, so decode knows how many entries follow.
            b.writeVarInt(m.entries.size());
            for (Entry e : m.entries) {
                b.writeFloat(e.freq);
                // A null station is sent as an empty string, so decoded entries never hold a null
                // name.
                b.writeUtf(e.station == null ? "" : e.station);
                b.writeBlockPos(e.pos);
            }
        }
        public static S2CScannerData decode(FriendlyByteBuf b) {
            int n = b.readVarInt();
            // The list is pre-sized from the count read off the wire.
            List<Entry> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                out.add(new Entry(b.readFloat(), b.readUtf(), b.readBlockPos()));
            }
            return new S2CScannerData(out);
        }
        public static void handle(S2CScannerData m, IPayloadContext ctx) {
            // Replaces the scanner overlay's data with the decoded entries.
            ctx.enqueueWork(() -> ScannerHudOverlay.setData(m.entries));
        }
    }

    /**
     * Server-side sync of radio state to clients, run once per server tick. Each source keeps its last
     * sent state so that packets go out mainly on changes.
     */
    // ---------------------------------------------------------------------------
    // Server tick
    // ---------------------------------------------------------------------------

    public static void tickRadioReceivers(MinecraftServer server) {
        RadioFrequencyManager mgr = RadioFrequencyManager.get();

        // Scanner data push, only for players holding a scanner
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            // A scanner in either hand qualifies, and only those players are sent scanner data.
            boolean holding = sp.getMainHandItem().is(ModItems.FREQUENCY_SCANNER.get())
                    || sp.getOffhandItem().is(ModItems.FREQUENCY_SCANNER.get());
            if (holding) {
                List<S2CScannerData.Entry> list = new ArrayList<>();
                for (RadioFrequencyManager.TransmitterInfo tx : mgr.getAllTransmitters()) {
                    // Transmitters that are not playing are left off the scanner list.
                    if (!tx.playing) continue;
                    double dx = tx.pos.getX() - sp.getX(), dz = tx.pos.getZ() - sp.getZ();
                    // A horizontal-only distance test, ignoring height. Example: dx = dz = 1500
                    // gives 4,500,000, which is more than 2000² = 4,000,000, so that transmitter
                    // is left off.
                    if (dx*dx + dz*dz > 2000.0*2000.0) continue;
                    list.add(new S2CScannerData.Entry(tx.frequency, tx.stationName, tx.pos));
                }
                // Sent even when the list is empty, so the overlay is cleared once nothing is in
                // range.
                PacketDistributor.sendToPlayer(sp, new S2CScannerData(list));
            }
        }

        // Radio tower block state — update when connected status changes.
        // Connected towers additionally pulse every 7s as a keepalive.
        long nowTick = server.getTickCount();
        // Iterates a copy, so changes to the tower list made while the loop runs don't disturb the
        // iteration.
        for (RadioFrequencyManager.TowerInfo tower : new ArrayList<>(mgr.getAllTowers())) {
            // Connection is worked out even for unloaded towers, so wasConnected stays current for
            // when they load.
            boolean connected = mgr.isTowerConnectedToNetwork(tower);
            ServerLevel towerLvl = tower.level instanceof ServerLevel sl ? sl : null;
            if (towerLvl == null || !towerLvl.isLoaded(tower.pos)) {
                tower.wasConnected = connected; // track state but skip block updates for unloaded chunks
                continue;
            }
            BlockState bs = towerLvl.getBlockState(tower.pos);
            // Only smart towers have the CONNECTED block-state property, and it is rewritten only
            // when it differs, to avoid needless block updates.
            if (tower.smart && bs.is(ModBlocks.SMART_RADIO_TOWER.get())) {
                boolean current = bs.getValue(SmartRadioTowerBlock.CONNECTED);
                if (current != connected) {
                    // UPDATE_ALL notifies neighbours and sends the block change to clients.
                    towerLvl.setBlock(tower.pos, bs.setValue(SmartRadioTowerBlock.CONNECTED, connected), Block.UPDATE_ALL);
                }
            }
            // Notify comparators on the tower block whenever connection state changes
            if (connected != tower.wasConnected) {
                towerLvl.updateNeighbourForOutputSignal(tower.pos, bs.getBlock());
            }
            if (connected) {
                // A tower that has just connected pulses at once, without waiting for the
                // interval.
                boolean firstConnect = !tower.wasConnected;
                // 140 ticks is 7 seconds at 20 ticks per second. If lastPulseTick is 1000, tick
                // 1139 gives no pulse and tick 1140 pulses.
                boolean dueForPulse  = nowTick - tower.lastPulseTick >= 140;
                tower.wasConnected = true;
                if (!firstConnect && !dueForPulse) continue;
                tower.lastPulseTick = nowTick;
                // Broadcast pulse to nearby players: first-connect immediately, then every 7s keepalive
                if (!bs.isAir()) {
                    // Distance is measured from worldPos, while the packet carries tower.pos,
                    // which the client uses to read the block state.
                    BlockPos towerWp = RadioFrequencyManager.worldPos(tower.pos, tower.level);
                    for (ServerPlayer sp : towerLvl.players()) {
                        if (sp.distanceToSqr(towerWp.getX(), towerWp.getY(), towerWp.getZ()) < 256.0 * 256.0) {
                            PacketDistributor.sendToPlayer(sp, new S2CRadioConnectedPulse(tower.pos));
                        }
                    }
                }
            } else {
                // Clearing the flag means the next connection counts as a first connect and pulses
                // at once.
                tower.wasConnected = false;
            }
        }

        // Block receivers — iterate over a snapshot so registry changes inside the loop are safe
        ArrayList<RadioFrequencyManager.ReceiverInfo> receiverSnapshot =
                new ArrayList<>(mgr.getAllReceivers());
        for (RadioFrequencyManager.ReceiverInfo receiver : receiverSnapshot) {
            // Receivers whose level is not a ServerLevel are handled the same way as unloaded
            // ones.
            ServerLevel rxLevel = receiver.level instanceof ServerLevel sl ? sl : null;
            // Unloaded chunk: reset tracking state only.
            if (rxLevel == null || !rxLevel.isLoaded(receiver.pos)) {
                // lastNoiseRatio = -1 makes the first noise test after reloading always send.
                receiver.wasReceiving = false; receiver.lastUrl = ""; receiver.lastStartTime = 0; receiver.lastNoiseRatio = -1;
                continue;
            }
            BlockEntity be = rxLevel.getBlockEntity(receiver.pos);
            RadioReceiverBlockEntity rxBe = be instanceof RadioReceiverBlockEntity rx ? rx : null;
            // A missing receiver block entity resets the tracking fields in the same way as an
            // unloaded chunk.
            if (rxBe == null) {
                receiver.wasReceiving = false; receiver.lastUrl = ""; receiver.lastStartTime = 0; receiver.lastNoiseRatio = -1;
                continue;
            }
            boolean powered = rxBe.isPowered();
            BlockPos rxWp = RadioFrequencyManager.worldPos(receiver.pos, receiver.level);
            // Coverage gives both the transmitter heard here, which may be null, and the signal
            // strength at this receiver.
            RadioFrequencyManager.CoverageResult cov = mgr.coverage(receiver.pos, receiver.level, receiver.frequency);
            var tx = cov.transmitter;
            // Reception needs a covering transmitter and power; either missing takes the
            // not-receiving branch.
            boolean nowReceiving = tx != null && powered;
            // -1 marks an unpowered receiver, and the noise calculation below checks for it.
            float signalStrength = powered ? cov.strength : -1f;
            // Environmental attenuation scales positive strengths only, and the result is kept at
            // 0 or more.
            if (signalStrength > 0f) {
                float envMult = mgr.getEnvAttenuation(rxLevel, receiver.pos, receiver.frequency);
                signalStrength = Math.max(0f, signalStrength * envMult);
            }
            // Unpowered gives 0 noise, a negative strength gives full noise 1, and otherwise noise
            // is 1 minus strength. Strength 0.8 with attenuation 0.5 gives 0.4, so the noise is
            // 0.6.
            float noiseRatio = !powered ? 0f : (signalStrength < 0f ? 1f : 1f - signalStrength);

            // A silenced transmitter signals intentional stop — send empty URL.
            boolean txSilenced = nowReceiving && tx.silenced;
            String effectiveUrl = txSilenced ? "" : (nowReceiving ? tx.url : "");
            long   effectiveStartTime = txSilenced ? 0L : (nowReceiving ? tx.startTime : 0L);

            if (nowReceiving) {
                // A first reception, a new URL or a new start time all count as a change.
                boolean justConnected = !receiver.wasReceiving;
                boolean changed = justConnected
                        || !effectiveUrl.equals(receiver.lastUrl)
                        || effectiveStartTime != receiver.lastStartTime;
                if (changed) {
                    receiver.wasReceiving      = true;
                    // Recorded when the signal changes, so the transmitter that was heard last
                    // stays known.
                    receiver.lastTransmitterPos = tx.pos;
                    receiver.lastUrl           = effectiveUrl;
                    receiver.lastStartTime     = effectiveStartTime;
                    // setReceiving runs only on a change, keeping the block entity's flag in step
                    // without writing it every tick.
                    rxBe.setReceiving(true);
                }
                // The captured locals are effectively final, as the lambda below requires.
                float rxVol = rxBe.getVolume();
                boolean fJustConnected = justConnected;
                var fTx = tx; String fUrl = effectiveUrl; long fStart = effectiveStartTime;
                float fNoise = noiseRatio; float fSignal = signalStrength; BlockPos rpos = receiver.pos;
                // reset = changed means every player within 256 blocks is resent the signal after
                // a change; otherwise only newcomers get it.
                reconcileBroadcast(rxLevel, rxWp, 256.0 * 256.0, receiver.knownPlayers, changed, sp -> {
                    // An empty URL here means the transmitter is silenced. The station name is
                    // still shown, with an empty track.
                    if (fUrl.isEmpty()) {
                        PacketDistributor.sendToPlayer(sp, new S2CRadioSignalStop(rpos));
                        PacketDistributor.sendToPlayer(sp, new S2CRadioInfo(rpos, fTx.stationName, ""));
                    } else {
                        // The receiver's own volume goes with the signal, and the transmitter
                        // position lets clients report the end of the track.
                        PacketDistributor.sendToPlayer(sp, new S2CRadioSignal(rpos, fUrl, fStart, rxVol, fTx.pos));
                        PacketDistributor.sendToPlayer(sp, new S2CRadioInfo(rpos, fTx.stationName, fTx.trackName));
                    }
                    // Noise is on above a ratio of 0.01 and plays at 30% of the receiver's volume.
                    PacketDistributor.sendToPlayer(sp, new S2CReceiverNoise(rpos, fNoise > 0.01f, fNoise, rxVol * 0.3f, fSignal));
                    // Trigger tuning animation for receivers just tuned in
                    if (fJustConnected) PacketDistributor.sendToPlayer(sp, new S2CRadioConnectedPulse(rpos));
                });
                // A change of more than 0.01 in the noise ratio is sent to every player in range,
                // not only the known ones, so small jitter is not resent.
                if (Math.abs(noiseRatio - receiver.lastNoiseRatio) > 0.01f) {
                    receiver.lastNoiseRatio = noiseRatio;
                    float vol = rxBe.getVolume();
                    for (ServerPlayer sp : rxLevel.players())
                        if (sp.distanceToSqr(rxWp.getX(), rxWp.getY(), rxWp.getZ()) < 256.0*256.0)
                            PacketDistributor.sendToPlayer(sp, new S2CReceiverNoise(receiver.pos, noiseRatio > 0.01f, noiseRatio, vol * 0.3f, signalStrength));
                }
            } else {
                // On losing the signal the known set is cleared, so a later reconnect resends to
                // everyone, and everyone in range is told to stop.
                if (receiver.wasReceiving) {
                    receiver.wasReceiving       = false;
                    receiver.lastTransmitterPos = null;
                    receiver.lastUrl            = "";
                    receiver.lastStartTime      = 0;
                    receiver.knownPlayers.clear();
                    rxBe.setReceiving(false);
                    for (ServerPlayer sp : rxLevel.players())
                        if (sp.distanceToSqr(rxWp.getX(), rxWp.getY(), rxWp.getZ()) < 256.0*256.0)
                            PacketDistributor.sendToPlayer(sp, new S2CRadioSignalStop(receiver.pos));
                }
                // Without a signal a powered receiver plays pure noise (1) and an unpowered one
                // none (0).
                float newNoiseRatio = powered ? 1f : 0f;
                if (Math.abs(newNoiseRatio - receiver.lastNoiseRatio) > 0.01f) {
                    receiver.lastNoiseRatio = newNoiseRatio;
                    float vol = rxBe.getVolume();
                    for (ServerPlayer sp : rxLevel.players())
                        if (sp.distanceToSqr(rxWp.getX(), rxWp.getY(), rxWp.getZ()) < 256.0*256.0)
                            PacketDistributor.sendToPlayer(sp, new S2CReceiverNoise(receiver.pos, powered, newNoiseRatio, vol * 0.3f, 0f));
                }
            }
        }

        // Street-lamp loudspeakers (mode 1 = converter, mode 2 = receiver) — 256 block range
        for (LoudspeakerManager.Entry ls : LoudspeakerManager.all()) {
            ServerLevel lsLevel = null;
            // Loudspeakers are keyed by dimension string, so the level is found by name and must
            // have pos loaded.
            for (ServerLevel lvl : server.getAllLevels()) {
                if (lvl.dimension().location().toString().equals(ls.dim) && lvl.isLoaded(ls.pos)) { lsLevel = lvl; break; }
            }
            if (lsLevel == null) continue;
            // FM mode asks coverage directly, VHF mode looks for a converter relay, and any other
            // mode hears nothing.
            RadioFrequencyManager.TransmitterInfo lsTx =
                    ls.mode == LoudspeakerBlockEntity.MODE_FM ? mgr.coverage(ls.pos, lsLevel, ls.frequency).transmitter :
                    ls.mode == LoudspeakerBlockEntity.MODE_VHF ? findConverterTransmitter(mgr, lsLevel, ls.pos, ls.frequency) : null;
            // A silenced transmitter signals intentional stop — send empty URL.
            boolean lsSilenced = lsTx != null && lsTx.silenced;
            if (lsTx != null) {
                String lsEffectiveUrl = lsSilenced ? "" : lsTx.url;
                long   lsEffectiveStart = lsSilenced ? 0L : lsTx.startTime;
                // The same change test as the receiver blocks: first reception, a new URL or a new
                // start time.
                boolean changed = !ls.wasReceiving
                        || !lsEffectiveUrl.equals(ls.lastUrl)
                        || lsEffectiveStart != ls.lastStartTime;
                if (changed) { ls.wasReceiving = true; ls.lastUrl = lsEffectiveUrl; ls.lastStartTime = lsEffectiveStart; }
                BlockPos fPos = ls.pos; String fUrl = lsEffectiveUrl; long fStart = lsEffectiveStart; var fTx = lsTx;
                // Same reset-on-change reconcile as the receiver blocks, within 256 blocks of the
                // loudspeaker.
                reconcileBroadcast(lsLevel, fPos, 256.0 * 256.0, ls.knownPlayers, changed, sp -> {
                    if (fUrl.isEmpty()) {
                        PacketDistributor.sendToPlayer(sp, new S2CRadioSignalStop(fPos));
                    } else {
                        // Loudspeakers always send volume 3.0, a fixed value independent of any
                        // setting on the block.
                        PacketDistributor.sendToPlayer(sp, new S2CRadioSignal(fPos, fUrl, fStart, 3.0f, fTx.pos));
                        PacketDistributor.sendToPlayer(sp, new S2CRadioInfo(fPos, fTx.stationName, fTx.trackName));
                    }
                });
            } else if (ls.wasReceiving) {
                // Losing the transmitter clears the tracking fields and the known set, then stops
                // playback for everyone in range.
                ls.wasReceiving = false; ls.lastUrl = ""; ls.lastStartTime = 0; ls.knownPlayers.clear();
                for (ServerPlayer sp : lsLevel.players())
                    if (sp.distanceToSqr(ls.pos.getX(), ls.pos.getY(), ls.pos.getZ()) < 256.0*256.0)
                        PacketDistributor.sendToPlayer(sp, new S2CRadioSignalStop(ls.pos));
            }
        }

        // Moving block-entity receivers — sent only to players within 256 blocks
        for (var mrx : mgr.getAllMovingReceivers()) {
            // The receiver's current block position, which is where the moving source is heard
            // from.
            BlockPos mpos = mrx.pos;
            ServerLevel mLevel = null;
            for (ServerLevel lvl : server.getAllLevels()) {
                // The first level that has a loaded chunk at mpos is used; if none does, the
                // receiver is skipped this tick.
                if (lvl.hasChunkAt(mpos)) { mLevel = lvl; break; }
            }
            if (mLevel == null) continue;
            boolean mPowered      = mrx.powered;
            // Found by position and frequency alone; coverage is not asked, unlike the
            // receiver-block pass.
            var mtx               = mgr.findReachableTransmitter(mpos, mrx.frequency);
            boolean mNowReceiving = mtx != null && mPowered;
            float mSignalStrength = mPowered ? mgr.getSignalStrength(mpos, mrx.frequency) : -1f;
            if (mSignalStrength > 0f) {
                float envMult = mgr.getEnvAttenuation(mLevel, mpos, mrx.frequency);
                mSignalStrength = Math.max(0f, mSignalStrength * envMult);
            }
            // The same noise rule as the receiver blocks: 0 unpowered, 1 with no signal, otherwise
            // 1 minus strength.
            float mNoiseRatio = !mPowered ? 0f : (mSignalStrength < 0f ? 1f : 1f - mSignalStrength);
            // The block centre, +0.5 on each axis, is where the client places the sound.
            double mwx = mpos.getX() + 0.5, mwy = mpos.getY() + 0.5, mwz = mpos.getZ() + 0.5;
            if (mNowReceiving) {
                // The raw transmitter URL and start time are compared; this pass has no silenced
                // handling.
                boolean changed = !mrx.wasReceiving
                        || !mtx.url.equals(mrx.lastUrl)
                        || mtx.startTime != mrx.lastStartTime;
                if (changed) {
                    mrx.wasReceiving        = true;
                    mrx.lastTransmitterPos  = mtx.pos;
                    mrx.lastUrl             = mtx.url;
                    mrx.lastStartTime       = mtx.startTime;
                }
                var fmtx = mtx; double fmwx = mwx, fmwy = mwy, fmwz = mwz;
                long fmid = mrx.id; float fmvol = mrx.volume; boolean fmHq = mrx.highQuality;
                // Uses the same reset-on-change reconcile; newcomers get the full play packet with
                // the names included.
                reconcileBroadcast(mLevel, mpos, 256.0 * 256.0, mrx.knownPlayers, changed,
                        sp -> PacketDistributor.sendToPlayer(sp, new S2CMovingRadioPlay(
                                fmid, fmwx, fmwy, fmwz, fmtx.url, fmtx.startTime, fmvol,
                                !fmHq, fmtx.stationName, fmtx.trackName)));
                // The position is sent every tick to everyone in range, so the client-side sound
                // follows the moving block.
                for (ServerPlayer sp : mLevel.players())
                    if (sp.distanceToSqr(mpos.getX(), mpos.getY(), mpos.getZ()) < 256.0*256.0)
                        PacketDistributor.sendToPlayer(sp, new S2CMovingRadioPos(mrx.id, mwx, mwy, mwz));
                // Same 0.01 threshold as the other passes before noise is resent.
                if (Math.abs(mNoiseRatio - mrx.lastNoiseRatio) > 0.01f) {
                    mrx.lastNoiseRatio = mNoiseRatio;
                    for (ServerPlayer sp : mLevel.players())
                        if (sp.distanceToSqr(mpos.getX(), mpos.getY(), mpos.getZ()) < 256.0*256.0)
                            PacketDistributor.sendToPlayer(sp, new S2CMovingReceiverNoise(mrx.id, mwx, mwy, mwz, mNoiseRatio > 0.01f, mNoiseRatio, mrx.volume * 0.3f, mSignalStrength));
                }
            } else {
                // Losing the signal clears the tracking and known set and sends a stop to everyone
                // in range.
                if (mrx.wasReceiving) {
                    mrx.wasReceiving       = false;
                    mrx.lastTransmitterPos = null;
                    mrx.lastUrl            = "";
                    mrx.lastStartTime      = 0;
                    mrx.knownPlayers.clear();
                    for (ServerPlayer sp : mLevel.players())
                        if (sp.distanceToSqr(mpos.getX(), mpos.getY(), mpos.getZ()) < 256.0*256.0)
                            PacketDistributor.sendToPlayer(sp, new S2CMovingRadioStop(mrx.id));
                }
                // Powered without a signal gives full noise, and unpowered gives none.
                float newNoiseRatio = mPowered ? 1f : 0f;
                if (Math.abs(newNoiseRatio - mrx.lastNoiseRatio) > 0.01f) {
                    mrx.lastNoiseRatio = newNoiseRatio;
                    for (ServerPlayer sp : mLevel.players())
                        if (sp.distanceToSqr(mpos.getX(), mpos.getY(), mpos.getZ()) < 256.0*256.0)
                            PacketDistributor.sendToPlayer(sp, new S2CMovingReceiverNoise(mrx.id, mwx, mwy, mwz, mPowered, newNoiseRatio, mrx.volume * 0.3f, 0f));
                }
            }
        }

        // World-placed radio station loudspeakers (mode 0 = receiver, mode 1 = converter) — 256 block range
        for (RadioStationRegistry.Entry st : RadioStationRegistry.snapshot()) {
            ServerLevel stLevel = null;
            for (ServerLevel lvl : server.getAllLevels()) {
                // Stations are resolved like loudspeakers: by dimension string, with pos loaded.
                if (lvl.dimension().location().toString().equals(st.dim) && lvl.isLoaded(st.pos)) { stLevel = lvl; break; }
            }
            if (stLevel == null) continue;
            // FM mode uses coverage directly, VHF mode goes through a converter, and any other
            // mode hears nothing.
            RadioFrequencyManager.TransmitterInfo stTx =
                    st.mode == RadioStationBlockEntity.MODE_FM ? mgr.coverage(st.pos, stLevel, st.frequency).transmitter :
                    st.mode == RadioStationBlockEntity.MODE_VHF ? findConverterTransmitter(mgr, stLevel, st.pos, st.frequency) : null;
            // A silenced transmitter signals intentional stop — send empty URL.
            boolean stSilenced = stTx != null && stTx.silenced;
            if (stTx != null) {
                String stEffectiveUrl = stSilenced ? "" : stTx.url;
                long   stEffectiveStart = stSilenced ? 0L : stTx.startTime;
                // The usual change test against the station's stored URL and start time.
                boolean changed = !st.wasReceiving
                        || !stEffectiveUrl.equals(st.lastUrl)
                        || stEffectiveStart != st.lastStartTime;
                if (changed) { st.wasReceiving = true; st.lastUrl = stEffectiveUrl; st.lastStartTime = stEffectiveStart; }
                BlockPos fPos = st.pos; String fUrl = stEffectiveUrl; long fStart = stEffectiveStart; var fTx = stTx;
                reconcileBroadcast(stLevel, fPos, 256.0 * 256.0, st.knownPlayers, changed, sp -> {
                    if (fUrl.isEmpty()) {
                        PacketDistributor.sendToPlayer(sp, new S2CRadioSignalStop(fPos));
                    } else {
                        // Stations play at a fixed volume of 1.0.
                        PacketDistributor.sendToPlayer(sp, new S2CRadioSignal(fPos, fUrl, fStart, 1.0f, fTx.pos));
                        PacketDistributor.sendToPlayer(sp, new S2CRadioInfo(fPos, fTx.stationName, fTx.trackName));
                    }
                });
            } else if (st.wasReceiving) {
                // Same shutdown as the loudspeakers: reset the tracking, clear the known set, stop
                // everyone in range.
                st.wasReceiving = false; st.lastUrl = ""; st.lastStartTime = 0; st.knownPlayers.clear();
                for (ServerPlayer sp : stLevel.players())
                    if (sp.distanceToSqr(st.pos.getX(), st.pos.getY(), st.pos.getZ()) < 256.0*256.0)
                        PacketDistributor.sendToPlayer(sp, new S2CRadioSignalStop(st.pos));
            }
        }

        // Player-carried client-side receivers
        for (RadioFrequencyManager.PlayerReceiverInfo pr : mgr.getAllPlayerReceivers()) {
            ServerPlayer sp = null;
            // The holder is found by a linear search over online players, matched by entity id.
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (p.getId() == pr.entityId) { sp = p; break; }
            }
            // With the holder gone its position is unknown, so the stop is sent to every player
            // before the record is dropped.
            if (sp == null) {
                PacketDistributor.sendToAllPlayers(new S2CPlayerRadioSignalStop(pr.entityId));
                mgr.unregisterPlayerReceiver(pr.entityId);
                continue;
            }

            // The position is refreshed every tick from the holder, so the reception and the
            // 64-block listener circle follow them.
            pr.currentPos = sp.blockPosition();

            // Any receiver in the inventory keeps the record alive; with none left it is removed
            // and nearby players are told to stop.
            ItemStack activeReceiver = findReceiverItem(sp);
            if (activeReceiver.isEmpty()) {
                // No receiver item left — stop and unregister.
                broadcastNearHolder(sp, new S2CPlayerRadioSignalStop(pr.entityId));
                mgr.unregisterPlayerReceiver(pr.entityId);
                continue;
            }
            pr.highQuality = isHighQualityReceiver(activeReceiver);
            // A quality change is sent only while a signal plays and only to the holder;
            // lastSentHighQuality stops it from repeating every tick.
            if (pr.wasReceiving && pr.highQuality != pr.lastSentHighQuality) {
                pr.lastSentHighQuality = pr.highQuality;
                PacketDistributor.sendToPlayer(sp, new S2CPlayerRadioQuality(pr.entityId, pr.highQuality));
            }

            // Searched from the holder's position in the holder's own level.
            var tx          = mgr.findReachableTransmitter(pr.currentPos, sp.level(), pr.frequency);
            boolean nowReceiving = tx != null;
            float signalStrength = mgr.getSignalStrength(pr.currentPos, sp.level(), pr.frequency);
            // Carried radios: only environment attenuation applied.
            if (signalStrength > 0f) {
                float envMult = mgr.getEnvAttenuation(sp.serverLevel(), pr.currentPos, pr.frequency);
                signalStrength = Math.max(0f, signalStrength * envMult);
            }
            // Carried receivers have no power state, so the noise is 1 with no signal and
            // otherwise 1 minus strength.
            float noiseRatio = signalStrength < 0f ? 1f : (1f - signalStrength);

            if (nowReceiving) {
                // The same change test as the other passes, on the raw transmitter URL and start
                // time.
                boolean changed = !pr.wasReceiving
                        || !tx.url.equals(pr.lastUrl)
                        || tx.startTime != pr.lastStartTime;
                if (changed) {
                    pr.wasReceiving    = true;
                    pr.lastUrl         = tx.url;
                    pr.lastStartTime   = tx.startTime;
                    // Recording the quality here keeps the check above from resending what this
                    // signal already carries.
                    pr.lastSentHighQuality = pr.highQuality;
                }
                {
                    var fTx = tx; int fId = pr.entityId; float fVol = pr.volume; boolean fHq = pr.highQuality;
                    // Listeners within 64 blocks of the holder get the signal and the names; reset
                    // on change resends to all of them.
                    reconcileNearHolder(sp, pr.knownPlayers, changed, obs -> {
                        PacketDistributor.sendToPlayer(obs, new S2CPlayerRadioSignal(fId, fTx.url, fTx.startTime, fVol, fTx.pos, fHq));
                        PacketDistributor.sendToPlayer(obs, new S2CPlayerRadioInfo(fId, fTx.stationName, fTx.trackName));
                    });
                }
                // Noise updates go only to the holder
                if (Math.abs(noiseRatio - pr.lastNoiseRatio) > 0.01f) {
                    pr.lastNoiseRatio = noiseRatio;
                    // Noise volume is 30% of the receiver's volume, as in the other passes.
                    PacketDistributor.sendToPlayer(sp, new S2CPlayerReceiverNoise(pr.entityId, noiseRatio > 0.01f, noiseRatio, pr.volume * 0.3f, signalStrength));
                }
            } else {
                // On losing the signal nearby listeners are told to stop and the known set is
                // cleared for the next reception.
                if (pr.wasReceiving) {
                    pr.wasReceiving    = false;
                    pr.lastUrl         = "";
                    pr.lastStartTime   = 0;
                    pr.knownPlayers.clear();
                    broadcastNearHolder(sp, new S2CPlayerRadioSignalStop(pr.entityId));
                }
                // Full noise is sent once and not repeated while the ratio stays at 1.
                if (Math.abs(1f - pr.lastNoiseRatio) > 0.01f) {
                    pr.lastNoiseRatio = 1f;
                    PacketDistributor.sendToPlayer(sp, new S2CPlayerReceiverNoise(pr.entityId, true, 1f, pr.volume * 0.3f, 0f));
                }
            }

        }
    }

    /**
     * Server-side boombox tracking plus the payloads for moving radios, walkie-talkie push-to-talk and
     * loudspeaker settings. Both maps are keyed by entity id and are concurrent sets, so they can be
     * read while the tick loop edits them.
     */
    // ==========================================================
    // BOOMBOX
    // ==========================================================

    public static String getCassetteUrlFromItem(ItemStack boombox) {
        ItemContainerContents ct = boombox.get(DataComponents.CONTAINER);
        if (ct == null || ct.getSlots() == 0) return "";
        // Only slot 0 is read, matching the single cassette the boombox holds.
        ItemStack c = ct.getStackInSlot(0);
        if (c.isEmpty() || !(c.getItem() instanceof CassetteItem)) return "";
        // The URL stored on the cassette, which C2SCassetteRecord writes in the recorder.
        return CassetteItem.getUrl(c);
    }

    // ── Entity-boombox (carried) — only the player holding the boombox plays
    //    the music, and only for listeners standing nearby.

    /** Server tick: drops players who left or whose carried boombox stopped,
     *  and syncs the remaining ones to nearby listeners. */
    public static void checkBoomboxPlayers(MinecraftServer server) {
        // An explicit iterator is used so entries can be removed while walking the concurrent set.
        Iterator<Integer> it = BOOMBOX_ENTITY_PLAYERS.iterator();
        while (it.hasNext()) {
            int id = it.next();
            ServerPlayer holder = null;
            // Entity ids are matched against online players; a holder who logged out is not found.
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (p.getId() == id) { holder = p; break; }
            }
            if (holder == null) {
                // Holder left the server → forget the entry.
                it.remove();
                BOOMBOX_KNOWN.remove(id);
                continue;
            }
            // A false result also covers a boombox whose cassette was removed, because
            // hasBoomboxPlaying then clears the flag.
            if (!hasBoomboxPlaying(holder)) {
                // Playback stopped → forget the entry and tell nearby listeners to stop.
                it.remove();
                BOOMBOX_KNOWN.remove(id);
                // An empty URL stops the holder's entity-bound audio for everyone within 64
                // blocks.
                broadcastNearHolder(holder, new S2CBoomboxEntityPlay(id, "", 0L, 0F));
                continue;
            }
            final ServerPlayer h = holder;
            Set<UUID> known = BOOMBOX_KNOWN.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
            // reset = false, so only listeners new to the 64-block circle are sent the play state.
            reconcileNearHolder(h, known, /*reset=*/false,
                    listener -> sendBoomboxPlayTo(listener, h));
        }
    }

    /** Does this player currently play a boombox in their inventory? Clears a
     *  stale playing flag when the boombox has no cassette URL. */
    private static boolean hasBoomboxPlaying(ServerPlayer player) {
        // The first boombox marked as playing decides the result; the slots after it are not
        // looked at.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (!(s.getItem() instanceof BoomboxItem)) continue;
            if (ItemNbt.hasTag(s) && ItemNbt.getBoolean(s, "boombox_playing", false)) {
                String url = getCassetteUrlFromItem(s);
                if (!url.isEmpty()) return true;
                // A playing flag with no cassette URL is cleared here, so it stops counting on the
                // next check as well.
                ItemNbt.putBoolean(s, "boombox_playing", false);
                return false;
            }
        }
        return false;
    }

    // ── S2C Moving Radio ──
    public static class S2CMovingRadioPlay implements CustomPacketPayload {
        public static final Type<S2CMovingRadioPlay> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("demo_radio_mod", "s2c_moving_radio_play"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CMovingRadioPlay> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> encode(m, buf),
            buf -> decode(buf)
        );
        public final long id;
        public final double x;
        public final double y;
        public final double z;
        public final String url;
        public final long startTime;
        public final float volume;
        public final boolean filtered;
        public final String stationName;
        public final String trackName;

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public S2CMovingRadioPlay(long id, double x, double y, double z, String url, long startTime, float volume,
                boolean filtered, String stationName, String trackName) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
            this.url = url;
            this.startTime = startTime;
            this.volume = volume;
            this.filtered = filtered;
            // Null names are turned into empty strings here, so encode never writes a null.
            this.stationName = stationName == null ? "" : stationName;
            this.trackName = trackName == null ? "" : trackName;
        }

        public static void encode(S2CMovingRadioPlay m, FriendlyByteBuf buf) {
            // Field order: id, three coordinates, URL, start time, volume, filtered, station name,
            // track name.
            buf.writeLong(m.id); buf.writeDouble(m.x); buf.writeDouble(m.y); buf.writeDouble(m.z); buf.writeUtf(m.url); buf.writeLong(m.startTime); buf.writeFloat(m.volume); buf.writeBoolean(m.filtered); buf.writeUtf(m.stationName); buf.writeUtf(m.trackName);
        }

        public static S2CMovingRadioPlay decode(FriendlyByteBuf buf) {
            return new S2CMovingRadioPlay(buf.readLong(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readUtf(), buf.readLong(), buf.readFloat(), buf.readBoolean(), buf.readUtf(), buf.readUtf());
        }

        public static void handle(S2CMovingRadioPlay m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                var pos = new Vec3(m.x, m.y, m.z);
                // filtered is passed straight to playMoving.
                RadioAudioManager.playMoving(m.id, m.url, m.startTime, pos, m.volume, m.filtered);
                // Store station and track info
                RadioAudioManager.setMovingRadioInfo(m.id, m.stationName, m.trackName);
            });
        }
    }

    /**
     * Updated position of a moving source; tickRadioReceivers sends it every tick while the source
     * is heard.
     */
    public static class S2CMovingRadioPos implements CustomPacketPayload {
        public static final Type<S2CMovingRadioPos> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("demo_radio_mod", "s2c_moving_radio_pos"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CMovingRadioPos> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> encode(m, buf),
            buf -> decode(buf)
        );
        public final long id;
        public final double x;
        public final double y;
        public final double z;

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public S2CMovingRadioPos(long id, double x, double y, double z) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public static void encode(S2CMovingRadioPos m, FriendlyByteBuf buf) {
            buf.writeLong(m.id); buf.writeDouble(m.x); buf.writeDouble(m.y); buf.writeDouble(m.z);
        }

        public static S2CMovingRadioPos decode(FriendlyByteBuf buf) {
            return new S2CMovingRadioPos(buf.readLong(), buf.readDouble(), buf.readDouble(), buf.readDouble());
        }

        public static void handle(S2CMovingRadioPos m, IPayloadContext ctx) {
            // Moves the existing source identified by id to the new coordinates.
            ctx.enqueueWork(() -> RadioAudioManager.setMovingPos(m.id, new Vec3(m.x, m.y, m.z)));
        }
    }

    public static class S2CMovingRadioStop implements CustomPacketPayload {
        public static final Type<S2CMovingRadioStop> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("demo_radio_mod", "s2c_moving_radio_stop"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CMovingRadioStop> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> encode(m, buf),
            buf -> decode(buf)
        );
        public final long id;

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public S2CMovingRadioStop(long id) {
            this.id = id;
        }

        public static void encode(S2CMovingRadioStop m, FriendlyByteBuf buf) {
            buf.writeLong(m.id);
        }

        public static S2CMovingRadioStop decode(FriendlyByteBuf buf) {
            return new S2CMovingRadioStop(buf.readLong());
        }

        /**
         * Stops the track and the noise and clears the names for the id, leaving nothing of that
         * source on the client.
         */
        public static void handle(S2CMovingRadioStop m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                RadioAudioManager.stopMoving(m.id);
                RadioAudioManager.stopMovingNoise(m.id);
                RadioAudioManager.clearMovingRadioInfo(m.id);
            });
        }
    }

    // ── S2C Moving Receiver Noise (signal-strength background noise) ──
    public static class S2CMovingReceiverNoise implements CustomPacketPayload {
        public static final Type<S2CMovingReceiverNoise> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("demo_radio_mod", "s2c_moving_receiver_noise"));
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CMovingReceiverNoise> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> encode(m, buf),
            buf -> decode(buf)
        );
        public final long id;
        public final double x;
        public final double y;
        public final double z;
        public final boolean enabled;
        public final float ratio;
        public final float volume;
        public final float signalStrength;

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public S2CMovingReceiverNoise(long id, double x, double y, double z, boolean enabled, float ratio, float volume,
                float signal) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
            this.enabled = enabled;
            this.ratio = ratio;
            this.volume = volume;
            this.signalStrength = signal;
        }

        public static void encode(S2CMovingReceiverNoise m, FriendlyByteBuf buf) {
            buf.writeLong(m.id); buf.writeDouble(m.x); buf.writeDouble(m.y); buf.writeDouble(m.z); buf.writeBoolean(m.enabled); buf.writeFloat(m.ratio); buf.writeFloat(m.volume); buf.writeFloat(m.signalStrength);
        }

        public static S2CMovingReceiverNoise decode(FriendlyByteBuf buf) {
            return new S2CMovingReceiverNoise(buf.readLong(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readBoolean(), buf.readFloat(), buf.readFloat(), buf.readFloat());
        }

        /**
         * Noise starts or stops from the enabled flag; the signal multiplier is set either way.
         */
        public static void handle(S2CMovingReceiverNoise m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                var pos = new Vec3(m.x, m.y, m.z);
                if (m.enabled) {
                    RadioAudioManager.startMovingNoise(m.id, pos, m.volume, m.ratio);
                } else {
                    RadioAudioManager.stopMovingNoise(m.id);
                }
                RadioAudioManager.setMovingSignalMultiplier(m.id, m.signalStrength);
            });
        }
    }

    /**
     * When one player starts tracking another, the tracker is sent the target's boombox state at
     * once if it is playing, rather than waiting for the next check.
     */
    public static void onStartTracking(ServerPlayer tracker, ServerPlayer target) {
        if (sendBoomboxPlayTo(tracker, target)) {
            // Recording the tracker as known keeps checkBoomboxPlayers from sending the same play
            // packet again.
            BOOMBOX_KNOWN
                    .computeIfAbsent(target.getId(), k -> ConcurrentHashMap.newKeySet())
                    .add(tracker.getUUID());
        }
    }

    /** Sends a carried boombox's play state to one specific listener. Returns
     *  true when a play packet was sent. */
    private static boolean sendBoomboxPlayTo(ServerPlayer listener, ServerPlayer holder) {
        // 4096 is 64 squared, the same range reconcileNearHolder uses.
        if (listener.distanceToSqr(holder) > 4096) return false;
        for (int i = 0; i < holder.getInventory().getContainerSize(); i++) {
            ItemStack stack = holder.getInventory().getItem(i);
            if (!(stack.getItem() instanceof BoomboxItem)) continue;
            // The first boombox marked as playing decides the outcome; if its URL is empty the
            // method returns false without checking the others.
            if (ItemNbt.hasTag(stack) && ItemNbt.getBoolean(stack, "boombox_playing", false)) {
                String url = getCassetteUrlFromItem(stack);
                if (!url.isEmpty()) {
                    long startTime = ItemNbt.getLong(stack, "boombox_startTime", 0L);
                    float vol = ItemNbt.getFloat(stack, "boombox_volume", 0.0f);
                    // A missing or non-positive stored volume becomes 1.0, the same rule
                    // C2SBoomboxItemPlay uses.
                    if (vol <= 0) vol = 1.0f;
                    PacketDistributor.sendToPlayer(listener, new S2CBoomboxEntityPlay(holder.getId(), url, startTime, vol));
                    boolean rep = ItemNbt.getBoolean(stack, "boombox_repeat", false);
                    // Repeat is sent only when it is on, as a separate payload after the play
                    // packet.
                    if (rep) PacketDistributor.sendToPlayer(listener, new S2CBoomboxRepeat(false, BlockPos.ZERO, holder.getId(), true));
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    // ==========================================================
    // WALKIE-TALKIE — PTT
    // ==========================================================

    // ── C2S PTT state change ──
    public static class C2SWalkiePtt implements CustomPacketPayload {
        public static final Type<C2SWalkiePtt> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("demo_radio_mod", "c2_s_walkie_ptt"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SWalkiePtt> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> encode(m, buf),
            buf -> decode(buf)
        );
        /**
         * Hand 0 means the main hand; any other value means the off hand.
         */
        public final int hand;
        public final boolean start;
        public final float freq;

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SWalkiePtt(int hand, boolean start, float freq) {
            this.hand = hand;
            this.start = start;
            this.freq = freq;
        }

        public static void encode(C2SWalkiePtt m, FriendlyByteBuf buf) {
            buf.writeInt(m.hand); buf.writeBoolean(m.start); buf.writeFloat(m.freq);
        }

        public static C2SWalkiePtt decode(FriendlyByteBuf buf) {
            return new C2SWalkiePtt(buf.readInt(), buf.readBoolean(), buf.readFloat());
        }

        /**
         * Start reads the frequency from the walkie in the given hand. Stop ends whatever
         * transmission the manager has recorded for the player.
         */
        public static void handle(C2SWalkiePtt m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                var sp = (ServerPlayer) ctx.player();
                if (sp == null) return;
                if (m.start) {
                    var h = m.hand == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
                    var held = sp.getItemInHand(h);
                    // A start without a walkie in that hand is logged as a warning and ignored.
                    if (!(held.getItem() instanceof WalkieTalkieItem)) {
                        LogManager.getLogger("TorneZo").warn(
                            "[TorneZo][walkie] PTT start from {} but no walkie in hand {}", sp.getName().getString(), h);
                        return;
                    }
                    // The frequency is read from the held walkie's stored value.
                    float f = WalkieTalkieItem.getFrequency(held);
                    WalkieTalkieManager.startPtt(sp, f);
                    playWalkieClick(sp, f, true);
                    LogManager.getLogger("TorneZo").info(
                        "[TorneZo][walkie] PTT START {} on {} MHz", sp.getName().getString(), f);
                } else {
                    // Read before stopPtt, so the end click uses the frequency the player was on.
                    // A null result means no transmission was recorded, and no click plays.
                    Float prevFreq = WalkieTalkieManager.getTransmittingFrequency(sp.getUUID());
                    WalkieTalkieManager.stopPtt(sp);
                    if (prevFreq != null) playWalkieClick(sp, prevFreq, false);
                    LogManager.getLogger("TorneZo").info(
                        "[TorneZo][walkie] PTT STOP {}", sp.getName().getString());
                }
            });
        }
    }

    /** Plays short walkie click sounds for the transmitter and all nearby
     *  co-frequency receivers when PTT starts or stops. */
    private static void playWalkieClick(ServerPlayer sp, float freq, boolean start) {
        // The clicks are played as server-side level sounds, so nearby clients hear them through
        // the normal sound broadcast.
        ServerLevel lvl = sp.serverLevel();
        SoundEvent ev = start ? ModSounds.WALKIE_PTT_START.get() : ModSounds.WALKIE_PTT_END.get();
        // Transmitter — plays at the player's own position
        lvl.playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                ev, SoundSource.PLAYERS, 0.6f, 1.0f);
        // Nearby receivers within walkie range — slightly quieter
        double rangeSq = WalkieTalkieManager.getRangeSq();
        for (ServerPlayer sp2 : lvl.players()) {
            // The speaker already heard the louder click at their own position, so they are
            // skipped here.
            if (sp2.getUUID().equals(sp.getUUID())) continue;
            // Only players listening on the same frequency, and within the walkie range, hear the
            // click at their own position.
            if (!WalkieTalkieManager.isListeningOn(sp2, freq)) continue;
            if (sp2.distanceToSqr(sp) > rangeSq) continue;
            lvl.playSound(null, sp2.getX(), sp2.getY(), sp2.getZ(),
                    ev, SoundSource.PLAYERS, 0.5f, 1.0f);
        }
    }

    // ==========================================================
    // LOUDSPEAKER
    // ==========================================================

    // ── C2S Loudspeaker Settings ──
    public static class C2SLoudspeakerSet implements CustomPacketPayload {
        public static final Type<C2SLoudspeakerSet> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("demo_radio_mod", "c2_s_loudspeaker_set"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SLoudspeakerSet> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> encode(m, buf),
            buf -> decode(buf)
        );
        public final BlockPos pos;
        public final int mode;
        public final float freq;

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SLoudspeakerSet(BlockPos pos, int mode, float freq) {
            this.pos = pos;
            this.mode = mode;
            this.freq = freq;
        }

        public static void encode(C2SLoudspeakerSet m, FriendlyByteBuf buf) {
            buf.writeBlockPos(m.pos); buf.writeInt(m.mode); buf.writeFloat(m.freq);
        }

        public static C2SLoudspeakerSet decode(FriendlyByteBuf buf) {
            return new C2SLoudspeakerSet(buf.readBlockPos(), buf.readInt(), buf.readFloat());
        }

        /**
         * Reach is checked inline as 8 blocks from the block centre; the mode is set before the
         * frequency.
         */
        public static void handle(C2SLoudspeakerSet m, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                var sp = (ServerPlayer) ctx.player();
                if (sp == null) return;
                // 64 is 8 squared, the same limit inReach uses.
                if (sp.distanceToSqr(m.pos.getX() + 0.5, m.pos.getY() + 0.5, m.pos.getZ() + 0.5) > 64) return;
                BlockEntity be = sp.serverLevel().getBlockEntity(m.pos);
                if (be instanceof LoudspeakerBlockEntity ls) {
                    ls.setMode(m.mode);
                    ls.setFrequency(m.freq);
                }
            });
        }
    }

    /**
     * Client-to-server payloads for the radio mod. Each one pairs a TYPE id, a STREAM_CODEC built from
     * its own encode and decode, and a handle method. Encode and decode must write and read the fields
     * in the same order, or every later field is misread.
     */
    // =============================================================================================
    // Walkie-talkie: set frequency
    // =============================================================================================

    public static class C2SWalkieSetFreq implements CustomPacketPayload {
        public static final Type<C2SWalkieSetFreq> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "c2_s_walkie_set_freq"));

        public static final StreamCodec<RegistryFriendlyByteBuf, C2SWalkieSetFreq> STREAM_CODEC =
                StreamCodec.of((buf, p) -> encode(p, buf), C2SWalkieSetFreq::decode);

        public final int hand;
        public final float freq;

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SWalkieSetFreq(int hand, float freq) {
            this.hand = hand;
            this.freq = freq;
        }

        public static void encode(C2SWalkieSetFreq p, FriendlyByteBuf buf) {
            buf.writeInt(p.hand);
            buf.writeFloat(p.freq);
        }

        public static C2SWalkieSetFreq decode(FriendlyByteBuf buf) {
            return new C2SWalkieSetFreq(buf.readInt(), buf.readFloat());
        }

        public static void handle(C2SWalkieSetFreq p, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer sp = (ServerPlayer) ctx.player();
                if (sp == null) return;
                // Hand 0 means the main hand; any other value means the off hand.
                InteractionHand h = p.hand == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
                ItemStack st = sp.getItemInHand(h);
                if (!(st.getItem() instanceof WalkieTalkieItem)) return;
                // The frequency is stored on the held walkie only, and no packet is sent back.
                WalkieTalkieItem.setFrequency(st, p.freq);
            });
        }
    }

    // =============================================================================================
    // Telephone block
    // =============================================================================================

    public static class C2STelephoneDial implements CustomPacketPayload {
        public static final Type<C2STelephoneDial> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "c2_s_telephone_dial"));

        public static final StreamCodec<RegistryFriendlyByteBuf, C2STelephoneDial> STREAM_CODEC =
                StreamCodec.of((buf, p) -> encode(p, buf), C2STelephoneDial::decode);

        public final BlockPos pos;
        public final String number;

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2STelephoneDial(BlockPos pos, String number) {
            this.pos = pos;
            this.number = number;
        }

        public static void encode(C2STelephoneDial p, FriendlyByteBuf buf) {
            buf.writeBlockPos(p.pos);
            // writeUtf with a limit of 16 refuses longer strings, and readUtf(16) rejects them on
            // decode.
            buf.writeUtf(p.number, 16);
        }

        public static C2STelephoneDial decode(FriendlyByteBuf buf) {
            return new C2STelephoneDial(buf.readBlockPos(), buf.readUtf(16));
        }

        /**
         * Checks in order: reach, caller phone, caller idle, number exists, cellphone or block
         * target, not self, callee idle, callee dimension, callee block entity, and only then
         * rings.
         */
        public static void handle(C2STelephoneDial p, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer sp = (ServerPlayer) ctx.player();
                if (sp == null) return;
                if (sp.distanceToSqr(p.pos.getX() + 0.5, p.pos.getY() + 0.5, p.pos.getZ() + 0.5) > 64.0) return;

                ServerLevel callerLevel = sp.serverLevel();
                BlockEntity callerBe = callerLevel.getBlockEntity(p.pos);
                // Only a telephone block entity at pos can place a call.
                if (!(callerBe instanceof TelephoneBlockEntity callerPhone)) return;

                // Caller already in call
                if (TelephoneCallManager.getState(p.pos) != TelephoneCallManager.STATE_IDLE) {
                    sp.displayClientMessage(Component.translatable("message.glaidens_radio_mod.telephone.already_in_call"), true);
                    return;
                }

                // Looks up the dialled number; null means no phone or cellphone has it.
                TelephoneRegistry.Ref ref = TelephoneRegistry.find(p.number);
                if (ref == null) {
                    // Fake wrong-number ring
                    TelephoneBlock.playCallStart(callerLevel, p.pos);
                    // An unknown number gets the same fake ring as the other failure cases, plus a
                    // message.
                    callerPhone.startFakeRing(20);
                    sp.displayClientMessage(Component.translatable(
                            "message.glaidens_radio_mod.telephone.no_such_number", p.number), true);
                    return;
                }

                // Cellphone callee: ring the player holding that number instead of a block.
                if (ref.isCell) {
                    var srv = callerLevel.getServer();
                    // A missing server or an offline callee makes the cellphone unavailable.
                    ServerPlayer calleePlayer = srv == null ? null : srv.getPlayerList().getPlayer(ref.uuid);
                    boolean unavailable = calleePlayer == null
                            || TelephoneCallManager.getCellState(ref.uuid) != TelephoneCallManager.STATE_IDLE;
                    if (unavailable) {
                        // Same wrong-number behavior from caller's perspective.
                        TelephoneBlock.playCallStart(callerLevel, p.pos);
                        callerPhone.startFakeRing(20);
                        sp.displayClientMessage(Component.translatable(
                                "message.glaidens_radio_mod.telephone.busy", p.number), true);
                        return;
                    }
                    String callerDim = callerLevel.dimension().location().toString();
                    // The call state is recorded from the caller's block to the callee's UUID and
                    // dimension before the visible states change.
                    TelephoneCallManager.startRingingBlockToCell(callerDim, p.pos, ref.uuid, ref.dim);
                    callerPhone.setState(TelephoneBlockEntity.STATE_DIALING);
                    TelephoneBlock.playCallStart(callerLevel, p.pos);
                    // Notify the phone holder.
                    calleePlayer.displayClientMessage(Component.translatable(
                            "message.glaidens_radio_mod.cellphone.incoming", "?"), true);
                    sp.displayClientMessage(Component.translatable(
                            "message.glaidens_radio_mod.telephone.calling", p.number), true);
                    return;
                }

                // Dialling your own number is refused only when both the dimension string and the
                // position match.
                if (ref.dim.equals(callerLevel.dimension().location().toString()) && ref.pos.equals(p.pos)) {
                    sp.displayClientMessage(Component.translatable(
                            "message.glaidens_radio_mod.telephone.cannot_call_self"), true);
                    return;
                }
                // A callee that is not idle gets the fake ring and a busy message.
                if (TelephoneCallManager.getState(ref.pos) != TelephoneCallManager.STATE_IDLE) {
                    // Busy signal
                    TelephoneBlock.playCallStart(callerLevel, p.pos);
                    callerPhone.startFakeRing(20);
                    sp.displayClientMessage(Component.translatable(
                            "message.glaidens_radio_mod.telephone.busy", p.number), true);
                    return;
                }

                // tryParse returns null for a malformed dimension string, and the call then ends
                // without a message.
                ResourceLocation rl = ResourceLocation.tryParse(ref.dim);
                if (rl == null) return;
                var key = ResourceKey.create(Registries.DIMENSION, rl);
                var server = callerLevel.getServer();
                if (server == null) return;
                ServerLevel calleeLevel = server.getLevel(key);
                // A dimension that is not loaded on the server also ends the call without a
                // message.
                if (calleeLevel == null) return;

                BlockEntity calleeBe = calleeLevel.getBlockEntity(ref.pos);
                if (!(calleeBe instanceof TelephoneBlockEntity calleePhone)) {
                    // Number was registered but block is gone -> wrong number
                    TelephoneBlock.playCallStart(callerLevel, p.pos);
                    callerPhone.startFakeRing(20);
                    sp.displayClientMessage(Component.translatable(
                            "message.glaidens_radio_mod.telephone.no_such_number", p.number), true);
                    return;
                }

                String callerDim = callerLevel.dimension().location().toString();
                // Both phones are set to dialling or ringing only after the call manager has
                // recorded the call.
                TelephoneCallManager.startRinging(callerDim, p.pos, ref.dim, ref.pos);
                callerPhone.setState(TelephoneBlockEntity.STATE_DIALING);
                calleePhone.setState(TelephoneBlockEntity.STATE_RINGING);
                TelephoneBlock.playCallStart(callerLevel, p.pos);
                sp.displayClientMessage(Component.translatable(
                        "message.glaidens_radio_mod.telephone.calling", p.number), true);
            });
        }
    }

    /**
     * Assigns a digits-only number to a telephone block, refusing numbers already in use.
     */
    public static class C2STelephoneSetNumber implements CustomPacketPayload {
        public static final Type<C2STelephoneSetNumber> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "c2_s_telephone_set_number"));

        public static final StreamCodec<RegistryFriendlyByteBuf, C2STelephoneSetNumber> STREAM_CODEC =
                StreamCodec.of((buf, p) -> encode(p, buf), C2STelephoneSetNumber::decode);

        public final BlockPos pos;
        public final String number;

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2STelephoneSetNumber(BlockPos pos, String number) {
            this.pos = pos;
            this.number = number;
        }

        public static void encode(C2STelephoneSetNumber p, FriendlyByteBuf buf) {
            buf.writeBlockPos(p.pos);
            buf.writeUtf(p.number, 16);
        }

        public static C2STelephoneSetNumber decode(FriendlyByteBuf buf) {
            return new C2STelephoneSetNumber(buf.readBlockPos(), buf.readUtf(16));
        }

        /**
         * Reach is checked inline at 8 blocks, then the target must be a telephone block entity.
         */
        public static void handle(C2STelephoneSetNumber p, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer sp = (ServerPlayer) ctx.player();
                if (sp == null) return;
                if (sp.distanceToSqr(p.pos.getX() + 0.5, p.pos.getY() + 0.5, p.pos.getZ() + 0.5) > 64.0) return;
                BlockEntity be = sp.serverLevel().getBlockEntity(p.pos);
                if (!(be instanceof TelephoneBlockEntity phone)) return;

                // Surrounding whitespace is trimmed, so " 123 " becomes "123".
                String num = p.number == null ? "" : p.number.trim();
                // Any non-digit is rejected, so "12a" fails. Character.isDigit also accepts digits
                // from other scripts.
                if (num.isEmpty() || !num.chars().allMatch(Character::isDigit)) {
                    sp.displayClientMessage(Component.translatable(
                            "message.glaidens_radio_mod.telephone.invalid_number"), true);
                    return;
                }
                // A number already taken is refused unless this phone already has it, so saving
                // the same number again succeeds.
                if (TelephoneRegistry.isTaken(num) && !num.equals(phone.getNumber())) {
                    sp.displayClientMessage(Component.translatable(
                            "message.glaidens_radio_mod.telephone.number_taken", num), true);
                    return;
                }
                phone.setNumber(num);
                sp.displayClientMessage(Component.translatable(
                        "message.glaidens_radio_mod.telephone.number_set", num), true);
            });
        }
    }

    // =============================================================================================
    // Radio station
    // =============================================================================================

    public static class C2SRadioStationSetFreq implements CustomPacketPayload {
        public static final Type<C2SRadioStationSetFreq> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "c2_s_radio_station_set_freq"));

        public static final StreamCodec<RegistryFriendlyByteBuf, C2SRadioStationSetFreq> STREAM_CODEC =
                StreamCodec.of((buf, p) -> encode(p, buf), C2SRadioStationSetFreq::decode);

        public final BlockPos pos;
        public final float freq;

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SRadioStationSetFreq(BlockPos pos, float freq) {
            this.pos = pos;
            this.freq = freq;
        }

        public static void encode(C2SRadioStationSetFreq p, FriendlyByteBuf buf) {
            buf.writeBlockPos(p.pos);
            buf.writeFloat(p.freq);
        }

        public static C2SRadioStationSetFreq decode(FriendlyByteBuf buf) {
            return new C2SRadioStationSetFreq(buf.readBlockPos(), buf.readFloat());
        }

        /**
         * Checks reach inline at 8 blocks, then sets the station's frequency.
         */
        public static void handle(C2SRadioStationSetFreq p, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer sp = (ServerPlayer) ctx.player();
                if (sp == null) return;
                if (sp.distanceToSqr(p.pos.getX() + 0.5, p.pos.getY() + 0.5, p.pos.getZ() + 0.5) > 64.0) return;
                BlockEntity be = sp.serverLevel().getBlockEntity(p.pos);
                if (!(be instanceof RadioStationBlockEntity st)) return;
                st.setFrequency(p.freq);
            });
        }
    }

    public static class C2SRadioStationSetMode implements CustomPacketPayload {
        public static final Type<C2SRadioStationSetMode> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "c2_s_radio_station_set_mode"));

        public static final StreamCodec<RegistryFriendlyByteBuf, C2SRadioStationSetMode> STREAM_CODEC =
                StreamCodec.of((buf, p) -> encode(p, buf), C2SRadioStationSetMode::decode);

        public final BlockPos pos;
        public final int mode;

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SRadioStationSetMode(BlockPos pos, int mode) {
            this.pos = pos;
            this.mode = mode;
        }

        public static void encode(C2SRadioStationSetMode p, FriendlyByteBuf buf) {
            buf.writeBlockPos(p.pos);
            buf.writeInt(p.mode);
        }

        public static C2SRadioStationSetMode decode(FriendlyByteBuf buf) {
            return new C2SRadioStationSetMode(buf.readBlockPos(), buf.readInt());
        }

        /**
         * Checks reach inline at 8 blocks, then passes the mode integer to the station.
         */
        public static void handle(C2SRadioStationSetMode p, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer sp = (ServerPlayer) ctx.player();
                if (sp == null) return;
                if (sp.distanceToSqr(p.pos.getX() + 0.5, p.pos.getY() + 0.5, p.pos.getZ() + 0.5) > 64.0) return;
                BlockEntity be = sp.serverLevel().getBlockEntity(p.pos);
                if (!(be instanceof RadioStationBlockEntity st)) return;
                st.setMode(p.mode);
            });
        }
    }

    public static class C2SRadioStationPtt implements CustomPacketPayload {
        public static final Type<C2SRadioStationPtt> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "c2_s_radio_station_ptt"));

        public static final StreamCodec<RegistryFriendlyByteBuf, C2SRadioStationPtt> STREAM_CODEC =
                StreamCodec.of((buf, p) -> encode(p, buf), C2SRadioStationPtt::decode);

        public final BlockPos pos;
        public final boolean start;

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SRadioStationPtt(BlockPos pos, boolean start) {
            this.pos = pos;
            this.start = start;
        }

        public static void encode(C2SRadioStationPtt p, FriendlyByteBuf buf) {
            buf.writeBlockPos(p.pos);
            buf.writeBoolean(p.start);
        }

        public static C2SRadioStationPtt decode(FriendlyByteBuf buf) {
            return new C2SRadioStationPtt(buf.readBlockPos(), buf.readBoolean());
        }

        /**
         * The PTT state is sent with the station's current mode and frequency, read from the block
         * entity at the moment of the press.
         */
        public static void handle(C2SRadioStationPtt p, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer sp = (ServerPlayer) ctx.player();
                if (sp == null) return;
                if (sp.distanceToSqr(p.pos.getX() + 0.5, p.pos.getY() + 0.5, p.pos.getZ() + 0.5) > 64.0) return;
                BlockEntity be = sp.serverLevel().getBlockEntity(p.pos);
                if (!(be instanceof RadioStationBlockEntity st)) return;
                // Keyed by the player's UUID and the station's position.
                RadioStationManager.setPtt(sp.getUUID(), p.pos, p.start, st.getMode(), st.getFrequency());
            });
        }
    }

    // =============================================================================================
    // Cellphone item
    // =============================================================================================

    /** Cellphone-side dial. The call wiring is done by CellphoneServerLogic. */
    public static class C2SCellphoneDial implements CustomPacketPayload {
        public static final Type<C2SCellphoneDial> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "c2_s_cellphone_dial"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SCellphoneDial> STREAM_CODEC =
                StreamCodec.of((buf, p) -> encode(p, buf), C2SCellphoneDial::decode);

        public final String number;

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SCellphoneDial(String number) {
            this.number = number;
        }

        public static void encode(C2SCellphoneDial p, FriendlyByteBuf buf) { buf.writeUtf(p.number, 16); }
        public static C2SCellphoneDial decode(FriendlyByteBuf buf) { return new C2SCellphoneDial(buf.readUtf(16)); }

        /**
         * Dialling from a cellphone needs only a present player; the rest happens in
         * CellphoneServerLogic.dial.
         */
        public static void handle(C2SCellphoneDial p, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer sp = (ServerPlayer) ctx.player();
                if (sp == null) return;
                CellphoneServerLogic.dial(sp, p.number);
            });
        }
    }

    /** Cellphone-side number-set for the cellphone held in the given hand. */
    public static class C2SCellphoneSetNumber implements CustomPacketPayload {
        public static final Type<C2SCellphoneSetNumber> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("glaidens_radio_mod", "c2_s_cellphone_set_number"));
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SCellphoneSetNumber> STREAM_CODEC =
                StreamCodec.of((buf, p) -> encode(p, buf), C2SCellphoneSetNumber::decode);

        public final int hand;
        public final String number;

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public C2SCellphoneSetNumber(int hand, String number) {
            this.hand = hand;
            this.number = number;
        }

        public static void encode(C2SCellphoneSetNumber p, FriendlyByteBuf buf) {
            buf.writeInt(p.hand);
            buf.writeUtf(p.number, 16);
        }
        public static C2SCellphoneSetNumber decode(FriendlyByteBuf buf) {
            return new C2SCellphoneSetNumber(buf.readInt(), buf.readUtf(16));
        }

        /**
         * Hand 0 means the main hand; any other value means the off hand. The held stack must be a
         * cellphone.
         */
        public static void handle(C2SCellphoneSetNumber p, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer sp = (ServerPlayer) ctx.player();
                if (sp == null) return;
                InteractionHand h = p.hand == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
                ItemStack held = sp.getItemInHand(h);
                if (!(held.getItem() instanceof CellphoneItem)) return;
                // The held stack is passed along, so the number is set on that exact cellphone.
                CellphoneServerLogic.setNumber(sp, p.number, held);
            });
        }
    }

}
