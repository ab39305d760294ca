// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel: audio to one player, not placed in the world.
package de.maxhenkel.voicechat.api.audiochannel;

public interface StaticAudioChannel extends AudioChannel {
}
