// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.ServerLevel: wraps a game server level.
package de.maxhenkel.voicechat.api;

public interface ServerLevel {
    /** The wrapped game level. */
    Object getServerLevel();
}
