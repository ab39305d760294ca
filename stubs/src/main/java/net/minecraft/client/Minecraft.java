// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client's level, player, screen and game folder.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final File gameDirectory;
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final Options options = new Options();
    private final SoundManager soundManager = new SoundManager();
    public final ParticleEngine particleEngine = new ParticleEngine();

    protected Minecraft() {
        try {
            gameDirectory = Files.createTempDirectory("minecraft-game").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    // The integrated server running in this process, if any.
    public net.minecraft.server.MinecraftServer getSingleplayerServer() {
        net.minecraft.server.MinecraftServer s = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        return s != null && !s.isDedicatedServer() ? s : null;
    }

    // The game pauses under a pause screen, in single player only.
    public boolean isPaused() {
        return getSingleplayerServer() != null && screen != null && screen.isPauseScreen();
    }

    // One client tick (host): ClientTickEvent.Pre, the open screen, the level, the particles, ClientTickEvent.Post.
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        if (level != null) level.tick();
        particleEngine.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    // One thread here: work runs at once.
    public void execute(Runnable task) {
        task.run();
    }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, 427, 240);
    }
}
