package tornezo.voice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Tracks every microphone in the loaded world and resolves which mics pick
 * up a given speaking position.
 *
 * <h3>Power</h3>
 * A mic outputs a comparator signal of 1 when silent, rising with the
 * loudness of the last voice frame it heard and decaying back to 1 over
 * {@link #DECAY_MS}.
 */
public final class MicrophoneManager {

    /** Default capture radius around the mic in blocks. */
    public static final int CAPTURE_RADIUS = 3;
    /** Allowed range for {@link Entry#radius}. */
    public static final int MIN_RADIUS = 1;
    /**
     * register clamps any requested radius into this range.
     */
    public static final int MAX_RADIUS = 7;

    /** Time over which a voice level decays back to silence. */
    private static final long DECAY_MS = 400L;
    /** 16-bit voice RMS that maps to full loudness. */
    private static final float RMS_FULL_SCALE = 14000f;
    /** Power curve applied to the 0..1 voice-RMS ratio. */
    private static final double LOUDNESS_CURVE = 1.6;

    public static final class Entry {
        public final String dim;
        public final BlockPos micPos;
        public final BlockPos txPos;
        /** Level reference for comparator updates. May be null. */
        public Level level;
        /** Capture radius in blocks. Default {@link #CAPTURE_RADIUS}. */
        public int radius = CAPTURE_RADIUS;
        /** 0..1, with linear decay applied at read time. */
        public volatile float voiceLevel = 0f;
        /**
         * 0 means no voice heard yet. Against the wall clock the age is then far above DECAY_MS,
         * so the level reads as 0.
         */
        public volatile long lastVoiceMs = 0L;
        /** Last emitted output (1..15). Used for change detection so we only
         *  trigger comparator updates when the value actually moves. */
        public volatile int lastEmittedComparator = -1;

        public Entry(String dim, BlockPos micPos, BlockPos txPos) {
            this.dim = dim;
            this.micPos = micPos.immutable();
            this.txPos = txPos.immutable();
        }
    }

    /**
     * Convert 16-bit voice samples to a 0..1 loudness level: RMS divided by
     * {@link #RMS_FULL_SCALE}, clamped, then raised to {@link #LOUDNESS_CURVE}.
     * Returns 0 for null / empty input.
     */
    public static float loudness01(short[] pcm) {
        if (pcm == null || pcm.length == 0) return 0f;
        double sum = 0;
        for (short s : pcm) {
            // Accumulated as double. A steady amplitude of 7000 gives rms 7000, norm 0.5, and a
            // result of 0.5^1.6 ≈ 0.33.
            sum += (double) s * s;
        }
        double rms = Math.sqrt(sum / pcm.length);
        double norm = Math.max(0, Math.min(1, rms / RMS_FULL_SCALE));
        return (float) Math.pow(norm, LOUDNESS_CURVE);
    }

    /**
     * Records a voice frame for {@code e}: stores the new level (or the decayed
     * previous peak, if higher) and the timestamp.
     */
    public static void reportVoice(Entry e, float level01) {
        long now = System.currentTimeMillis();
        // Carry the previous peak, decayed as outputFor reads it, so back-to-back
        // quieter frames don't drop the level at once.
        long dt = now - e.lastVoiceMs;
        float decayed = dt < DECAY_MS ? e.voiceLevel * (1f - (float) dt / DECAY_MS) : 0f;
        e.voiceLevel = Math.max(decayed, level01);
        e.lastVoiceMs = now;
    }

    /**
     * Comparator output now: linear map of the decayed 0..1 loudness to the
     * redstone signal range 1..15. Silence floors at 1.
     */
    private static int outputFor(Entry e) {
        long dt = System.currentTimeMillis() - e.lastVoiceMs;
        // Linear decay at read time. A level of 1.0 heard 100 ms ago decays to 0.75, giving bonus
        // round(10.5) = 11 and output 12.
        float decayed = dt < DECAY_MS ? (e.voiceLevel * (1f - (float) dt / DECAY_MS)) : 0f;
        int bonus = Math.round(Math.max(0f, Math.min(1f, decayed)) * 14f);
        // The bonus is at most 14, so the output stays in 1..15.
        return Math.min(15, 1 + bonus);
    }

    /**
     * Read the comparator output (1..15) of the mic at {@code pos} in {@code
     * dim}, computing the decay at read time. No entry returns 1.
     */
    public static int comparatorOutput(String dim, BlockPos pos) {
        Entry e = entries.get(key(dim, pos));
        return e == null ? 1 : outputFor(e);
    }

    /**
     * Sweeps every registered mic in a loaded server level and triggers a
     * comparator neighbour-update if its output has changed since the last
     * sweep.
     */
    public static void tickComparators(MinecraftServer server) {
        for (Entry e : entries.values()) {
            // Entries without a ServerLevel, including those registered without a level, are never
            // swept.
            ServerLevel sl = e.level instanceof ServerLevel s ? s : null;
            if (sl == null) continue;
            if (!sl.isLoaded(e.micPos)) continue;
            int out = outputFor(e);
            // Neighbour updates fire only when the output actually changes, not on every sweep.
            if (out == e.lastEmittedComparator) continue;
            e.lastEmittedComparator = out;
            sl.updateNeighbourForOutputSignal(e.micPos, sl.getBlockState(e.micPos).getBlock());
        }
    }

    private static final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private MicrophoneManager() {}

    private static String key(String dim, BlockPos pos) { return dim + "@" + pos.asLong(); }

    /** Register a mic with default radius {@link #CAPTURE_RADIUS}. */
    public static void register(String dim, BlockPos micPos, BlockPos txPos) {
        // Registers without a level, so tickComparators will skip this mic.
        register(dim, micPos, txPos, null, CAPTURE_RADIUS);
    }

    /** Register a mic and capture its level reference (with default radius). */
    public static void register(String dim, BlockPos micPos, BlockPos txPos, Level level) {
        register(dim, micPos, txPos, level, CAPTURE_RADIUS);
    }

    /**
     * Register a mic with a custom capture radius, clamped to
     * {@link #MIN_RADIUS}..{@link #MAX_RADIUS}. Replaces any previous entry.
     */
    public static void register(String dim, BlockPos micPos, BlockPos txPos, Level level, int radius) {
        // A fresh Entry replaces any old one, resetting the voice level and lastEmittedComparator.
        Entry e = new Entry(dim, micPos, txPos);
        e.level = level;
        e.radius = Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, radius));
        entries.put(key(dim, micPos), e);
    }

    /** Remove a mic from the manager. */
    public static void unregister(String dim, BlockPos micPos) {
        entries.remove(key(dim, micPos));
    }

    /** Returns all mics whose capture radius currently contains
     *  {@code (x, y, z)}. A mic with a placement from
     *  {@link SubLevelVoiceBridge} is measured from that placement regardless
     *  of dimension; otherwise it must be in {@code dim} and is measured from
     *  its block centre. */
    public static List<Entry> findCapturing(String dim, double x, double y, double z) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries.values()) {
            double mx, my, mz;
            // The placement is looked up by micPos alone, without the dimension.
            SubLevelVoiceBridge.Placement pl = SubLevelVoiceBridge.get(e.micPos);
            if (pl != null) {
                mx = pl.x(); my = pl.y(); mz = pl.z();
            } else if (e.dim.equals(dim)) {
                mx = e.micPos.getX() + 0.5;
                my = e.micPos.getY() + 0.5;
                mz = e.micPos.getZ() + 0.5;
            } else continue;
            double dx = mx - x, dy = my - y, dz = mz - z;
            // Compares squared distances, so no square root is needed. The boundary is inclusive:
            // a point exactly radius blocks away is captured.
            double rsq = (double) e.radius * e.radius;
            if (dx * dx + dy * dy + dz * dz <= rsq) {
                out.add(e);
            }
        }
        return out;
    }

    /** True if there's at least one mic whose {@code txPos} points at the
     *  given transmitter. */
    public static boolean isAnyActiveAtTransmitter(String dim, BlockPos txPos) {
        for (Entry e : entries.values()) {
            if (e.dim.equals(dim) && e.txPos.equals(txPos)) return true;
        }
        return false;
    }

    /** Returns all current entries. Live view. */
    public static Collection<Entry> all() { return entries.values(); }

    /** Clears all entries. */
    public static void reset() { entries.clear(); }
}
