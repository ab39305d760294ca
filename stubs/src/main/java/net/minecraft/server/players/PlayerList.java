// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: the logged-in players; log in, log out, respawn.
package net.minecraft.server.players;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Ops are only an in-memory set of ids here, with no ops file and no permission levels.
     */
    private final Set<UUID> ops = new HashSet<>();
    /**
     * Fixed at 10 here; Minecraft sets the view distance from the server's settings and can change
     * it later.
     */
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public void op(GameProfile profile) {
        ops.add(profile.getId());
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    // Logs a player into the overworld at the given spot; its client (when it is the client's own player) gets the level.
    public ServerPlayer placeNewPlayer(GameProfile profile, double x, double y, double z) {
        ServerLevel level = server.overworld();
        ServerPlayer sp = new ServerPlayer(server, level, profile);
        sp.setPos(x, y, z);
        level.addPlayer(sp);
        players.add(sp);
        LocalPlayer lp = sp.localPlayer();
        if (lp != null) {
            // The client's entity of its own player has the server's id.
            lp.level().removeEntity(lp);
            lp.setId(sp.getId());
            lp.level().addFreshEntity(lp);
            lp.setPos(x, y, z);
            level.sendLevelToClient();
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(sp));
        return sp;
    }

    public void remove(ServerPlayer sp) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(sp));
        sp.closeContainer();
        sp.serverLevel().removePlayer(sp);
        players.remove(sp);
    }

    public ServerPlayer respawn(ServerPlayer sp, boolean keepInventory) {
        // The same player object comes back here; Minecraft's respawn builds and returns a new
        // ServerPlayer.
        if (!keepInventory) sp.getInventory().clearContent();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(sp, false));
        return sp;
    }

    public void removeAll() {
        for (ServerPlayer p : players) remove(p);
    }
}
