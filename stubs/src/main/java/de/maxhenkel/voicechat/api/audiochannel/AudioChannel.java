// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.audiochannel.AudioChannel: sends Opus frames.
package de.maxhenkel.voicechat.api.audiochannel;

public interface AudioChannel {
    /** One Opus frame (48 kHz mono, 20 ms). */
    void send(byte[] opusData);

    void setCategory(String category);
}
