// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.VoicechatPlugin: what a plugin gives the voice chat host.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();

    void initialize(VoicechatApi api);

    void registerEvents(EventRegistration registration);
}
