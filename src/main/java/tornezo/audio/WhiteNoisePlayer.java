package tornezo.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;

import tornezo.compat.AudioCompat;

/**
 * Looping white noise (radio static) on its own OpenAL source, placed and faded like
 * {@link AudioPlayer}. The noise is generated here, so nothing is decoded or downloaded.
 */
public class WhiteNoisePlayer {

    private static final int SAMPLE_RATE    = 48000;
    private static final int NUM_BUFFERS    = 4;
    /** 100 ms per buffer, so four buffers outlast several 50 ms client ticks. */
    private static final int BUFFER_SAMPLES = SAMPLE_RATE / 10;
    /** Peak level of the noise relative to full scale; static sits under the music. */
    private static final float AMPLITUDE    = 0.3f;

    private static final float BASE_MAX_DISTANCE = 48f;
    private static final float REF_DISTANCE      = 4f;

    private final BlockPos pos;
    private int   alSource  = -1;
    private int[] alBuffers;
    private boolean wasPaused = false;

    private volatile float volume   = 1.0f;
    /** 0 = pure music (noise silent), 1 = pure noise. */
    private volatile float mixRatio = 0f;

    private int trackedEntityId = -1;
    private boolean nonSpatial  = false;
    private volatile Vec3 overridePos = null;

    /** Reused for every upload; LWJGL needs a direct buffer. */
    private final ByteBuffer data =
        ByteBuffer.allocateDirect(BUFFER_SAMPLES * 2).order(ByteOrder.nativeOrder());
    private int noiseSeed = (int) System.nanoTime();

    public WhiteNoisePlayer(BlockPos pos) { this.pos = pos; }

    public void setTrackedEntity(int entityId) { this.trackedEntityId = entityId; }
    public void setOverridePos(Vec3 worldPos) { this.overridePos = worldPos; }

    /** Clamped to 0–3 like {@link AudioPlayer#setVolume}; updateSpatial relies on it. */
    public void setVolume(float v) { this.volume = Math.max(0f, Math.min(3.0f, v)); }
    public void setMixRatio(float r) { this.mixRatio = Math.max(0f, Math.min(1f, r)); }

    /** True while an AL source is allocated and streaming. */
    public boolean isReady() { return alSource != -1; }

    public void start() {
        if (alSource != -1) return;
        // A refused allocation leaves the player not ready; the next startNoise retries.
        int src = AlSourceGuard.genSource();
        if (src == -1) return;
        int[] bufs = AlSourceGuard.genBuffers(NUM_BUFFERS);
        if (bufs == null) { AlSourceGuard.deleteSource(src); return; }
        alSource = src;
        alBuffers = bufs;
        nonSpatial = false;

        AL10.alSourcei(alSource, AL10.AL_SOURCE_RELATIVE, AL10.AL_FALSE);
        if (trackedEntityId < 0) {
            AL10.alSource3f(alSource, AL10.AL_POSITION, pos.getX() + 0.5f, pos.getY() + 0.5f, pos.getZ() + 0.5f);
        }
        // Distance falloff is computed in updateSpatial, as in AudioPlayer.
        AL10.alSourcef(alSource, AL10.AL_ROLLOFF_FACTOR, 0f);
        AL10.alSourcef(alSource, AL10.AL_GAIN, 0f);

        for (int buf : alBuffers) {
            fillBuffer(buf);
            AL10.alSourceQueueBuffers(alSource, buf);
        }
        updateSpatial();
        AL10.alSourcePlay(alSource);
    }

    public void tick() {
        if (alSource == -1) return;

        boolean isPaused = Minecraft.getInstance().isPaused();
        if (isPaused && !wasPaused) {
            AL10.alSourcePause(alSource);
            wasPaused = true;
            return;
        }
        if (!isPaused && wasPaused) {
            AL10.alSourcePlay(alSource);
            wasPaused = false;
        }
        if (isPaused) return;

        // Every played buffer is refilled with fresh noise and queued again, so the loop never
        // repeats itself.
        int processed = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_PROCESSED);
        while (processed-- > 0) {
            int buf = AL10.alSourceUnqueueBuffers(alSource);
            fillBuffer(buf);
            AL10.alSourceQueueBuffers(alSource, buf);
        }

        // Restart after an underrun (e.g. a long frame).
        if (AL10.alGetSourcei(alSource, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
            AL10.alSourcePlay(alSource);
        }

        updateSpatial();
    }

    /** Frees the AL source and buffers; a later start() allocates new ones. */
    public void stop() {
        if (alSource != -1) {
            SoundPhysicsCompat.removeSource(alSource);
            AL10.alSourceStop(alSource);
            int q = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_QUEUED);
            // Buffers still attached to a source cannot be deleted.
            for (int i = 0; i < q; i++) AL10.alSourceUnqueueBuffers(alSource);
            AlSourceGuard.deleteSource(alSource);
            alSource = -1;
        }
        if (alBuffers != null) { AL10.alDeleteBuffers(alBuffers); alBuffers = null; }
        wasPaused = false;
    }

    /** Same placement and falloff as AudioPlayer.updateSpatial, with mixRatio in place of the signal multiplier. */
    private void updateSpatial() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        float gain = volume * mixRatio * tornezo.client.audio.ModAudioVolume.get();

        // Centre-of-head when the tracked entity is the local player.
        if (overridePos == null && trackedEntityId >= 0 && trackedEntityId == mc.player.getId()) {
            if (!nonSpatial) {
                AL10.alSourcei(alSource, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
                AL10.alSource3f(alSource, AL10.AL_POSITION, 0, 0, 0);
                SoundPhysicsCompat.removeSource(alSource);
                nonSpatial = true;
            }
            AL10.alSourcef(alSource, AL10.AL_GAIN, gain);
            return;
        }

        float sx, sy, sz;
        Vec3 ov = overridePos;
        if (ov != null) {
            sx = (float) ov.x; sy = (float) ov.y; sz = (float) ov.z;
        } else if (trackedEntityId >= 0 && mc.level != null) {
            net.minecraft.world.entity.Entity e = mc.level.getEntity(trackedEntityId);
            // Entity not loaded: muted at its last position.
            if (e == null) { AL10.alSourcef(alSource, AL10.AL_GAIN, 0f); return; }
            sx = (float) e.getX();
            sy = (float) e.getEyeY();
            sz = (float) e.getZ();
        } else {
            sx = pos.getX() + 0.5f;
            sy = pos.getY() + 0.5f;
            sz = pos.getZ() + 0.5f;
        }

        if (mc.level != null && ov == null) {
            Vec3 source = new Vec3(sx, sy, sz);
            Vec3 projected = AudioCompat.projectOutOfSubLevel(mc.level, source);
            if (projected != source) { sx = (float) projected.x; sy = (float) projected.y; sz = (float) projected.z; }
        }

        AL10.alSource3f(alSource, AL10.AL_POSITION, sx, sy, sz);
        SoundPhysicsCompat.processSource(alSource, sx, sy, sz);

        Vec3 ear = mc.player.getEyePosition(1f);
        double dx = sx - ear.x, dy = sy - ear.y, dz = sz - ear.z;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

        float volFactor = 0.7f + 0.3f * Math.min(volume, 3.0f) / 3.0f;
        float maxDist = BASE_MAX_DISTANCE * volFactor;

        float distGain;
        if (dist <= REF_DISTANCE) {
            distGain = 1.0f;
        } else if (dist >= maxDist) {
            distGain = 0.0f;
        } else {
            float t = (float) ((dist - REF_DISTANCE) / (maxDist - REF_DISTANCE));
            distGain = (float) ((Math.cos(t * Math.PI) + 1.0) * 0.5);
        }

        AL10.alSourcef(alSource, AL10.AL_GAIN, distGain * gain);
    }

    private void fillBuffer(int buffer) {
        data.clear();
        for (int i = 0; i < BUFFER_SAMPLES; i++) {
            // Same cheap LCG as BroadcastFilter; 15 bits mapped to -1..1.
            noiseSeed = noiseSeed * 1103515245 + 12345;
            float n = ((noiseSeed >> 16) & 0x7FFF) / 16383.5f - 1f;
            data.putShort((short) (n * AMPLITUDE * 32767f));
        }
        data.flip();
        AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, data, SAMPLE_RATE);
    }
}
