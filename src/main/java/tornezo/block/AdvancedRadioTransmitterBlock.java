/*
 * Block side of the transmitter that plays a schedule: it creates the block entity, gives it a
 * ticker on the server only, and reports broadcasting as comparator power. When the block is
 * replaced by a different block, onRemove drops the cassette library unless the block is moving,
 * and on the server it calls the entity's onRemoved hook. All of this reads the block entity, so
 * it must run before super.onRemove clears it.
 */
package tornezo.block;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import tornezo.init.ModBlockEntities;

/**
 * Transmitter that plays its broadcast schedule. The server ticker drives the schedule; there is
 * no menu.
 */
public class AdvancedRadioTransmitterBlock extends BaseEntityBlock {

    /**
     * Built from block properties alone, so the block has no extra serialized fields.
     */
    public static final MapCodec<AdvancedRadioTransmitterBlock> CODEC =
            simpleCodec(AdvancedRadioTransmitterBlock::new);

    public AdvancedRadioTransmitterBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AdvancedRadioTransmitterBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The schedule runs on the server only. Clients get no ticker.
        if (level.isClientSide) return null;
        // createTickerHelper returns the ticker only when the asked-for type is the advanced
        // transmitter's type, and null for any other type.
        return createTickerHelper(type, ModBlockEntities.ADVANCED_RADIO_TRANSMITTER.get(),
                AdvancedRadioTransmitterBlockEntity::serverTick);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // 15 while broadcasting. The entity notifies neighbours when it starts and stops.
        if (level.getBlockEntity(pos) instanceof AdvancedRadioTransmitterBlockEntity tx) {
            // Only two levels come out, full or none; the output does not scale with the
            // broadcast.
            return tx.isBroadcasting() ? 15 : 0;
        }
        return 0;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // A state change that keeps the same block, such as a property update, skips both the
        // drops and the removal hook.
        if (!state.is(newState.getBlock())) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof AdvancedRadioTransmitterBlockEntity tx) {
                // The library is dropped only when moving is false.
                if (!moving) {
                    // Walks every library slot up to LIBRARY_SIZE and skips empty stacks, so an
                    // empty library drops nothing.
                    for (int i = 0; i < AdvancedRadioTransmitterBlockEntity.LIBRARY_SIZE; i++) {
                        ItemStack cassette = tx.getLibrary().getStackInSlot(i);
                        if (!cassette.isEmpty()) {
                            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), cassette);
                        }
                    }
                }
                if (!level.isClientSide) {
                    // Runs whether or not the block is moving, so the entity is told it is going
                    // away even when its library is kept.
                    tx.onRemoved();
                }
            }
        }
        // Called last, because super removes the block entity that the code above still reads.
        super.onRemove(state, level, pos, newState, moving);
    }
}
