package tornezo.screen;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import tornezo.block.RadioReceiverBlockEntity;
import tornezo.init.ModMenuTypes;
import tornezo.item.RadioReceiverItem;
import tornezo.util.ItemNbt;

/**
 * Menu for a radio receiver, either a placed block or the receiver item held in a hand. It holds
 * a snapshot of frequency, volume and power plus the player's inventory, with no receiver slots.
 */
public class RadioReceiverMenu extends AbstractContainerMenu {

    private static final int INV_Y = 84;

    private final BlockPos blockPos;
    private final boolean itemMode;
    /** Only the item-mode server constructor knows the hand; elsewhere it stays null. */
    private final InteractionHand hand;
    private float frequency;
    private float volume;
    private boolean powered;

    /** Client constructor. Item mode is written with BlockPos.ZERO and itemMode true. */
    public RadioReceiverMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        super(ModMenuTypes.RADIO_RECEIVER.get(), id);
        // Same order as the writer: position, frequency, volume, item mode, power.
        this.blockPos  = buf.readBlockPos();
        this.frequency = buf.readFloat();
        this.volume    = buf.readFloat();
        this.itemMode  = buf.readBoolean();
        this.powered   = buf.readBoolean();
        this.hand      = null;
        addPlayerInventory(inv);
    }

    /** Server constructor for a placed receiver. */
    public RadioReceiverMenu(int id, Inventory inv, RadioReceiverBlockEntity rx) {
        super(ModMenuTypes.RADIO_RECEIVER.get(), id);
        this.blockPos  = rx.getBlockPos();
        this.frequency = rx.getFrequency();
        this.volume    = rx.getVolume();
        this.powered   = rx.isPowered();
        this.itemMode  = false;
        this.hand      = null;
        addPlayerInventory(inv);
    }

    /** Server constructor for the receiver item held in the given hand. */
    public RadioReceiverMenu(int id, Inventory inv, InteractionHand hand) {
        super(ModMenuTypes.RADIO_RECEIVER.get(), id);
        ItemStack stack = inv.player.getItemInHand(hand);
        // Same defaults as the C2SPlayerReceiver* handlers: a missing or too low frequency gives
        // 88.0, a missing or zero volume gives 1.0.
        this.blockPos  = BlockPos.ZERO;
        this.frequency = Math.max(88.0f, ItemNbt.getFloat(stack, "receiver_freq", 88.0f));
        float vol = ItemNbt.getFloat(stack, "receiver_volume", 1.0f);
        this.volume    = vol <= 0.0f ? 1.0f : vol;
        this.powered   = ItemNbt.getBoolean(stack, "receiver_active", false);
        this.itemMode  = true;
        this.hand      = hand;
        addPlayerInventory(inv);
    }

    /** Adds the standard 3-row player inventory + hotbar to this menu. */
    private void addPlayerInventory(Inventory inv) {
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, INV_Y + row * 18));
        // The hotbar sits 58 px below the first row: three rows of 18 plus a 4 px gap.
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, 8 + col * 18, INV_Y + 58));
    }

    public BlockPos getBlockPos()          { return blockPos; }
    public boolean  isItemMode()           { return itemMode; }
    public float    getFrequency()         { return frequency; }
    public void     setFrequency(float f)  { this.frequency = f; }
    public float    getVolume()            { return volume; }
    public boolean  isPowered()            { return powered; }
    public void     setPowered(boolean p)  { this.powered = p; }

    @Override
    public boolean stillValid(Player player) {
        if (itemMode) {
            // The client copy has no hand and is never closed by this check.
            return hand == null || player.getItemInHand(hand).getItem() instanceof RadioReceiverItem;
        }
        return player.distanceToSqr(blockPos.getX() + 0.5, blockPos.getY() + 0.5, blockPos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no receiver slots, so shift-click moves nothing.
        return ItemStack.EMPTY;
    }
}
