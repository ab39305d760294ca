package tornezo.screen;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import tornezo.block.TelephoneBlockEntity;
import tornezo.init.ModMenuTypes;
import tornezo.item.CassetteItem;

/**
 * Telephone block menu: the own number plus two cassette slots (ringtone + waiting music) at the
 * PhoneSlots positions, above the player inventory.
 */
public class TelephoneMenu extends AbstractContainerMenu {

    // Player inventory pixel positions, the same as the cellphone's.
    static final int INV_X = 8, INV_Y = 150;

    private final BlockPos blockPos;
    private final String ownNumber;

    /** Client constructor: the position, then the number, as TelephoneBlock writes them. */
    public TelephoneMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, buf.readBlockPos(), buf.readUtf(), new SimpleContainer(2));
    }

    /** Server constructor: the slots are bound to the phone's own cassette container. */
    public TelephoneMenu(int id, Inventory inv, TelephoneBlockEntity phone) {
        this(id, inv, phone.getBlockPos(), phone.getNumber(), phone.getCassettes());
    }

    private TelephoneMenu(int id, Inventory inv, BlockPos pos, String ownNumber, Container cassettes) {
        super(ModMenuTypes.TELEPHONE.get(), id);
        this.blockPos  = pos;
        this.ownNumber = ownNumber;
        // Slots 0–1 : ringtone + waiting cassettes.
        addSlot(new CassetteSlot(cassettes, 0, PhoneSlots.RING_X, PhoneSlots.RING_Y));
        addSlot(new CassetteSlot(cassettes, 1, PhoneSlots.WAIT_X, PhoneSlots.WAIT_Y));
        // Player inventory.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + row * 9 + 9, INV_X + col * 18, INV_Y + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, INV_X + col * 18, INV_Y + 58));
    }

    /** Holds exactly one cassette. */
    private static class CassetteSlot extends Slot {
        CassetteSlot(Container c, int index, int x, int y) { super(c, index, x, y); }
        @Override public boolean mayPlace(ItemStack s) { return s.getItem() instanceof CassetteItem; }
        @Override public int getMaxStackSize() { return 1; }
    }

    public BlockPos getBlockPos() { return blockPos; }
    public String getOwnNumber()  { return ownNumber; }

    // Slot indices 0..1 are the cassette slots, everything else the player inventory.
    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        if (index < 2) {
            // From a cassette slot into the inventory, hotbar first.
            if (!moveItemStackTo(stack, 2, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            // Only cassettes may shift-click upward.
            if (!(stack.getItem() instanceof CassetteItem)) return ItemStack.EMPTY;
            if (!moveItemStackTo(stack, 0, 2, false)) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        // Within 8 blocks (squared distance 64) of the block centre.
        return player.distanceToSqr(blockPos.getX() + 0.5, blockPos.getY() + 0.5, blockPos.getZ() + 0.5) <= 64.0;
    }
}
