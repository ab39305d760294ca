package tornezo.audio;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.PacketDistributor;

import tornezo.network.RadioNetwork;

public class RadioAudioManager {

    private static final Map<BlockPos, AudioPlayer> players = new ConcurrentHashMap<>();
    /**
     * Keys are either raw entity ids (playForEntity) or ids shifted into negative ranges by
     * commandGlobalKey and radioKey. The sign of a key decides whether cullFarEntityAudio and
     * tickThunderCrackle act on it.
     */
    private static final Map<Integer, AudioPlayer> entityPlayers = new ConcurrentHashMap<>();

    public static void play(BlockPos pos, String url) { play(pos, url, 0); }

    public static void play(BlockPos pos, String url, long startTime) {
        // Stopping first releases any player already at this position. Overwriting the map entry
        // alone would leave the old one playing with no handle to stop it.
        stop(pos);
        AudioPlayer player = new AudioPlayer(pos);
        // Apply the old-radio bandpass only for receiver blocks.
        if (isFilteredReceiverBlock(pos)) player.setOldRadioEffect(true);
        players.put(pos, player);
        // startTime is a wallclock time in ms, and the gap becomes the seek offset so listeners
        // join mid-track. Example: a track started 12000 ms ago begins at 12 s. A startTime ahead
        // of this clock gives a negative gap, which is clamped to 0.
        long elapsed = startTime > 0 ? System.currentTimeMillis() - startTime : 0;
        player.play(url, Math.max(0, elapsed));
    }

    /**
     * This check runs once, when playback starts. A block changed later keeps the effect its
     * player was created with. It returns false when no client level is loaded.
     */
    private static boolean isFilteredReceiverBlock(BlockPos pos) {
        net.minecraft.world.level.Level level = net.minecraft.client.Minecraft.getInstance().level;
        if (level == null) return false;
        return level.getBlockState(pos)
                .is(tornezo.init.ModBlocks.RADIO_RECEIVER.get());
    }

    /**
     * Start dynamic radio playback that reports the end of the track to the server.
     * @param distMult custom distance multiplier
     */
    public static void playDynamic(BlockPos pos, String url, long startTime, float volume, float distMult) {
        stop(pos);
        AudioPlayer player = new AudioPlayer(pos);
        player.setVolume(volume);
        player.setDistanceMultiplier(distMult);
        // The callback may run long after this call. An immutable copy keeps the reported position
        // fixed even if the caller reuses a mutable BlockPos.
        BlockPos finalPos = pos.immutable();
        player.setOnTrackEndCallback(() -> PacketDistributor.sendToServer(
            new RadioNetwork.C2STrackEndReport(finalPos, startTime)));
        players.put(pos, player);
        long elapsed = startTime > 0 ? System.currentTimeMillis() - startTime : 0;
        player.play(url, Math.max(0, elapsed));
    }

    /**
     * Configure an already-registered dynamic player (no resume-style seek; just
     * refresh attenuation + end callback).
     */
    public static void configureDynamic(BlockPos pos, float distMult, boolean reportEnd, long startTime) {
        // Does nothing when no player is registered here, and never creates one.
        AudioPlayer p = players.get(pos);
        if (p == null) return;
        p.setDistanceMultiplier(distMult);
        // When reportEnd is false, the previously installed end callback stays in place and is not
        // cleared.
        if (reportEnd) {
            BlockPos finalPos = pos.immutable();
            p.setOnTrackEndCallback(() -> PacketDistributor.sendToServer(
                new RadioNetwork.C2STrackEndReport(finalPos, startTime)));
        }
    }

    public static void stop(BlockPos pos) {
        // Whatever plays here next is no command block sound unless playCommandBlockSound says so.
        commandBlockSounds.remove(pos);
        AudioPlayer player = players.remove(pos);
        if (player != null) { player.stop(); player.cleanup(); }
    }

    public static void pause(BlockPos pos) {
        AudioPlayer p = players.get(pos);
        if (p != null) p.pause();
    }

    public static void resume(BlockPos pos) {
        AudioPlayer p = players.get(pos);
        if (p != null) p.resume();
    }

    public static boolean isPaused(BlockPos pos) {
        AudioPlayer p = players.get(pos);
        return p != null && p.isPaused();
    }

    public static boolean isPlaying(BlockPos pos) {
        AudioPlayer p = players.get(pos);
        return p != null && p.isPlaying();
    }

    public static void setVolume(BlockPos pos, float v) {
        AudioPlayer p = players.get(pos);
        if (p != null) p.setVolume(v);
    }

    /** Set the signal attenuation multiplier. */
    public static void setSignalMultiplier(BlockPos pos, float m) {
        AudioPlayer p = players.get(pos);
        if (p != null) p.setSignalMultiplier(m);
    }

    public static float getVolume(BlockPos pos) {
        AudioPlayer p = players.get(pos);
        // With no player, 1.0 is returned, not 0.
        return p != null ? p.getVolume() : 1.0f;
    }

    public static void setRepeat(BlockPos pos, boolean r) {
        AudioPlayer p = players.get(pos);
        if (p != null) p.setRepeat(r);
    }

    public static boolean isRepeat(BlockPos pos) {
        AudioPlayer p = players.get(pos);
        return p != null && p.isRepeat();
    }

    public static void setOnTrackEnd(BlockPos pos, Runnable callback) {
        AudioPlayer p = players.get(pos);
        if (p != null) p.setOnTrackEndCallback(callback);
    }

    public static void seek(BlockPos pos, long ms) {
        AudioPlayer p = players.get(pos);
        if (p != null) p.seek(ms);
    }

    public static long getPosition(BlockPos pos) {
        AudioPlayer p = players.get(pos);
        return p != null ? p.getTrackPosition() : 0;
    }

    public static long getDuration(BlockPos pos) {
        AudioPlayer p = players.get(pos);
        return p != null ? p.getTrackDuration() : 0;
    }

    // ── Command block sounds ─────────────────────────────────────────────

    private static final Set<BlockPos> commandBlockSounds = ConcurrentHashMap.newKeySet();
    /**
     * Holds raw entity ids. The player map key is re-derived with commandGlobalKey when stopping.
     */
    private static final Set<Integer> commandGlobalSounds = ConcurrentHashMap.newKeySet();
    /** Negative key offset so command-global sounds never clash with real entity IDs. */
    private static final int COMMAND_GLOBAL_KEY_OFFSET = Integer.MIN_VALUE / 4;
    /** Separate offset bucket for radio-follow entities so their player map keys
     *  never collide with command-global hand sounds using the same entityId. */
    private static final int RADIO_KEY_OFFSET = Integer.MIN_VALUE / 2;

    /** Internal map key for a command-global sound bound to a specific entity. */
    public static int commandGlobalKey(int entityId) { return entityId + COMMAND_GLOBAL_KEY_OFFSET; }

    public static void playCommandBlockSound(BlockPos pos, String url, float volume) {
        stop(pos);
        AudioPlayer player = new AudioPlayer(pos);
        player.setVolume(volume);
        players.put(pos, player);
        // Recorded so stopAllCommandSounds can pick out command block sounds among ordinary radio
        // players in the same map.
        commandBlockSounds.add(pos);
        player.play(url, 0);
    }

    /** Plays a global command sound tied to an entity (e.g. hand sound). */
    public static void playCommandGlobalSound(int entityId, String url, float volume) {
        // Example: entity 42 maps to 42 + (-536870912) = -536870870, while radioKey(42) is
        // -1073741782. The two keys differ, so a hand sound and a radio can play on the same
        // entity at once.
        int key = commandGlobalKey(entityId);
        stopForEntity(key); // stop existing sound on that entity
        AudioPlayer player = new AudioPlayer(BlockPos.ZERO);
        player.setTrackedEntity(entityId);
        player.setVolume(volume);
        entityPlayers.put(key, player);
        commandGlobalSounds.add(entityId);
        player.play(url, 0);
    }

    /** Stops all command-playing sounds. */
    public static void stopAllCommandSounds() {
        // stop removes each entry from players and from this set, which is cleared after the loop.
        for (BlockPos p : commandBlockSounds) {
            stop(p);
        }
        commandBlockSounds.clear();

        for (int e : commandGlobalSounds) {
            stopForEntity(commandGlobalKey(e));
        }
        commandGlobalSounds.clear();
    }

    // Map key for radio playback that follows an entity, kept apart from the
    // command-global keys so both can play on the same entity at once.
    public static int radioKey(int entityId) { return entityId + RADIO_KEY_OFFSET; }

    public static void playRadioForEntity(int entityId, String url, long startTime, float volume) {
        int key = radioKey(entityId);
        stopForEntity(key);
        AudioPlayer player = new AudioPlayer(BlockPos.ZERO);
        player.setTrackedEntity(entityId);
        player.setVolume(volume);
        entityPlayers.put(key, player);
        long elapsed = startTime > 0 ? System.currentTimeMillis() - startTime : 0;
        player.play(url, Math.max(0, elapsed));
    }

    // ── Entity-tracked (player hand) sounds ──────────────────────────────

    public static void playForEntity(int entityId, String url, long startTime, float volume) {
        // This sound uses the raw entity id as its key, so it is subject to distance culling,
        // unlike radioKey and commandGlobalKey entries.
        stopForEntity(entityId); // stop any existing sound on that entity
        AudioPlayer player = new AudioPlayer(BlockPos.ZERO);
        player.setTrackedEntity(entityId);
        player.setVolume(volume);
        entityPlayers.put(entityId, player);
        long elapsed = startTime > 0 ? System.currentTimeMillis() - startTime : 0;
        player.play(url, Math.max(0, elapsed));
    }

    public static void stopForEntity(int entityId) {
        AudioPlayer player = entityPlayers.remove(entityId);
        if (player != null) { player.stop(); player.cleanup(); }
    }

    public static void pauseForEntity(int entityId) {
        AudioPlayer p = entityPlayers.get(entityId);
        if (p != null) p.pause();
    }

    public static void resumeForEntity(int entityId) {
        AudioPlayer p = entityPlayers.get(entityId);
        if (p != null) p.resume();
    }

    public static boolean isEntityPaused(int entityId) {
        AudioPlayer p = entityPlayers.get(entityId);
        return p != null && p.isPaused();
    }

    public static boolean isEntityPlaying(int entityId) {
        AudioPlayer p = entityPlayers.get(entityId);
        return p != null && p.isPlaying();
    }

    public static void setEntityVolume(int entityId, float v) {
        AudioPlayer p = entityPlayers.get(entityId);
        if (p != null) p.setVolume(v);
    }

    /** Set the signal attenuation multiplier. */
    public static void setEntitySignalMultiplier(int entityId, float m) {
        AudioPlayer p = entityPlayers.get(entityId);
        if (p != null) p.setSignalMultiplier(m);
    }

    public static float getEntityVolume(int entityId) {
        AudioPlayer p = entityPlayers.get(entityId);
        return p != null ? p.getVolume() : 1.0f;
    }

    public static void setEntityRepeat(int entityId, boolean r) {
        AudioPlayer p = entityPlayers.get(entityId);
        if (p != null) p.setRepeat(r);
    }

    /**
     * Toggles the old-radio bandpass on a specific tracked entity's
     * AudioPlayer. No-op if the entity has no active player.
     */
    public static void setEntityOldRadioEffect(int entityId, boolean on) {
        AudioPlayer p = entityPlayers.get(entityId);
        if (p != null) p.setOldRadioEffect(on);
    }

    public static boolean isEntityRepeat(int entityId) {
        AudioPlayer p = entityPlayers.get(entityId);
        return p != null && p.isRepeat();
    }

    public static void setEntityOnTrackEnd(int entityId, Runnable callback) {
        AudioPlayer p = entityPlayers.get(entityId);
        if (p != null) p.setOnTrackEndCallback(callback);
    }

    public static void seekEntity(int entityId, long ms) {
        AudioPlayer p = entityPlayers.get(entityId);
        if (p != null) p.seek(ms);
    }

    public static long getEntityPosition(int entityId) {
        AudioPlayer p = entityPlayers.get(entityId);
        return p != null ? p.getTrackPosition() : 0;
    }

    public static long getEntityDuration(int entityId) {
        AudioPlayer p = entityPlayers.get(entityId);
        return p != null ? p.getTrackDuration() : 0;
    }

    // ── Radio info tracking ──────────────────────────────────────────────

    public static class RadioInfo {
        public String stationName = "";
        public String trackName = "";
    }

    private static final Map<BlockPos, RadioInfo> radioInfoMap = new ConcurrentHashMap<>();
    private static final Map<Integer, RadioInfo> entityRadioInfoMap = new ConcurrentHashMap<>();

    public static void setRadioInfo(BlockPos pos, String stationName, String trackName) {
        // The same RadioInfo object is reused and updated in place, so a reference returned
        // earlier by getRadioInfo shows the new names.
        RadioInfo info = radioInfoMap.computeIfAbsent(pos, k -> new RadioInfo());
        info.stationName = stationName;
        info.trackName = trackName;
    }

    public static RadioInfo getRadioInfo(BlockPos pos) {
        return radioInfoMap.get(pos);
    }

    public static void clearRadioInfo(BlockPos pos) {
        radioInfoMap.remove(pos);
    }

    public static void setEntityRadioInfo(int entityId, String stationName, String trackName) {
        RadioInfo info = entityRadioInfoMap.computeIfAbsent(entityId, k -> new RadioInfo());
        info.stationName = stationName;
        info.trackName = trackName;
    }

    public static RadioInfo getEntityRadioInfo(int entityId) {
        return entityRadioInfoMap.get(entityId);
    }

    public static void clearEntityRadioInfo(int entityId) {
        entityRadioInfoMap.remove(entityId);
    }

    // ── White noise ──────────────────────────────────────────────────────

    private static final Map<BlockPos, WhiteNoisePlayer> noisePlayers = new ConcurrentHashMap<>();

    /**
     * Start (or update) a looping white noise at a block position.
     * @param mixRatio 0 = pure music, 1 = pure noise
     */
    public static void startNoise(BlockPos pos, float volume, float mixRatio) {
        // Reusing the existing player lets this be called repeatedly to adjust volume and mix
        // without stacking noise players. A player that is no longer ready is restarted, not
        // replaced.
        WhiteNoisePlayer existing = noisePlayers.get(pos);
        if (existing != null) {
            existing.setVolume(volume);
            existing.setMixRatio(mixRatio);
            if (!existing.isReady()) existing.start();
            return;
        }
        WhiteNoisePlayer noise = new WhiteNoisePlayer(pos);
        noise.setVolume(volume);
        noise.setMixRatio(mixRatio);
        noise.start();
        noisePlayers.put(pos, noise);
    }

    /** Update the music/noise mix ratio for the noise at a block position. */
    public static void updateNoiseMix(BlockPos pos, float mixRatio) {
        WhiteNoisePlayer noise = noisePlayers.get(pos);
        if (noise != null) noise.setMixRatio(mixRatio);
    }

    public static void stopNoise(BlockPos pos) {
        WhiteNoisePlayer noise = noisePlayers.remove(pos);
        if (noise != null) noise.stop();
    }

    /** Returns true if a noise player is active at the given block position. */
    public static boolean isNoiseActive(BlockPos pos) {
        WhiteNoisePlayer noise = noisePlayers.get(pos);
        return noise != null && noise.isReady();
    }

    private static final Map<Integer, WhiteNoisePlayer> entityNoisePlayers = new ConcurrentHashMap<>();

    /**
     * Start (or update) a looping white noise attached to an entity (player).
     * If a player already exists for the entity, the volume/mix are updated in
     * place instead of starting another one.
     */
    public static void startEntityNoise(int entityId, float volume, float mixRatio) {
        WhiteNoisePlayer existing = entityNoisePlayers.get(entityId);
        if (existing != null) {
            existing.setVolume(volume);
            existing.setMixRatio(mixRatio);
            // A player that is no longer ready is restarted rather than replaced.
            if (!existing.isReady()) existing.start();
            return;
        }
        WhiteNoisePlayer noise = new WhiteNoisePlayer(BlockPos.ZERO);
        noise.setTrackedEntity(entityId);
        noise.setVolume(volume);
        noise.setMixRatio(mixRatio);
        noise.start();
        entityNoisePlayers.put(entityId, noise);
    }

    public static void stopEntityNoise(int entityId) {
        WhiteNoisePlayer noise = entityNoisePlayers.remove(entityId);
        if (noise != null) noise.stop();
    }

    /**
     * Currently-active transient noise bursts and their deadlines. Each burst
     * lives for the length the caller specified; {@link #tick()} stops bursts
     * whose timer has expired.
     */
    private static final Map<WhiteNoisePlayer, Long> burstDeadlines = new ConcurrentHashMap<>();

    /** Starts a one-shot white-noise burst at a block, stopped automatically after
     *  {@code durationMs}. Uses mixRatio=1.0 so it fully replaces the music. */
    public static void playBurstAtBlock(BlockPos pos, float volume, long durationMs) {
        WhiteNoisePlayer burst = new WhiteNoisePlayer(pos);
        burst.setVolume(volume);
        burst.setMixRatio(1.0f);
        burst.start();
        // The deadline is wallclock ms. A durationMs of 0 or less expires on the next tickBursts
        // pass. Bursts live only in burstDeadlines, not in any keyed map.
        burstDeadlines.put(burst, System.currentTimeMillis() + durationMs);
    }

    /** Entity-tracked variant of {@link #playBurstAtBlock}. */
    public static void playBurstAtEntity(int entityId, float volume, long durationMs) {
        WhiteNoisePlayer burst = new WhiteNoisePlayer(BlockPos.ZERO);
        burst.setTrackedEntity(entityId);
        burst.setVolume(volume);
        burst.setMixRatio(1.0f);
        burst.start();
        burstDeadlines.put(burst, System.currentTimeMillis() + durationMs);
    }

    /** Stops any bursts past their deadline. Called from {@link #tick()}. */
    private static void tickBursts() {
        long now = System.currentTimeMillis();
        java.util.Iterator<Map.Entry<WhiteNoisePlayer, Long>> it = burstDeadlines.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Iterator.remove is supported on ConcurrentHashMap views, so expired bursts are
            // dropped while iterating.
            if (now >= e.getValue()) {
                e.getKey().stop();
                it.remove();
            } else {
                // Keep streaming until the deadline.
                e.getKey().tick();
            }
        }
    }

    // ── Thunder crackle effect (old-radio aesthetic) ────────────────────
    // Active players get a short burst of white noise while the client's
    // level is thundering. Crackles are scheduled with a randomized delay
    // between 5 and 15 seconds.
    private static long nextThunderCrackleTime = 0L;

    private static void tickThunderCrackle() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null || !mc.level.isThundering()) return;
        long now = System.currentTimeMillis();
        // 0 means nothing is scheduled yet. The first thundering tick after startup only
        // schedules, so that first crackle comes 5 to 15 s later, never at once.
        if (nextThunderCrackleTime == 0L) {
            // The delay is 5000 + [0, 10000) ms. For example, a random value of 0.3 gives 8000 ms.
            nextThunderCrackleTime = now + 5000 + (long)(Math.random() * 10000);
            return;
        }
        if (now < nextThunderCrackleTime) return;
        nextThunderCrackleTime = now + 5000 + (long)(Math.random() * 10000);
        // Pulse a very short (250–450 ms) static crackle onto every active player.
        for (BlockPos pos : players.keySet()) {
            // Each burst is a separate noise player layered over the music, and the music player
            // is left untouched. A random value of 0.5 gives a 350 ms burst.
            playBurstAtBlock(pos, 0.5f, 250 + (long)(Math.random() * 200));
        }
        for (var e : entityPlayers.entrySet()) {
            int key = e.getKey();
            // Only negative (offset) keys get a crackle.
            if (key >= 0) continue;
            // Reverse the key's offset to get the entity ID: command-global keys lie at or above
            // COMMAND_GLOBAL_KEY_OFFSET, radio keys below it.
            int realId = key >= COMMAND_GLOBAL_KEY_OFFSET ? key - COMMAND_GLOBAL_KEY_OFFSET : key - RADIO_KEY_OFFSET;
            // Example: radioKey(42) = 42 + (-1073741824) = -1073741782, and subtracting
            // RADIO_KEY_OFFSET gives back 42. Positive keys from playForEntity are skipped by the
            // check above.
            playBurstAtEntity(realId, 0.5f, 250 + (long)(Math.random() * 200));
        }
    }

    // ── Moving players ──────────────────────────────────────────────────
    // Packet-driven playback that broadcasts from an arbitrary world position.
    // Each moving player gets its own AudioPlayer whose worldPos is overridden
    // via setOverridePos, plus an independent white-noise player managed by id.

    private static final Map<Long, AudioPlayer> movingPlayers = new ConcurrentHashMap<>();
    private static final Map<Long, WhiteNoisePlayer> movingNoisePlayers = new ConcurrentHashMap<>();
    private static final Map<Long, RadioInfo> movingInfoMap = new ConcurrentHashMap<>();

    /**
     * Start or replace a moving broadcaster. {@code startTime} is the
     * wallclock (in ms) of the broadcaster's current track start; the player
     * seeks to the offset so late-joining receivers tune to the current
     * playback position rather than starting from 0.
     * Pass {@code startTime <= 0} to start at 0.
     */
    public static void playMoving(long id, String url, long startTime,
            net.minecraft.world.phys.Vec3 initialPos, float volume, boolean filtered) {
        // Replaces only the audio player. A noise player under the same id keeps running.
        stopMoving(id);
        AudioPlayer player = new AudioPlayer(BlockPos.ZERO);
        player.setOverridePos(initialPos);
        if (filtered) player.setOldRadioEffect(true);
        player.setVolume(volume);
        movingPlayers.put(id, player);
        long elapsed = startTime > 0 ? System.currentTimeMillis() - startTime : 0;
        player.play(url, Math.max(0, elapsed));
    }

    public static void setMovingPos(long id, net.minecraft.world.phys.Vec3 pos) {
        AudioPlayer p = movingPlayers.get(id);
        if (p != null) p.setOverridePos(pos);
        WhiteNoisePlayer n = movingNoisePlayers.get(id);
        // Both players under one id follow the same position.
        if (n != null) n.setOverridePos(pos);
    }

    /**
     * The noise player for this id is not touched here. stopMovingNoise handles it.
     */
    public static void stopMoving(long id) {
        AudioPlayer p = movingPlayers.remove(id);
        if (p != null) { p.stop(); p.cleanup(); }
    }

    public static void setMovingVolume(long id, float v) {
        AudioPlayer p = movingPlayers.get(id);
        if (p != null) p.setVolume(v);
    }

    /** Set the signal attenuation multiplier. */
    public static void setMovingSignalMultiplier(long id, float m) {
        AudioPlayer p = movingPlayers.get(id);
        if (p != null) p.setSignalMultiplier(m);
    }

    public static boolean isMovingPlaying(long id) {
        AudioPlayer p = movingPlayers.get(id);
        return p != null && p.isPlaying();
    }

    public static void startMovingNoise(long id, net.minecraft.world.phys.Vec3 pos,
            float volume, float mixRatio) {
        WhiteNoisePlayer existing = movingNoisePlayers.get(id);
        if (existing != null) {
            existing.setVolume(volume);
            existing.setMixRatio(mixRatio);
            existing.setOverridePos(pos);
            if (!existing.isReady()) existing.start();
            return;
        }
        WhiteNoisePlayer noise = new WhiteNoisePlayer(BlockPos.ZERO);
        noise.setOverridePos(pos);
        noise.setVolume(volume);
        noise.setMixRatio(mixRatio);
        noise.start();
        movingNoisePlayers.put(id, noise);
    }

    public static void updateMovingNoiseMix(long id, float mixRatio) {
        WhiteNoisePlayer noise = movingNoisePlayers.get(id);
        if (noise != null) noise.setMixRatio(mixRatio);
    }

    public static void stopMovingNoise(long id) {
        WhiteNoisePlayer noise = movingNoisePlayers.remove(id);
        if (noise != null) noise.stop();
    }

    public static void setMovingRadioInfo(long id, String stationName, String trackName) {
        RadioInfo info = movingInfoMap.computeIfAbsent(id, k -> new RadioInfo());
        info.stationName = stationName;
        info.trackName = trackName;
    }

    public static RadioInfo getMovingRadioInfo(long id) {
        return movingInfoMap.get(id);
    }

    public static void clearMovingRadioInfo(long id) {
        movingInfoMap.remove(id);
    }

    // ── Ringtones ────────────────────────────────────────────────────────
    // Looped until stopped, at a fixed volume of 1.0.

    private static final Map<BlockPos, AudioPlayer> ringtoneBlockPlayers = new ConcurrentHashMap<>();
    private static final Map<Integer, AudioPlayer> ringtoneEntityPlayers = new ConcurrentHashMap<>();
    /** Ringtone volume — fixed at 1.0 (100%). */
    private static final float RINGTONE_VOLUME = 1.0f;

    /** Start a looping ringtone at a block position. */
    public static void startRingtoneBlock(BlockPos pos, String url) {
        stopRingtoneBlock(pos);
        // The previous ringtone is stopped before the url check, so a null or empty url acts as a
        // stop.
        if (url == null || url.isEmpty()) return;
        AudioPlayer player = new AudioPlayer(pos);
        player.setVolume(RINGTONE_VOLUME);
        player.setRepeat(true);
        // Stored under an immutable copy so a later change to a caller's mutable BlockPos cannot
        // alter the key.
        ringtoneBlockPlayers.put(pos.immutable(), player);
        player.play(url, 0);
    }

    public static void stopRingtoneBlock(BlockPos pos) {
        AudioPlayer player = ringtoneBlockPlayers.remove(pos);
        if (player != null) { player.stop(); player.cleanup(); }
    }

    /** Start a looping ringtone attached to an entity (player). */
    public static void startRingtoneEntity(int entityId, String url) {
        stopRingtoneEntity(entityId);
        if (url == null || url.isEmpty()) return;
        AudioPlayer player = new AudioPlayer(BlockPos.ZERO);
        player.setTrackedEntity(entityId);
        player.setVolume(RINGTONE_VOLUME);
        player.setRepeat(true);
        ringtoneEntityPlayers.put(entityId, player);
        player.play(url, 0);
    }

    public static void stopRingtoneEntity(int entityId) {
        AudioPlayer player = ringtoneEntityPlayers.remove(entityId);
        if (player != null) { player.stop(); player.cleanup(); }
    }

    // ── Tick ─────────────────────────────────────────────────────────────

    /** Time of the last logged tick error, used to throttle logging. */
    private static long lastTickError = 0L;
    /**
     * 64 blocks squared (4096). It is compared against squared distance, so no square root is
     * needed.
     */
    private static final double BOOMBOX_CULL_SQ = 64.0 * 64.0;
    /** Loudness is sent to the server once every this many ticks. */
    private static final int LOUDNESS_SEND_INTERVAL = 3;

    public static void tick() {
        // Defensive: an error in a single player's tick must not propagate to
        // the caller. Log at most one occurrence per 10 s, swallow the rest.
        try {
            // Culling runs first, so players stopped for distance are not ticked this round.
            cullFarEntityAudio();
            players.values().forEach(AudioPlayer::tick);
            entityPlayers.values().forEach(AudioPlayer::tick);
            movingPlayers.values().forEach(AudioPlayer::tick);
            ringtoneBlockPlayers.values().forEach(AudioPlayer::tick);
            ringtoneEntityPlayers.values().forEach(AudioPlayer::tick);
            noisePlayers.values().forEach(WhiteNoisePlayer::tick);
            entityNoisePlayers.values().forEach(WhiteNoisePlayer::tick);
            movingNoisePlayers.values().forEach(WhiteNoisePlayer::tick);
            tickBursts();
            tickThunderCrackle();
            tickLoudnessReports();
        } catch (Throwable t) {
            long now = System.currentTimeMillis();
            if (now - lastTickError > 10_000L) {
                lastTickError = now;
                org.apache.logging.log4j.LogManager.getLogger("TorneZo")
                    .error("[TorneZo] client audio tick error (kept the game running)", t);
            }
        }
    }

    /**
     * Stops any entity-tracked audio whose holder is missing or farther than
     * 64 blocks from the local player ({@link #BOOMBOX_CULL_SQ} is the squared
     * distance). Entries under negative keys are left alone.
     */
    private static void cullFarEntityAudio() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // Iterates a snapshot of the keys because stopForEntity removes entries during the loop.
        for (Integer key : new java.util.ArrayList<>(entityPlayers.keySet())) {
            if (key == null || key < 0) continue;          // radio-follow or command-global
            net.minecraft.world.entity.Entity holder = mc.level.getEntity(key);
            if (holder == null || holder.distanceToSqr(mc.player) > BOOMBOX_CULL_SQ) {
                stopForEntity(key);
            }
        }
    }

    private static int loudnessSendCounter = 0;

    /**
     * Sends the latest loudness of every playing, unpaused position-keyed
     * player to the server every {@link #LOUDNESS_SEND_INTERVAL} ticks.
     */
    private static void tickLoudnessReports() {
        // The counter only advances while at least one block player exists.
        if (players.isEmpty()) return;
        // With an interval of 3, the first two calls return, and the third sends and resets the
        // counter to 0.
        if (++loudnessSendCounter < LOUDNESS_SEND_INTERVAL) return;
        loudnessSendCounter = 0;
        for (Map.Entry<BlockPos, AudioPlayer> e : players.entrySet()) {
            AudioPlayer p = e.getValue();
            // Paused or stopped players send no report.
            if (p == null || !p.isPlaying() || p.isPaused()) continue;
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new tornezo.network.RadioNetwork.C2SAudioLoudness(
                    e.getKey(), p.getLoudness01()));
        }
    }

    /**
     * Tears down every keyed player and info entry. Audio players get stop then cleanup, while
     * noise players only get stop, matching their individual stop methods.
     */
    public static void stopAll() {
        players.values().forEach(p -> { p.stop(); p.cleanup(); });
        players.clear();
        entityPlayers.values().forEach(p -> { p.stop(); p.cleanup(); });
        entityPlayers.clear();
        movingPlayers.values().forEach(p -> { p.stop(); p.cleanup(); });
        movingPlayers.clear();
        ringtoneBlockPlayers.values().forEach(p -> { p.stop(); p.cleanup(); });
        ringtoneBlockPlayers.clear();
        ringtoneEntityPlayers.values().forEach(p -> { p.stop(); p.cleanup(); });
        ringtoneEntityPlayers.clear();
        noisePlayers.values().forEach(WhiteNoisePlayer::stop);
        noisePlayers.clear();
        entityNoisePlayers.values().forEach(WhiteNoisePlayer::stop);
        entityNoisePlayers.clear();
        movingNoisePlayers.values().forEach(WhiteNoisePlayer::stop);
        movingNoisePlayers.clear();
        radioInfoMap.clear();
        entityRadioInfoMap.clear();
        movingInfoMap.clear();
    }
}
