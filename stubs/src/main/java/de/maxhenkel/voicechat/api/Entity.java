// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.Entity: wraps a game entity.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Entity {
    UUID getUuid();

    Position getPosition();
}
