/*
 * Runs a cassette player from redstone. On the server, each neighbour update passes the combined
 * redstone signal to RedstoneDynamicBlockEntity, which owns the mode, volume, cassette slot and
 * playback. Right-clicking opens RedstoneDynamicMenu, with the mode and volume sent along so the
 * client menu starts from them. Comparators get a live loudness from AudioLoudnessManager, or
 * AudioComparators' volume mapping when there is no reading. On removal the cassette in slot 0 is
 * dropped, and any playback is stopped before super removes the entity.
 */
package tornezo.block;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import tornezo.screen.RedstoneDynamicMenu;

/**
 * Cassette player driven by redstone. Neighbour changes pass the signal to the block entity,
 * which decides by its mode whether to play.
 */
public class RedstoneDynamicBlock extends BaseEntityBlock {

    public static final MapCodec<RedstoneDynamicBlock> CODEC = simpleCodec(RedstoneDynamicBlock::new);

    public RedstoneDynamicBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RedstoneDynamicBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos,
                                   Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        // super runs first. hasNeighborSignal then checks every side, so the entity gets the
        // overall powered state, not just the changed neighbour's.
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // The entity sees every change and works out the rising and falling edges itself.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof RedstoneDynamicBlockEntity rd) {
            rd.onRedstoneChanged(level.hasNeighborSignal(pos));
        }
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) { return true; }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Same rule as the boombox: 0 when silent, a fixed 1 on the client, otherwise the live
        // loudness or, without a reading, the level derived from the volume.
        if (!(level.getBlockEntity(pos) instanceof RedstoneDynamicBlockEntity rd) || !rd.isPlaying()) return 0;
        if (level.isClientSide) return 1;
        // The lookup key is the dimension id as text plus the position, so the same coordinates in
        // two dimensions stay apart.
        Integer live = AudioLoudnessManager
            .liveOutput(level.dimension().location().toString(), pos);
        // Null means there is no live reading for this block, so the level comes from the stored
        // volume instead.
        return live != null ? live : AudioComparators.forVolume(rd.getVolume());
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack heldStack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the server opens the menu, and only for a ServerPlayer; a client click just reports
        // success.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            BlockEntity be = level.getBlockEntity(pos);
            // If there is no matching entity, no menu opens, but the click still counts as
            // handled.
            if (be instanceof RedstoneDynamicBlockEntity rd) {
                sp.openMenu(new MenuProvider() {
                    @Override public Component getDisplayName() {
                        return Component.translatable("block.glaidens_radio_mod.redstone_dynamic");
                    }
                    @Override public AbstractContainerMenu createMenu(
                            int id, Inventory inv, Player p) {
                        // The server-side menu is bound to the live entity, while the client side
                        // is rebuilt from the buffer written below.
                        return new RedstoneDynamicMenu(id, inv, rd);
                    }
                }, buf -> {
                    // Read back by RedstoneDynamicMenu in this order: position, mode, volume.
                    buf.writeBlockPos(pos);
                    buf.writeInt(rd.getMode());
                    buf.writeFloat(rd.getVolume());
                });
            }
        }
        // Consumes the click on both sides, so the held item's own use is never tried on this
        // block.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Skipped when the block is only swapped for another state of itself, so the cassette and
        // playback survive state changes.
        if (!state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof RedstoneDynamicBlockEntity rd) {
                // Only slot 0 is checked, because that is where the cassette sits.
                ItemStack cassette = rd.getInventory().getStackInSlot(0);
                // Nothing drops when the removal is a move or the slot is empty.
                if (!moving && !cassette.isEmpty()) {
                    Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), cassette);
                }
                // Tells players tracking the chunk to stop the track.
                if (!level.isClientSide && rd.isPlaying()) {
                    // Runs only on the server and only while playing, so a silent player sends no
                    // stop.
                    rd.stopPlaying();
                }
            }
        }
        // Called last, because super removes the block entity read above.
        super.onRemove(state, level, pos, newState, moving);
    }
}
