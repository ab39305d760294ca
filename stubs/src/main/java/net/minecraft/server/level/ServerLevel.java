// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a server dimension with players, saved data and saved blocks, ticking and client sync.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final DimensionDataStorage dataStorage;
    // The level's blocks and block entities are kept in this file, as chunks are saved.
    private final Path blocksFile;
    // Pairs "tracker|target" of players that see each other.
    private final Set<String> tracking = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, Path folder) {
        super(dimension, type, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
        this.blocksFile = folder.resolve("blocks.dat");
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

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        particles.add(new ShownParticle(type, x, y, z, count, dx, dy, dz, speed));
        // Every player in the level is counted, whereas Minecraft counts only the players close
        // enough to be sent the particles.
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
        // Day time always advances here, whereas Minecraft advances it only while the
        // daylight-cycle game rule is on.
        dayTime++;
        tickBlockEntities();
        for (ServerPlayer p : players) p.tick();
        for (Entity e : List.copyOf(entities.values())) if (!(e instanceof ServerPlayer)) e.tick();
        syncClientEntities();
        for (ServerPlayer tracker : players) {
            for (ServerPlayer target : players) {
                if (tracker == target) continue;
                String k = tracker.getUUID() + "|" + target.getUUID();
                // Only player pairs are tracked, by chunk view distance, whereas Minecraft fires
                // these events for other entities too, within each entity type's tracking range.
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

    // Writes every block (id and property values) with its block entity's saved data.
    public void saveBlocks() {
        ListTag list = new ListTag();
        blockStates.forEach((pos, state) -> {
            CompoundTag t = new CompoundTag();
            t.putLong("pos", pos.asLong());
            t.putString("id", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            // Each value is stored as its index in getPossibleValues, so reordering a property's
            // values changes what loads, whereas Minecraft's chunk palette stores value names.
            state.getValues().forEach((p, v) -> t.putInt(p.getName(), p.getPossibleValues().indexOf(v)));
            BlockEntity be = blockEntities.get(pos);
            if (be != null) t.put("be", be.saveWithoutMetadata(registryAccess()));
            list.add(t);
        });
        CompoundTag root = new CompoundTag();
        root.put("blocks", list);
        try {
            NbtIo.writeCompressed(root, blocksFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Reads the saved blocks back, as chunks load: states, then block entities from their data (onLoad runs on the next tick).
    public void loadBlocks() {
        if (!Files.isRegularFile(blocksFile)) return;
        ListTag list;
        try {
            list = NbtIo.readCompressed(blocksFile).getList("blocks", Tag.TAG_COMPOUND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            BlockPos pos = BlockPos.of(t.getLong("pos"));
            BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(t.getString("id"))).defaultBlockState();
            for (Property<?> p : state.getValues().keySet()) state = withIndex(state, p, t.getInt(p.getName()));
            blockStates.put(pos, state);
            if (state.getBlock() instanceof EntityBlock eb && t.contains("be")) {
                BlockEntity be = eb.newBlockEntity(pos, state);
                if (be == null) continue;
                be.loadWithComponents(t.getCompound("be"), registryAccess());
                setBlockEntity(be);
            }
        }
    }

    private static <T extends Comparable<T>> BlockState withIndex(BlockState s, Property<T> p, int i) {
        return s.setValue(p, p.getPossibleValues().get(i));
    }
}
