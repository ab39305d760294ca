/*
 * Loads the mod by its entry class first, so the counts printed next already include everything it
 * registers. It then puts a client level holding a local player on the Minecraft instance, starts
 * an in-process server and places the same profile on it. Voice chat is started with the mod's
 * plugin once the server is up, and the loop ticks the server and the client in turn. Shutdown
 * stops the server before the voice host.
 */
package example;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import de.maxhenkel.voicechat.VoicechatHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The host's part: loads the mod on the client dist, runs an integrated server with one player, and stops. */
public class Start {
    public static void main(String[] args) throws Exception {
        // Must run before the registry counts below, which read what loading registered.
        ModLoader.load("tornezo.TorneZo");
        // The payload figure adds both directions, server-bound and client-bound.
        System.out.printf("Loaded hollis_radio_mod: %d blocks, %d items, %d block entity types, %d menus, %d payloads%n",
                modEntries(BuiltInRegistries.BLOCK), modEntries(BuiltInRegistries.ITEM),
                modEntries(BuiltInRegistries.BLOCK_ENTITY_TYPE), modEntries(BuiltInRegistries.MENU),
                PayloadRegistrar.TO_SERVER.size() + PayloadRegistrar.TO_CLIENT.size());

        MinecraftServer server = new MinecraftServer(null, false);
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Player");
        Minecraft mc = Minecraft.getInstance();
        // The client level and player are set before any tick, because client code such as the
        // audio players reads mc.level and mc.player.
        mc.level = new ClientLevel(Level.OVERWORLD, DimensionType.OVERWORLD);
        mc.player = new LocalPlayer(mc.level, profile);
        // Adds the player to the client level as an entity, so it is found there by its id.
        mc.level.addFreshEntity(mc.player);
        server.start();
        // The same profile is used on both sides, so client and server agree on the player's UUID
        // and name; 0.5 and 0.5 put it at the centre of block column 0,0.
        ServerPlayer player = server.getPlayerList().placeNewPlayer(profile, 0.5, 64, 0.5);
        System.out.println("Integrated server started; " + player.getGameProfile().getName() + " logged in");

        VoicechatHost.start("tornezo.voice.RadioVoicechatPlugin");
        System.out.println("Voice chat started with the mod's plugin");

        // Each of the 400 passes runs one server tick and then one client tick, with no waiting
        // between them.
        for (int i = 0; i < 400; i++) {
            server.tickServer();
            mc.tick();
        }
        System.out.println("Ran " + server.getTickCount() + " server ticks");

        server.stopServer();
        VoicechatHost.stop();
        System.out.println("Server stopped");
    }

    /**
     * Counts every registry key whose namespace is not "minecraft", so vanilla entries are left
     * out of the figures.
     */
    private static long modEntries(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> !id.getNamespace().equals("minecraft")).count();
    }
}
