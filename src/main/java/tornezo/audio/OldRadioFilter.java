package tornezo.audio;

/**
 * Old-radio band-pass for music on plain receivers. Stateful across calls so
 * consecutive chunks of one stream join without clicks.
 *
 * <p>Chain (in order):
 * <ol>
 *   <li>One-pole high-pass (~200 Hz at 48 kHz) - drops the bass.</li>
 *   <li>Two cascaded one-pole low-pass stages (~3.5 kHz) - small-speaker top end.</li>
 *   <li>Gain - makes up for the energy the band-pass removes.</li>
 *   <li>Soft-knee saturator above ±0.85, hard ceiling at ±0.98.</li>
 * </ol>
 *
 * <p>One instance per player; the static itself comes from {@link WhiteNoisePlayer}.
 */
public final class OldRadioFilter {
    // High-pass state
    private float hpPrevIn  = 0f;
    private float hpPrevOut = 0f;
    private static final float HP_ALPHA = 0.974f;

    // Low-pass cascade state
    private float lpPrev  = 0f;
    private float lpPrev2 = 0f;
    private static final float LP_ALPHA = 0.31f;

    private static final float GAIN = 1.6f;

    /** 16-bit little-endian mono at 48 kHz; mutates the array in place. */
    public void processMono16(byte[] pcm) {
        // A trailing odd byte is left as it is.
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            float x = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8)) / 32768f;

            // High-pass
            float hp = HP_ALPHA * (hpPrevOut + x - hpPrevIn);
            hpPrevIn = x;
            hpPrevOut = hp;

            // Two cascaded LP stages
            lpPrev  += LP_ALPHA * (hp - lpPrev);
            lpPrev2 += LP_ALPHA * (lpPrev - lpPrev2);
            float y = lpPrev2 * GAIN;

            // Soft knee, as in BroadcastFilter
            if (y > 0.85f) {
                y = 0.85f + (y - 0.85f) / (1f + (y - 0.85f) * 8f);
            } else if (y < -0.85f) {
                y = -0.85f + (y + 0.85f) / (1f + -(y + 0.85f) * 8f);
            }
            if (y > 0.98f) y = 0.98f;
            else if (y < -0.98f) y = -0.98f;

            int s = (int) (y * 32767f);
            pcm[i]     = (byte) (s & 0xFF);
            pcm[i + 1] = (byte) (s >> 8);
        }
    }
}
