/*
 * Holds a snapshot of a smart radio tower's relay settings (frequency, radius and its maximum, FM
 * and VHF relay and filter flags, VHF frequency) for a screen to show and edit, above the player's
 * 36 inventory slots. The client constructor reads the snapshot from the open packet, while the
 * server constructor copies it from the block entity, so both sides start from the same values.
 * The setters change only this menu's copy and send nothing on their own. The menu closes once the
 * player is more than 8 blocks from the block, and shift-click never moves items.
 */
package tornezo.screen;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import tornezo.block.SmartRadioTowerBlockEntity;
import tornezo.init.ModMenuTypes;
import tornezo.radio.RadioConfig;

/**
 * Menu for the smart radio tower: a snapshot of its relay settings plus the player's inventory,
 * with no block slots.
 */
public class SmartRadioTowerMenu extends AbstractContainerMenu {

    /**
     * Top row of the main inventory; its three rows take y 100, 118 and 136, and the hotbar sits
     * at y 158.
     */
    private static final int INV_Y = 100;

    private final BlockPos blockPos;
    private float   frequency;
    private int     radius;
    /**
     * Final and without a setter, unlike radius: it stays at the value captured when the menu
     * opened.
     */
    private final int maxRadius;
    private boolean relayFm;
    private boolean relayVhf;
    private boolean fmFilter;
    private boolean vhfFilter;
    private float   vhfFrequency;

    /** Client constructor, reads the fields in the order SmartRadioTowerBlock writes them. */
    public SmartRadioTowerMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        super(ModMenuTypes.SMART_RADIO_TOWER.get(), id);
        this.blockPos     = buf.readBlockPos();
        this.frequency    = buf.readFloat();
        // Both radii are var ints, so the writer must use writeVarInt; a fixed-width int there
        // would shift every field read after it.
        this.radius       = buf.readVarInt();
        this.maxRadius    = buf.readVarInt();
        this.relayFm      = buf.readBoolean();
        this.relayVhf     = buf.readBoolean();
        this.fmFilter     = buf.readBoolean();
        this.vhfFilter    = buf.readBoolean();
        this.vhfFrequency = buf.readFloat();
        addPlayerInventory(inv);
    }

    /** Server constructor, copies the state from the block entity. */
    public SmartRadioTowerMenu(int id, Inventory inv, SmartRadioTowerBlockEntity be) {
        super(ModMenuTypes.SMART_RADIO_TOWER.get(), id);
        this.blockPos     = be.getBlockPos();
        this.frequency    = be.getFrequency();
        this.radius       = be.getRadius();
        this.maxRadius    = be.getMaxRadius();
        this.relayFm      = be.isRelayFm();
        this.relayVhf     = be.isRelayVhf();
        this.fmFilter     = be.isFmFilter();
        this.vhfFilter    = be.isVhfFilter();
        this.vhfFrequency = be.getVhfFrequency();
        addPlayerInventory(inv);
    }

    private void addPlayerInventory(Inventory inv) {
        // Inventory indices 9..35 fill menu slots 0..26 (row 2, col 8 gives 8 + 18 + 9 = 35), and
        // hotbar indices 0..8 fill menu slots 27..35.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, INV_Y + row * 18));
        // The hotbar sits at INV_Y + 58: three rows of 18 px plus a 4 px gap.
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, 8 + col * 18, INV_Y + 58));
    }

    public BlockPos getBlockPos()            { return blockPos; }
    public float   getFrequency()            { return frequency; }
    /**
     * Like the other setters, this updates only the local snapshot field.
     */
    public void    setFrequency(float f)     { this.frequency = f; }
    public float   getVhfFrequency()         { return vhfFrequency; }
    public void    setVhfFrequency(float f)  { this.vhfFrequency = f; }
    public int     getRadius()               { return radius; }
    public void    setRadius(int r)          { this.radius = r; }
    public int     getMaxRadius()            { return maxRadius; }
    /**
     * Not part of the snapshot: each call asks RadioConfig again, so it is not fixed when the menu
     * opens.
     */
    public int     getMinRadius()            { return RadioConfig.getMinTowerRadius(); }
    public boolean isRelayFm()               { return relayFm; }
    public void    setRelayFm(boolean b)     { this.relayFm = b; }
    public boolean isRelayVhf()              { return relayVhf; }
    public void    setRelayVhf(boolean b)    { this.relayVhf = b; }
    public boolean isFmFilter()              { return fmFilter; }
    public void    setFmFilter(boolean b)    { this.fmFilter = b; }
    public boolean isVhfFilter()             { return vhfFilter; }
    public void    setVhfFilter(boolean b)   { this.vhfFilter = b; }

    @Override
    public boolean stillValid(Player player) {
        // 64 is 8 squared, so the player must be within 8 blocks of the block's centre.
        return player.distanceToSqr(blockPos.getX() + 0.5, blockPos.getY() + 0.5, blockPos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // No block slots, so shift-click moves nothing.
        return ItemStack.EMPTY;
    }
}
