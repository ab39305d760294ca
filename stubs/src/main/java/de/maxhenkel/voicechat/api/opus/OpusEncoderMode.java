// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.opus.OpusEncoderMode: the kind of audio an encoder is tuned for.
package de.maxhenkel.voicechat.api.opus;

public enum OpusEncoderMode {
    VOIP
}
