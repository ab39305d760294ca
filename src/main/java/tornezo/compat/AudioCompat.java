package tornezo.compat;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Hook for positions on moving sub-levels (physics ships). No sub-level mod is
 * hooked in this build, so every position is already a world position.
 */
public final class AudioCompat {
    private AudioCompat() {}

    /**
     * The world position of {@code pos}. Callers test the result with {@code ==}: the same
     * instance means the position is on no sub-level. Safe from any thread.
     */
    public static Vec3 projectOutOfSubLevel(Level level, Vec3 pos) {
        return pos;
    }
}
