// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppedEvent: posted on the game bus as the server's lifecycle reaches that point.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
