// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.opus.OpusDecoder: decodes Opus frames to 48 kHz mono PCM.
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {
    /** Null when the frame cannot be decoded or the decoder is closed. */
    short[] decode(byte[] opusData);

    void close();
}
