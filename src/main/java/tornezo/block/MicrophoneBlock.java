/*
 * Microphone block that opens MicrophoneMenu on the server with the block position and the current
 * capture radius. Its comparator power is asked of MicrophoneManager using the dimension id string
 * and the position. That is the key MicrophoneBlockEntity registers under, so the two must keep
 * the same key form.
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

import tornezo.screen.MicrophoneMenu;
import tornezo.voice.MicrophoneManager;

/**
 * Microphone that sits on a transmitter and puts nearby voices on its frequency. Comparators
 * follow the voice loudness.
 */
public class MicrophoneBlock extends BaseEntityBlock {

    /**
     * Built from properties only.
     */
    public static final MapCodec<MicrophoneBlock> CODEC = simpleCodec(MicrophoneBlock::new);

    public MicrophoneBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MicrophoneBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState s) { return RenderShape.MODEL; }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack heldStack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // The client does nothing here; only the server opens the menu.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof MicrophoneBlockEntity mic) {
                sp.openMenu(new MenuProvider() {
                    @Override
                    public Component getDisplayName() {
                        return Component.translatable("block.glaidens_radio_mod.microphone");
                    }
                    @Override
                    public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                        // The menu works on the block entity captured at use time.
                        return new MicrophoneMenu(id, inv, mic);
                    }
                }, buf -> {
                    // MicrophoneMenu reads the position, then the radius as a VarInt.
                    buf.writeBlockPos(pos);
                    // The radius is a snapshot taken when the menu opens.
                    buf.writeVarInt(mic.getRadius());
                });
            }
        }
        // Returned for any held item, so using the block always opens the menu.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) { return true; }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // 1 when silent, up to 15 with voice.
        return MicrophoneManager.comparatorOutput(level.dimension().location().toString(), pos);
    }
}
