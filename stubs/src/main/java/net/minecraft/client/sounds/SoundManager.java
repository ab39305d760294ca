// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: keeps every sound played; owns the sound engine (the OpenAL device).
package net.minecraft.client.sounds;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public final List<SoundInstance> played = new CopyOnWriteArrayList<>();
    private final SoundEngine soundEngine = new SoundEngine();

    public void play(SoundInstance sound) {
        played.add(sound);
    }
}
