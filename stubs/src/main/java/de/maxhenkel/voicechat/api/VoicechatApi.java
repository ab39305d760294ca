// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.VoicechatApi: codecs, positions and wrappers of game objects.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

public interface VoicechatApi {
    OpusDecoder createDecoder();

    OpusEncoder createEncoder(OpusEncoderMode mode);

    /** Wraps a game entity; a server player comes back as a {@link ServerPlayer}. */
    Entity fromEntity(Object entity);

    ServerLevel fromServerLevel(Object serverLevel);

    Position createPosition(double x, double y, double z);
}
