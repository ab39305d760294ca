/*
 * Receiver block that reuses all of RadioReceiverBlock and changes only its codec and the block
 * entity it creates. The entity is the high-quality receiver type, which is what sets this
 * receiver apart.
 */
package tornezo.block;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Receiver without the old-radio filter. Everything but its block entity comes from
 * RadioReceiverBlock.
 */
public class HighQualityRadioReceiverBlock extends RadioReceiverBlock {

	public HighQualityRadioReceiverBlock(BlockBehaviour.Properties props) {
		super(props);
	}

	/**
	 * Its own codec, so that decoding builds this class and not the parent.
	 */
	public static final MapCodec<HighQualityRadioReceiverBlock> CODEC =
			simpleCodec(HighQualityRadioReceiverBlock::new);

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

	@Nullable
	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// This is the only behavioural difference from the parent block: the entity it creates.
		return new HighQualityRadioReceiverBlockEntity(pos, state);
	}
}
