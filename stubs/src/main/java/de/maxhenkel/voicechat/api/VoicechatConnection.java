// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.VoicechatConnection: a player's voice connection.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    ServerPlayer getPlayer();
}
