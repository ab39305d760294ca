package tornezo.screen;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import tornezo.init.ModMenuTypes;
import tornezo.item.CassetteHolderItem;
import tornezo.item.CassetteItem;

/**
 * Menu for a held cassette holder. The cassettes live in the holder's CONTAINER component. Slot
 * layout: 0-5 are the cassettes, 6-32 the main inventory, 33-41 the hotbar; quickMoveStack
 * depends on this order.
 */
public class CassetteHolderMenu extends AbstractContainerMenu {
    /** Six cassettes fill the holder; its "fill" model property is full from six on. */
    public static final int SIZE = 6;
    // Six slots centred on the 176 px panel, inventory below as in a hopper-sized GUI.
    private static final int SLOT_X = 35, SLOT_Y = 20;
    private static final int INV_Y = 51;

    private final InteractionHand hand;
    private final ItemStackHandler itemHandler;
    /** The held holder the menu was opened from, written to wherever it is moved. */
    private final ItemStack holder;

    /** Client constructor: the buffer carries only the hand ordinal. */
    public CassetteHolderMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, InteractionHand.values()[buf.readInt()]);
    }

    public CassetteHolderMenu(int id, Inventory inv, InteractionHand hand) {
        super(ModMenuTypes.CASSETTE_HOLDER.get(), id);
        this.hand = hand;
        Player player = inv.player;
        this.holder = player.getItemInHand(hand);
        this.itemHandler = new ItemStackHandler(SIZE) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return stack.getItem() instanceof CassetteItem;
            }
            @Override
            public int getSlotLimit(int slot) { return 1; }
            @Override
            protected void onContentsChanged(int slot) {
                // Saves only on the server, to the holder the menu was opened from, even after it
                // left the hand.
                if (!player.level().isClientSide) persistTo(holder);
            }
        };
        // Load the cassettes already stored in the holder. Copied so the handler does not share
        // stacks with the item's component.
        ItemContainerContents existing = player.getItemInHand(hand).get(DataComponents.CONTAINER);
        if (existing != null) {
            for (int i = 0; i < Math.min(SIZE, existing.getSlots()); i++)
                itemHandler.setStackInSlot(i, existing.getStackInSlot(i).copy());
        }

        for (int i = 0; i < SIZE; i++) {
            addSlot(new SlotItemHandler(itemHandler, i, SLOT_X + i * 18, SLOT_Y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return stack.getItem() instanceof CassetteItem;
                }
            });
        }
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, INV_Y + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, 8 + col * 18, INV_Y + 58));
    }

    private void persistTo(ItemStack stack) {
        // Skipped if that stack is no longer a cassette holder (taken out whole, it is empty).
        if (!(stack.getItem() instanceof CassetteHolderItem)) return;
        NonNullList<ItemStack> list = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        for (int i = 0; i < SIZE; i++) list.set(i, itemHandler.getStackInSlot(i).copy());
        stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(list));
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes as soon as the hand no longer holds a cassette holder.
        return player.getItemInHand(hand).getItem() instanceof CassetteHolderItem;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        if (index < SIZE) {
            // holder → player inventory, hotbar first
            if (!moveItemStackTo(stack, SIZE, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            if (!(stack.getItem() instanceof CassetteItem)) return ItemStack.EMPTY;
            if (!moveItemStackTo(stack, 0, SIZE, false)) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Saves once more on close, in case no content change fired.
        if (!player.level().isClientSide) persistTo(holder);
    }
}
