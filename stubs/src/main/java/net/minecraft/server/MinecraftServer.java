// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: the levels, players, rules, commands and tick loop of one world folder.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    /**
     * The INTEGRATED selection is used even when dedicated is true, whereas Minecraft chooses
     * DEDICATED for a dedicated server, which changes which commands register.
     */
    private final Commands commands = new Commands(Commands.CommandSelection.INTEGRATED);
    private ServerAdvancementManager advancements;
    private final boolean dedicated;
    private int tickCount;
    private boolean running;

    // A server of the world in this folder (a new temporary one when null).
    public MinecraftServer(Path worldFolder, boolean dedicated) {
        try {
            this.worldFolder = worldFolder != null ? worldFolder : Files.createTempDirectory("minecraft-world");
            // Game rules come from a gamerules.properties file here, whereas Minecraft keeps them
            // in level.dat.
            gameRules.load(this.worldFolder.resolve("gamerules.properties"), this);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.dedicated = dedicated;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, DimensionType.OVERWORLD, this.worldFolder));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, DimensionType.NETHER, this.worldFolder.resolve("DIM-1")));
        levels.put(Level.END, new ServerLevel(this, Level.END, DimensionType.END, this.worldFolder.resolve("DIM1")));
    }

    // Starting: commands are registered, levels load, then the server counts as started.
    public void start() {
        ServerLifecycleHooks.setCurrentServer(this);
        advancements = new ServerAdvancementManager();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        // Minecraft posts this while loading server resources, before ServerStartingEvent.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), Commands.CommandSelection.INTEGRATED));
        for (ServerLevel l : levels.values()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(l));
        for (ServerLevel l : levels.values()) l.loadBlocks();
        running = true;
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    public void tickServer() {
        tickCount++;
        // The time-left supplier always answers true here, whereas Minecraft's reflects the tick's
        // remaining time.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, this));
        for (ServerLevel l : levels.values()) l.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, this));
    }

    public void saveAllChunks() {
        for (ServerLevel l : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Save(l));
            l.saveBlocks();
            l.getDataStorage().save();
        }
        try {
            gameRules.save(worldFolder.resolve("gamerules.properties"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Logs everyone out, saves, unloads the levels.
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        playerList.removeAll();
        saveAllChunks();
        for (ServerLevel l : levels.values()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(l));
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    public int getTickCount() {
        return tickCount;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.INSTANCE;
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    // One thread here: work runs at once.
    public void execute(Runnable task) {
        task.run();
    }

    public CommandSourceStack createCommandSourceStack() {
        // The source sits at the origin, whereas Minecraft places it at the overworld's spawn
        // point.
        return new CommandSourceStack(this, overworld(), Vec3.ZERO, null, 4, "Server");
    }
}
