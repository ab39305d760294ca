/*
 * Stores the one cassette in a single-slot ItemStackHandler that accepts only CassetteItem stacks.
 * Every change to the slot marks the entity changed, so the world saves it. The slot is written
 * under the "inventory" tag and read back only when that tag exists.
 */
package tornezo.block;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

import tornezo.init.ModBlockEntities;
import tornezo.item.CassetteItem;

/**
 * Holds the cassette being recorded. The slot is also the block's item capability.
 */
public class CassetteRecorderBlockEntity extends BlockEntity {

    /**
     * Single slot. Only CassetteItem stacks pass isItemValid.
     */
    private final ItemStackHandler inventory = new ItemStackHandler(1) {
        // Insertion through the handler asks this for each stack, so any other item is refused.
        @Override
        public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
            return stack.getItem() instanceof CassetteItem;
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Without this the slot change would not mark the block entity for saving.
            setChanged();
        }
    };

    public CassetteRecorderBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CASSETTE_RECORDER.get(), pos, state);
    }

    /**
     * Returns the live handler, not a copy; the menu and the block's drop code act on the same
     * slot.
     */
    public ItemStackHandler getInventory() { return inventory; }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        tag.put("inventory", inventory.serializeNBT(lookup));
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        // With no "inventory" tag, for example on a freshly placed block, the slot keeps its empty
        // default.
        if (tag.contains("inventory"))
            inventory.deserializeNBT(lookup, tag.getCompound("inventory"));
    }
}
