package tornezo.voice;

import de.maxhenkel.voicechat.api.Entity;
import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import tornezo.block.LoudspeakerBlockEntity;
import tornezo.block.RadioStationBlockEntity;
import tornezo.radio.RadioConfig;
import tornezo.radio.RadioFrequencyManager;
import tornezo.telephone.TelephoneCallManager;

/**
 * TorneZo's handle on the Simple Voice Chat API. Every inbound
 * {@link MicrophonePacketEvent} is routed, per sender, to walkie-talkie
 * listeners, microphone-block FM receivers, telephone peers and Radio
 * Station PTT targets.
 *
 * Per-sender filter/encoder caching: each transmitter gets its own
 * {@link WalkieAudioFilter} (IIR state) and decoder/encoder, so concurrent
 * radio chatter on the same server stays filtered independently. Sessions
 * are dropped via {@link #cleanupSession(UUID)}.
 */
@ForgeVoicechatPlugin
public class RadioVoicechatPlugin implements VoicechatPlugin {

    private static final org.apache.logging.log4j.Logger LOG = org.apache.logging.log4j.LogManager.getLogger("TorneZo");
    private static final int SAMPLE_RATE = 48000;

    /**
     * Per-category routing through the voice filter:
     *   - walkie-talkie broadcasts → {@link WalkieAudioFilter}.
     *   - mic-block / station transmissions → {@link BroadcastFilter} for
     *     non-HQ receivers.
     *   - FM loudspeakers and HQ receivers → unfiltered passthrough.
     */

    /** Shared server-side voice engine. Null until SVC fires
     *  VoicechatServerStartedEvent or a microphone packet supplies it. */
    private static volatile VoicechatServerApi serverApi;

    /** Cached plugin {@link VoicechatApi} — captured at {@link #initialize}.
     *  Used for decoders/encoders, positions and level/entity wrapping. */
    private static volatile VoicechatApi pluginApi;

    private static final Map<UUID, TransmitterSession> sessions = new ConcurrentHashMap<>();

    /**
     * This returns null until the server API has been captured, either from the start event or
     * from a microphone packet.
     */
    public static VoicechatServerApi getServerApi() { return serverApi; }

    /**
     * Becomes true once serverApi has been captured from either source, and never resets.
     */
    public static boolean isReady() { return serverApi != null; }

    @Override
    public String getPluginId() { return "glaidens_radio_mod"; }

    @Override
    public void initialize(VoicechatApi api) {
        pluginApi = api;
        LOG.info("[TorneZo] Simple Voice Chat plugin initialized");
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(VoicechatServerStartedEvent.class,  this::onServerStarted);
        registration.registerEvent(MicrophonePacketEvent.class,        this::onMicrophonePacket);
    }

    private void onServerStarted(VoicechatServerStartedEvent event) {
        serverApi = event.getVoicechat();
        LOG.info("[TorneZo] SVC server API ready — radio voice features online");
    }

    /**
     * This routes one inbound microphone packet to every applicable leg: walkie, mic-block FM,
     * phone and station PTT. Packets arrive before any server API is known, or from senders
     * without a level, are dropped.
     */
    private void onMicrophonePacket(MicrophonePacketEvent event) {
        // Lazy recovery: if the server-started event hasn't supplied the API,
        // take it from the microphone packet event and cache it.
        VoicechatServerApi api = serverApi;
        if (api == null) {
            api = event.getVoicechat();
            if (api != null) {
                serverApi = api;
                LOG.info("[TorneZo] SVC server API captured from microphone packet — radio voice features online");
            }
        }
        VoicechatApi pApi = pluginApi;
        // pluginApi is needed to create codecs and positions. Until both APIs are known, every
        // packet is ignored.
        if (api == null || pApi == null) return;

        VoicechatConnection senderConn = event.getSenderConnection();
        if (senderConn == null) return;
        MicrophonePacket pkt = event.getPacket();
        byte[] opus = pkt.getOpusEncodedData();
        // An empty opus payload has nothing to decode or forward.
        if (opus == null || opus.length == 0) return;

        UUID senderUuid = senderConn.getPlayer().getUuid();

        // Non-null only while the sender is keyed-up on a walkie.
        Float walkieFreq = WalkieTalkieManager.getTransmittingFrequency(senderUuid);

        var svcLevel = senderConn.getPlayer().getServerLevel();
        if (svcLevel == null) return;
        Object mcLevelObj = svcLevel.getServerLevel();
        // Only vanilla server levels are routed. Any other level object drops the packet.
        if (!(mcLevelObj instanceof net.minecraft.server.level.ServerLevel mcLevel)) return;
        // Capture sender XYZ once for mic-block proximity filtering.
        double txX = senderConn.getPlayer().getPosition().getX();
        double txY = senderConn.getPlayer().getPosition().getY();
        double txZ = senderConn.getPlayer().getPosition().getZ();
        // The dimension key string, such as "minecraft:overworld", is the form all managers use
        // for comparison.
        String dimKey = mcLevel.dimension().location().toString();
        java.util.List<MicrophoneManager.Entry> capturingMics =
            MicrophoneManager.findCapturing(dimKey, txX, txY, txZ);
        // Phone audio routing — an in-call phone block near the speaker
        // and/or an in-call cell owned by this speaker.
        TelephoneCallManager.CallSide activePhone = findNearbyInCallPhone(dimKey, txX, txY, txZ);
        TelephoneCallManager.CallSide activeCell = TelephoneCallManager.getCell(senderUuid);
        // Only a cell in state 2, the in-call state used throughout this class, is kept. A ringing
        // or idle cell is treated as absent.
        if (activeCell != null && activeCell.state != TelephoneCallManager.STATE_IN_CALL)
            activeCell = null;
        // Other in-call cells within hearing range of this speaker get a
        // copy of the audio too.
        java.util.List<TelephoneCallManager.CallSide> nearbyCells =
            findNearbyInCallCells(mcLevel.getServer(), dimKey, txX, txY, txZ, senderUuid);
        // Radio Station PTT for this player. Null if no PTT is currently armed.
        RadioStationManager.Ptt stationPtt = RadioStationManager.getPtt(senderUuid);

        // Returning here, before computeIfAbsent, means a player who speaks with nothing to route
        // never gets a session, decoder or encoders.
        if (walkieFreq == null
            && capturingMics.isEmpty()
            && activePhone == null
            && activeCell == null
            && nearbyCells.isEmpty()
            && stationPtt == null) return;

        // At most one session per sender. It is created on the first routable packet and lives
        // until cleanupSession removes it, so filter and codec state carries across packets.
        TransmitterSession session = sessions.computeIfAbsent(senderUuid, u -> new TransmitterSession(pApi, u));
        if (session.firstAnyPacket) {
            LOG.info("[TorneZo][voice] {} speaking at ({}, {}, {}) in {} | walkie={} | nearby mics={}",
                senderUuid,
                String.format("%.1f", txX), String.format("%.1f", txY), String.format("%.1f", txZ),
                dimKey, walkieFreq != null ? walkieFreq + " MHz VHF" : "no", capturingMics.size());
            session.firstAnyPacket = false;
        }

        // One decode per inbound packet; reused for every leg so the
        // decoder's internal state stays coherent.
        short[] basePcm = null;
        if (walkieFreq != null || !capturingMics.isEmpty()
            || stationPtt != null
            || activePhone != null
            || activeCell != null
            || !nearbyCells.isEmpty()) {
            // One decoder per sender, fed every packet in order. A null decode drops the whole
            // packet for every leg. Decoding again later would desync the decoder's inter-frame
            // state.
            basePcm = session.decoder.decode(opus);
            if (basePcm == null) return;
        }

        byte[] broadcastFilteredOpus = null;
        // Encoded once per packet and shared by leg 2 (mic capture) and leg 4 (station PTT). That
        // keeps micEncoder's inter-frame state on a single stream. It stays null when only the
        // walkie or phone legs are active, or when encoding fails. Each consumer then falls back
        // to the raw packet, except routeStationVhf, which sends nothing.
        if ((!capturingMics.isEmpty() || stationPtt != null) && basePcm != null) {
            // The broadcast filter runs on a clone so basePcm is still the unfiltered frame for
            // the walkie, gain and HQ paths.
            short[] micPcm = basePcm.clone();
            session.broadcastFilter.process(micPcm);
            broadcastFilteredOpus = session.micEncoder.encode(micPcm);
        }

        // ── Leg 1: walkie-talkie broadcast ───────────────────────────────────
        if (walkieFreq != null) {
            // basePcm cannot be null here. Any walkie frequency forces the decode above, and a
            // failed decode returns before this leg. The clone keeps the decoded frame unchanged
            // for the mic, phone and station legs that read it later.
            short[] pcm = basePcm.clone();
            if (pcm != null) {
                session.filter.process(pcm);
                byte[] filteredOpus = session.encoder.encode(pcm);
                if (filteredOpus != null && filteredOpus.length > 0) {
                    // Receive via WalkieTalkieManager.isListeningOn(listener,
                    // freq) + coverage BFS.
                    RadioFrequencyManager rfm = RadioFrequencyManager.get();
                    // Walkie and VHF coverage is a fixed 384-block range. FM transmitters use the
                    // configured radius instead.
                    int txRange = (int) WalkieTalkieManager.TX_RANGE;
                    BlockPos senderPos = BlockPos.containing(txX, txY, txZ);
                    RadioFrequencyManager.Band VHF = RadioFrequencyManager.Band.VHF;
                    int sent = 0;
                    for (ServerPlayer mcListener : mcLevel.players()) {
                        // The speaker never hears their own walkie broadcast.
                        if (mcListener.getUUID().equals(senderUuid)) continue;
                        if (!WalkieTalkieManager.isListeningOn(mcListener, walkieFreq)) continue;
                        // A negative result from bfsCoverageFrom means the listener is outside the
                        // sender's coverage. Zero or more means it is reached.
                        if (rfm.bfsCoverageFrom(mcLevel.dimension(), mcListener.blockPosition(),
                                senderPos, txRange, VHF, walkieFreq) < 0) continue;
                        VoicechatConnection listenerConn = api.getConnectionOf(mcListener.getUUID());
                        if (listenerConn == null) continue;
                        StaticAudioChannel channel = session.getOrCreateChannel(api, svcLevel, mcListener.getUUID(), listenerConn);
                        if (channel == null) continue;
                        channel.send(filteredOpus);
                        sent++;
                    }
                    // Walkie also reaches VHF loudspeakers in range.
                    int loudspeakers = 0;
                    for (LoudspeakerManager.Entry ls : LoudspeakerManager.all()) {
                        // Loudspeaker mode 1 is the VHF setting used by every walkie and VHF path.
                        // Mode 2 is used by the FM paths.
                        if (ls.mode != LoudspeakerBlockEntity.MODE_VHF) continue;
                        // VHF listeners match within ±0.013 MHz. A loudspeaker at 146.530 hears a
                        // walkie on 146.520 (diff 0.010), but one at 146.540 (diff 0.020) does
                        // not.
                        if (Math.abs(ls.frequency - walkieFreq) > 0.013f) continue;
                        if (!voiceDimMatches(ls.pos, ls.dim, dimKey)) continue;
                        if (rfm.bfsCoverageFrom(mcLevel.dimension(), worldCenterBp(ls.pos),
                                senderPos, txRange, VHF, walkieFreq) < 0) continue;
                        LocationalAudioChannel lch = session.getOrCreateLoudspeakerChannel(api, pApi, svcLevel, ls.pos);
                        if (lch == null) continue;
                        lch.send(filteredOpus);
                        loudspeakers++;
                    }
                    // VHF Radio Stations also pick up walkie broadcasts on
                    // their tuned frequency. Reuses the loudspeaker channel
                    // cache — it's not limited to loudspeakers despite the name.
                    int stations = 0;
                    for (RadioStationRegistry.Entry stEntry : RadioStationRegistry.snapshot()) {
                        // Station mode 1 receives VHF and mode 0 receives FM, the same split as
                        // leg 4's PTT routing.
                        if (stEntry.mode != RadioStationBlockEntity.MODE_VHF) continue;
                        if (Math.abs(stEntry.frequency - walkieFreq) > 0.013f) continue;
                        if (!voiceDimMatches(stEntry.pos, stEntry.dim, dimKey)) continue;
                        if (rfm.bfsCoverageFrom(mcLevel.dimension(), worldCenterBp(stEntry.pos),
                                senderPos, txRange, VHF, walkieFreq) < 0) continue;
                        LocationalAudioChannel lch = session.getOrCreateLoudspeakerChannel(api, pApi, svcLevel, stEntry.pos);
                        if (lch == null) continue;
                        lch.send(filteredOpus);
                        stations++;
                    }
                    // VHF → FM bridge: converters bound to this VHF freq and
                    // covering the walkie retransmit on their paired FM freq.
                    bridgeVhfToFm(api, pApi, session, mcLevel, svcLevel, dimKey,
                        /*srcWp*/ senderPos, txRange, walkieFreq,
                        /*excludePlayer*/ senderUuid, filteredOpus);

                    if (session.firstWalkiePacket) {
                        LOG.info("[TorneZo][walkie] {} routed first packet → {} walkies, {} loudspeakers, {} stations on {} MHz",
                            senderUuid, sent, loudspeakers, stations, walkieFreq);
                        session.firstWalkiePacket = false;
                    }
                }
            }
        }

        // ── Leg 2: mic-block (FM) capture ────────────────────────────────────
        if (!capturingMics.isEmpty()) {
            RadioFrequencyManager rfm = RadioFrequencyManager.get();
            int txRadius = RadioConfig.getTransmitterRadius();
            // basePcm is non-null here because a non-empty capture list forces the decode.
            float voiceLevel01 = MicrophoneManager.loudness01(basePcm);
            for (MicrophoneManager.Entry mic : capturingMics) {
                // The voice level is reported to every capturing mic before the transmitter check,
                // so the mic's meter still moves when its transmitter is unregistered.
                MicrophoneManager.reportVoice(mic, voiceLevel01);
                RadioFrequencyManager.TransmitterInfo txInfo = rfm.getTransmitter(mic.txPos);
                if (txInfo == null || !txInfo.playing) {
                    // The warning shares the firstMicPacket flag with the success log, so only the
                    // first mic event per session is reported, whether warning or success.
                    if (session.firstMicPacket) {
                        LOG.warn("[TorneZo][mic] transmitter under mic@{} is not registered or stopped (press Play on the station first)", mic.micPos);
                        session.firstMicPacket = false;
                    }
                    continue;
                }
                float fmFreq = txInfo.frequency;
                if (!(txInfo.level instanceof net.minecraft.server.level.ServerLevel txLevel)) {
                    if (session.firstMicPacket) {
                        LOG.warn("[TorneZo][mic] tx level for mic@{} is not a ServerLevel: {}", mic.micPos, txInfo.level);
                        session.firstMicPacket = false;
                    }
                    continue;
                }
                String txDim = txLevel.dimension().location().toString();
                // Use world-XYZ for all FM coverage queries so a mic block
                // mounted on a sub-level reaches receivers in the world
                // beyond the sub-level — and vice versa.
                BlockPos txWp = worldCenterBp(mic.txPos);

                int fmRx = 0;
                for (RadioFrequencyManager.ReceiverInfo rx : rfm.getAllReceivers()) {
                    // A receiver with no level gets the empty string as its dimension. That
                    // matches no real dimension key, so voiceDimMatches passes it only if the
                    // block rides a sub-level.
                    String rxDim = rx.level != null ? rx.level.dimension().location().toString() : "";
                    if (!voiceDimMatches(rx.pos, rxDim, dimKey)) continue;       // no cross-dim hearing unless one side is on a sublevel
                    // FM uses the wider ±0.05 window. A receiver at 98.04 hears a transmitter at
                    // 98.00, but one at 98.06 does not. FM loudspeakers below still use the
                    // tighter 0.013 window.
                    if (Math.abs(rx.frequency - fmFreq) > 0.05f) continue;   // FM band tolerance
                    if (!rx.wasReceiving) continue;                          // coverage gate
                    if (rfm.bfsCoverageFrom(txLevel.dimension(), worldCenterBp(rx.pos), txWp, txRadius, fmFreq) < 0) continue;
                    // HQ receivers get the raw stream; all others get the
                    // broadcast-filtered stream when one is available.
                    BlockEntity rxBe = rx.level instanceof net.minecraft.server.level.ServerLevel rxSl
                        ? rxSl.getBlockEntity(rx.pos) : null;
                    boolean rxIsHq = rxBe instanceof tornezo.block.HighQualityRadioReceiverBlockEntity;
                    // HQ receivers, and any receiver when no filtered stream exists, get the
                    // sender's original opus packet untouched. That packet never passes through a
                    // session encoder.
                    byte[] toSend = (rxIsHq || broadcastFilteredOpus == null) ? opus : broadcastFilteredOpus;
                    LocationalAudioChannel lch = session.getOrCreateMicChannel(api, pApi, svcLevel, rx.pos);
                    if (lch != null) { lch.send(toSend); fmRx++; }
                }
                int fmLs = 0;
                for (LoudspeakerManager.Entry ls : LoudspeakerManager.all()) {
                    if (ls.mode != LoudspeakerBlockEntity.MODE_FM) continue;
                    if (Math.abs(ls.frequency - fmFreq) > 0.013f) continue;
                    if (!voiceDimMatches(ls.pos, ls.dim, dimKey)) continue;
                    if (rfm.bfsCoverageFrom(txLevel.dimension(), worldCenterBp(ls.pos), txWp, txRadius, fmFreq) < 0) continue;
                    // Loudspeakers get the unfiltered stream.
                    LocationalAudioChannel lch = session.getOrCreateMicChannel(api, pApi, svcLevel, ls.pos);
                    // Loudspeakers always get the raw packet, even when a filtered stream exists.
                    if (lch != null) { lch.send(opus); fmLs++; }
                }


                // FM Radio Stations and portable receivers also pick up the
                // Microphone's FM broadcast on their tuned frequency.
                // Stations always get the broadcast-filtered stream when
                // one is available; portable receivers follow their HQ flag.
                int fmStations = 0;
                for (RadioStationRegistry.Entry stEntry : RadioStationRegistry.snapshot()) {
                    if (stEntry.mode != RadioStationBlockEntity.MODE_FM) continue;
                    if (Math.abs(stEntry.frequency - fmFreq) > 0.05f) continue;
                    if (!voiceDimMatches(stEntry.pos, stEntry.dim, dimKey)) continue;
                    if (rfm.bfsCoverageFrom(txLevel.dimension(), worldCenterBp(stEntry.pos), txWp, txRadius, fmFreq) < 0) continue;
                    // Stations prefer the filtered stream and ignore any HQ distinction.
                    byte[] toSend = broadcastFilteredOpus != null ? broadcastFilteredOpus : opus;
                    LocationalAudioChannel lch = session.getOrCreateMicChannel(api, pApi, svcLevel, stEntry.pos);
                    if (lch != null) { lch.send(toSend); fmStations++; }
                }
                int fmPr = 0;
                net.minecraft.server.MinecraftServer prSrv = txLevel.getServer();
                if (prSrv != null) {
                    for (RadioFrequencyManager.PlayerReceiverInfo pr : rfm.getAllPlayerReceivers()) {
                        if (Math.abs(pr.frequency - fmFreq) > 0.05f) continue;
                        if (!pr.wasReceiving) continue;
                        ServerPlayer prPlayer = null;
                        for (ServerPlayer p : prSrv.getPlayerList().getPlayers()) {
                            // Portable receivers store an entity ID, which is resolved by a linear
                            // scan over online players. A receiver whose player has left is
                            // skipped.
                            if (p.getId() == pr.entityId) { prPlayer = p; break; }
                        }
                        if (prPlayer == null) continue;
                        if (rfm.bfsCoverageFrom(txLevel.dimension(), prPlayer.blockPosition(),
                                              txWp, txRadius, fmFreq) < 0) continue;
                        // HQ portable receivers get the raw stream.
                        byte[] toSend = (pr.highQuality || broadcastFilteredOpus == null) ? opus : broadcastFilteredOpus;
                        Entity svcEntity = pApi.fromEntity(prPlayer);
                        EntityAudioChannel ech = session.getOrCreateMicEntityChannel(api, svcEntity, prPlayer.getId());
                        if (ech != null) { ech.send(toSend); fmPr++; }
                    }
                }

                // FM → VHF bridge — converters bound to this FM freq re-emit
                // at their paired VHF freq to walkie listeners + VHF
                // speakers + VHF stations. Broadcast-filtered audio is sent
                // when available.
                bridgeFmToVhf(api, pApi, session, mcLevel, svcLevel, dimKey,
                    /*srcWp*/ txWp, txRadius, fmFreq,
                    /*excludePlayer*/ senderUuid,
                    broadcastFilteredOpus != null ? broadcastFilteredOpus : opus);

                if (session.firstMicPacket) {
                    LOG.info("[TorneZo][mic] {} captured by mic@{} (tx@{} in {} on {} FM, playing={}) → {} FM receivers, {} FM loudspeakers, {} portable receivers",
                        senderUuid, mic.micPos, mic.txPos, txDim, fmFreq, txInfo.playing, fmRx, fmLs, fmPr);
                    session.firstMicPacket = false;
                }
            }
        }

        // ── Leg 3: phone-call audio ──────────────────────────────────────────
        // Routes to either a peer's Static channel (peer is a cell) or a
        // Locational channel at the peer's phone-block position. Separate
        // encoders for the in-call speaker (hotter gain) and nearby cells
        // (gentler gain); falls back to the raw packet if encoding fails.
        byte[] phonePrimaryOpus = (basePcm == null || (activePhone == null && activeCell == null)) ? null
            : gainedOpus(session.phonePrimaryEncoder, basePcm, PHONE_PRIMARY_GAIN);
        byte[] phoneNearbyOpus  = (basePcm == null || nearbyCells.isEmpty()) ? null
            : gainedOpus(session.phoneNearbyEncoder, basePcm, PHONE_NEARBY_GAIN);

        if (activePhone != null) {
            routeCallToPeer(api, pApi, mcLevel, svcLevel, dimKey, session, activePhone,
                phonePrimaryOpus != null ? phonePrimaryOpus : opus);
        }
        if (activeCell != null) {
            routeCallToPeer(api, pApi, mcLevel, svcLevel, dimKey, session, activeCell,
                phonePrimaryOpus != null ? phonePrimaryOpus : opus);
        }
        for (TelephoneCallManager.CallSide nc : nearbyCells) {
            routeCallToPeer(api, pApi, mcLevel, svcLevel, dimKey, session, nc,
                phoneNearbyOpus != null ? phoneNearbyOpus : opus);
        }

        // ── Leg 4: Radio Station PTT routing ───────────────────────────────
        //   mode 0 (FM) → FM receivers + loudspeakers + stations + portable
        //                 receivers tuned to the station's frequency.
        //   otherwise   → walkie listeners + VHF loudspeakers + VHF stations.
        if (stationPtt != null) {
            // Mode 0 routes the PTT as FM. Any other mode routes it as VHF.
            if (stationPtt.mode == RadioStationBlockEntity.MODE_FM) {
                routeStationFm(api, pApi, mcLevel, svcLevel, session, stationPtt, opus, broadcastFilteredOpus);
            } else {
                routeStationVhf(api, pApi, mcLevel, svcLevel, dimKey, session, stationPtt, senderUuid, broadcastFilteredOpus);
            }
        }
    }

    /**
     * Find the first in-call phone block whose position is within hearing
     * range of the speaker. Returns {@code null} if the speaker isn't near
     * any in-call phone.
     */
    private static TelephoneCallManager.CallSide findNearbyInCallPhone(
            String dimKey, double x, double y, double z) {
        // Telephone hearing range: 4 blocks (squared).
        double R_SQ = 16.0;
        for (TelephoneCallManager.CallSide side : TelephoneCallManager.snapshot()) {
            if (side.ownIsCell) continue;
            if (side.state != TelephoneCallManager.STATE_IN_CALL) continue;
            if (!side.ownDim.equals(dimKey)) continue;
            // The phone block is measured from its block centre (+0.5) to the speaker's position.
            // With R_SQ 16, a speaker offset by (2, 2, 2) has d2 = 12 and is heard. One offset by
            // (3, 3, 0) has d2 = 18 and is not.
            double dx = side.ownPos.getX() + 0.5 - x;
            double dy = side.ownPos.getY() + 0.5 - y;
            double dz = side.ownPos.getZ() + 0.5 - z;
            double d2 = dx * dx + dy * dy + dz * dz;
            // Only the first matching phone in snapshot order is used, even if several in-call
            // phones are in range.
            if (d2 <= R_SQ) return side;
        }
        return null;
    }

    /**
     * Return all in-call cells whose holders are in this dim and within
     * hearing range of the speaker, EXCLUDING the speaker's own cell.
     */
    private static java.util.List<TelephoneCallManager.CallSide> findNearbyInCallCells(
            net.minecraft.server.MinecraftServer server, String dimKey,
            double x, double y, double z, UUID excludeSpeaker) {
        java.util.List<TelephoneCallManager.CallSide> out = new java.util.ArrayList<>();
        if (server == null) return out;
        double R_SQ = PHONE_CAPTURE_RADIUS * PHONE_CAPTURE_RADIUS;
        for (TelephoneCallManager.CallSide side : TelephoneCallManager.snapshot()) {
            if (!side.ownIsCell) continue;
            if (side.state != TelephoneCallManager.STATE_IN_CALL) continue;
            // The speaker's own cell is excluded here because it is already handled as activeCell,
            // so it is never sent twice.
            if (side.ownUuid == null || side.ownUuid.equals(excludeSpeaker)) continue;
            // Resolve the holder to a ServerPlayer; skip if they're offline.
            net.minecraft.server.level.ServerPlayer holder =
                server.getPlayerList().getPlayer(side.ownUuid);
            if (holder == null) continue;
            // Cell holders in another dimension are never picked up, whatever their coordinates.
            if (!holder.serverLevel().dimension().location().toString().equals(dimKey)) continue;
            // Cells are measured between player positions, not block centres. An offset of (2, 2,
            // 1) gives d2 = 9, which is exactly on the 3-block limit and still included.
            double dx = holder.getX() - x;
            double dy = holder.getY() - y;
            double dz = holder.getZ() - z;
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 <= R_SQ) out.add(side);
        }
        return out;
    }

    /** Phone-audio capture distance in blocks. */
    private static final double PHONE_CAPTURE_RADIUS = 3.0;

    /** Gain for the in-call speaker's own phone/cell. */
    private static final float PHONE_PRIMARY_GAIN = 1.8f;
    /** Gain for nearby in-call cells. */
    private static final float PHONE_NEARBY_GAIN = 1.1f;

    /**
     * Scale a copy of {@code basePcm} by {@code gain} and encode it to opus.
     * Returns {@code null} if {@code enc} or {@code basePcm} are null.
     *
     * <p>Works on a clone so the shared base buffer is left untouched, and
     * clamps each sample to the {@link Short#MIN_VALUE}..{@link Short#MAX_VALUE}
     * range before encoding.
     */
    private static byte[] gainedOpus(OpusEncoder enc, short[] basePcm, float gain) {
        // Returns null if no encoder or no decoded frame is available. Callers treat null as "send
        // the raw packet".
        if (enc == null || basePcm == null) return null;
        short[] pcm = basePcm.clone();
        for (int i = 0; i < pcm.length; i++) {
            // Math.round on a float gives an int, so the product can exceed the short range before
            // the clamp on the next line. For example, -20000 * 1.8 = -36000, which clamps to
            // -32768.
            int v = Math.round(pcm[i] * gain);
            pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
        }
        return enc.encode(pcm);
    }

    /**
     * Send {@code opus} to whichever channel reaches {@code side}'s
     * peer. Branches on {@link TelephoneCallManager.CallSide#peerIsCell}
     * inside the helper — caller is a 1-liner.
     */
    private static void routeCallToPeer(VoicechatServerApi api, VoicechatApi pApi,
                                        net.minecraft.server.level.ServerLevel mcLevel,
                                        de.maxhenkel.voicechat.api.ServerLevel svcLevel,
                                        String dimKey, TransmitterSession session,
                                        TelephoneCallManager.CallSide side, byte[] opus) {
        // Cell peers are reached on a directed static channel. Phone-block peers are reached on a
        // positional channel at the peer block.
        if (side.peerIsCell) {
            net.minecraft.server.MinecraftServer srv = mcLevel.getServer();
            if (srv == null) return;
            // If the peer cell's holder is offline or has no voice connection, the audio is
            // dropped for this packet.
            net.minecraft.server.level.ServerPlayer peer = srv.getPlayerList().getPlayer(side.peerUuid);
            if (peer == null) return;
            de.maxhenkel.voicechat.api.VoicechatConnection peerConn = api.getConnectionOf(peer.getUUID());
            if (peerConn == null) return;
            StaticAudioChannel ch = session.getOrCreatePhoneStaticChannel(api, svcLevel, peer.getUUID(), peerConn);
            if (ch != null) ch.send(opus);
        } else {
            de.maxhenkel.voicechat.api.ServerLevel peerSvcLevel = svcLevel;
            // A phone block in another dimension needs a channel on that dimension's level. If the
            // key fails to parse or the level is not loaded, the sender's level is used instead.
            if (!side.peerDim.equals(dimKey)) {
                // Cross-dim: resolve the peer dim's ServerLevel and wrap it
                // with the plugin API.
                ResourceLocation rl = ResourceLocation.tryParse(side.peerDim);
                if (rl != null) {
                    ResourceKey<net.minecraft.world.level.Level> key = ResourceKey.create(Registries.DIMENSION, rl);
                    net.minecraft.server.MinecraftServer srv = mcLevel.getServer();
                    if (srv != null) {
                        net.minecraft.server.level.ServerLevel sl = srv.getLevel(key);
                        if (sl != null) peerSvcLevel = pApi.fromServerLevel(sl);
                    }
                }
            }
            // The channel is keyed by the peer block's position and lives for the rest of the
            // session.
            LocationalAudioChannel lch = session.getOrCreatePhoneChannel(api, pApi, peerSvcLevel, side.peerPos);
            if (lch != null) lch.send(opus);
        }
    }

    /**
     * Fan out a Radio Station FM PTT to FM receivers + portable receivers +
     * loudspeakers (FM mode) + other FM stations reachable on
     * {@code ptt.frequency}. The originating station itself is excluded.
     */
    private static void routeStationFm(VoicechatServerApi api, VoicechatApi pApi,
                                       net.minecraft.server.level.ServerLevel mcLevel,
                                       ServerLevel svcLevel, TransmitterSession session,
                                       RadioStationManager.Ptt ptt, byte[] opus, byte[] filteredOpus) {
        RadioFrequencyManager rfm = RadioFrequencyManager.get();
        int txRadius = RadioConfig.getTransmitterRadius();
        String dimKey = mcLevel.dimension().location().toString();
        // The station's world position is the source for every FM coverage query below.
        BlockPos pttWp = worldCenterBp(ptt.pos);

        for (RadioFrequencyManager.ReceiverInfo rx : rfm.getAllReceivers()) {
            String rxDim = rx.level != null ? rx.level.dimension().location().toString() : "";
            if (!voiceDimMatches(rx.pos, rxDim, dimKey)) continue;
            if (Math.abs(rx.frequency - ptt.frequency) > 0.05f) continue;
            if (rfm.bfsCoverageFrom(mcLevel.dimension(), worldCenterBp(rx.pos), pttWp, txRadius, ptt.frequency) < 0) continue;
            // HQ receivers get the raw stream; all others get the
            // broadcast-filtered stream when one is available.
            BlockEntity rxBe = rx.level instanceof net.minecraft.server.level.ServerLevel rxSl
                ? rxSl.getBlockEntity(rx.pos) : null;
            // A switched-off receiver stays silent, as it does for music.
            if (!(rxBe instanceof tornezo.block.RadioReceiverBlockEntity rxOn && rxOn.isPowered())) continue;
            boolean rxIsHq = rxBe instanceof tornezo.block.HighQualityRadioReceiverBlockEntity;
            byte[] toSend = (rxIsHq || filteredOpus == null) ? opus : filteredOpus;
            LocationalAudioChannel lch = session.getOrCreateMicChannel(api, pApi, svcLevel, rx.pos);
            if (lch != null) lch.send(toSend);
        }
        for (LoudspeakerManager.Entry ls : LoudspeakerManager.all()) {
            if (ls.mode != LoudspeakerBlockEntity.MODE_FM) continue;
            if (Math.abs(ls.frequency - ptt.frequency) > 0.013f) continue;
            if (!voiceDimMatches(ls.pos, ls.dim, dimKey)) continue;
            if (rfm.bfsCoverageFrom(mcLevel.dimension(), worldCenterBp(ls.pos), pttWp, txRadius, ptt.frequency) < 0) continue;
            LocationalAudioChannel lch = session.getOrCreateMicChannel(api, pApi, svcLevel, ls.pos);
            if (lch != null) lch.send(opus);
        }
        for (RadioStationRegistry.Entry stEntry : RadioStationRegistry.snapshot()) {
            if (stEntry.mode != RadioStationBlockEntity.MODE_FM) continue;
            if (Math.abs(stEntry.frequency - ptt.frequency) > 0.05f) continue;
            // The originating station is matched by block position and skipped, so it does not
            // play back its own PTT.
            if (stEntry.pos.equals(ptt.pos)) continue;
            if (!voiceDimMatches(stEntry.pos, stEntry.dim, dimKey)) continue;
            if (rfm.bfsCoverageFrom(mcLevel.dimension(), worldCenterBp(stEntry.pos), pttWp, txRadius, ptt.frequency) < 0) continue;
            byte[] toSend = filteredOpus != null ? filteredOpus : opus;
            LocationalAudioChannel lch = session.getOrCreateMicChannel(api, pApi, svcLevel, stEntry.pos);
            if (lch != null) lch.send(toSend);
        }
        for (RadioFrequencyManager.PlayerReceiverInfo pr : rfm.getAllPlayerReceivers()) {
            if (Math.abs(pr.frequency - ptt.frequency) > 0.05f) continue;
            net.minecraft.server.level.ServerPlayer prPlayer = null;
            for (net.minecraft.server.level.ServerPlayer p : mcLevel.getServer().getPlayerList().getPlayers()) {
                if (p.getId() == pr.entityId) { prPlayer = p; break; }
            }
            if (prPlayer == null) continue;
            if (rfm.bfsCoverageFrom(mcLevel.dimension(), prPlayer.blockPosition(), pttWp, txRadius, ptt.frequency) < 0) continue;
            // HQ portable receivers get the raw stream.
            byte[] toSend = (pr.highQuality || filteredOpus == null) ? opus : filteredOpus;
            Entity svcEntity = pApi.fromEntity(prPlayer);
            EntityAudioChannel ech = session.getOrCreateMicEntityChannel(api, svcEntity, prPlayer.getId());
            if (ech != null) ech.send(toSend);
        }
    }

    /**
     * Fan out a Radio Station VHF PTT to walkie listeners + VHF
     * Loudspeakers + other VHF Stations reachable on {@code ptt.frequency}.
     */
    private static void routeStationVhf(VoicechatServerApi api, VoicechatApi pApi,
                                        net.minecraft.server.level.ServerLevel mcLevel,
                                        ServerLevel svcLevel, String dimKey,
                                        TransmitterSession session,
                                        RadioStationManager.Ptt ptt, UUID senderUuid, byte[] filteredOpus) {
        // If there is no filtered stream, nothing is sent on VHF at all. There is no raw fallback
        // here, unlike the FM path.
        if (filteredOpus == null) return;  // VHF output is always the filtered stream
        RadioFrequencyManager rfm = RadioFrequencyManager.get();
        int txRange = (int) WalkieTalkieManager.TX_RANGE;
        RadioFrequencyManager.Band vhf = RadioFrequencyManager.Band.VHF;
        BlockPos pttWp = worldCenterBp(ptt.pos);
        // The loop covers players in the sender's level only, so walkies in other dimensions never
        // receive station VHF.
        for (ServerPlayer mcListener : mcLevel.players()) {
            // The talker never hears their own station on their walkie.
            if (mcListener.getUUID().equals(senderUuid)) continue;
            if (!WalkieTalkieManager.isListeningOn(mcListener, ptt.frequency)) continue;
            if (rfm.bfsCoverageFrom(mcLevel.dimension(), mcListener.blockPosition(),
                    pttWp, txRange, vhf, ptt.frequency) < 0) continue;
            VoicechatConnection listenerConn = api.getConnectionOf(mcListener.getUUID());
            if (listenerConn == null) continue;
            StaticAudioChannel channel = session.getOrCreateChannel(api, svcLevel, mcListener.getUUID(), listenerConn);
            if (channel != null) channel.send(filteredOpus);
        }
        for (LoudspeakerManager.Entry ls : LoudspeakerManager.all()) {
            if (ls.mode != LoudspeakerBlockEntity.MODE_VHF) continue;
            if (Math.abs(ls.frequency - ptt.frequency) > 0.013f) continue;
            if (!voiceDimMatches(ls.pos, ls.dim, dimKey)) continue;
            if (rfm.bfsCoverageFrom(mcLevel.dimension(), worldCenterBp(ls.pos), pttWp, txRange, vhf, ptt.frequency) < 0) continue;
            LocationalAudioChannel lch = session.getOrCreateLoudspeakerChannel(api, pApi, svcLevel, ls.pos);
            if (lch != null) lch.send(filteredOpus);
        }
        for (RadioStationRegistry.Entry stEntry : RadioStationRegistry.snapshot()) {
            if (stEntry.mode != RadioStationBlockEntity.MODE_VHF) continue;
            if (Math.abs(stEntry.frequency - ptt.frequency) > 0.013f) continue;
            // The originating VHF station is excluded by position, just as on the FM side.
            if (stEntry.pos.equals(ptt.pos)) continue;
            if (!voiceDimMatches(stEntry.pos, stEntry.dim, dimKey)) continue;
            if (rfm.bfsCoverageFrom(mcLevel.dimension(), worldCenterBp(stEntry.pos), pttWp, txRange, vhf, ptt.frequency) < 0) continue;
            LocationalAudioChannel lch = session.getOrCreateLoudspeakerChannel(api, pApi, svcLevel, stEntry.pos);
            if (lch != null) lch.send(filteredOpus);
        }
    }

    /**
     * VHF → FM bridge. For every converter in {@code dimKey} bound to
     * {@code vhfFreq} whose position is covered by the VHF source, re-emit
     * the audio on the converter's paired FM freq from the converter.
     *
     * <p>Inverse direction: {@link #bridgeFmToVhf}.
     */
    private static void bridgeVhfToFm(VoicechatServerApi api, VoicechatApi pApi,
                                      TransmitterSession session,
                                      net.minecraft.server.level.ServerLevel mcLevel,
                                      ServerLevel svcLevel, String dimKey,
                                      BlockPos srcWp, int srcRadius, float vhfFreq,
                                      UUID excludePlayer, byte[] fmOpus) {
        // An empty payload would still create channels and send nothing useful, so it returns
        // early.
        if (fmOpus == null || fmOpus.length == 0) return;
        RadioFrequencyManager rfm = RadioFrequencyManager.get();
        RadioFrequencyManager.Band vhf = RadioFrequencyManager.Band.VHF;
        for (ConverterManager.Entry conv : ConverterManager.matchingVhf(dimKey, vhfFreq)) {
            // Source-coverage gate: the VHF source must reach the converter.
            BlockPos convWp = worldCenterBp(conv.pos);
            // A converter only re-emits if the original VHF source reaches it. After that, the
            // converter's own position and radius define the FM coverage.
            if (rfm.bfsCoverageFrom(mcLevel.dimension(), convWp, srcWp, srcRadius, vhf, vhfFreq) < 0) continue;
            emitFmFromSource(api, pApi, mcLevel, svcLevel, dimKey, session, convWp, conv.radius, conv.fmFreq,
                excludePlayer, fmOpus);
        }
    }

    /**
     * FM → VHF bridge. For every converter in {@code dimKey} bound to
     * {@code fmFreq} whose position is covered by the FM source, re-emit
     * the audio on the converter's paired VHF freq to walkies / VHF
     * speakers / VHF stations inside its range.
     */
    private static void bridgeFmToVhf(VoicechatServerApi api, VoicechatApi pApi,
                                      TransmitterSession session,
                                      net.minecraft.server.level.ServerLevel mcLevel,
                                      ServerLevel svcLevel, String dimKey,
                                      BlockPos srcWp, int srcRadius, float fmFreq,
                                      UUID excludePlayer, byte[] vhfOpus) {
        if (vhfOpus == null || vhfOpus.length == 0) return;
        RadioFrequencyManager rfm = RadioFrequencyManager.get();
        RadioFrequencyManager.Band fm = RadioFrequencyManager.Band.FM;
        for (ConverterManager.Entry conv : ConverterManager.matchingFm(dimKey, fmFreq)) {
            BlockPos convWp = worldCenterBp(conv.pos);
            // This mirrors the VHF→FM gate. The FM source must cover the converter, which then
            // re-emits on conv.vhfFreq from its own position and radius.
            if (rfm.bfsCoverageFrom(mcLevel.dimension(), convWp, srcWp, srcRadius, fm, fmFreq) < 0) continue;
            emitVhfFromSource(api, pApi, mcLevel, svcLevel, dimKey, session, convWp, conv.radius, conv.vhfFreq,
                excludePlayer, vhfOpus);
        }
    }

    /**
     * Send {@code opus} to every walkie / VHF loudspeaker / VHF station
     * reachable from {@code srcWp} on {@code vhfFreq}. Used by FM→VHF
     * bridges. Mirrors the walkie branch of {@link #onMicrophonePacket}.
     */
    private static void emitVhfFromSource(VoicechatServerApi api, VoicechatApi pApi,
                                          net.minecraft.server.level.ServerLevel mcLevel,
                                          ServerLevel svcLevel, String dimKey,
                                          TransmitterSession session,
                                          BlockPos srcWp, int srcRadius, float vhfFreq,
                                          UUID excludeUuid, byte[] opus) {
        RadioFrequencyManager rfm = RadioFrequencyManager.get();
        RadioFrequencyManager.Band vhf = RadioFrequencyManager.Band.VHF;
        // Only players in mcLevel are considered, and excludeUuid keeps the original speaker from
        // hearing the bridged copy.
        for (ServerPlayer mcListener : mcLevel.players()) {
            if (mcListener.getUUID().equals(excludeUuid)) continue;
            if (!WalkieTalkieManager.isListeningOn(mcListener, vhfFreq)) continue;
            if (rfm.bfsCoverageFrom(mcLevel.dimension(), mcListener.blockPosition(),
                    srcWp, srcRadius, vhf, vhfFreq) < 0) continue;
            VoicechatConnection listenerConn = api.getConnectionOf(mcListener.getUUID());
            if (listenerConn == null) continue;
            StaticAudioChannel channel = session.getOrCreateChannel(api, svcLevel, mcListener.getUUID(), listenerConn);
            if (channel != null) channel.send(opus);
        }
        for (LoudspeakerManager.Entry ls : LoudspeakerManager.all()) {
            if (ls.mode != LoudspeakerBlockEntity.MODE_VHF) continue;
            if (Math.abs(ls.frequency - vhfFreq) > 0.013f) continue;
            if (!voiceDimMatches(ls.pos, ls.dim, dimKey)) continue;
            if (rfm.bfsCoverageFrom(mcLevel.dimension(), worldCenterBp(ls.pos), srcWp, srcRadius, vhf, vhfFreq) < 0) continue;
            LocationalAudioChannel lch = session.getOrCreateLoudspeakerChannel(api, pApi, svcLevel, ls.pos);
            if (lch != null) lch.send(opus);
        }
        for (RadioStationRegistry.Entry stEntry : RadioStationRegistry.snapshot()) {
            if (stEntry.mode != RadioStationBlockEntity.MODE_VHF) continue;
            if (Math.abs(stEntry.frequency - vhfFreq) > 0.013f) continue;
            if (!voiceDimMatches(stEntry.pos, stEntry.dim, dimKey)) continue;
            if (rfm.bfsCoverageFrom(mcLevel.dimension(), worldCenterBp(stEntry.pos), srcWp, srcRadius, vhf, vhfFreq) < 0) continue;
            LocationalAudioChannel lch = session.getOrCreateLoudspeakerChannel(api, pApi, svcLevel, stEntry.pos);
            if (lch != null) lch.send(opus);
        }
    }

    /**
     * Send {@code opus} to every FM receiver / FM loudspeaker / FM station /
     * portable receiver reachable from {@code srcWp} on {@code fmFreq}.
     * Used by VHF→FM bridges.
     */
    private static void emitFmFromSource(VoicechatServerApi api, VoicechatApi pApi,
                                         net.minecraft.server.level.ServerLevel mcLevel,
                                         ServerLevel svcLevel, String dimKey,
                                         TransmitterSession session,
                                         BlockPos srcWp, int srcRadius, float fmFreq,
                                         UUID excludeUuid, byte[] opus) {
        RadioFrequencyManager rfm = RadioFrequencyManager.get();
        RadioFrequencyManager.Band fm = RadioFrequencyManager.Band.FM;
        for (RadioFrequencyManager.ReceiverInfo rx : rfm.getAllReceivers()) {
            String rxDim = rx.level != null ? rx.level.dimension().location().toString() : "";
            if (!voiceDimMatches(rx.pos, rxDim, dimKey)) continue;
            if (Math.abs(rx.frequency - fmFreq) > 0.05f) continue;
            if (rfm.bfsCoverageFrom(mcLevel.dimension(), worldCenterBp(rx.pos), srcWp, srcRadius, fm, fmFreq) < 0) continue;
            // A switched-off receiver stays silent, as it does for music.
            if (!(rx.level instanceof net.minecraft.server.level.ServerLevel rxSl
                    && rxSl.getBlockEntity(rx.pos) instanceof tornezo.block.RadioReceiverBlockEntity rxOn
                    && rxOn.isPowered())) continue;
            LocationalAudioChannel lch = session.getOrCreateMicChannel(api, pApi, svcLevel, rx.pos);
            if (lch != null) lch.send(opus);
        }
        for (LoudspeakerManager.Entry ls : LoudspeakerManager.all()) {
            if (ls.mode != LoudspeakerBlockEntity.MODE_FM) continue;
            if (Math.abs(ls.frequency - fmFreq) > 0.013f) continue;
            if (!voiceDimMatches(ls.pos, ls.dim, dimKey)) continue;
            if (rfm.bfsCoverageFrom(mcLevel.dimension(), worldCenterBp(ls.pos), srcWp, srcRadius, fm, fmFreq) < 0) continue;
            LocationalAudioChannel lch = session.getOrCreateMicChannel(api, pApi, svcLevel, ls.pos);
            if (lch != null) lch.send(opus);
        }
        for (RadioStationRegistry.Entry stEntry : RadioStationRegistry.snapshot()) {
            if (stEntry.mode != RadioStationBlockEntity.MODE_FM) continue;
            if (Math.abs(stEntry.frequency - fmFreq) > 0.05f) continue;
            if (!voiceDimMatches(stEntry.pos, stEntry.dim, dimKey)) continue;
            if (rfm.bfsCoverageFrom(mcLevel.dimension(), worldCenterBp(stEntry.pos), srcWp, srcRadius, fm, fmFreq) < 0) continue;
            LocationalAudioChannel lch = session.getOrCreateMicChannel(api, pApi, svcLevel, stEntry.pos);
            if (lch != null) lch.send(opus);
        }
        MinecraftServer prSrv = mcLevel.getServer();
        if (prSrv != null) {
            for (RadioFrequencyManager.PlayerReceiverInfo pr : rfm.getAllPlayerReceivers()) {
                if (Math.abs(pr.frequency - fmFreq) > 0.05f) continue;
                ServerPlayer prPlayer = null;
                for (ServerPlayer p : prSrv.getPlayerList().getPlayers()) {
                    if (p.getId() == pr.entityId) { prPlayer = p; break; }
                }
                if (prPlayer == null) continue;
                // The source player's own portable receiver is skipped, so a bridged walkie
                // transmission is not echoed back to them.
                if (prPlayer.getUUID().equals(excludeUuid)) continue;
                if (rfm.bfsCoverageFrom(mcLevel.dimension(), prPlayer.blockPosition(),
                        srcWp, srcRadius, fm, fmFreq) < 0) continue;
                Entity svcEntity = pApi.fromEntity(prPlayer);
                EntityAudioChannel ech = session.getOrCreateMicEntityChannel(api, svcEntity, prPlayer.getId());
                if (ech != null) ech.send(opus);
            }
        }
    }

    /**
     * Returns the point to use for spatial range checks. If the block is
     * riding a sub-level, returns its true world position via
     * {@link tornezo.voice.SubLevelVoiceBridge}; otherwise returns the
     * block-grid center.
     */
    private static double[] worldCenter(BlockPos pos) {
        SubLevelVoiceBridge.Placement pl = SubLevelVoiceBridge.get(pos);
        // A sub-level placement takes priority over the block's own grid coordinates.
        if (pl != null) return new double[] { pl.x(), pl.y(), pl.z() };
        return new double[] {
            pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5
        };
    }

    /**
     * Integer world-coordinate {@link BlockPos} of {@link #worldCenter},
     * suitable as an argument to
     * {@link tornezo.radio.RadioFrequencyManager#bfsCoverageFrom bfsCoverageFrom}.
     */
    private static BlockPos worldCenterBp(BlockPos pos) {
        // BlockPos.containing floors each axis. A grid block at (10, 64, -3) has centre (10.5,
        // 64.5, -2.5) and maps back to (10, 64, -3). A sub-level block maps to the world block it
        // currently sits in.
        double[] w = worldCenter(pos);
        return BlockPos.containing(w[0], w[1], w[2]);
    }

    /** True if the stored dimension equals the wanted one, or the block rides a sub-level. */
    private static boolean voiceDimMatches(BlockPos pos, String storedDim, String wantDim) {
        // A block riding a sub-level passes regardless of its stored dimension. storedDim must be
        // non-null, which is why callers substitute the empty string.
        if (storedDim.equals(wantDim)) return true;
        return SubLevelVoiceBridge.get(pos) != null;
    }

    private static boolean sameLevel(Level a, Level b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.dimension().location().equals(b.dimension().location());
    }

    /**
     * Drop the transmitter session of {@code senderUuid} and close its
     * decoder/encoders.
     */
    public static void cleanupSession(UUID senderUuid) {
        // Removing the session before closing it means a packet that arrives afterwards builds a
        // new session rather than using closed codecs.
        TransmitterSession s = sessions.remove(senderUuid);
        if (s != null) s.close();
    }

    /** Drop every sender's session, whose channels belong to the voice server that made them. */
    public static void reset() {
        sessions.keySet().forEach(RadioVoicechatPlugin::cleanupSession);
    }

    /**
     * Drop only the listener-bound channels keyed by {@code listenerUuid}
     * in every active {@link TransmitterSession}. Encoders stay live; the
     * channels are recreated on demand.
     */
    public static void onListenerDisconnect(UUID listenerUuid) {
        // This only clears the maps keyed by listener UUID. Positional and entity channels are
        // untouched because they are not tied to one listener.
        for (TransmitterSession s : sessions.values()) {
            s.listenerChannels.remove(listenerUuid);
            s.phoneStaticChannels.remove(listenerUuid);
        }
    }

    private static final class TransmitterSession {
        final OpusDecoder decoder;
        final OpusEncoder encoder;
        final OpusEncoder micEncoder;
        /** Phone-primary (speaker's own phone/cell call). Hotter gain. */
        final OpusEncoder phonePrimaryEncoder;
        /** Phone-nearby (other in-call cells in range). Gentler gain. */
        final OpusEncoder phoneNearbyEncoder;
        /** Filter for walkie broadcasts. */
        final WalkieAudioFilter filter;
        /** Filter for mic-block / station broadcasts. */
        final BroadcastFilter broadcastFilter;
        /**
         * Keyed by listener UUID and shared by the walkie leg, station VHF PTT and FM→VHF bridges.
         * A listener gets one static channel per sender, whichever path the audio came through.
         */
        final Map<UUID, StaticAudioChannel> listenerChannels = new HashMap<>();
        /** Cell phone audio: Static channels keyed by listener UUID. */
        final Map<UUID, StaticAudioChannel> phoneStaticChannels = new HashMap<>();
        /**
         * VHF loudspeakers and VHF stations, keyed by BlockPos.asLong.
         */
        final Map<Long, LocationalAudioChannel> loudspeakerChannels = new HashMap<>();
        /**
         * FM receivers, FM loudspeakers and FM stations share this map by block position, with a
         * 48-block audible distance. The same block on the VHF side gets a separate 64-block
         * channel from loudspeakerChannels.
         */
        final Map<Long, LocationalAudioChannel> micChannels = new HashMap<>();
        /**
         * Portable FM receivers, keyed by the carrying player's entity ID.
         */
        final Map<Integer, EntityAudioChannel> micEntityChannels = new HashMap<>();
        final Map<Long, LocationalAudioChannel> phoneChannels = new HashMap<>();
        /** Phone audio with EntityAudioChannel, keyed by entity ID. */
        final Map<Integer, EntityAudioChannel> phoneEntityChannels = new HashMap<>();
        /**
         * Each flag logs its category once per session. Because they are only reset by creating a
         * new session after cleanupSession, a returning sender logs again.
         */
        boolean firstAnyPacket = true;
        boolean firstWalkiePacket = true;
        boolean firstMicPacket = true;

        TransmitterSession(VoicechatApi api, UUID senderUuid) {
            // Five opus codecs per session: one decoder plus one encoder per output stream. Each
            // stateful encoder only ever sees one continuous stream.
            this.decoder = api.createDecoder();
            this.encoder = api.createEncoder(OpusEncoderMode.VOIP);
            this.micEncoder = api.createEncoder(OpusEncoderMode.VOIP);
            this.phonePrimaryEncoder = api.createEncoder(OpusEncoderMode.VOIP);
            this.phoneNearbyEncoder = api.createEncoder(OpusEncoderMode.VOIP);
            // The walkie filter's IIR state is built for SAMPLE_RATE and kept per sender, so two
            // speakers' audio never mixes filter history.
            this.filter = new WalkieAudioFilter(SAMPLE_RATE);
            this.broadcastFilter = new BroadcastFilter();
        }

        StaticAudioChannel getOrCreateChannel(VoicechatServerApi api, ServerLevel level, UUID listenerUuid, VoicechatConnection listener) {
            // HashMap.computeIfAbsent stores nothing when the lambda returns null. A failed
            // channel creation is therefore retried on the next packet rather than cached.
            return listenerChannels.computeIfAbsent(listenerUuid, u -> {
                StaticAudioChannel ch = api.createStaticAudioChannel(UUID.randomUUID(), level, listener);
                if (ch != null) ch.setCategory("walkie_talkie");
                return ch;
            });
        }

        LocationalAudioChannel getOrCreateLoudspeakerChannel(VoicechatServerApi api, VoicechatApi pApi, ServerLevel level, BlockPos pos) {
            SubLevelVoiceBridge.Placement pl = SubLevelVoiceBridge.get(pos);
            double px = pl != null ? pl.x() : pos.getX() + 0.5;
            double py = pl != null ? pl.y() : pos.getY() + 0.5;
            double pz = pl != null ? pl.z() : pos.getZ() + 0.5;
            // The channel is keyed by block position only, so a VHF loudspeaker and a VHF station
            // at the same spot share one channel. The placement is computed before creation, so a
            // new channel starts at the block's current world position.
            LocationalAudioChannel ch = loudspeakerChannels.computeIfAbsent(pos.asLong(), k -> {
                LocationalAudioChannel c = api.createLocationalAudioChannel(
                    UUID.randomUUID(), level, pApi.createPosition(px, py, pz));
                if (c != null) {
                    c.setCategory("walkie_talkie");
                    // Loudspeakers project further (64 blocks) than FM receivers and mic-fed
                    // channels (48 blocks).
                    c.setDistance(64.0f);
                }
                return c;
            });
            // A sub-level may have moved the loudspeaker since this channel
            // was first created — refresh the placement so audio still
            // originates from the block's current world position.
            if (ch != null && pl != null) ch.updateLocation(pApi.createPosition(px, py, pz));
            return ch;
        }

        LocationalAudioChannel getOrCreateMicChannel(VoicechatServerApi api, VoicechatApi pApi, ServerLevel level, BlockPos pos) {
            SubLevelVoiceBridge.Placement pl = SubLevelVoiceBridge.get(pos);
            double px = pl != null ? pl.x() : pos.getX() + 0.5;
            double py = pl != null ? pl.y() : pos.getY() + 0.5;
            double pz = pl != null ? pl.z() : pos.getZ() + 0.5;
            LocationalAudioChannel ch = micChannels.computeIfAbsent(pos.asLong(), k -> {
                LocationalAudioChannel c = api.createLocationalAudioChannel(
                    UUID.randomUUID(), level, pApi.createPosition(px, py, pz));
                if (c != null) {
                    c.setCategory("walkie_talkie");
                    c.setDistance(48.0f);
                }
                return c;
            });
            // Grid-placed blocks never move, so their location is only refreshed when a sub-level
            // placement exists.
            if (ch != null && pl != null) ch.updateLocation(pApi.createPosition(px, py, pz));
            return ch;
        }

        // ── Telephone audio channels ────────────────────────────────────────

        /** Cell phone audio: directed Static channel to the peer
         *  player's SVC connection. Reused across the call. */
        StaticAudioChannel getOrCreatePhoneStaticChannel(VoicechatServerApi api,
                                                         ServerLevel level,
                                                         UUID peerUuid,
                                                         VoicechatConnection peerConn) {
            // Keyed by peer UUID and reused for the whole call. onListenerDisconnect drops it when
            // that peer leaves.
            return phoneStaticChannels.computeIfAbsent(peerUuid, u -> {
                StaticAudioChannel ch = api.createStaticAudioChannel(UUID.randomUUID(), level, peerConn);
                if (ch != null) ch.setCategory("walkie_talkie");
                return ch;
            });
        }

        /** Phone-block audio: Locational channel placed at the peer's
         *  phone-block XYZ with a tight 4-block range. */
        LocationalAudioChannel getOrCreatePhoneChannel(VoicechatServerApi api,
                                                       VoicechatApi pApi,
                                                       ServerLevel level,
                                                       BlockPos pos) {
            SubLevelVoiceBridge.Placement pl = SubLevelVoiceBridge.get(pos);
            double px = pl != null ? pl.x() : pos.getX() + 0.5;
            // Sub-level phones use the placement as given. Only grid phones get the raised offset.
            double py = pl != null ? pl.y() : pos.getY() + 0.7;  // slightly above phone base
            double pz = pl != null ? pl.z() : pos.getZ() + 0.5;
            LocationalAudioChannel ch = phoneChannels.computeIfAbsent(pos.asLong(), k -> {
                LocationalAudioChannel c = api.createLocationalAudioChannel(
                    UUID.randomUUID(), level, pApi.createPosition(px, py, pz));
                if (c != null) {
                    c.setCategory("walkie_talkie");
                    // This matches the 4-block telephone hearing range, so only players right at
                    // the peer phone hear the call.
                    c.setDistance(4.0f);
                }
                return c;
            });
            if (ch != null && pl != null) ch.updateLocation(pApi.createPosition(px, py, pz));
            return ch;
        }

        /** FM audio for a player carrying a portable receiver — an
         *  EntityAudioChannel that follows the player. Cached by entity ID. */
        EntityAudioChannel getOrCreateMicEntityChannel(VoicechatServerApi api,
                                                        Entity entity, int entityId) {
            // The channel follows the entity, so the sound moves with the player carrying the
            // receiver.
            return micEntityChannels.computeIfAbsent(entityId, k -> {
                EntityAudioChannel ch = api.createEntityAudioChannel(
                    UUID.randomUUID(), entity);
                if (ch != null) {
                    ch.setCategory("walkie_talkie");
                    ch.setDistance(48.0f);
                }
                return ch;
            });
        }

        /** Phone audio with EntityAudioChannel — follows the given entity. */
        EntityAudioChannel getOrCreatePhoneEntityChannel(VoicechatServerApi api,
                                                          Entity entity, int entityId) {
            return phoneEntityChannels.computeIfAbsent(entityId, k -> {
                EntityAudioChannel ch = api.createEntityAudioChannel(
                    UUID.randomUUID(), entity);
                if (ch != null) {
                    ch.setCategory("walkie_talkie");
                    ch.setDistance(4.0f);
                }
                return ch;
            });
        }

        void close() {
            // Each codec closes in its own try block so that one failing close does not leave the
            // rest open.
            try { if (decoder != null) decoder.close(); } catch (Exception ignored) {}
            try { if (encoder != null) encoder.close(); } catch (Exception ignored) {}
            try { if (micEncoder != null) micEncoder.close(); } catch (Exception ignored) {}
            try { if (phonePrimaryEncoder != null) phonePrimaryEncoder.close(); } catch (Exception ignored) {}
            try { if (phoneNearbyEncoder != null) phoneNearbyEncoder.close(); } catch (Exception ignored) {}
            // The channels are only removed from the maps. Later packets from a new session for
            // this sender create fresh channels.
            listenerChannels.clear();
            phoneStaticChannels.clear();
            loudspeakerChannels.clear();
            micChannels.clear();
            micEntityChannels.clear();
            phoneChannels.clear();
            phoneEntityChannels.clear();
        }
    }
}
