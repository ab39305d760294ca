// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent: posted once the voice server runs.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public interface VoicechatServerStartedEvent extends Event {
    VoicechatServerApi getVoicechat();
}
