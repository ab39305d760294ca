package tornezo.voice;

/**
 * DSP for walkie-talkie voices: a narrow voice band with a light hiss and
 * clipping. Stateful across calls, so one instance serves one sender.
 *
 * <p>Chain (in order):
 * <ol>
 *   <li>One-pole high-pass at ~300 Hz - thins out the low end.</li>
 *   <li>Two cascaded one-pole low-pass stages at ~3 kHz - narrow top.</li>
 *   <li>Gain.</li>
 *   <li>Cheap LCG white noise floor - hiss.</li>
 *   <li>Soft saturator, then a hard ceiling at ±0.98.</li>
 * </ol>
 */
public final class WalkieAudioFilter {
    private static final float HP_HZ = 300f;
    private static final float LP_HZ = 3000f;
    private static final float GAIN = 2.5f;
    private static final float NOISE_LEVEL = 0.015f;

    private final float hpAlpha;
    private final float lpAlpha;

    // Filter state
    private float hpPrevIn = 0f;
    private float hpPrevOut = 0f;
    private float lpPrev = 0f;
    private float lpPrev2 = 0f;

    private int noiseSeed = 1575931494;

    public WalkieAudioFilter(int sampleRate) {
        float dt = 1f / sampleRate;
        float hpRc = (float) (1.0 / (2 * Math.PI * HP_HZ));
        float lpRc = (float) (1.0 / (2 * Math.PI * LP_HZ));
        // At 48 kHz: hpAlpha ≈ 0.962, lpAlpha ≈ 0.282.
        this.hpAlpha = hpRc / (hpRc + dt);
        this.lpAlpha = dt / (lpRc + dt);
    }

    /** Mutates the array in place. */
    public void process(short[] samples) {
        for (int i = 0; i < samples.length; i++) {
            float x = samples[i] / 32768f;

            // High-pass
            float hp = hpAlpha * (hpPrevOut + x - hpPrevIn);
            hpPrevIn = x;
            hpPrevOut = hp;

            // Two cascaded LP stages
            lpPrev  += lpAlpha * (hp - lpPrev);
            lpPrev2 += lpAlpha * (lpPrev - lpPrev2);
            float y = lpPrev2 * GAIN;

            // Noise floor, about ±0.0075
            noiseSeed = noiseSeed * 1103515245 + 12345;
            float noise = ((noiseSeed >> 16) & 0x7FFF) / 32767f - 0.5f;
            y += noise * NOISE_LEVEL;

            // Light saturation: near-linear for quiet input; 1.0 becomes about 0.77.
            y = y / (1f + Math.abs(y) * 0.3f);

            // Hard ceiling
            if (y > 0.98f) y = 0.98f;
            else if (y < -0.98f) y = -0.98f;

            samples[i] = (short) (y * 32767f);
        }
    }
}
