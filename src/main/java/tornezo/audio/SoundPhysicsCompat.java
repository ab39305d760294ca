package tornezo.audio;

/**
 * Hook point for an optional sound-physics mod on the mod's own OpenAL sources.
 *
 * <p>No such mod is part of this project, so both calls are no-ops and cost nothing per tick.
 */
final class SoundPhysicsCompat {

    private SoundPhysicsCompat() {
    }

    /** Called every tick with a positioned source's world position. */
    static void processSource(int alSource, float x, float y, float z) {
    }

    /** Called when a source goes non-spatial or is deleted. */
    static void removeSource(int alSource) {
    }
}
