// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.opus.OpusEncoder: encodes 48 kHz mono PCM frames.
package de.maxhenkel.voicechat.api.opus;

public interface OpusEncoder {
    /** Null when the frame cannot be encoded or the encoder is closed. */
    byte[] encode(short[] rawAudio);

    void close();
}
