/*
 * Streams audio from a URL into one OpenAL source placed in the Minecraft world. play() stops
 * earlier playback, maps stored-file URLs to local paths or asks the server for them, and
 * playResolved hands the URL to a lazily built LavaPlayer manager shared by every instance. A
 * successful load starts a daemon thread that pulls 48 kHz stereo frames, downmixes them to mono,
 * optionally filters them and fills a bounded queue. tick() drains that queue into eight rotating
 * OpenAL buffers, then sets position and gain from an override point, a tracked entity or the
 * block. A loadGen counter bumped by stop() lets every asynchronous callback and retry see that it
 * is stale, and cleanup() frees the OpenAL objects, which stop() leaves alone.
 */
package tornezo.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.openal.AL10;

import tornezo.client.audio.NativeAudioLibs;
import tornezo.client.audio.YoutubeAudioLibs;
import tornezo.client.audio.YtDlpBinary;
import tornezo.compat.AudioCompat;
import tornezo.shadow.sedmelluq.discord.lavaplayer.player.AudioLoadResultHandler;
import tornezo.shadow.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import tornezo.shadow.sedmelluq.discord.lavaplayer.player.DefaultAudioPlayerManager;
import tornezo.shadow.sedmelluq.discord.lavaplayer.player.event.AudioEventAdapter;
import tornezo.shadow.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import tornezo.shadow.sedmelluq.discord.lavaplayer.source.AudioSourceManagers;
import tornezo.shadow.sedmelluq.discord.lavaplayer.source.http.HttpAudioSourceManager;
import tornezo.shadow.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import tornezo.shadow.sedmelluq.discord.lavaplayer.track.AudioPlaylist;
import tornezo.shadow.sedmelluq.discord.lavaplayer.track.AudioTrack;
import tornezo.shadow.sedmelluq.discord.lavaplayer.track.AudioTrackEndReason;

/**
 * Plays audio from a URL at a specific world position via OpenAL.
 * Uses LavaPlayer for decoding and positioning.
 */
public class AudioPlayer {

    private static final Logger LOG = LogManager.getLogger("TorneZo");

    /**
     * Sample rate passed to OpenAL with every buffer; it has to match the 48 kHz output format
     * requested in getManager, or playback runs at the wrong speed and pitch.
     */
    private static final int SAMPLE_RATE  = 48000;
    /**
     * Number of OpenAL buffers rotated on the source; tick also waits for this many mono chunks
     * before creating the source, unless the decoder has already reported the end of the track.
     */
    private static final int NUM_BUFFERS  = 8;

    /**
     * Audible radius in blocks before scaling; updateSpatial multiplies it by a volume factor and
     * distanceMultiplier, so volume 0 gives 48 × 0.7 = 33.6 blocks and volume 3 keeps the full 48.
     */
    private static final float BASE_MAX_DISTANCE = 48f;
    /**
     * Gain stays at full within this distance; the cosine fade runs from here out to the scaled
     * maximum distance.
     */
    private static final float REF_DISTANCE       = 4f;

    /**
     * One manager shared by all instances, read and written only inside the two synchronized
     * static methods below.
     */
    private static AudioPlayerManager MANAGER;

    /** Staged before the first getManager() call; drained on init. */
    private static final java.util.List<AudioSourceManager> PENDING_EXTRA_SOURCES = new java.util.ArrayList<>();

    /**
     * Registers the source right away if the shared manager already exists, otherwise stages it so
     * getManager adds it after the built-in sources; null is ignored and a registration exception
     * is only logged.
     */
    public static synchronized void registerExtraSourceManager(AudioSourceManager sm) {
        if (sm == null) return;
        if (MANAGER != null) {
            try { MANAGER.registerSourceManager(sm);
                LOG.info("[TorneZo] Extra source registered: {}", sm.getClass().getName());
            } catch (Exception e) {
                LOG.warn("[TorneZo] Extra source failed: {}", e.getMessage());
            }
        } else {
            PENDING_EXTRA_SOURCES.add(sm);
        }
    }

    /**
     * Builds the manager once and registers sources in a fixed order: SoundCloud, yt-dlp, the
     * YouTube libraries, HTTP, local files, then staged extras. If the constructor throws, MANAGER
     * stays null, the caller gets null and the next call tries again; an exception after that
     * point is logged while MANAGER stays set, so init is not repeated.
     */
    private static synchronized AudioPlayerManager getManager() {
        if (MANAGER == null) {
            try {
                LOG.info("[TorneZo] Initializing AudioPlayerManager...");
                MANAGER = new DefaultAudioPlayerManager();

                // Request PCM_S16_LE @ 48 kHz stereo
                MANAGER.getConfiguration().setOutputFormat(
                    tornezo.shadow.sedmelluq.discord.lavaplayer.format.StandardAudioDataFormats.DISCORD_PCM_S16_LE
                );

                // Register SoundCloud first.
                try {
                    MANAGER.registerSourceManager(
                        tornezo.shadow.sedmelluq.discord.lavaplayer.source.soundcloud.SoundCloudAudioSourceManager.createDefault()
                    );
                    LOG.info("[TorneZo] SoundCloud source registered");
                } catch (Exception e) {
                    LOG.warn("[TorneZo] SoundCloud source failed: {}", e.getMessage());
                }

                // yt-dlp-backed YouTube source
                try {
                    // Caught as Throwable rather than Exception, so even an Error from this source
                    // or from ensureInstalled only logs a warning and the remaining registrations
                    // go ahead.
                    MANAGER.registerSourceManager(new YtDlpAudioSourceManager(
                        tornezo.shadow.sedmelluq.discord.lavaplayer.container.MediaContainerRegistry.DEFAULT_REGISTRY
                    ));
                    // Pre-warm the binary download
                    tornezo.client.audio.YtDlpBinary.ensureInstalled();
                    LOG.info("[TorneZo] StreamCore (yt-dlp) source registered");
                } catch (Throwable e) {
                    LOG.warn("[TorneZo] StreamCore source failed: {}", String.valueOf(e));
                }

                // Register YouTube sources
                YoutubeAudioLibs.registerInto(MANAGER);

                // Unlike the two sources above, this and the local-source registration are not
                // guarded one by one; an exception here skips the staged extras and lands in the
                // outer catch.
                MANAGER.registerSourceManager(
                    new HttpAudioSourceManager(tornezo.shadow.sedmelluq.discord.lavaplayer.container.MediaContainerRegistry.DEFAULT_REGISTRY)
                );
                AudioSourceManagers.registerLocalSource(MANAGER);

                // Register extras staged before init; failures are logged and skipped.
                for (AudioSourceManager sm : PENDING_EXTRA_SOURCES) {
                    try { MANAGER.registerSourceManager(sm);
                        LOG.info("[TorneZo] Extra source registered: {}", sm.getClass().getName());
                    } catch (Exception e) {
                        LOG.warn("[TorneZo] Extra source failed: {}", e.getMessage());
                    }
                }
                // Cleared while the lock is still held; later registerExtraSourceManager calls
                // find MANAGER set and register directly instead of staging.
                PENDING_EXTRA_SOURCES.clear();

                LOG.info("[TorneZo] AudioPlayerManager ready");
            } catch (Exception e) {
                LOG.error("[TorneZo] FATAL: Could not init AudioPlayerManager", e);
            }
        }
        return MANAGER;
    }

    /**
     * Block whose centre is the fallback sound position; it is also what the log lines print.
     */
    private final BlockPos pos;
    /**
     * Per-instance LavaPlayer player, replaced on every playResolved and destroyed in stop; the
     * decoder thread reads it on each poll and gets no frame once it is null.
     */
    private tornezo.shadow.sedmelluq.discord.lavaplayer.player.AudioPlayer lavaPlayer;
    private Thread decodeThread;
    /**
     * True from startDecoder until stop; tick, pause and resume do nothing while it is false, and
     * the decode loop exits as soon as it turns false.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Holds at most 50 mono chunks; when it is full the decoder blocks in put, so decoding never
     * runs further ahead of tick than that.
     */
    private final LinkedBlockingQueue<byte[]> pcmQueue = new LinkedBlockingQueue<>(50);

    /**
     * -1 means no OpenAL source exists; initAL assigns it and cleanup puts -1 back.
     */
    private int   alSource   = -1;
    private int[] alBuffers;
    /**
     * Set once initAL has built the source and buffers; only cleanup clears it, so after stop and
     * a new play tick reuses the existing source.
     */
    private boolean alReady  = false;
    /**
     * Game pause state seen on the previous tick, so tick acts only on the change, not on every
     * paused tick.
     */
    private boolean wasPaused = false;

    /**
     * Kept within 0 to 3 by setVolume; it feeds the gain directly and also widens the audible
     * radius.
     */
    private volatile float volume           = 1.0f;
    /**
     * Multiplier actually applied to gain; tick moves it toward targetSignalMultiplier instead of
     * jumping, so signal changes fade in and out.
     */
    private float signalMultiplier      = 1.0f;
    private float targetSignalMultiplier = 1.0f;  // lerped towards in tick
/**
 * Fraction of the remaining gap closed per tick; at 0.05 the gap halves in about 14 ticks, since
 * 0.95^14 is roughly 0.49.
 */
private static final float  SIGNAL_LERP_SPEED = 0.05f; // per tick

    /** Entity id to follow (-1 = static). When set to the local player, audio becomes non-spatial. */
    private int trackedEntityId = -1;
    /**
     * Records that the source was already switched to listener-relative at the origin, so
     * updateSpatial does that switch only once; cleanup resets it.
     */
    private boolean nonSpatial  = false;
    /** Override world position — when set, used instead of entity/static pos. */
    private volatile net.minecraft.world.phys.Vec3 overridePos = null;

    public AudioPlayer(BlockPos pos) { this.pos = pos; }

    /**
     * A negative id means no entity. Otherwise the id is looked up in the client level on every
     * updateSpatial, and if it is not found the gain is forced to 0 for that tick.
     */
    public void setTrackedEntity(int entityId) { this.trackedEntityId = entityId; }
    /**
     * A non-null position takes priority over both the tracked entity and the block, turns off the
     * local-player non-spatial case and skips the sub-level projection.
     */
    public void setOverridePos(net.minecraft.world.phys.Vec3 worldPos) { this.overridePos = worldPos; }

    /**
     * Starts at the beginning; any offset under SYNC_SEEK_MIN_MS would be ignored anyway.
     */
    public void play(String url) {
        play(url, 0L);
    }

    /**
     * Read by the decoder thread after a track ends; turning it on after the end still restarts
     * the track through the late-repeat branch.
     */
    private volatile boolean repeat = false;
    private String currentUrl = "";
    private boolean rickrollSent = false;

    // Seek offsets below 3s are treated as fresh starts, not reconnects.
    private static final long SYNC_SEEK_MIN_MS = 3_000;

    public void setRepeat(boolean r) { repeat = r; }
    public boolean isRepeat() { return repeat; }
    /**
     * Last track handed to playTrack; the decoder clones it to repeat, and it stays set after the
     * track has ended.
     */
    private volatile AudioTrack currentTrack;
    /**
     * Scales the maximum audible distance in updateSpatial; at volume 1 a value of 2 stretches the
     * radius from 38.4 to 76.8 blocks.
     */
    private float distanceMultiplier = 1.0f;

    // Fired when a track finishes and repeat is off.
    private Runnable onTrackEndCallback;

    public void setDistanceMultiplier(float m) { this.distanceMultiplier = m; }
    public void setOnTrackEndCallback(Runnable cb) { this.onTrackEndCallback = cb; }
    // Ensures onTrackEndCallback fires at most once per track.
    private volatile boolean trackEndReported = false;

    /** Nullable — null means 'no filter' and the code path stays zero-cost. */
    private volatile OldRadioFilter oldRadioFilter = null;
    /**
     * Each enable builds a new filter, so its state starts fresh; the decoder reads the field once
     * per frame, so a switch applies from the next frame on.
     */
    public void setOldRadioEffect(boolean on) {
        this.oldRadioFilter = on ? new OldRadioFilter() : null;
    }

    /**
     * Extra attempts after the first one; with 2, a URL is tried at most three times per play()
     * call, RETRY_DELAY_MS apart.
     */
    private static final int MAX_LOAD_RETRIES = 2;
    private static final long RETRY_DELAY_MS = 5000;

    // Runs load retries; a retry is dropped if stop() changed loadGen in the meantime.
    private static final java.util.concurrent.ScheduledExecutorService RETRY_EXEC =
        java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "TorneZo-Retry");
            t.setDaemon(true);
            return t;
        });
    /**
     * Bumped by stop(). Every asynchronous path (retries, file requests, load handlers) captures
     * it first and gives up if it has changed, so a result meant for an earlier play() cannot
     * start playback.
     */
    private volatile int loadGen = 0;
    /**
     * Reset to MAX_LOAD_RETRIES in play and counted down here, so retries after a file download
     * share the same budget.
     */
    private volatile int retriesLeft;

    /**
     * Either schedules another playResolved after RETRY_DELAY_MS or, once retries are used up,
     * shows the message for failKey. The generation is checked on the retry thread and again on
     * the game's main thread, where playResolved actually runs, because stop() may happen between
     * the two.
     */
    private void retryOrFail(final String url, final long seekMs, final String failKey) {
        if (retriesLeft > 0) {
            retriesLeft--;
            final int g = loadGen;
            YtDlpBinary.invalidate(url);
            LOG.warn("[TorneZo] Load failed — retrying in {}ms ({} left): {}",
                RETRY_DELAY_MS, retriesLeft, url);
            RETRY_EXEC.schedule(() -> {
                if (loadGen != g) return; // stop() was called
                net.minecraft.client.Minecraft.getInstance().execute(() -> {
                    if (loadGen == g) playResolved(url, seekMs);
                });
            }, RETRY_DELAY_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
            return;
        }
        showLoadFailure(failKey);
    }

    /**
     * Always stops earlier playback first, which bumps loadGen so pending loads and retries for
     * the old URL are dropped. URLs starting with AudioFileStorage.PREFIX are mapped to a local
     * path or fetched from the server; anything else goes straight to playResolved.
     */
    public void play(String url, long seekMs) {
        stop();
        retriesLeft = MAX_LOAD_RETRIES;
        currentUrl = url;
        LOG.info("[TorneZo] play({}) at {} seek={}ms", url, pos, seekMs);

        // Easter egg: tell the server once when the rickroll video is played.
        if (!rickrollSent && url != null && url.contains("dQw4w9WgXcQ")) {
            // Set before sending, so this packet goes out at most once during the life of this
            // instance.
            rickrollSent = true;
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                tornezo.network.RadioNetwork.C2SRickrolled.INSTANCE);
        }

        // tornezo_local: routes through the same playResolved pipe. Server-upload / cache
        // paths collapse cleanly into one playback call.
        if (url.startsWith(AudioFileStorage.PREFIX)) {
            // Name after the prefix, used both for the callback request and the server packet.
            String storedName = url.substring(AudioFileStorage.PREFIX.length());
            String resolved = AudioFileStorage.resolveLocalUrl(url);
            if (resolved != null) {
                playResolved(resolved, seekMs);
            } else {
                // File isn't cached locally — request it from the server; the callback
                // plays it once it is available.
                LOG.info("[TorneZo] Requesting file from server: {}", storedName);
                // Dropped if stop() or a new play() changed loadGen before the file arrived.
                final int g = loadGen;
                // Only a delivered path is guarded by the generation captured above; a path
                // arriving after stop() or another play() is ignored.
                AudioFileStorage.requestFile(storedName,
                    path -> { if (loadGen == g) playResolved(path, seekMs); },
                    () -> showLoadFailure("message.glaidens_radio_mod.audio_file_missing"));
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new tornezo.network.RadioNetwork.C2SAudioFileRequest(storedName));
            }
            return;
        }

        playResolved(url, seekMs);
    }

    /**
     * Runs for the first attempt and for each retry. It fails early with a chat message when the
     * native libraries are missing, returns silently if no manager could be built, then replaces
     * the player and starts an asynchronous load whose handlers compare the captured generation
     * before acting.
     */
    private void playResolved(String url, long seekMs) {
        // Block playback until the native audio libraries are installed.
        if (!NativeAudioLibs.isInstalled()) {
            showLoadFailure("message.glaidens_radio_mod.audio_libs_missing");
            return;
        }

        AudioPlayerManager mgr = getManager();
        if (mgr == null) return;

        // A retry reaches this point with the previous attempt's player still set, so that one is
        // destroyed before a new one is created.
        if (lavaPlayer != null) { lavaPlayer.destroy(); lavaPlayer = null; }
        lavaPlayer = mgr.createPlayer();
        // Load results are dropped once stop() or a new play() has changed loadGen.
        final int g = loadGen;

        // Track-end detection via lavaplayer's event system.
        lavaPlayer.addListener(new AudioEventAdapter() {
            @Override
            public void onTrackEnd(
                tornezo.shadow.sedmelluq.discord.lavaplayer.player.AudioPlayer player,
                AudioTrack track,
                AudioTrackEndReason endReason
            ) {
                // Any other end reason besides LOAD_FAILED is ignored, so only a natural finish
                // can lead to repeat or the end callback.
                if (endReason == AudioTrackEndReason.FINISHED) {
                    // LOAD_FAILED (mid-playback) does not advance the queue.
                    LOG.info("[TorneZo] Track ended (event): {}", track.getInfo().title);
                    // This only sets a flag. The decoder thread acts on it, so repeat and
                    // onTrackEndCallback run on TorneZo-Decode, not on a lavaplayer thread.
                    trackFinished = true;
                } else if (endReason == AudioTrackEndReason.LOAD_FAILED) {
                    LOG.warn("[TorneZo] Track load failed mid-playback, not advancing: {}",
                        track.getInfo().title);
                }
            }
        });

        // loadItem returns at once; the handler methods run later on a manager thread, after this
        // method has returned.
        mgr.loadItem(url, new AudioLoadResultHandler() {
            @Override public void trackLoaded(AudioTrack track) {
                // Bail if stop() ran during the async load — lavaPlayer is null then.
                tornezo.shadow.sedmelluq.discord.lavaplayer.player.AudioPlayer p = lavaPlayer;
                // If stop() has run since loading began, the field is null or belongs to a newer
                // play(), and the late result is discarded. The local copy keeps a concurrent stop()
                // from nulling it between the check and playTrack.
                if (p == null || loadGen != g) return;
                LOG.info("[TorneZo] Track loaded: {}", track.getInfo().title);
                if (tornezo.client.audio.YoutubeAudioLibs.isYoutubeUrl(url)) {
                    tornezo.client.audio.YoutubeAudioLibs.clearSignatureBroken();
                }
                // Only seek for reconnects; short offsets count as fresh starts.
                if (seekMs >= SYNC_SEEK_MIN_MS && track.getDuration() != Long.MAX_VALUE) {
                    // Clamped to the duration, so a seek past the end lands at the end, while live
                    // streams report Long.MAX_VALUE and are never seeked. Example: seekMs 125000
                    // on a 90000 ms track sets 90000, and seekMs 2500 starts at 0.
                    track.setPosition(Math.min(seekMs, track.getDuration()));
                }
                // Set before playTrack so the decoder started next has a track to clone when
                // repeat is on.
                currentTrack = track;
                trackEndReported = false;
                p.playTrack(track);
                // startDecoder sets running, which tick needs before it will feed or create the
                // OpenAL source.
                startDecoder();
            }
            // Only the first track of a playlist is played; an empty playlist does nothing, with
            // no retry and no message.
            @Override public void playlistLoaded(AudioPlaylist playlist) {
                tornezo.shadow.sedmelluq.discord.lavaplayer.player.AudioPlayer p = lavaPlayer;
                if (p == null || loadGen != g) return;
                // A successful YouTube load clears the signature-broken flag.
                if (tornezo.client.audio.YoutubeAudioLibs.isYoutubeUrl(url)) {
                    tornezo.client.audio.YoutubeAudioLibs.clearSignatureBroken();
                }
                if (!playlist.getTracks().isEmpty()) {
                    AudioTrack track = playlist.getTracks().get(0);
                    if (seekMs >= SYNC_SEEK_MIN_MS && track.getDuration() != Long.MAX_VALUE) {
                        track.setPosition(Math.min(seekMs, track.getDuration()));
                    }
                    currentTrack = track;
                    trackEndReported = false;
                    p.playTrack(track);
                    startDecoder();
                }
            }
            // The warning is logged even for a stale load, but retrying or reporting happens only
            // for the current generation.
            @Override public void noMatches() {
                LOG.warn("[TorneZo] No matches: {}", url);
                if (loadGen != g) return;
                retryOrFail(url, seekMs, "message.glaidens_radio_mod.track_not_found");
            }
            @Override public void loadFailed(FriendlyException e) {
                LOG.error("[TorneZo] Load failed: {}", e.getMessage());
                // Signature detection runs before the generation check, so a stale failure can
                // still set the YouTube flag.
                flagYoutubeIfSigBreak(url, e);
                if (loadGen != g) return;
                retryOrFail(url, seekMs, "message.glaidens_radio_mod.track_load_failed");
            }
        });
    }

    /** Failure-message dedup window in ms. */
    private static final long FAILURE_DEBOUNCE_MS = 15_000;

    /** Phrases indicating a YouTube signature/cipher break. */
    private static final String[] YT_SIG_BREAK_KEYWORDS = {
        "signature", "cipher", "decipher", "sig function", "player script",
        "nsig", "n parameter", "must find", "base.js"
    };

    /**
     * Joins the messages of e and up to five of its causes, lowercases them and sets the
     * signature-broken flag on the first keyword found; a cause reading "Cipher error" matches
     * "cipher". Non-YouTube URLs return at once.
     */
    private static void flagYoutubeIfSigBreak(String url, FriendlyException e) {
        if (!tornezo.client.audio.YoutubeAudioLibs.isYoutubeUrl(url)) return;
        // Scan messages along the cause chain (up to 6 levels).
        StringBuilder sb = new StringBuilder();
        Throwable t = e;
        for (int i = 0; t != null && i < 6; i++, t = t.getCause()) {
            if (t.getMessage() != null) sb.append(t.getMessage()).append(' ');
        }
        String msg = sb.toString().toLowerCase();
        for (String kw : YT_SIG_BREAK_KEYWORDS) {
            if (msg.contains(kw)) {
                tornezo.client.audio.YoutubeAudioLibs.markSignatureBroken();
                return;
            }
        }
    }

    /**
     * Shared by all instances, so across every player at most one failure message appears per 15
     * s, and a suppressed failure shows nothing later.
     */
    private static volatile long lastFailureMsg = 0L;
    /**
     * Rate-limited against the last shown message: failures at 0 s and 10 s show one message, a
     * third at 16 s shows again. The true argument puts the text in the action bar rather than
     * chat.
     */
    private static void showLoadFailure(String translationKey) {
        long now = System.currentTimeMillis();
        if (now - lastFailureMsg < FAILURE_DEBOUNCE_MS) return;
        lastFailureMsg = now;
        // May be called from a lavaplayer worker thread; show the message on the main thread.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.player != null) {
                mc.player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable(translationKey), true);
            }
        });
    }

    /**
     * Set on a LavaPlayer thread by the listener and consumed by the decoder thread.
     */
    private volatile boolean trackFinished = false;
    /**
     * True once the decoder has handled a track end without repeating; tick then builds the source
     * even with fewer than NUM_BUFFERS chunks, so a very short track still plays.
     */
    private volatile boolean noMoreFrames = false;

    /**
     * Starts a daemon thread that loops while running: a frame is downmixed, filtered and queued;
     * no frame after a finish leads to repeat or the end callback, then slow polling; otherwise it
     * sleeps 10 ms and polls again. An interrupt from stop() ends it.
     */
    private void startDecoder() {
        running.set(true);
        trackFinished = false;
        noMoreFrames = false;
        decodeThread = new Thread(() -> {
            try {
                // True after a track has ended without repeating; only a later repeat toggle or a
                // new frame clears it.
                boolean quietMode = false;
                while (running.get()) {
                    // Short poll timeout so the decoder keeps feeding the queue.
                    tornezo.shadow.sedmelluq.discord.lavaplayer.track.playback.AudioFrame frame = lavaPlayer != null
                        ? lavaPlayer.provide(20, TimeUnit.MILLISECONDS)
                        : null;

                    if (frame != null) {
                        byte[] mono = stereoToMono(frame.getData());
                        var f = oldRadioFilter;
                        if (f != null) f.processMono16(mono);
                        // Blocks while the queue holds 50 chunks; an interrupt from stop() leaves
                        // the loop through the InterruptedException branch.
                        pcmQueue.put(mono);
                        quietMode = false;
                        noMoreFrames = false;
                        continue;
                    }

                    if (trackFinished || quietMode) {
                        // Poll slower so we notice repeat-on / a late callback without burning the CPU.
                        if (trackFinished) {
                            trackFinished = false;
                            // Check repeat before firing the track-end callback.
                            if (currentTrack != null && repeat) {
                                // A finished AudioTrack instance cannot be played a second time,
                                // so a clone of it is played instead.
                                AudioTrack clone = currentTrack.makeClone();
				currentTrack = clone;
				trackEndReported = false;
				noMoreFrames = false;
				lavaPlayer.playTrack(clone);
				LOG.info("[TorneZo] Repeating track: {}", clone.getInfo().title);
				continue;
			    }
                            // trackEndReported limits the callback to one call per track; it is
                            // cleared only when a new track loads or a repeat starts.
                            if (currentTrack != null && !trackEndReported
                                    && onTrackEndCallback != null) {
                                trackEndReported = true;
                                try { onTrackEndCallback.run(); } catch (Exception ignored) { }
                            }
                            // From here the loop polls every 50 ms, and noMoreFrames lets tick
                            // start or keep OpenAL going with a short backlog.
                            quietMode = true;
                            noMoreFrames = true;
                        }
                        // Re-check repeat in case it was turned on after the track ended.
                        if (quietMode && repeat && currentTrack != null) {
                            // Late repeat: repeat turned on while idle replays the finished track
                            // from the start.
                            AudioTrack clone = currentTrack.makeClone();
			    currentTrack = clone;
			    trackEndReported = false;
			    noMoreFrames = false;
			    lavaPlayer.playTrack(clone);
			    quietMode = false;
			    LOG.info("[TorneZo] Repeating track (late): {}",
                                    clone.getInfo().title);
			    continue;
			}
                        Thread.sleep(50);
                        continue;
                    }

                    // Null frame, no end signal yet — keep polling.
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the thread then ends.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                LOG.error("[TorneZo] Decode error", e);
            }
        }, "TorneZo-Decode");
        decodeThread.setDaemon(true);
        decodeThread.start();
    }

    /**
     * Handles game pause changes first, then, unless the game or the user has paused, builds the
     * source once enough audio is buffered, refills played buffers from pcmQueue, restarts a
     * stopped source, eases the signal multiplier and updates position and gain.
     */
    public void tick() {
        if (!running.get()) return;

        Minecraft mc = Minecraft.getInstance();
        boolean isPaused = mc.isPaused();

        // On the pause edge both LavaPlayer and the source pause and this tick ends; later paused
        // ticks stop at the check below.
        if (isPaused && !wasPaused) {
            if (lavaPlayer != null) lavaPlayer.setPaused(true);
            if (alSource != -1)    AL10.alSourcePause(alSource);
            wasPaused = true;
            return;
        }
        if (!isPaused && wasPaused) {
            // On unpause, playback resumes only if the user has not paused it separately.
            if (lavaPlayer != null && !userPaused) lavaPlayer.setPaused(false);
            if (alSource != -1 && !userPaused)    AL10.alSourcePlay(alSource);
            wasPaused = false;
        }

        // Don't feed or restart AL playback while paused.
        if (isPaused || userPaused) return;

        if (!alReady) {
            // Example: with 3 chunks waiting and the track still going, tick returns; once 8 are
            // waiting, or the track has ended with at least one left, initAL builds the source.
            if (pcmQueue.size() < NUM_BUFFERS && !noMoreFrames) return;
            if (pcmQueue.isEmpty()) return;
            initAL();
            alReady = true;
        }

        // Recycle processed buffers — without this playback freezes after NUM_BUFFERS worth of audio.
        int processed = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_PROCESSED);
        // Each played buffer is unqueued and refilled with the next chunk; if pcmQueue is empty
        // that buffer stays unqueued, so fewer buffers remain in flight until the refill below.
        while (processed-- > 0) {
            int buf = AL10.alSourceUnqueueBuffers(alSource);
            byte[] mono = pcmQueue.poll();
            if (mono != null) {
                uploadBuffer(buf, mono);
                AL10.alSourceQueueBuffers(alSource, buf);
            }
        }

        // Safety net: if OpenAL drained the queue completely, re-feed all buffers from the backlog.
        int queued = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_QUEUED);
        if (queued == 0 && !pcmQueue.isEmpty()) {
            // Runs only when no buffer is queued, so every buffer is free to fill; with fewer
            // chunks than buffers the rest stay out of the queue.
            for (int buf : alBuffers) {
                byte[] mono = pcmQueue.poll();
                if (mono != null) {
                    uploadBuffer(buf, mono);
                    AL10.alSourceQueueBuffers(alSource, buf);
                }
            }
        }

        // OpenAL stops a source by itself when it plays through every queued buffer, as after an
        // underrun, so it is restarted here.
        int state = AL10.alGetSourcei(alSource, AL10.AL_SOURCE_STATE);
        if (state != AL10.AL_PLAYING) {
            // Restart a stopped source only if there's something to play.
            int q = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_QUEUED);
            if (q > 0 || !pcmQueue.isEmpty()) AL10.alSourcePlay(alSource);
        }

        // Moves 5% of the gap per tick and snaps once within 0.001; from 1 to 0 the value goes
        // 0.95, 0.9025 and so on.
        if (Math.abs(signalMultiplier - targetSignalMultiplier) > 0.001f) {
            signalMultiplier += (targetSignalMultiplier - signalMultiplier) * SIGNAL_LERP_SPEED;
            if (Math.abs(signalMultiplier - targetSignalMultiplier) < 0.001f)
                signalMultiplier = targetSignalMultiplier;
        }

        // Runs every tick even for a fixed block position, because the gain depends on where the
        // listener is.
        updateSpatial();
    }

    /**
     * Chooses the position in order: override point, tracked entity at eye height, then block
     * centre; a tracked local player instead makes the sound listener-relative. Gain is distance
     * fade times volume times signal multiplier times the mod-wide volume.
     */
    private void updateSpatial() {
        if (alSource == -1) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Collapse to centre-of-head when the tracked entity is the local player.
        if (overridePos == null && trackedEntityId >= 0 && trackedEntityId == mc.player.getId()) {
            if (!nonSpatial) {
                AL10.alSourcei(alSource, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
                AL10.alSource3f(alSource, AL10.AL_POSITION, 0, 0, 0);
                SoundPhysicsCompat.removeSource(alSource);
                nonSpatial = true;
            }
            // No distance fade applies in the non-spatial case.
            AL10.alSourcef(alSource, AL10.AL_GAIN, volume * signalMultiplier * tornezo.client.audio.ModAudioVolume.get());
            return;
        }

        float sx, sy, sz;

        net.minecraft.world.phys.Vec3 ov = overridePos;
        if (ov != null) {
            sx = (float) ov.x; sy = (float) ov.y; sz = (float) ov.z;
        } else if (trackedEntityId >= 0 && mc.level != null) {
            net.minecraft.world.entity.Entity e = mc.level.getEntity(trackedEntityId);
            // Missing entity: silent for this tick but the source is kept, so sound returns once
            // the entity is found again.
            if (e == null) { AL10.alSourcef(alSource, AL10.AL_GAIN, 0f); return; }
            sx = (float)(e.getX());
            sy = (float)(e.getEyeY());
            sz = (float)(e.getZ());
        } else {
            sx = pos.getX() + 0.5f;
            sy = pos.getY() + 0.5f;
            sz = pos.getZ() + 0.5f;
        }

        if (mc.level != null && ov == null) {
            net.minecraft.world.phys.Vec3 source = new net.minecraft.world.phys.Vec3(sx, sy, sz);
            // The coordinates are replaced only when the compat call returns a different instance.
            net.minecraft.world.phys.Vec3 projected = AudioCompat.projectOutOfSubLevel(mc.level, source);
            if (projected != source) { sx = (float) projected.x; sy = (float) projected.y; sz = (float) projected.z; }
        }

        AL10.alSource3f(alSource, AL10.AL_POSITION, sx, sy, sz);

        SoundPhysicsCompat.processSource(alSource, sx, sy, sz);

        net.minecraft.world.phys.Vec3 ear = mc.player.getEyePosition(1f);
        double ex = ear.x, ey = ear.y, ez = ear.z;

        double dx = sx - ex, dy = sy - ey, dz = sz - ez;
        double dist = Math.sqrt(dx*dx + dy*dy + dz*dz);

        // Volume 0 gives 0.7, volume 1 gives 0.8, and volume 3 gives 1.0.
        float volFactor = 0.7f + 0.3f * Math.min(volume, 3.0f) / 3.0f;
        float maxDist = BASE_MAX_DISTANCE * volFactor * distanceMultiplier;

        float distGain;
        // Example with maxDist 38.4: at 21.2 blocks t = (21.2 - 4) / 34.4 = 0.5, and gain =
        // (cos(π/2) + 1) / 2 = 0.5. If maxDist is 4 or less, the first two branches cover every
        // distance, so no division by zero occurs.
        if (dist <= REF_DISTANCE) {
            distGain = 1.0f;
        } else if (dist >= maxDist) {
            distGain = 0.0f;
        } else {
            float t = (float)((dist - REF_DISTANCE) / (maxDist - REF_DISTANCE));
            distGain = (float)((Math.cos(t * Math.PI) + 1.0) * 0.5);
        }

        AL10.alSourcef(alSource, AL10.AL_GAIN, distGain * volume * signalMultiplier * tornezo.client.audio.ModAudioVolume.get());
    }

    /**
     * Creates the source and NUM_BUFFERS buffers, fills as many as pcmQueue has chunks, and starts
     * playback; tick calls it only with at least one chunk waiting.
     */
    private void initAL() {
        alSource = AL10.alGenSources();
        // World coordinates; updateSpatial switches the source to relative for the local-player
        // case.
        AL10.alSourcei(alSource, AL10.AL_SOURCE_RELATIVE, AL10.AL_FALSE);

        // Static positions are set once here; tracked entities are positioned in updateSpatial.
        if (trackedEntityId < 0) {
            AL10.alSource3f(alSource, AL10.AL_POSITION, pos.getX() + 0.5f, pos.getY() + 0.5f, pos.getZ() + 0.5f);
        }

        // Rolloff 0 turns off OpenAL's own distance attenuation, leaving the cosine fade in
        // updateSpatial as the only falloff.
        AL10.alSourcef(alSource, AL10.AL_ROLLOFF_FACTOR, 0f);

        alBuffers = new int[NUM_BUFFERS];
        AL10.alGenBuffers(alBuffers);

        // Pre-fill and queue ALL buffers before playing — OpenAL won't start with an empty queue.
        for (int buf : alBuffers) {
            byte[] mono = pcmQueue.poll();
            if (mono != null) {
                uploadBuffer(buf, mono);
                AL10.alSourceQueueBuffers(alSource, buf);
            }
        }

        AL10.alSourcePlay(alSource);
        LOG.info("[TorneZo] OpenAL source created at {}", pos);
    }

    /**
     * Frees the source and its buffers and clears alReady, so the next tick with audio rebuilds
     * them; decoding is left running, since stop() handles that side.
     */
    public void cleanup() {
        if (alSource != -1) {
            SoundPhysicsCompat.removeSource(alSource);
            // Stopping first marks every queued buffer as processed so it can be unqueued, and
            // buffers still attached to a source cannot be deleted.
            AL10.alSourceStop(alSource);
            int q = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_QUEUED);
            for (int i = 0; i < q; i++) AL10.alSourceUnqueueBuffers(alSource);
            AL10.alDeleteSources(alSource);
            alSource = -1;
        }
        if (alBuffers != null) { AL10.alDeleteBuffers(alBuffers); alBuffers = null; }
        alReady = false;
        // The next source starts world-positioned, so updateSpatial must make it relative again.
        nonSpatial = false;
    }

    /**
     * Bumps loadGen so pending asynchronous work is dropped, ends the decoder, destroys the player
     * and discards buffered audio. The OpenAL source stays alive with alReady still true.
     */
    public void stop() {
        loadGen++;
        running.set(false);
        if (decodeThread != null) {
            // The interrupt wakes a decoder blocked in put or sleep; the reference is dropped
            // without waiting for the thread to exit.
            decodeThread.interrupt();
            decodeThread = null;
        }
        if (lavaPlayer != null) { lavaPlayer.destroy(); lavaPlayer = null; }
        pcmQueue.clear();
    }

    /**
     * User pause, kept apart from game pause; tick neither feeds nor restarts the source while it
     * is set.
     */
    private boolean userPaused = false;

    /**
     * Ignored when nothing is running; a user pause survives game pause and unpause until resume.
     */
    public void pause() {
        if (!running.get()) return;
        userPaused = true;
        if (lavaPlayer != null) lavaPlayer.setPaused(true);
        if (alSource != -1) AL10.alSourcePause(alSource);
    }

    public void resume() {
        if (!running.get()) return;
        userPaused = false;
        if (lavaPlayer != null) lavaPlayer.setPaused(false);
        if (alSource != -1) AL10.alSourcePlay(alSource);
    }

    public boolean isPaused() { return userPaused; }

    /**
     * Example: 5 becomes 3 and -1 becomes 0.
     */
    public void setVolume(float v) { this.volume = Math.max(0f, Math.min(3.0f, v)); }
    public float getVolume() { return volume; }

    /**
     * Clamped to 0 to 1, and only the target is set; tick eases the applied value toward it.
     */
    public void setSignalMultiplier(float m) { this.targetSignalMultiplier = Math.max(0f, Math.min(1f, m)); }

    /** In milliseconds. */
    public long getTrackPosition() {
        // 0 when no player or no track is playing.
        if (lavaPlayer != null && lavaPlayer.getPlayingTrack() != null)
            return lavaPlayer.getPlayingTrack().getPosition();
        return 0;
    }

    /** In milliseconds. Returns Long.MAX_VALUE for live streams. */
    public long getTrackDuration() {
        // 0 here means nothing is playing, not a zero-length track.
        if (lavaPlayer != null && lavaPlayer.getPlayingTrack() != null)
            return lavaPlayer.getPlayingTrack().getDuration();
        return 0;
    }

    /**
     * Sets the LavaPlayer position and discards both decoded chunks and queued OpenAL buffers; the
     * source is left stopped until tick refills and restarts it with new chunks. Does nothing when
     * no track is playing.
     */
    public void seek(long ms) {
        if (lavaPlayer != null && lavaPlayer.getPlayingTrack() != null) {
            lavaPlayer.getPlayingTrack().setPosition(ms);
            pcmQueue.clear();
            // Flush queued buffers so the new position plays immediately instead of the source draining stale audio.
            if (alSource != -1) {
                AL10.alSourceStop(alSource);
                int q = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_QUEUED);
                for (int i = 0; i < q; i++) AL10.alSourceUnqueueBuffers(alSource);
            }
        }
    }

    public boolean isPlaying() { return running.get(); }

    // ── Loudness metering ──────────────────────────────────────────────
    // Volatile float refreshed on every uploaded buffer, for a VU meter.
    private volatile float loudness01 = 0f;
    /**
     * Reflects the chunk most recently uploaded to OpenAL, written by tick's thread and read from
     * anywhere.
     */
    public float getLoudness01() { return loudness01; }

    /**
     * Nonlinear normalisation: RMS / RMS_FULL_SCALE clamped to [0, 1], raised to LOUDNESS_CURVE.
     */
    private static final float RMS_FULL_SCALE   = 9000f;
    /**
     * An exponent just above 1 pulls middle values down slightly: norm 0.5 becomes about 0.47.
     */
    private static final double LOUDNESS_CURVE  = 1.1;

    /**
     * Reads little-endian 16-bit samples, sums their squares in a long, takes the RMS over whole
     * samples, divides by 9000, clamps to 0 to 1 and applies the curve. Example: a steady sample
     * of 4500 gives RMS 4500, norm 0.5 and about 0.47. Arrays under two bytes give 0.
     */
    private static float computeLoudness01(byte[] mono) {
        if (mono == null || mono.length < 2) return 0f;
        long sum = 0;
        int n = mono.length / 2;
        for (int i = 0; i + 1 < mono.length; i += 2) {
            // The low byte is masked while the high byte keeps its sign through the shift, so the
            // pair becomes a signed sample.
            int s = (short) ((mono[i] & 0xFF) | (mono[i + 1] << 8));
            sum += (long) s * s;
        }
        double rms = Math.sqrt((double) sum / n);
        double norm = Math.max(0, Math.min(1, rms / RMS_FULL_SCALE));
        return (float) Math.pow(norm, LOUDNESS_CURVE);
    }

    /**
     * Averages left and right of each 4-byte little-endian stereo frame into one 16-bit sample,
     * halving the length; the sum is done in int before the division, so it cannot overflow.
     * Example: left 1000 and right -2000 give -500.
     */
    private byte[] stereoToMono(byte[] stereo) {
        byte[] mono = new byte[stereo.length / 2];
        int i = 0, j = 0;
        while (i + 3 < stereo.length) {
            short left  = (short)((stereo[i]   & 0xFF) | (stereo[i+1] << 8));
            short right = (short)((stereo[i+2] & 0xFF) | (stereo[i+3] << 8));
            short mixed = (short)((left + right) / 2);
            mono[j]   = (byte)(mixed & 0xFF);
            // The high byte comes from an arithmetic shift of the signed sample, keeping
            // little-endian order.
            mono[j+1] = (byte)(mixed >> 8);
            i += 4; j += 2;
        }
        return mono;
    }

    /**
     * Copies the chunk into a direct buffer, as LWJGL takes off-heap memory, and uploads it as
     * mono 16-bit at SAMPLE_RATE; OpenAL copies the data, so the ByteBuffer is not needed
     * afterwards.
     */
    private void uploadBuffer(int buffer, byte[] mono) {
        ByteBuffer data = ByteBuffer.allocateDirect(mono.length).order(ByteOrder.nativeOrder());
        data.put(mono).flip();
        AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, data, SAMPLE_RATE);
        loudness01 = computeLoudness01(mono);
    }
}
