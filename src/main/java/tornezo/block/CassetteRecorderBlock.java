/*
 * Gives the cassette recorder a one-slot block entity and a menu. A use on the server opens
 * CassetteRecorderMenu for that entity and sends the block position as extra data. Breaking the
 * block drops whatever cassette is in the slot.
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
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import tornezo.screen.CassetteRecorderMenu;

/**
 * Block with one cassette slot. Its menu writes a URL and a name onto the cassette.
 */
public class CassetteRecorderBlock extends BaseEntityBlock {

    /**
     * Built from properties only.
     */
    public static final MapCodec<CassetteRecorderBlock> CODEC = simpleCodec(CassetteRecorderBlock::new);

    public CassetteRecorderBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CassetteRecorderBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack heldStack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // The client does nothing here; only the server opens the menu, and the client gets it
        // through openMenu.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof CassetteRecorderBlockEntity recorder) {
                // The anonymous provider captures the block entity found at use time, so the menu
                // works on that instance.
                sp.openMenu(new MenuProvider() {
                    @Override public Component getDisplayName() {
                        return Component.translatable("block.glaidens_radio_mod.cassette_recorder");
                    }
                    @Override public AbstractContainerMenu createMenu(
                            int id, Inventory inv, Player p) {
                        // The player's inventory goes to the menu alongside the recorder, whose
                        // slot holds the cassette.
                        return new CassetteRecorderMenu(id, inv, recorder);
                    }
                }, buf -> buf.writeBlockPos(pos));
            }
        }
        // Reached for any held item, so using the block always opens the menu and never passes the
        // use on to the item; sidedSuccess lets the client swing the hand while the server
        // consumes the action.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // The cassette drops only when the block really goes away and is not moving.
        if (!state.is(newState.getBlock())) {
            // Reads only slot 0, the handler's only slot.
            if (!moving && level.getBlockEntity(pos) instanceof CassetteRecorderBlockEntity recorder) {
                ItemStack cassette = recorder.getInventory().getStackInSlot(0);
                if (!cassette.isEmpty()) {
                    Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), cassette);
                }
            }
        }
        // Called last, so the slot is read while the block entity still exists.
        super.onRemove(state, level, pos, newState, moving);
    }
}
