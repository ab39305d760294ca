// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel: audio from a point in a level.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.Position;

public interface LocationalAudioChannel extends AudioChannel {
    void updateLocation(Position position);

    void setDistance(float distance);
}
