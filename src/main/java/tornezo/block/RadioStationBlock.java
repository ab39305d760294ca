/*
 * Handles the server side of a station block: a right-click with any item opens a RadioStationMenu
 * bound to the clicked RadioStationBlockEntity. The entity's current mode and frequency go out
 * with the opening packet, so the client menu starts from them. The block entity holds those
 * settings, while this class creates it, opens the menu and clears up after it. Removing the block
 * tells RadioStationManager to drop its position, unless the block is only replaced by another
 * state of the same block.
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

import tornezo.screen.RadioStationMenu;
import tornezo.voice.RadioStationManager;

/**
 * Station block. Its menu sets the band and frequency; push-to-talk puts the holder's voice on air.
 */
public class RadioStationBlock extends BaseEntityBlock {

    /**
     * simpleCodec wraps the properties-only constructor, and codec() hands out this single
     * instance.
     */
    public static final MapCodec<RadioStationBlock> CODEC = simpleCodec(RadioStationBlock::new);

    public RadioStationBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RadioStationBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState s) { return RenderShape.MODEL; }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack heldStack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // Only the server opens the menu, and only for a ServerPlayer; the client just reports the
        // result below.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            BlockEntity be = level.getBlockEntity(pos);
            // If the entity is missing or of another type, nothing opens, yet the click is still
            // reported as handled.
            if (be instanceof RadioStationBlockEntity station) {
                sp.openMenu(new MenuProvider() {
                    @Override
                    public Component getDisplayName() {
                        return Component.translatable("block.glaidens_radio_mod.radio_station");
                    }
                    @Override
                    public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                        // The server-side menu is tied to the live entity, while the client builds
                        // its copy from the buffer written below.
                        return new RadioStationMenu(id, inv, station);
                    }
                }, buf -> {
                    // RadioStationMenu reads the position, the mode as an int, then the frequency.
                    buf.writeBlockPos(pos);
                    buf.writeInt(station.getMode());
                    buf.writeFloat(station.getFrequency());
                });
            }
        }
        // sidedSuccess consumes the click on both sides and swings the hand only on the client, so
        // the held item's own use is not tried.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // A broken station ends every push-to-talk held at it.
        if (!state.is(newState.getBlock()) && !level.isClientSide) {
            // This runs only on the server and only when the block really changes, so a state
            // change of the same block keeps its push-to-talk sessions.
            RadioStationManager.removeBlock(pos);
        }
        // super comes after the cleanup and goes on to remove the block entity.
        super.onRemove(state, level, pos, newState, moving);
    }
}
