// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a server dimension with players, saved data, ticking and client sync.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final DimensionDataStorage dataStorage;
    // Pairs "tracker|target" of players that see each other.
    private final Set<String> tracking = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, Path folder) {
        super(dimension, type, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entities.values()) if (e.getUUID().equals(id)) return e;
        return null;
    }

    public void addPlayer(ServerPlayer p) {
        p.setLevel(this);
        if (!players.contains(p)) players.add(p);
        entities.put(p.getId(), p);
    }

    public void removePlayer(ServerPlayer p) {
        players.remove(p);
        entities.remove(p.getId(), p);
        tracking.removeIf(k -> k.contains(p.getUUID().toString()));
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        particles.add(new ShownParticle(type, x, y, z, count, dx, dy, dz, speed));
        return players.size();
    }

    // A player sees a chunk within the view distance of its own chunk.
    public boolean isTracking(ServerPlayer p, ChunkPos c) {
        ChunkPos pc = new ChunkPos(p.blockPosition());
        int vd = server.getPlayerList().getViewDistance();
        return Math.abs(pc.x - c.x) <= vd && Math.abs(pc.z - c.z) <= vd;
    }

    public List<ServerPlayer> playersTracking(ChunkPos c) {
        return players.stream().filter(p -> isTracking(p, c)).toList();
    }

    // One server tick of this level: time, block entity tickers, players, and who tracks whom.
    public void tick() {
        gameTime++;
        dayTime++;
        tickBlockEntities();
        for (ServerPlayer p : players) p.tick();
        for (Entity e : List.copyOf(entities.values())) if (!(e instanceof ServerPlayer)) e.tick();
        syncClientEntities();
        for (ServerPlayer tracker : players) {
            for (ServerPlayer target : players) {
                if (tracker == target) continue;
                String k = tracker.getUUID() + "|" + target.getUUID();
                if (isTracking(tracker, new ChunkPos(target.blockPosition()))) {
                    if (tracking.add(k)) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(tracker, target));
                } else if (tracking.remove(k)) {
                    NeoForge.EVENT_BUS.post(new PlayerEvent.StopTracking(tracker, target));
                }
            }
        }
    }

    // The client's own player follows its server player (position, inventory); other players appear as remote players.
    private void syncClientEntities() {
        ClientLevel cl = clientTwin();
        if (cl == null) return;
        for (ServerPlayer sp : players) {
            Player cp = (Player) cl.getEntity(sp.getId());
            if (cp == null) {
                if (sp.localPlayer() != null) continue;
                cp = new RemotePlayer(cl, sp.getGameProfile());
                cp.setId(sp.getId());
                cl.addFreshEntity(cp);
            }
            cp.setPos(sp.getX(), sp.getY(), sp.getZ());
            cp.setYRot(sp.getYRot());
            cp.setXRot(sp.getXRot());
            cp.setShiftKeyDown(sp.isShiftKeyDown());
            cp.getInventory().selected = sp.getInventory().selected;
            for (int i = 0; i < sp.getInventory().getContainerSize(); i++) {
                ItemStack s = sp.getInventory().getItem(i);
                if (!ItemStack.matches(s, cp.getInventory().getItem(i))) cp.getInventory().setItem(i, s.copy());
            }
        }
        for (Entity e : cl.getAllEntities()) {
            if (e instanceof RemotePlayer rp && !(getEntity(rp.getId()) instanceof ServerPlayer)) cl.removeEntity(rp);
        }
    }

    private ClientLevel clientTwin() {
        ClientLevel cl = Minecraft.getInstance().level;
        return cl != null && cl.dimension() == dimension() ? cl : null;
    }

    // Copies the state to the client level of this dimension, and the block entity through its update packet or update tag.
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        ClientLevel cl = clientTwin();
        if (cl == null) return;
        cl.setBlock(pos, newState, flags & ~Block.UPDATE_CLIENTS);
        syncBlockEntity(cl, pos, true);
    }

    private void syncBlockEntity(ClientLevel cl, BlockPos pos, boolean viaPacket) {
        BlockEntity be = getBlockEntity(pos);
        BlockEntity cbe = cl.getBlockEntity(pos);
        if (be == null || cbe == null) return;
        Packet<?> pkt = viaPacket ? be.getUpdatePacket() : null;
        if (pkt instanceof ClientboundBlockEntityDataPacket data) {
            CompoundTag tag = data.getTag();
            if (!tag.isEmpty()) cbe.loadWithComponents(tag, registryAccess());
        } else {
            cbe.handleUpdateTag(be.getUpdateTag(registryAccess()), registryAccess());
        }
    }

    // Sends every block of this level to the client level of the same dimension, as chunks are sent when a player joins.
    public void sendLevelToClient() {
        ClientLevel cl = clientTwin();
        if (cl == null) return;
        blockStates.forEach((pos, state) -> cl.setBlock(pos, state, 0));
        for (BlockPos pos : blockEntities.keySet()) syncBlockEntity(cl, pos, false);
    }
}
