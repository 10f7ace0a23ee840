// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.ServerPlayer: the API's view of a connected player.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {
    UUID getUuid();

    Object getPlayer();
}
