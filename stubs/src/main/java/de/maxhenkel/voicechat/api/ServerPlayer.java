// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.ServerPlayer: wraps a game server player.
package de.maxhenkel.voicechat.api;

public interface ServerPlayer extends Entity {
    ServerLevel getServerLevel();
}
