/*
 * Loudspeaker block whose use opens LoudspeakerMenu on the server. The menu's opening data carries
 * the position and the speaker's current mode and frequency. The values are read once when the
 * menu opens, so later changes to the entity do not reach a menu that is already open.
 */
package tornezo.block;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import tornezo.screen.LoudspeakerMenu;

/**
 * Loudspeaker block. Using it opens the mode and frequency menu.
 */
public class LoudspeakerBlock extends BaseEntityBlock {

	/**
	 * Built from properties only.
	 */
	public static final MapCodec<LoudspeakerBlock> CODEC = simpleCodec(LoudspeakerBlock::new);

	public LoudspeakerBlock(BlockBehaviour.Properties props) {
		super(props);
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

	@Nullable
	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new LoudspeakerBlockEntity(pos, state);
	}

	@Override
	public RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

	@Override
	protected ItemInteractionResult useItemOn(ItemStack heldStack, BlockState state, Level level,
			BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		// Only the server opens the menu; the client just returns success below.
		if (!level.isClientSide && player instanceof ServerPlayer sp) {
			BlockEntity be = level.getBlockEntity(pos);
			if (be instanceof LoudspeakerBlockEntity speaker) {
				sp.openMenu(new MenuProvider() {
					@Override public Component getDisplayName() {
						return Component.translatable("block.glaidens_radio_mod.loudspeaker");
					}
					@Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
						// The server-side menu wraps the block entity found at use time.
						return new LoudspeakerMenu(id, inv, speaker);
					}
				}, buf -> {
					// The order LoudspeakerMenu reads: position, mode, frequency.
					buf.writeBlockPos(pos);
					// Mode goes as a plain int and frequency as a float; changing either type here
					// also means changing the reader's order and types.
					buf.writeInt(speaker.getMode());
					buf.writeFloat(speaker.getFrequency());
				});
			}
		}
		// Returned for any held item, so using the speaker always opens the menu instead of using
		// the item.
		return ItemInteractionResult.sidedSuccess(level.isClientSide);
	}
}
