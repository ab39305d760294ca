package tornezo.item;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import tornezo.screen.RadioReceiverMenu;
import tornezo.util.ItemNbt;

/**
 * Receiver block item. Placed, it is the receiver block; used in the air, it opens the receiver
 * menu in item mode, a portable radio that plays around its holder.
 */
public class RadioReceiverItem extends BlockItem {
    public RadioReceiverItem(Block block, Properties props) { super(block, props); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            // Same defaults as the player-receiver handlers: below 88 reads as 88, and a missing
            // or non-positive volume as 1.
            float freq = ItemNbt.getFloat(stack, "receiver_freq", 88.0f);
            if (freq < 88.0f) freq = 88.0f;
            float vol = ItemNbt.getFloat(stack, "receiver_volume", 1.0f);
            if (vol <= 0.0f) vol = 1.0f;
            boolean active = ItemNbt.getBoolean(stack, "receiver_active", false);
            final float finalFreq = freq;
            final float finalVol = vol;
            sp.openMenu(new MenuProvider() {
                @Override public Component getDisplayName() {
                    return stack.getHoverName();
                }
                @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                    return new RadioReceiverMenu(id, inv, hand);
                }
            }, buf -> {
                // The receiver block's layout, with position ZERO and item mode on.
                buf.writeBlockPos(BlockPos.ZERO);
                buf.writeFloat(finalFreq);
                buf.writeFloat(finalVol);
                buf.writeBoolean(true);
                buf.writeBoolean(active);
            });
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
