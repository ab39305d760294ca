/*
 * Container menu for a radio transmitter that holds a snapshot of the transmitter's state together
 * with the player's inventory slots. On the server it is built from the block entity; on the
 * client it is rebuilt from a buffer read in a fixed order. The setters let client code update
 * that snapshot in place. It stays open while the player is within 8 blocks of the block, and
 * shift-click moves nothing.
 */
package tornezo.screen;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import tornezo.block.RadioTransmitterBlockEntity;
import tornezo.init.ModMenuTypes;

public class RadioTransmitterMenu extends AbstractContainerMenu {

    /**
     * Top y of the three main-inventory rows; the hotbar sits 58 pixels below it.
     */
    private static final int INV_Y = 84;

    private final BlockPos blockPos;

    private float frequency;
    private float volume;
    private boolean playing;
    private boolean repeat;
    private boolean silenced;
    private int currentIndex;
    private long startTime;
    private String currentTrackName = "";
    private String currentUrl = "";
    private String stationName = "";

    /** Client-side constructor, reads the state from the buffer. */
    public RadioTransmitterMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        super(ModMenuTypes.RADIO_TRANSMITTER.get(), id);
        // The read order must match the order in which the buffer was written.
        this.blockPos = buf.readBlockPos();
        this.frequency = buf.readFloat();
        this.volume = buf.readFloat();
        this.playing = buf.readBoolean();
        this.repeat = buf.readBoolean();
        this.currentIndex = buf.readInt();
        this.startTime = buf.readLong();
        this.currentTrackName = buf.readUtf();
        this.currentUrl = buf.readUtf();
        this.stationName = buf.readUtf();
        // Silenced is read last, after the strings, even though the server constructor sets it
        // earlier, so the writer must also put it last.
        this.silenced = buf.readBoolean();
        addPlayerInventory(inv);
    }

    /** Server-side constructor, copies the state from the block entity. */
    public RadioTransmitterMenu(int id, Inventory inv, RadioTransmitterBlockEntity be) {
        super(ModMenuTypes.RADIO_TRANSMITTER.get(), id);
        this.blockPos = be.getBlockPos();
        this.frequency = be.getFrequency();
        this.volume = be.getVolume();
        this.playing = be.isPlaying();
        this.repeat = be.isRepeat();
        this.silenced = be.isSilenced();
        this.currentIndex = be.getCurrentIndex();
        this.startTime = be.getStartTime();
        // The track name comes from the item in the current slot, or is empty when that slot is
        // empty.
        ItemStack current = be.getInventory().getStackInSlot(currentIndex);
        this.currentTrackName = current.isEmpty() ? "" : current.getHoverName().getString();
        this.stationName = be.getStationName();
        addPlayerInventory(inv);
    }

    /** Adds the standard 3-row player inventory + hotbar to this menu. */
    private void addPlayerInventory(Inventory inv) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory indices 9 to 35 on an 18-pixel grid; for example, row 1, column 2
                // is index 20 at x 44, y 102.
                this.addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0 to 8 on a single row at y 142.
            this.addSlot(new Slot(inv, col, 8 + col * 18, INV_Y + 58));
        }
    }

    public BlockPos getBlockPos() { return blockPos; }
    public float getFrequency() { return frequency; }
    public void setFrequency(float f) { this.frequency = f; }
    public float getVolume() { return volume; }
    public boolean isPlaying() { return playing; }
    public void setPlaying(boolean p) { this.playing = p; }
    public boolean isRepeat() { return repeat; }
    public void setRepeat(boolean r) { this.repeat = r; }
    public boolean isSilenced() { return silenced; }
    public void setSilenced(boolean s) { this.silenced = s; }
    public int getCurrentIndex() { return currentIndex; }
    public void setCurrentIndex(int i) { this.currentIndex = i; }
    public long getStartTime() { return startTime; }
    public void setStartTime(long t) { this.startTime = t; }
    public String getCurrentTrackName() { return currentTrackName; }
    public void setCurrentTrackName(String n) { this.currentTrackName = n; }
    public String getCurrentUrl() { return currentUrl; }
    public void setCurrentUrl(String url) { this.currentUrl = url; }
    public String getStationName() { return stationName; }
    public void setStationName(String n) { this.stationName = n; }

    @Override
    public boolean stillValid(Player player) {
        // Compares squared distance to the block centre, so 64 means within 8 blocks.
        return player.distanceToSqr(blockPos.getX() + 0.5, blockPos.getY() + 0.5, blockPos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Returning EMPTY makes a shift-click on any slot move nothing.
        return ItemStack.EMPTY;
    }
}
