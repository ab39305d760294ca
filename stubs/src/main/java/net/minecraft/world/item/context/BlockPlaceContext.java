// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext: where and how a block item places.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos pos;
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext ctx) {
        super(ctx.getLevel(), ctx.getPlayer(), ctx.getHand(), ctx.getItemInHand(), ctx.getHitResult());
        BlockHitResult hit = ctx.getHitResult();
        // Only air counts as replaceable here; the game asks the clicked state's canBeReplaced.
        replaceClicked = ctx.getLevel().getBlockState(hit.getBlockPos()).isAir();
        pos = replaceClicked ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
    }

    @Override
    public BlockPos getClickedPos() {
        return pos;
    }

    public boolean canPlace() {
        return getLevel().getBlockState(pos).isAir();
    }
}
