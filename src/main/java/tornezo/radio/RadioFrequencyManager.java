package tornezo.radio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tornezo.compat.AudioCompat;

/**
 * Registry de transmissores/receptores + cálculo de cobertura.
 *
 * <p><b>Propagação retransmissiva (multi-hop):</b> a cobertura é o
 * <i>alcance de rede</i> — um FM chega a um receptor se existir uma cadeia de
 * torres entre o transmissor e o receptor em que cada torre está no raio da
 * anterior e repete a banda/frequência. Cada salto é uma nova portadora que
 * começa <b>sem atenuação</b>; só o trecho final sofre falloff.</p>
 */
public class RadioFrequencyManager {
    private static final Logger LOG = LogManager.getLogger("TorneZo");
    private static RadioFrequencyManager instance;

    public enum Band { FM, VHF }

    /**
     * Configuração de uma torre inteligente: relay por banda + filtro de freq por banda.
     */
    public static final class SmartConfig {
        public boolean relayFm, relayVhf;
        public boolean fmFilter, vhfFilter;   // true = só freqMatch com a freq salva
        public float fmFreq, vhfFreq;

        public SmartConfig(boolean relayFm, boolean relayVhf, boolean fmFilter,
                           float fmFreq, boolean vhfFilter, float vhfFreq) {
            this.relayFm = relayFm; this.relayVhf = relayVhf;
            this.fmFilter = fmFilter; this.fmFreq = fmFreq;
            this.vhfFilter = vhfFilter; this.vhfFreq = vhfFreq;
        }

        /** Config derivada de torre legada (só freq FM). */
        public static SmartConfig legacy(float fmFreq) {
            // Legacy config relays both bands. It filters FM on the given frequency and leaves VHF
            // unfiltered, so 150.0 only matters once the VHF filter is enabled.
            return new SmartConfig(true, true, true, fmFreq, false, 150.0f);
        }
    }

    public static RadioFrequencyManager get() {
        // The instance is created lazily. All registries live in it, so reset() empties towers,
        // transmitters and receivers together.
        if (instance == null) instance = new RadioFrequencyManager();
        return instance;
    }

    /** Descarta a instância atual (estado é recriado no próximo get()). */
    public static void reset() {
        // After this, towers come back only through restoreTowersFor, and the other maps only by
        // registering again.
        instance = null;
    }

    private final Map<BlockPos, TransmitterInfo> transmitters = new ConcurrentHashMap<>();
    private final Map<BlockPos, TowerInfo> towers = new ConcurrentHashMap<>();
    private final Map<BlockPos, ReceiverInfo> receivers = new ConcurrentHashMap<>();
    private final Map<Long, MovingTransmitterInfo> movingTransmitters = new ConcurrentHashMap<>();
    private final Map<Long, MovingTowerInfo> movingTowers = new ConcurrentHashMap<>();
    private final Map<Long, MovingReceiverInfo> movingReceivers = new ConcurrentHashMap<>();

    // === TRANSMISSORES ===

    public void registerTransmitter(BlockPos pos, Level level, float freq, String url, long startTime) {
        TransmitterInfo info = new TransmitterInfo(pos.immutable(), level, freq, url, startTime);
        // The key is an immutable copy, so later changes to a mutable caller position cannot
        // corrupt the map key.
        transmitters.put(pos.immutable(), info);
        LOG.info("[TorneZo] Transmitter registered at {} on {} FM", pos, freq);
        // Only block and player receivers are flagged here. Moving receivers are never flagged by
        // the notify methods; they flag themselves only in putMovingReceiver.
        notifyReceiversOnFrequency(freq); // só os na freq do tx
    }

    public void updateTransmitterMeta(BlockPos pos, String stationName, String trackName) {
        TransmitterInfo info = transmitters.get(pos);
        if (info != null) {
            info.stationName = stationName;
            info.trackName = trackName;
            notifyReceiversOnFrequency(info.frequency); // meta afeta só quem está nesta freq
        }
    }

    public void updateTransmitterFrequency(BlockPos pos, float freq) {
        TransmitterInfo info = transmitters.get(pos);
        if (info != null) {
            float oldFreq = info.frequency;
            info.frequency = freq;
            // Both frequencies are flagged so receivers left on the old one notice the signal is
            // gone.
            notifyReceiversOnFrequency(oldFreq); // saiu da freq antiga
            notifyReceiversOnFrequency(freq);    // entrou na nova
        }
    }

    public void updateTransmitterPlayback(BlockPos pos, String url, long startTime) {
        TransmitterInfo info = transmitters.get(pos);
        if (info != null) {
            info.url = url;
            info.startTime = startTime;
            info.playing = true;
            notifyReceiversOnFrequency(info.frequency);
        }
    }

    public void stopTransmitter(BlockPos pos) {
        TransmitterInfo info = transmitters.get(pos);
        if (info != null) {
            info.playing = false;
            // Stopping clears the url and start time. Silencing keeps them.
            info.url = "";
            info.startTime = 0;
            notifyReceiversOnFrequency(info.frequency);
        }
    }

    public void unregisterTransmitter(BlockPos pos) {
        TransmitterInfo info = transmitters.remove(pos);
        if (info != null) notifyReceiversOnFrequency(info.frequency);
    }

    public TransmitterInfo getTransmitter(BlockPos pos) {
        return transmitters.get(pos);
    }

    // === TORRES ===

    public void registerTower(BlockPos pos, Level level, boolean smart, float freq) {
        registerTower(pos, level, smart, freq, RadioConfig.getTowerRadius(pos.getY()));
    }

    public void registerTower(BlockPos pos, Level level, boolean smart, float freq, int radius) {
        // Sem config: smart nasce com a config legada em `freq`.
        registerTower(pos, level, smart, freq, radius,
                smart ? SmartConfig.legacy(freq) : null);
    }

    public void registerTower(BlockPos pos, Level level, boolean smart, float freq, int radius, SmartConfig cfg) {
        TowerInfo info = new TowerInfo(pos.immutable(), level, smart, freq, radius, cfg);
        towers.put(pos.immutable(), info);
        persistTower(level, pos, info); // grava no store do mundo
        LOG.info("[TorneZo] Tower registered at {} (smart={}, radius={})", pos, smart, radius);
        // Any tower change can reshape chains on every frequency, so all receivers are flagged,
        // not only one frequency.
        notifyAllReceivers();
    }

    /**
     * Retransmissora: liga o ponto de origem (nesta dimensão) a um ponto alvo
     * ({@code targetDim}/{@code targetPos}), com raio próprio e sem filtro de freq.
     */
    public void registerRetranslator(BlockPos pos, Level level, int radius,
                                     ResourceKey<Level> targetDim, BlockPos targetPos) {
        // A retranslator is registered as non-smart, so its cfg is null. The 88.0 is only stored
        // in frequency; addNodes never filters a retranslator by it.
        TowerInfo info = new TowerInfo(pos.immutable(), level, false, 88.0f, radius, null);
        info.targetDim = targetDim;
        info.targetPos = targetPos != null ? targetPos.immutable() : null;
        towers.put(pos.immutable(), info);
        persistTower(level, pos, info); // padrão de torre: persistir
        LOG.info("[TorneZo] Retranslator registered at {} in {} → {} @ {} (radius={})",
                pos, level.dimension().location(),
                targetDim != null ? targetDim.location() : "none", targetPos, radius);
        notifyAllReceivers();
    }

    /**
     * Converte coordenadas entre dimensões via coordinateScale da vanilla.
     * Arredonda com {@code floor} nos eixos horizontais; o Y é mantido.
     */
    public static BlockPos convertCoordinates(ServerLevel from, ServerLevel to, BlockPos pos) {
        // Worked example, from a dimension with scale 1 into one with scale 8: factor is 0.125.
        // x=100 becomes 12.5, which floors to 12. x=-100 becomes -12.5, which floors to -13.
        double factor = from.dimensionType().coordinateScale() / to.dimensionType().coordinateScale();
        int x = (int) Math.floor(pos.getX() * factor);
        int z = (int) Math.floor(pos.getZ() * factor);
        // Vertical: clampa o MESMO Y pros build limits do destino — não converte.
        int minY = to.getMinBuildHeight();
        int maxY = to.getMaxBuildHeight() - 1;
        // Y is not scaled. It is only clamped into the destination's build range, whose top usable
        // block is max height minus 1.
        int y = Math.max(minY, Math.min(maxY, pos.getY()));
        return new BlockPos(x, y, z);
    }

    public void updateTowerConfig(BlockPos pos, SmartConfig cfg) {
        TowerInfo info = towers.get(pos);
        // Non-smart towers ignore this call without any effect.
        if (info != null && info.smart) {
            info.cfg = cfg;
            // restoreTowersFor rebuilds the FM filter frequency from the stored freq, so frequency
            // and cfg.fmFreq must stay equal.
            info.frequency = cfg.fmFreq; // mantém o fallback coerente
            // This clears the cached link state so it is worked out again under the new config.
            info.wasConnected = false;
            persistTower(info.level, pos, info);
            notifyAllReceivers();
        }
    }

    /** Compat: atualiza só a freq preservando os relais/filtros. */
    public void updateTowerFrequency(BlockPos pos, float freq) {
        TowerInfo info = towers.get(pos);
        if (info != null) {
            float oldFreq = info.frequency;
            info.frequency = freq;
            // The SmartConfig is changed in place. Non-smart towers have a null cfg, so only
            // frequency changes for them.
            if (info.cfg != null) info.cfg.fmFreq = freq;
            info.wasConnected = false;
            persistTower(info.level, pos, info);
            notifyAllReceivers();
        }
    }

    public void updateTowerRadius(BlockPos pos, int radius) {
        TowerInfo info = towers.get(pos);
        if (info != null) {
            info.radius = radius;
            persistTower(info.level, pos, info);
            notifyAllReceivers();
        }
    }

    public void unregisterTower(BlockPos pos) {
        TowerInfo info = towers.remove(pos);
        if (info != null) unpersistTower(info.level, pos); // remove do store
        notifyAllReceivers();
    }

    /** Grava a torre no store do server se a dim for server-side. */
    private static void persistTower(Level level, BlockPos pos, TowerInfo info) {
        if (level instanceof ServerLevel sl) {
            RadioTowerStore.get(sl).set(pos, info);
        }
    }

    /** Remove do store do server se a dim for server-side. */
    private static void unpersistTower(Level level, BlockPos pos) {
        if (level instanceof ServerLevel sl) {
            RadioTowerStore.get(sl).remove(pos);
        }
    }

    /** Restaura torre do disco SEM persistir de novo nem notificar. */
    public void restoreTower(BlockPos pos, Level level, boolean smart, float freq, int radius) {
        // This neither persists nor notifies, so a batch of restores does not trigger per-tower
        // work. restoreTowersFor notifies once at the end.
        towers.put(pos.immutable(), new TowerInfo(pos.immutable(), level, smart, freq, radius));
    }

    /** Restaura a config completa da torre do disco (relais/filtros). */
    public void restoreTower(BlockPos pos, Level level, boolean smart, float freq, int radius, SmartConfig cfg) {
        towers.put(pos.immutable(), new TowerInfo(pos.immutable(), level, smart, freq, radius, cfg));
    }

    /** Restaura retransmissora do disco. */
    public void restoreRetranslator(BlockPos pos, Level level, int radius,
                                    ResourceKey<Level> targetDim, BlockPos targetPos) {
        TowerInfo info = new TowerInfo(pos.immutable(), level, false, 88.0f, radius, null);
        info.targetDim = targetDim;
        info.targetPos = targetPos != null ? targetPos.immutable() : null;
        towers.put(pos.immutable(), info);
    }

    /** Puxa as torres persistidas de uma dim pro registry. */
    public static void restoreTowersFor(ServerLevel level) {
        RadioTowerStore store = RadioTowerStore.get(level);
        RadioFrequencyManager mgr = get();
        int n = 0;
        for (Map.Entry<Long, RadioTowerStore.Rec> e : store.all().entrySet()) {
            BlockPos pos = BlockPos.of(e.getKey());
            RadioTowerStore.Rec r = e.getValue();
            if (r.retrans()) {
                // A missing or empty target dimension gives null. isRetranslator() is then false,
                // and the record acts as a plain non-smart tower that relays everything.
                ResourceKey<Level> targetDim = (r.targetDim() != null && !r.targetDim().isEmpty())
                        ? ResourceKey.create(Registries.DIMENSION, ResourceLocation.tryParse(r.targetDim()))
                        : null;
                BlockPos targetPos = BlockPos.of(r.targetPos());
                mgr.restoreRetranslator(pos, level, r.radius(), targetDim, targetPos);
            } else {
                // The saved freq doubles as the FM filter frequency of the rebuilt config.
                SmartConfig cfg = r.smart()
                        ? new SmartConfig(r.relayFm(), r.relayVhf(), r.fmFilter(),
                        r.freq(), r.vhfFilter(), r.vhfFreq())
                        : null;
                mgr.restoreTower(pos, level, r.smart(), r.freq(), r.radius(), cfg);
            }
            n++;
        }
        // Receivers are flagged only when at least one tower was restored.
        if (n > 0) {
            mgr.notifyAllReceivers();
            LOG.info("[TorneZo] Restored {} tower(s) from disk for {}", n, level.dimension().location());
        }
    }

    public static int getTowerRadius(BlockPos pos) {
        return RadioConfig.getTowerRadius(pos.getY());
    }

    // === RECEPTORES ===

    public void registerReceiver(BlockPos pos, Level level, float freq) {
        receivers.put(pos.immutable(), new ReceiverInfo(pos.immutable(), level, freq));
    }

    public void updateReceiverFrequency(BlockPos pos, float freq) {
        ReceiverInfo info = receivers.get(pos);
        if (info != null) {
            info.frequency = freq;
            info.lastTransmitterPos = null;
        }
    }

    public void unregisterReceiver(BlockPos pos) {
        receivers.remove(pos);
    }

    public ReceiverInfo getReceiver(BlockPos pos) {
        return receivers.get(pos);
    }

    public Collection<ReceiverInfo> getAllReceivers() {
        return receivers.values();
    }

    public Collection<TowerInfo> getAllTowers() {
        return towers.values();
    }

    public TowerInfo getTower(BlockPos pos) {
        return towers.get(pos);
    }

    public Collection<TransmitterInfo> getAllTransmitters() {
        return transmitters.values();
    }

    // === ENTIDADES (indexadas por id) ===

    public void putMovingTransmitter(long id, BlockPos pos, float freq, String url,
                                     long startTime, boolean playing, String stationName, String trackName) {
        // New entries start from the constructor's placeholder values, which are overwritten right
        // after. Their level stays null, so worldPos returns pos unprojected and the dimension
        // matches anything.
        MovingTransmitterInfo info = movingTransmitters.computeIfAbsent(id, MovingTransmitterInfo::new);
        info.pos = pos.immutable();
        info.frequency = freq;
        info.url = url == null ? "" : url;
        info.startTime = startTime;
        info.playing = playing;
        info.stationName = stationName == null ? "" : stationName;
        info.trackName = trackName == null ? "" : trackName;
        notifyAllReceivers();
    }

    public void removeMovingTransmitter(long id) {
        if (movingTransmitters.remove(id) != null) notifyAllReceivers();
    }

    public void putMovingTower(long id, BlockPos pos, boolean smart, float freq) {
        // smart is final in TowerInfo, so it is fixed by the first call for an id. Later calls
        // with a different smart value do not change it.
        MovingTowerInfo info = movingTowers.computeIfAbsent(id, mid -> new MovingTowerInfo(mid, smart));
        info.pos = pos.immutable();
        info.frequency = freq;
        // The radius is recomputed from Y on every update, so a moving tower's range follows its
        // height.
        info.radius = RadioConfig.getTowerRadius(pos.getY());
        notifyAllReceivers();
    }

    public void removeMovingTower(long id) {
        if (movingTowers.remove(id) != null) notifyAllReceivers();
    }

    /** Atualiza o receptor móvel; só pede reavaliação quando o bloco muda. */
    public void putMovingReceiver(long id, BlockPos pos, float freq, boolean powered,
                                  float volume, boolean highQuality) {
        // freq here only seeds a new entry; it is overwritten two lines below anyway.
        MovingReceiverInfo info = movingReceivers.computeIfAbsent(id, mid -> new MovingReceiverInfo(mid, freq));
        // Marca needsUpdate SÓ se o bloco mudou.
        BlockPos prev = info.pos;
        info.pos = pos.immutable();
        info.frequency = freq;
        info.powered = powered;
        info.volume = volume;
        info.highQuality = highQuality;
        if (prev == null || !prev.equals(info.pos)) info.needsUpdate = true;
    }

    public void removeMovingReceiver(long id) {
        movingReceivers.remove(id);
    }

    public Collection<MovingTransmitterInfo> getAllMovingTransmitters() {
        return movingTransmitters.values();
    }

    public Collection<MovingTowerInfo> getAllMovingTowers() {
        return movingTowers.values();
    }

    public Collection<MovingReceiverInfo> getAllMovingReceivers() {
        return movingReceivers.values();
    }

    // === PLAYER RECEIVERS ===

    private final Map<Integer, PlayerReceiverInfo> playerReceivers = new ConcurrentHashMap<>();

    public void registerPlayerReceiver(int entityId, float freq) {
        playerReceivers.put(entityId, new PlayerReceiverInfo(entityId, freq));
    }

    public void updatePlayerReceiverFrequency(int entityId, float freq) {
        PlayerReceiverInfo info = playerReceivers.get(entityId);
        if (info != null) {
            info.frequency = freq;
            info.needsUpdate = true; // enforce imediato
        }
    }

    public void updatePlayerReceiverPosition(int entityId, BlockPos pos) {
        PlayerReceiverInfo info = playerReceivers.get(entityId);
        // A new position alone does not set needsUpdate.
        if (info != null) info.currentPos = pos.immutable();
    }

    public void unregisterPlayerReceiver(int entityId) {
        playerReceivers.remove(entityId);
    }

    public PlayerReceiverInfo getPlayerReceiver(int entityId) {
        return playerReceivers.get(entityId);
    }

    public Collection<PlayerReceiverInfo> getAllPlayerReceivers() {
        return playerReceivers.values();
    }

    // === COBERTURA ===

    /**
     * Resultado do cálculo de cobertura: o melhor transmissor que alcança o
     * receptor e a força daquele trecho final (0..1; -1 = sem sinal).
     */
    public static final class CoverageResult {
        public final TransmitterInfo transmitter;
        public final float strength;

        public CoverageResult(TransmitterInfo tx, float strength) {
            this.transmitter = tx;
            this.strength = strength;
        }

        public static final CoverageResult NONE = new CoverageResult(null, -1.0f);
    }

    /**
     * Encontra o melhor transmissor alcançável pelo receptor na freq dada.
     * Alcance de rede: cadeia de torres repetindo a freq, cada salto sem
     * atenuação (+ falloff final). Transmissores móveis só entram se nenhum
     * fixo alcançar.
     */
    public CoverageResult coverage(BlockPos receiverPos, Level receiverLevel, float freq) {
        BlockPos rp = worldPos(receiverPos, receiverLevel);
        ResourceKey<Level> rxDim = receiverLevel != null ? receiverLevel.dimension() : null;

        TransmitterInfo bestTx = null;
        float bestStrength = -1.0f;

        for (TransmitterInfo tx : transmitters.values()) {
            if (!tx.playing) continue;
            if (!freqMatch(tx.frequency, freq)) continue;
            float s = bfsCoverage(rp, rxDim, tx, freq);
            if (s > bestStrength) {
                bestStrength = s;
                bestTx = tx;
                // The comparison is strictly greater, so on equal strength the first transmitter
                // met keeps the win. ConcurrentHashMap iteration order is not specified.
                if (s >= 1.0f) break; // sinal perfeito — corta busca
            }
        }

        // Moving transmitters are only tried when no fixed one reaches at all, even if a moving
        // one would be stronger.
        if (bestTx == null) {
            for (TransmitterInfo tx : movingTransmitters.values()) {
                if (!tx.playing) continue;
                if (!freqMatch(tx.frequency, freq)) continue;
                float s = bfsCoverage(rp, rxDim, tx, freq);
                if (s > bestStrength) {
                    bestStrength = s;
                    bestTx = tx;
                    if (s >= 1.0f) break;
                }
            }
        }

        return bestTx != null ? new CoverageResult(bestTx, bestStrength) : CoverageResult.NONE;
    }

    /** Cobertura de um transmissor no receptor (raio do transmissor, banda FM). */
    private float bfsCoverage(BlockPos rp, ResourceKey<Level> rxDim, TransmitterInfo tx, float freq) {
        ResourceKey<Level> srcDim = tx.level != null ? tx.level.dimension() : null;
        // Every transmitter uses the same configured radius and always the FM band.
        return bfsCoverageFrom(rxDim, rp, srcDim, wp(tx), RadioConfig.getTransmitterRadius(), Band.FM, freq);
    }

    /**
     * Cobertura vinda de uma origem na mesma dimensão do receptor, banda FM.
     * -1 quando não chega.
     */
    public float bfsCoverageFrom(ResourceKey<Level> dim, BlockPos rp, BlockPos srcWp, int srcRadius, float freq) {
        // The source and receiver are taken to share one dimension.
        return bfsCoverageFrom(dim, rp, dim, srcWp, srcRadius, Band.FM, freq);
    }

    /** Igual ao acima, mas a rede atravessável é FILTRADA pela banda (FM/VHF). */
    public float bfsCoverageFrom(ResourceKey<Level> dim, BlockPos rp, BlockPos srcWp, int srcRadius, Band band, float freq) {
        return bfsCoverageFrom(dim, rp, dim, srcWp, srcRadius, band, freq);
    }

    /**
     * Coração do alcance de rede. A ORIGEM (srcDim/srcWp/srcRadius) é o
     * transmissor; o DESTINO (rxDim/rp) é onde o receptor está. Se a origem
     * alcança direto, devolve essa força. Senão faz BFS pelas torres (limitado
     * por {@code getMaxChainDepth}), semeado pelas torres no raio da origem;
     * retransmissoras ligam seus dois nós por uma ponte. A força é a do melhor
     * nó na dimensão do receptor. -1 quando não chega.
     */
    public float bfsCoverageFrom(ResourceKey<Level> rxDim, BlockPos rp, ResourceKey<Level> srcDim,
                                 BlockPos srcWp, int srcRadius, Band band, float freq) {
        // A direct hit is returned as soon as the source reaches the receiver at all, even at a
        // weak edge strength. Relay chains are only searched when there is no direct reach, so a
        // stronger last hop through a tower never replaces a weak direct signal.
        if (dimMatch(srcDim, rxDim)) {
            float direct = calcStrength(rp, srcWp, srcRadius);
            if (direct >= 0.0f) return direct;
        }

        int maxDepth = RadioConfig.getMaxChainDepth();
        // A depth of 0 or below turns relaying off, so only direct reach counts.
        if (maxDepth <= 0) return -1.0f;

        ArrayList<ResourceKey<Level>> nodeDim = new ArrayList<>();
        ArrayList<BlockPos> nodePos = new ArrayList<>();
        ArrayList<Integer>  nodeRad = new ArrayList<>();
        ArrayList<Integer>  nodeBridge = new ArrayList<>();
        // The four lists are parallel, and the same index describes one node. They are rebuilt on
        // every call, so they reflect the current towers.
        addNodes(towers.values(), band, freq, nodeDim, nodePos, nodeRad, nodeBridge);
        addNodes(movingTowers.values(), band, freq, nodeDim, nodePos, nodeRad, nodeBridge);
        int n = nodeDim.size();
        if (n == 0) return -1.0f;

        // The queue arrays are sized n, which is always enough. A node is marked visited before it
        // is enqueued, so it enters the queue at most once.
        boolean[] visited = new boolean[n];
        int[] queue = new int[n];
        int[] queueDepth = new int[n];
        int head = 0, tail = 0;
        for (int i = 0; i < n; i++) {
            // Seeds are towers in the source's dimension within the source radius. They start at
            // depth 1, so the first tower already counts as one hop.
            if (dimMatch(nodeDim.get(i), srcDim) && isInRange(nodePos.get(i), srcWp, srcRadius)) {
                visited[i] = true;
                queue[tail] = i;
                queueDepth[tail] = 1;
                tail++;
            }
        }

        float best = -1.0f;
        while (head < tail) {
            int cur = queue[head];
            int depth = queueDepth[head];
            head++;
            ResourceKey<Level> curDim = nodeDim.get(cur);
            BlockPos curPos = nodePos.get(cur);
            int curRad = nodeRad.get(cur);

            // Strength is checked before the depth cut, so nodes at exactly maxDepth still serve
            // receivers but do not expand. Example: with maxDepth 3, a chain of at most three
            // towers (bridge crossings included) can carry the signal.
            if (dimMatch(curDim, rxDim)) {
                float s = calcStrength(rp, curPos, curRad);
                if (s > best) {
                    best = s;
                    // Strength never exceeds 1, so nothing better is possible and the rest of the
                    // search is skipped.
                    if (best >= 1.0f) return 1.0f;
                }
            }

            if (depth >= maxDepth) continue;

            // The bridge partner is queued without any range or dimension test. This is how a
            // retranslator carries the signal into its target dimension, and the crossing uses up
            // one depth level.
            int partner = nodeBridge.get(cur);
            if (partner >= 0 && !visited[partner]) {
                visited[partner] = true;
                queue[tail] = partner;
                queueDepth[tail] = depth + 1;
                tail++;
            }

            for (int j = 0; j < n; j++) {
                if (visited[j]) continue;
                // Neighbours must share the current node's dimension and lie within its horizontal
                // radius. Y is ignored here, so a tower far above or below still links.
                if (dimMatch(nodeDim.get(j), curDim) && isInRange(nodePos.get(j), curPos, curRad)) {
                    visited[j] = true;
                    queue[tail] = j;
                    queueDepth[tail] = depth + 1;
                    tail++;
                }
            }
        }
        // This is the strength of the final hop from the best node in the receiver's dimension.
        // Earlier hops add no loss. It stays -1 when no such node lies within range of the
        // receiver.
        return best;
    }

    /** Adiciona os nós de torre da rede. Torre comum é 1 nó (se repete a
     *  {@code band}/{@code freq}); retransmissora vira DOIS nós (home e alvo)
     *  ligados por ponte (bridge[in]=out, bridge[out]=in), sem filtro de freq.
     *  bridge=-1 = nó normal. */
    private static void addNodes(Collection<? extends TowerInfo> coll, Band band, float freq,
                                 List<ResourceKey<Level>> nodeDim,
                                 List<BlockPos> nodePos,
                                 List<Integer> nodeRad,
                                 List<Integer> nodeBridge) {
        for (TowerInfo t : coll) {
            if (t.isRetranslator()) {
                int inIdx = nodeDim.size();
                int outIdx = inIdx + 1;
                // A retranslator always adds two entries at consecutive indexes, which the bridge
                // indexes rely on. It skips towerRelays, so it carries every band and frequency.
                // Both sides use the same radius.
                nodeDim.add(t.homeDim());       nodePos.add(wp(t));          nodeRad.add(t.radius);      nodeBridge.add(outIdx);
                // The target side uses targetPos as stored, with no sublevel projection, and is
                // tagged with targetDim.
                nodeDim.add(t.targetDim);       nodePos.add(t.targetPos);    nodeRad.add(t.radius);      nodeBridge.add(inIdx);
            } else if (towerRelays(t, band, freq)) {
                nodeDim.add(t.homeDim());
                nodePos.add(wp(t));
                nodeRad.add(t.radius);
                nodeBridge.add(-1);
            }
        }
    }

    /** Dimensão nula = "qualquer": casa com a outra. */
    private static boolean dimMatch(ResourceKey<Level> a, ResourceKey<Level> b) {
        // A null dimension matches every dimension. Moving towers and transmitters have a null
        // level, so they link and reach across all dimensions.
        return a == null || b == null || a.equals(b);
    }

    /**
     * Encontra o melhor transmissor alcançável pelo receptor na freq dada
     * (null = nenhum).
     */
    public TransmitterInfo findReachableTransmitter(BlockPos receiverPos, Level receiverLevel, float freq) {
        return coverage(receiverPos, receiverLevel, freq).transmitter;
    }

    /** Compat: sem level — dimensão tratada como "qualquer". */
    public TransmitterInfo findReachableTransmitter(BlockPos receiverPos, float freq) {
        return findReachableTransmitter(receiverPos, null, freq);
    }

    /**
     * Conectada = algum transmissor tocando, cuja freq a torre repete, alcança
     * a posição da torre pela rede de cobertura.
     */
    public boolean isTowerConnectedToNetwork(TowerInfo target) {
        // The tower's own projected position stands in for a receiver position.
        BlockPos targetWp = wp(target); // posição projetada no mundo
        ResourceKey<Level> tgtDim = target.homeDim();
        for (TransmitterInfo tx : transmitters.values()) {
            if (!tx.playing) continue;
            // A torre precisa repetir a freq do transmissor (relay FM + filtro).
            if (!towerRelays(target, Band.FM, tx.frequency)) continue;
            if (bfsCoverage(targetWp, tgtDim, tx, tx.frequency) >= 0.0f) return true;
        }
        for (TransmitterInfo tx : movingTransmitters.values()) {
            if (!tx.playing) continue;
            if (!towerRelays(target, Band.FM, tx.frequency)) continue;
            if (bfsCoverage(targetWp, tgtDim, tx, tx.frequency) >= 0.0f) return true;
        }
        return false;
    }

    /**
     * Força do sinal recebido na freq (0..1).
     * Retorna -1 se nenhum TX alcançável.
     */
    public float getSignalStrength(BlockPos receiverPos, Level receiverLevel, float freq) {
        return coverage(receiverPos, receiverLevel, freq).strength;
    }

    public float getSignalStrength(BlockPos receiverPos, float freq) {
        return getSignalStrength(receiverPos, null, freq);
    }

    /** Força 0..1 pela distância horizontal: 1 até a zona de fade, cai linear até a borda; -1 fora do raio. */
    private float calcStrength(BlockPos receiver, BlockPos source, int radius) {
        double dx = receiver.getX() - source.getX();
        double dz = receiver.getZ() - source.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Worked example, assuming radius 100 and a fade zone of 20. At dist 70, edgeDist is 30,
        // which gives 1.0. At dist 90, edgeDist is 10, which gives 0.5. At dist 100 the result is
        // 0.0, which still counts as reached. At dist 101 the result is -1.
        if (dist > radius) return -1.0f;
        double fadeZone = RadioConfig.getFadeZone(radius);
        double edgeDist = radius - dist;
        // If the fade zone is 0, this test always passes inside the radius, so the division below
        // never divides by zero.
        if (edgeDist >= fadeZone) return 1.0f;
        return (float) (edgeDist / fadeZone);
    }

    /** Atenuação ambiental: tempestade mata mais que chuva; subsolo abafa. */
    public float getEnvAttenuation(Level level, BlockPos pos, float freq) {
        float mult = 1.0f;
        // Thunder and rain are exclusive branches, so a storm applies 0.5 only, never 0.5 times
        // 0.85.
        if (level.isThundering()) mult *= 0.5f;
        else if (level.isRaining()) mult *= 0.85f;

        // Abaixo de Y 60, sem céu e sem torre repetidora por perto: atenua
        // linearmente de 1 (Y 60) até 0.5 (Y 0) e até 0 (Y -40).
        BlockPos worldP = worldPos(pos, level);
        int y = worldP.getY();
        // Examples: y=30 gives 0.75, y=0 gives 0.5, y=-20 gives 0.25, and y=-40 or lower gives 0.
        // Thunder multiplies on top, so y=30 in a storm gives 0.375.
        if (y < 60 && !level.canSeeSky(pos)
                && !hasNearbyRelayingTower(level.dimension(), worldP, freq)) {
            float depth;
            if (y >= 0) {
                depth = 0.5f + 0.5f * (y / 60.0f);
            } else if (y >= -40) {
                depth = 0.5f * ((y + 40) / 40.0f);
            } else {
                depth = 0.0f;
            }
            mult *= depth;
        }
        return mult;
    }

    /** Alguma torre que repete esta freq (ou retransmissora) está a até
     *  getNearbyTowerRadius blocos (distância 3D). */
    private boolean hasNearbyRelayingTower(ResourceKey<Level> dim, BlockPos posWp, float freq) {
        // Compara d² direto com r² — sem sqrt por torre.
        int r = RadioConfig.getNearbyTowerRadius(); double rSq = (double) r * r;
        if (checkTowersForNearby(towers.values(), dim, posWp, freq, rSq)) return true;
        return checkTowersForNearby(movingTowers.values(), dim, posWp, freq, rSq);
    }

    private boolean checkTowersForNearby(Collection<? extends TowerInfo> coll, ResourceKey<Level> dim,
                                         BlockPos posWp, float freq, double rSq) {
        for (TowerInfo tower : coll) {
            BlockPos node;
            if (tower.isRetranslator()) {
                // Retrans: usa o lado que está nesta dimensão (home primeiro), sem filtro de freq.
                if (dimMatch(tower.homeDim(), dim)) node = wp(tower);
                else if (dimMatch(tower.targetDim, dim)) node = tower.targetPos;
                else continue;
            } else {
                if (!dimMatch(tower.homeDim(), dim) || !towerRelays(tower, Band.FM, freq)) continue;
                node = wp(tower);
            }
            // Distância 3D (dy entra).
            double dx = posWp.getX() - node.getX(), dy = posWp.getY() - node.getY(), dz = posWp.getZ() - node.getZ();
            // This is a 3D test, unlike isInRange, which ignores Y.
            if (dx * dx + dy * dy + dz * dz <= rSq) return true;
        }
        return false;
    }

    /** Posição no mundo: projeta o centro do bloco para fora de uma sublevel
     *  (se houver); sem projeção, devolve a própria posição. */
    public static BlockPos worldPos(BlockPos pos, Level level) {
        if (pos != null && level != null) {
            Vec3 v = new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            Vec3 p = AudioCompat.projectOutOfSubLevel(level, v);
            // Reference equality marks the case where the projection returned its input unchanged.
            // In that case the original block position is kept instead of being rebuilt from the
            // centre.
            if (p == v) return pos;
            return BlockPos.containing(p.x, p.y, p.z);
        }
        return pos;
    }

    private static BlockPos wp(TransmitterInfo i) { return worldPos(i.pos, i.level); }
    private static BlockPos wp(TowerInfo i) { return worldPos(i.pos, i.level); }
    private static BlockPos wp(ReceiverInfo i) { return worldPos(i.pos, i.level); }

    /** Contenção HORIZONTAL (X/Z) no raio. */
    private static boolean isInRange(BlockPos a, BlockPos b, int radius) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        // The radius is widened to double before squaring, so large radii cannot overflow int.
        return dx * dx + dz * dz <= (double) radius * (double) radius;
    }

    /** Frequências casam com tolerância ±0.05. */
    private static boolean freqMatch(float a, float b) {
        // The tolerance is strict. 100.0 and 100.04 match, while 100.0 and 100.1 do not.
        return Math.abs(a - b) < 0.05f;
    }

    // === MUDANÇAS DE ESTADO ===

    /**
     * Marca só os receptores sintonizados na freq que mudou.
     */
    private void notifyReceiversOnFrequency(float freq) {
        for (ReceiverInfo r : receivers.values()) {
            if (freqMatch(r.frequency, freq)) r.needsUpdate = true;
        }
        for (PlayerReceiverInfo r : playerReceivers.values()) {
            if (freqMatch(r.frequency, freq)) r.needsUpdate = true;
        }
    }

    /** Fallback para mudanças genéricas (torres, entidades, etc). */
    private void notifyAllReceivers() {
        for (ReceiverInfo r : receivers.values()) r.needsUpdate = true;
        for (PlayerReceiverInfo r : playerReceivers.values()) r.needsUpdate = true;
    }

    public void forceUpdateAll() {
        notifyAllReceivers();
    }

    // === DATA CLASSES ===

    public static class TransmitterInfo {
        public BlockPos pos;
        public Level level;
        public float frequency;
        public String url;
        public long startTime;
        public boolean playing;
        /** Silenciado: URL/timer são PRESERVADOS — diferente do
         *  stopTransmitter(), que os limpa. */
        public boolean silenced = false;
        // Metadados de EXIBIÇÃO. "" = sem nome.
        public String stationName = "";  // nome da estação
        public String trackName = "";    // nome da faixa atual

        public TransmitterInfo(BlockPos pos, Level level, float freq, String url, long startTime) {
            this.pos = pos;
            this.level = level;
            this.frequency = freq;
            this.url = url;
            this.startTime = startTime;
            this.playing = true;
        }
    }

    // ----- Silêncio que preserva -----

    public void setTransmitterSilenced(BlockPos pos, boolean silenced) {
        TransmitterInfo info = transmitters.get(pos);
        if (info != null) {
            info.silenced = silenced;
            notifyReceiversOnFrequency(info.frequency); // reage ao sinal ligar/cair
        }
    }

    // ----- Torre -----

    public static class TowerInfo {
        public BlockPos pos;
        public Level level;
        public final boolean smart;
        public float frequency;
        public int radius;
        /** Config de roteamento (não-null se smart). */
        public SmartConfig cfg;
        /** Estado visual de link (cache). */
        public boolean wasConnected = false;
        /** Último tick de pulso. */
        public long lastPulseTick = Long.MIN_VALUE;
        /** RETRANSMISSORA: dimensão + posição do ponto alvo (outro lado). null =
         *  torre comum. */
        public ResourceKey<Level> targetDim;
        public BlockPos targetPos;

        public boolean isRetranslator() { return targetDim != null && targetPos != null; }

        /** Dimensão de origem (null sem level). */
        public ResourceKey<Level> homeDim() {
            return level != null ? level.dimension() : null;
        }

        public TowerInfo(BlockPos pos, Level level, boolean smart, float freq, int radius) {
            this(pos, level, smart, freq, radius, smart ? SmartConfig.legacy(freq) : null);
        }

        public TowerInfo(BlockPos pos, Level level, boolean smart, float freq, int radius, SmartConfig cfg) {
            this.pos = pos;
            this.level = level;
            this.smart = smart;
            this.frequency = freq;
            this.radius = radius;
            // A smart tower never ends up with a null cfg, and a non-smart tower always has a null
            // cfg, whatever is passed in.
            this.cfg = smart ? (cfg != null ? cfg : SmartConfig.legacy(freq)) : null;
        }
    }

    /**
     * A torre repete esta banda/freq? Torre smart segue o relay e o filtro da
     * banda; torre comum repete tudo.
     */
    private static boolean towerRelays(TowerInfo t, Band band, float freq) {
        if (t.smart && t.cfg != null) {
            SmartConfig c = t.cfg;
            // Example: with the FM filter on 100.0, a 100.03 signal is relayed but 100.1 is not.
            if (band == Band.FM) return c.relayFm && (!c.fmFilter || freqMatch(c.fmFreq, freq));
            return c.relayVhf && (!c.vhfFilter || freqMatch(c.vhfFreq, freq));
        }
        return true;
    }

    // ----- Receptor -----

    public static class ReceiverInfo {
        public BlockPos pos;
        public Level level;
        public float frequency;

        /**
         * Marca que o receptor precisa ser reavaliado.
         */
        public volatile boolean needsUpdate = true;

        /** Último tx alcançado (null = nenhum). Zerado quando a freq muda. */
        public BlockPos lastTransmitterPos;
        public boolean wasReceiving = false;
        public String lastUrl = "";
        public long lastStartTime = 0;
        /** Último noiseRatio enviado. -1 = nada enviado ainda. */
        public float lastNoiseRatio = -1.0f;

        /**
         * Jogadores próximos já conhecidos por este receptor.
         */
        public final Set<UUID> knownPlayers = ConcurrentHashMap.newKeySet();

        public ReceiverInfo(BlockPos pos, Level level, float freq) {
            this.pos = pos;
            this.level = level;
            this.frequency = freq;
        }
    }

    // ----- Entidades (indexadas por id) -----

    public static class MovingTransmitterInfo extends TransmitterInfo {
        public final long id;

        public MovingTransmitterInfo(long id) {
            // These placeholder values last only until the first putMovingTransmitter overwrites
            // them.
            super(BlockPos.ZERO, null, 100.0f, "", 0);
            this.id = id;
        }
    }

    public static class MovingTowerInfo extends TowerInfo {
        public final long id;

        public MovingTowerInfo(long id, boolean smart) {
            // The radius is taken at Y 0 until the first putMovingTower sets it from the real
            // height.
            super(BlockPos.ZERO, null, smart, 100.0f, RadioConfig.getTowerRadius(0));
            this.id = id;
        }
    }

    public static class MovingReceiverInfo extends ReceiverInfo {
        public final long id;
        public boolean powered = true;
        public float volume = 1.0f;
        public boolean highQuality = false;

        public MovingReceiverInfo(long id, float freq) {
            super(BlockPos.ZERO, null, freq);
            this.id = id;
        }
    }

    // ----- Player Receiver -----

    public static class PlayerReceiverInfo {
        public final int entityId;
        public float frequency;
        public BlockPos currentPos = BlockPos.ZERO;

        /**
         * Setado por mudança de freq ou de rede; pede reavaliação da cobertura.
         */
        public volatile boolean needsUpdate = true;

        /** Estado seguido entre ticks ("ainda recebendo" vs "silêncio"). */
        public boolean wasReceiving = false;
        public float volume = 1.0f;
        public String lastUrl = "";
        public long lastStartTime = 0;
        /** Último noiseRatio enviado. -1 = nada enviado ainda. */
        public float lastNoiseRatio = -1.0f;
        /** Qualidade de áudio solicitada. */
        public boolean highQuality = false;
        /** Última qualidade efetivamente enviada. */
        public boolean lastSentHighQuality = false;
        public final Set<UUID> knownPlayers = ConcurrentHashMap.newKeySet();

        public PlayerReceiverInfo(int entityId, float freq) {
            this.entityId = entityId;
            this.frequency = freq;
        }
    }
}
