package tornezo.block;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import tornezo.radio.RadioFrequencyManager;

/**
 * Passive radio tower: it relays every frequency within a radius set by its height. It has no
 * menu.
 */
public class RadioTowerBlock extends BaseEntityBlock {

    public static final MapCodec<RadioTowerBlock> CODEC = simpleCodec(RadioTowerBlock::new);

    public RadioTowerBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RadioTowerBlockEntity(pos, state);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) { return true; }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // As on the smart tower: 15 while registered and connected to a network, otherwise 0.
        // Clients get 0.
        if (level.isClientSide) return 0;
        RadioFrequencyManager mgr = RadioFrequencyManager.get();
        RadioFrequencyManager.TowerInfo t = mgr.getTower(pos);
        return (t != null && mgr.isTowerConnectedToNetwork(t)) ? 15 : 0;
    }

    @Override
    public RenderShape getRenderShape(BlockState s) { return RenderShape.MODEL; }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Only a change to another block unregisters the tower, before super drops the entity.
        if (!state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof RadioTowerBlockEntity tower && !level.isClientSide) {
                tower.onRemoved();
            }
        }
        super.onRemove(state, level, pos, newState, moving);
    }
}
