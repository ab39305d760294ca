/*
 * Radio block: using it on the server opens RadioMenu with the position, volume and URL, read from
 * the block entity at that moment. Its comparator output is 0 unless the radio is playing. While
 * playing, the server gives the live loudness from AudioLoudnessManager, or a level from
 * AudioComparators for the volume when there is no live reading. When the block is replaced while
 * playing, the server tells players tracking the chunk to stop before super removes the entity.
 */
package tornezo.block;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import tornezo.network.RadioNetwork;
import tornezo.screen.RadioMenu;

/**
 * Block that plays a URL typed into its menu. Comparators follow its loudness while playing.
 */
public class RadioBlock extends BaseEntityBlock {

    /**
     * Built from properties only.
     */
    public static final MapCodec<RadioBlock> CODEC = simpleCodec(RadioBlock::new);

    public RadioBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RadioBlockEntity(pos, state);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) { return true; }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Same rule as the boombox: 0 when silent, a fixed 1 on the client, otherwise the live
        // loudness or, without a reading, the level derived from the volume.
        if (!(level.getBlockEntity(pos) instanceof RadioBlockEntity radio) || !radio.isPlaying()) return 0;
        // The client has no loudness data here, so it reports a fixed 1 just to show that the
        // radio is playing.
        if (level.isClientSide) return 1;
        // Keyed by the dimension id string and the position; null means no live reading for this
        // radio yet.
        Integer live = AudioLoudnessManager
            .liveOutput(level.dimension().location().toString(), pos);
        // Falls back to a level derived from the volume, so a playing radio with no live reading
        // still drives comparators.
        return live != null ? live : AudioComparators.forVolume(radio.getVolume());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack heldStack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the server opens the menu; the client returns success below.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof RadioBlockEntity radio) {
                sp.openMenu(new MenuProvider() {
                    @Override public Component getDisplayName() {
                        return Component.translatable("block.glaidens_radio_mod.radio");
                    }
                    @Override public AbstractContainerMenu createMenu(
                            int id, Inventory inv, Player p) {
                        // The menu works on the block entity captured at use time.
                        return new RadioMenu(id, inv, radio);
                    }
                }, buf -> {
                    // Read back by RadioMenu in this order: position, volume, URL.
                    buf.writeBlockPos(pos);
                    // The volume is written as a float and the URL as a UTF string, both snapshots
                    // of the entity at opening time.
                    buf.writeFloat(radio.getVolume());
                    buf.writeUtf(radio.getUrl());
                });
            }
        }
        // Returned for any held item, so using the radio always opens the menu.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Only a real block change stops playback, before super removes the block entity.
        if (!state.is(newState.getBlock())) {
            // The stop message goes out only from the server and only when the radio is playing,
            // so removing a silent radio sends nothing.
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof RadioBlockEntity radio
                    && radio.isPlaying()) {
                // An empty URL tells clients to stop playback
                PacketDistributor.sendToPlayersTrackingChunk(
                    (ServerLevel) level, new ChunkPos(pos),
                    new RadioNetwork.S2CRadioPlay(pos, "", 0L)
                );
            }
        }
        // Called after the stop message, which still reads the block entity.
        super.onRemove(state, level, pos, newState, moving);
    }
}
