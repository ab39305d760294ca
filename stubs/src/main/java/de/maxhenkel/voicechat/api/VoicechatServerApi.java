// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.VoicechatServerApi: connections and audio channels on the server.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

import java.util.UUID;

public interface VoicechatServerApi extends VoicechatApi {
    /** Null when the player is not online. */
    VoicechatConnection getConnectionOf(UUID player);

    StaticAudioChannel createStaticAudioChannel(UUID channelId, ServerLevel level, VoicechatConnection connection);

    LocationalAudioChannel createLocationalAudioChannel(UUID channelId, ServerLevel level, Position position);

    EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity);
}
