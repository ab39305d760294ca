// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel: audio that follows an entity.
package de.maxhenkel.voicechat.api.audiochannel;

public interface EntityAudioChannel extends AudioChannel {
    void setDistance(float distance);
}
