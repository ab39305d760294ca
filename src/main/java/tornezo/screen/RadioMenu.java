package tornezo.screen;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import tornezo.block.RadioBlockEntity;
import tornezo.init.ModMenuTypes;

/**
 * Container for the radio block GUI — a slotless snapshot of its volume and URL.
 */
public class RadioMenu extends AbstractContainerMenu {

    private final BlockPos blockPos;
    private final float volume;
    private final String currentUrl;

    /** Client constructor. */
    public RadioMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        super(ModMenuTypes.RADIO.get(), id);
        // Reads position, volume as a float, then the URL. The opening block must write them in
        // this same order and with these types.
        this.blockPos   = buf.readBlockPos();
        this.volume     = buf.readFloat();
        this.currentUrl = buf.readUtf();
    }

    /** Server constructor. */
    public RadioMenu(int id, Inventory inv, RadioBlockEntity be) {
        super(ModMenuTypes.RADIO.get(), id);
        this.blockPos   = be.getBlockPos();
        this.volume     = be.getVolume();
        this.currentUrl = be.getUrl();
    }

    public BlockPos getBlockPos()  { return blockPos; }
    public float    getVolume()    { return volume; }
    public String   getCurrentUrl() { return currentUrl; }

    @Override
    public boolean stillValid(Player player) {
        // A squared distance of 64 keeps the player within 8 blocks of the block centre.
        return player.distanceToSqr(
            blockPos.getX() + 0.5,
            blockPos.getY() + 0.5,
            blockPos.getZ() + 0.5) <= 64;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-click moves nothing.
        return ItemStack.EMPTY;
    }
}
