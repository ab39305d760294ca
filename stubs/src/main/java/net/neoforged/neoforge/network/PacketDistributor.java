// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: encodes, decodes and hands payloads to the other side's handler; keeps what each player was sent.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    /**
     * Keeps every decoded payload sent to each player, keyed by UUID; NeoForge's PacketDistributor
     * keeps no such record and only writes to connections.
     */
    private static final Map<UUID, List<CustomPacketPayload>> SENT = new ConcurrentHashMap<>();
    private static final List<CustomPacketPayload> TO_SERVER = Collections.synchronizedList(new ArrayList<>());

    private PacketDistributor() {}

    // What a player was sent (decoded), in order.
    public static List<CustomPacketPayload> sentTo(UUID player) {
        return SENT.computeIfAbsent(player, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    // What the client sent to the server (decoded), in order.
    public static List<CustomPacketPayload> sentToServer() {
        return TO_SERVER;
    }

    public static void clearSent() {
        SENT.clear();
        TO_SERVER.clear();
    }

    // Encodes with the type's codec and decodes again, as the wire would.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static CustomPacketPayload roundTrip(PayloadRegistrar.Entry e, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.INSTANCE);
        StreamCodec codec = e.codec();
        codec.encode(buf, payload);
        CustomPacketPayload decoded = (CustomPacketPayload) codec.decode(buf);
        if (buf.readableBytes() > 0) throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        return decoded;
    }

    private static PayloadRegistrar.Entry<?> entry(Map<ResourceLocation, PayloadRegistrar.Entry<?>> table, CustomPacketPayload payload) {
        PayloadRegistrar.Entry<?> e = table.get(payload.type().id());
        if (e == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for this direction");
        return e;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void toServer(ServerPlayer sender, CustomPacketPayload payload) {
        PayloadRegistrar.Entry e = entry(PayloadRegistrar.TO_SERVER, payload);
        CustomPacketPayload decoded = roundTrip(e, payload);
        TO_SERVER.add(decoded);
        // The server handler runs at once on the calling thread with the decoded copy, instead of
        // after the packet crosses a network connection as in NeoForge.
        e.handler().handle(decoded, new Context(sender, false));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void toClient(ServerPlayer target, CustomPacketPayload payload) {
        PayloadRegistrar.Entry e = entry(PayloadRegistrar.TO_CLIENT, payload);
        CustomPacketPayload decoded = roundTrip(e, payload);
        sentTo(target.getUUID()).add(decoded);
        Player local = Minecraft.getInstance().player;
        // Only the local client's own player gets its handler run; payloads for any other player
        // are just recorded, whereas NeoForge sends each one to that player's client.
        if (local != null && local.getUUID().equals(target.getUUID())) e.handler().handle(decoded, new Context(local, true));
    }

    // From the client's own player to the server player with the same UUID.
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        Player local = Minecraft.getInstance().player;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer sender = local == null || server == null ? null : server.getPlayerList().getPlayer(local.getUUID());
        if (sender == null) throw new IllegalStateException("No connection to a server for " + payload.type().id());
        toServer(sender, payload);
        for (CustomPacketPayload p : more) toServer(sender, p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        toClient(player, payload);
        for (CustomPacketPayload p : more) toClient(player, p);
    }

    private static void sendToAll(Iterable<ServerPlayer> players, CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer p : players) sendToPlayer(p, payload, more);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... more) {
        sendToAll(level.players(), payload, more);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... more) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) sendToAll(server.getPlayerList().getPlayers(), payload, more);
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload, CustomPacketPayload... more) {
        sendToAll(level.playersTracking(chunk), payload, more);
    }

    private record Context(Player player, boolean clientSide) implements IPayloadContext {
        @Override
        public void reply(CustomPacketPayload payload) {
            if (clientSide) sendToServer(payload);
            else sendToPlayer((ServerPlayer) player, payload);
        }
    }
}
