package tornezo.voice;

/**
 * DSP for old-style broadcast voices. Stateful across calls so the filter
 * continues smoothly from one buffer to the next without resetting.
 *
 * <p>Chain (in order):
 * <ol>
 *   <li>One-pole high-pass - removes boom + rumble.</li>
 *   <li>Two cascaded one-pole low-pass stages - rolls off at 12 dB/oct
 *       instead of a single 6 dB/oct, giving a steeper high-cut.</li>
 *   <li>Gain.</li>
 *   <li>Slow sine tremolo (~4.5 Hz at 48 kHz) - subtle AM wobble.</li>
 *   <li>Cheap LCG white noise floor - hiss.</li>
 *   <li>Soft-knee saturator above ±0.85.</li>
 *   <li>Hard ceiling at ±0.98 - safety net.</li>
 *   <li>Bit-crush to 10-bit.</li>
 * </ol>
 *
 * <p>One instance per voice chain - it tracks filter state across calls.
 * Tremolo phase is continuous across calls via {@link #sampleIdx}.
 */
public final class BroadcastFilter {
    // High-pass state
    private float hpPrevIn  = 0f;
    private float hpPrevOut = 0f;
    private static final float HP_ALPHA = 0.893f;

    // Low-pass cascade state
    private float lpPrev  = 0f;
    private static final float LP_ALPHA = 0.19f;
    private float lpPrev2 = 0f;

    // Tremolo / noise state
    private long sampleIdx = 0;
    private static final float TREMOLO_HZ    = 4.5f;
    private static final float TREMOLO_DEPTH = 0.12f;
    /**
     * Radians per sample at 48 kHz. One tremolo cycle takes 48000 / 4.5 ≈ 10667 samples; at
     * another sample rate the wobble speed scales accordingly.
     */
    private static final float TREMOLO_W     = (float) (2 * Math.PI * TREMOLO_HZ / 48000.0);

    private int noiseSeed = 1575931494;

    private static final float GAIN = 2.8f;
    private static final float NOISE_LEVEL = 0.025f;

    /** Mutates the array in place. */
    public void process(short[] samples) {
        for (int i = 0; i < samples.length; i++) {
            // Maps 16-bit PCM to roughly [-1, 1).
            float x = samples[i] / 32768f;

            // High-pass
            float hp = HP_ALPHA * (hpPrevOut + x - hpPrevIn);
            hpPrevIn = x;
            hpPrevOut = hp;

            // Two cascaded LP stages
            lpPrev  += LP_ALPHA * (hp - lpPrev);
            lpPrev2 += LP_ALPHA * (lpPrev - lpPrev2);
            float y = lpPrev2 * GAIN;

            // Tremolo - slow sine amplitude wobble
            float trem = 1f + TREMOLO_DEPTH * (float) Math.sin(sampleIdx * (double) TREMOLO_W);
            y *= trem;

            // Cheap LCG noise floor
            noiseSeed = noiseSeed * 1103515245 + 12345;
            // Takes 15 bits (0..32767) and maps them to about -0.5..0.5. After NOISE_LEVEL the
            // hiss stays within about ±0.0125.
            float noise = ((noiseSeed >> 16) & 0x7FFF) / 32767f - 0.5f;
            y += noise * NOISE_LEVEL;

            // Smooth soft-knee compressor/saturator
            if (y > 0.85f) {
                // The excess over the knee is compressed. For y = 1.0 the excess 0.15 becomes 0.15
                // / 2.2 ≈ 0.068, giving about 0.918.
                y = 0.85f + (y - 0.85f) / (1f + (y - 0.85f) * 8f);
            } else if (y < -0.85f) {
                y = -0.85f + (y + 0.85f) / (1f + -(y + 0.85f) * 8f);
            }

            // Hard ceiling
            if (y > 0.98f) y = 0.98f;
            else if (y < -0.98f) y = -0.98f;

            // Bit-crush to 10-bit
            int sample = (int) (y * 32767f);
            // The arithmetic shift clears the low 6 bits, rounding toward negative infinity: 1000
            // becomes 960 and -1000 becomes -1024.
            sample = (sample >> 6) << 6; // 16 -> 10 bits
            // After the ±0.98 ceiling, the value stays within about ±32110, so the clamp only
            // guards the cast.
            samples[i] = sample > 32767 ? 32767 : (sample < -32768 ? -32768 : (short) sample);

            sampleIdx++;
        }
    }
}
