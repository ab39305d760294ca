// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's copy of one dimension.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, type, true);
    }

    @Override
    public List<Player> players() {
        return getAllEntities().stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList();
    }

    // Also made into a client particle (when a provider is registered for its type).
    @Override
    public void addParticle(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {
        super.addParticle(type, x, y, z, dx, dy, dz);
        Minecraft.getInstance().particleEngine.createParticle(type, x, y, z, dx, dy, dz);
    }

    // Also played through the client's sound manager.
    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delay) {
        super.playLocalSound(x, y, z, sound, source, volume, pitch, delay);
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, x, y, z));
    }

    // One client tick: time, client block entity tickers, entities (the own player included).
    public void tick() {
        gameTime++;
        dayTime++;
        tickBlockEntities();
        for (Entity e : getAllEntities()) e.tick();
    }
}
