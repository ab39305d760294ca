/*
 * A menu with no slots that remembers which hand holds a phone-number paper and stays open only
 * while that hand still holds one. The client builds it from a network buffer carrying the hand
 * ordinal. The server builds it from the ordinal directly. Each validity check looks the item up
 * again instead of keeping a stack.
 */
package tornezo.screen;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import tornezo.init.ModMenuTypes;
import tornezo.item.PhoneNumberPaperItem;

public class PhonePaperMenu extends AbstractContainerMenu {

    /** Slotless menu backed by a phone-number paper item. */
    private final int handOrd;
    private final Player player;

    public PhonePaperMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // The hand ordinal must be written as the first int in the buffer, matching this read.
        this(id, inv, buf.readInt());
    }

    public PhonePaperMenu(int id, Inventory inv, int handOrd) {
        super(ModMenuTypes.PHONE_PAPER.get(), id);
        this.handOrd = handOrd;
        this.player = inv.player;
    }

    public int getHandOrd() {
        return handOrd;
    }

    public InteractionHand getHand() {
        InteractionHand[] hands = InteractionHand.values();
        // An out-of-range ordinal falls back to the main hand. For example, 1 gives OFF_HAND,
        // while -1 or 5 give MAIN_HAND.
        return handOrd >= 0 && handOrd < hands.length ? hands[handOrd] : InteractionHand.MAIN_HAND;
    }

    /** The paper in the given hand, or EMPTY if it vanished / changed. */
    public ItemStack getPaper() {
        ItemStack held = player.getItemInHand(getHand());
        // Only the item type is checked, so a different paper swapped into the same hand still
        // counts as this menu's paper.
        return held.getItem() instanceof PhoneNumberPaperItem ? held : ItemStack.EMPTY;
    }

    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        // There are no slots, so shift-clicking never moves anything.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player p) {
        return !getPaper().isEmpty();
    }
}
