// Stand-in for Minecraft's net.minecraft.client.Options: the client settings the mod reads (HUD hidden, sound volumes).
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public class Options {
    public boolean hideGui;
    private final Map<SoundSource, OptionInstance<Double>> soundVolumes = new EnumMap<>(SoundSource.class);

    public Options() {
        for (SoundSource s : SoundSource.values()) {
            // Changing a volume does nothing else here; Minecraft updates the sound manager.
            soundVolumes.put(s, new OptionInstance<>("soundCategory." + s.getName(), OptionInstance.noTooltip(),
                    (caption, v) -> caption, OptionInstance.UnitDouble.INSTANCE, 1.0, v -> {}));
        }
    }

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return soundVolumes.get(source);
    }
}
