package tornezo.screen;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import tornezo.init.ModMenuTypes;
import tornezo.item.CassetteItem;
import tornezo.item.CellphoneItem;

/** Cellphone GUI menu. Container = 2 cassette slots (ringtone + waiting
 *  music). The hand ordinal rides along so writes always target the
 *  stack that hand held when the menu opened. */
public class CellphoneMenu extends AbstractContainerMenu {

    // Slot pixel positions — two cassette slots stacked vertically
    // on the right side of the face.
    static final int RING_X = 150, RING_Y = 16;
    static final int WAIT_X = 150, WAIT_Y = 38;

    // Player inventory pixel positions.
    static final int INV_X = 8,  INV_Y  = 150;

    private final String ownNumber;
    private final int    handOrd;
    private final Player player;

    /** The phone the menu was opened from; set once the slots are seeded. */
    private ItemStack phone;

    private final SimpleContainer cassettes = new SimpleContainer(2) {
        // Each change is stored on the phone at once, so a phone taken out of the hand
        // already carries the slots as they are.
        @Override public void setChanged() {
            super.setChanged();
            if (phone != null && !player.level().isClientSide && phone.getItem() instanceof CellphoneItem) {
                CellphoneItem.storeUrl(phone, getItem(0), "ringtone_url");
                CellphoneItem.storeUrl(phone, getItem(1), "waiting_url");
            }
        }
    };

    public CellphoneMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // The read order must match the writer: a UTF number first, then an int hand ordinal.
        this(id, inv, buf.readUtf(), buf.readInt());
    }

    public CellphoneMenu(int id, Inventory inv, String ownNumber, int handOrd) {
        super(ModMenuTypes.CELLPHONE.get(), id);
        this.ownNumber = ownNumber;
        this.handOrd   = handOrd;
        this.player    = inv.player;
        // Seed slots from the held phone's URL components.
        ItemStack phone =
                player.getItemInHand(handFromOrd(handOrd));
        // If that hand no longer holds a phone, both slots start empty.
        if (phone.getItem() instanceof CellphoneItem) {
            cassettes.setItem(0, CellphoneItem.buildCassette(CellphoneItem.getRingtoneUrl(phone)));
            cassettes.setItem(1, CellphoneItem.buildCassette(CellphoneItem.getWaitingUrl(phone)));
        }
        this.phone = phone;
        // Slots 0–1 : ringtone + waiting cassettes.
        addSlot(new Slot(cassettes, 0, RING_X, RING_Y) {
            @Override public boolean mayPlace(ItemStack s) {
                return s.getItem() instanceof CassetteItem;
            }
            // Each slot holds exactly one cassette.
            @Override public int getMaxStackSize() { return 1; }
        });
        addSlot(new Slot(cassettes, 1, WAIT_X, WAIT_Y) {
            @Override public boolean mayPlace(ItemStack s) {
                return s.getItem() instanceof CassetteItem;
            }
            @Override public int getMaxStackSize() { return 1; }
        });
        // Player inventory.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + row * 9 + 9,
                        INV_X + col * 18, INV_Y + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, INV_X + col * 18, INV_Y + 58));
    }

    public String getOwnNumber() { return ownNumber; }
    public int    getHandOrd()   { return handOrd;   }

    private static InteractionHand handFromOrd(int ord) {
        InteractionHand[] hands = InteractionHand.values();
        // Any out-of-range ordinal falls back to the main hand instead of throwing.
        return (ord >= 0 && ord < hands.length)
                ? hands[ord] : InteractionHand.MAIN_HAND;
    }

    // Slot indices 0..1 are the cassette slots. Everything else is the
    // player inventory. Standard quick-move semantics.

    @Override
    public ItemStack quickMoveStack(
            Player p, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return result;
        ItemStack stack = slot.getItem();
        result = stack.copy();
        int invStart = 2;
        // With 2 cassette slots and 36 inventory slots, invEnd is 38.
        int invEnd   = slots.size();
        if (index < 2) {
            // Moving from a cassette slot fills the inventory from the end, so the hotbar is tried
            // first.
            if (!moveItemStackTo(stack, invStart, invEnd, true)) return ItemStack.EMPTY;
        } else {
            // Only cassettes may shift-click upward; anything else stays where it is.
            if (!(stack.getItem() instanceof CassetteItem)) return ItemStack.EMPTY;
            if (!moveItemStackTo(stack, 0, 2, false)) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }

    @Override
    public void removed(Player p) {
        super.removed(p);
        // Only the server writes the item data, so the client copy of the menu never touches the
        // stack.
        if (p.level().isClientSide) return;
        // Flush current cassette slots back into the phone the menu opened on.
        if (phone.getItem() instanceof CellphoneItem) {
            // The slots are persisted only as URLs on the phone. If that stack was taken out
            // whole (it is empty now), nothing is stored; the copy taken carries the slots.
            CellphoneItem.storeUrl(phone, cassettes.getItem(0), "ringtone_url");
            CellphoneItem.storeUrl(phone, cassettes.getItem(1), "waiting_url");
        }
    }

    /**
     * Valid while the opening hand holds a cellphone: the phone is held, not placed, so there is
     * no position to check against.
     */
    @Override
    public boolean stillValid(Player p) {
        return p.getItemInHand(handFromOrd(handOrd)).getItem() instanceof CellphoneItem;
    }
}
