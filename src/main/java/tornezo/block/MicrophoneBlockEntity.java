/*
 * Keeps the microphone's capture radius, clamped to the manager's limits when it is set, and saves
 * it under "radius". On the server the entity registers with MicrophoneManager when it loads and
 * again on every radius change. The registration is keyed by dimension id string and position and
 * records the block below as the transmitter. It unregisters when removed.
 */
package tornezo.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import tornezo.init.ModBlockEntities;
import tornezo.voice.MicrophoneManager;

/**
 * Holds the capture radius (1–7) and keeps the mic registered with MicrophoneManager, with the
 * transmitter below it.
 */
public class MicrophoneBlockEntity extends BlockEntity {

    /**
     * Starts at the manager's default radius until a saved value or a menu change replaces it.
     */
    private int radius = MicrophoneManager.CAPTURE_RADIUS;

    public MicrophoneBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MICROPHONE.get(), pos, state);
    }

    public int getRadius() { return radius; }

    public void setRadius(int r) {
        // 0 becomes 1 and 9 becomes 7.
        this.radius = Math.max(MicrophoneManager.MIN_RADIUS, Math.min(MicrophoneManager.MAX_RADIUS, r));
        setChanged();
        // Registers again so the manager uses the new radius at once.
        register();
    }

    /**
     * Registering again replaces the old entry. The level lets tickComparators update this mic.
     */
    private void register() {
        // Skips registration before the entity has a level and on the client, so only the server's
        // manager holds microphones.
        if (level == null || level.isClientSide) return;
        // The transmitter position is always the block directly below, worldPosition.below().
        MicrophoneManager.register(level.dimension().location().toString(),
                worldPosition, worldPosition.below(), level, radius);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Registers when the entity joins a loaded level, which covers both placing the block and
        // loading its chunk.
        register();
    }

    @Override
    public void setRemoved() {
        if (level != null && !level.isClientSide) {
            // Uses the same key as register, so the entry that was added is the one removed.
            MicrophoneManager.unregister(level.dimension().location().toString(), worldPosition);
        }
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("radius", radius);
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A save without "radius" falls back to the default radius.
        radius = tag.contains("radius") ? tag.getInt("radius") : MicrophoneManager.CAPTURE_RADIUS;
    }
}
