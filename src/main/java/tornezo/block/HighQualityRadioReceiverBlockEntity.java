package tornezo.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import tornezo.init.ModBlockEntities;

/**
 * Same as RadioReceiverBlockEntity under its own type, which the voice plugin checks to send the
 * raw voice stream.
 */
public class HighQualityRadioReceiverBlockEntity extends RadioReceiverBlockEntity {

	public HighQualityRadioReceiverBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.HIGH_QUALITY_RADIO_RECEIVER.get(), pos, state);
	}
}
