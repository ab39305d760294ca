package tornezo.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import tornezo.init.ModBlockEntities;
import tornezo.radio.RadioFrequencyManager;

/**
 * Passive tower. It is registered as a non-smart tower, which relays every frequency, so the 88.0
 * it registers with is only stored.
 */
public class RadioTowerBlockEntity extends BlockEntity {

    public RadioTowerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RADIO_TOWER.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            // The radius follows the tower's height.
            RadioFrequencyManager.get().registerTower(worldPosition, level, false, 88.0f);
        }
    }

    /**
     * Reached from the block's onRemove only, so unloading a chunk leaves the tower registered.
     */
    public void onRemoved() {
        if (level != null && !level.isClientSide) {
            RadioFrequencyManager.get().unregisterTower(worldPosition);
        }
    }
}
