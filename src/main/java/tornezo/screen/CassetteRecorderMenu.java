package tornezo.screen;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import tornezo.block.CassetteRecorderBlockEntity;
import tornezo.init.ModMenuTypes;
import tornezo.item.CassetteItem;

/**
 * Slot layout: 0 is the cassette being recorded, 1-27 the main inventory, 28-36 the hotbar;
 * quickMoveStack depends on this order.
 */
public class CassetteRecorderMenu extends AbstractContainerMenu {
    // The cassette slot sits left of the spool animation; the player inventory at the bottom of
    // the 196 px panel.
    private static final int SLOT_X = 26, SLOT_Y = 25;
    private static final int INV_Y = 114;

    private final BlockPos blockPos;

    /** Client constructor: only the position is sent; the slot is filled by container sync. */
    public CassetteRecorderMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        super(ModMenuTypes.CASSETTE_RECORDER.get(), id);
        this.blockPos = buf.readBlockPos();
        addSlots(new ItemStackHandler(1), inv);
    }

    /** Server constructor: the slot is bound to the recorder's own inventory. */
    public CassetteRecorderMenu(int id, Inventory inv, CassetteRecorderBlockEntity be) {
        super(ModMenuTypes.CASSETTE_RECORDER.get(), id);
        this.blockPos = be.getBlockPos();
        addSlots(be.getInventory(), inv);
    }

    private void addSlots(IItemHandler cassette, Inventory inv) {
        addSlot(new SlotItemHandler(cassette, 0, SLOT_X, SLOT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.getItem() instanceof CassetteItem;
            }
        });
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, INV_Y + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, 8 + col * 18, INV_Y + 58));
    }

    public BlockPos getBlockPos() { return blockPos; }

    @Override
    public boolean stillValid(Player player) {
        // Within 8 blocks (squared distance 64) of the block centre.
        return player.distanceToSqr(blockPos.getX() + 0.5, blockPos.getY() + 0.5, blockPos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        if (index == 0) {
            // cassette → player inv
            if (!moveItemStackTo(stack, 1, 37, true)) return ItemStack.EMPTY;
        } else {
            // player inv → cassette slot
            if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }
}
