/*
 * Counts the cassettes stored in a holder's CONTAINER component, and opens the holder menu when
 * the item is used. Opening happens only on the server, which writes the hand's ordinal into the
 * open buffer; the client-side menu constructor reads it back and finds the same held stack.
 */
package tornezo.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;

import tornezo.screen.CassetteHolderMenu;

/**
 * Holds cassettes in its CONTAINER component. Use in hand opens the holder menu.
 */
public class CassetteHolderItem extends Item {
    public CassetteHolderItem(Properties props) { super(props); }

    /** Number of non-empty slots; drives the model's fill property. */
    public static int getCassetteCount(ItemStack stack) {
        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        // A holder with no component yet counts as empty.
        if (contents == null) return 0;
        int count = 0;
        // Counts filled slots, not items: six slots with two cassettes give 2.
        for (int i = 0; i < contents.getSlots(); i++) {
            if (!contents.getStackInSlot(i).isEmpty()) count++;
        }
        return count;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            sp.openMenu(new MenuProvider() {
                @Override public Component getDisplayName() {
                    return stack.getHoverName();
                }
                @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                    // The hand is passed, not the stack, because the menu re-reads the held item
                    // and closes once that hand no longer holds a holder.
                    return new CassetteHolderMenu(id, inv, hand);
                }
            }, buf -> buf.writeInt(hand.ordinal()));
        }
        // Both sides report success, so the client swings the arm while the server opens the menu.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
