package tornezo.link;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Create/break logic for signal links. Validates kind-compatibility and range,
 * adds the edge on both endpoints (links are symmetric), enforces each
 * node's cap, and notifies both block entities so the change reaches the client.
 */
public final class SignalLinks {
    private SignalLinks() {}

    /** Outcome of a link attempt, for player feedback; {@link #OK} means the link
     * was created on both endpoints. */
    public enum Result {
        OK,
        NOT_A_NODE,
        SAME_NODE,
        INCOMPATIBLE,
        TOO_FAR,
        ALREADY_LINKED,
        TOO_MANY
    }

    /** The {@link ILinkNode} block entity at {@code pos}, or {@code null} if the
     * position holds no link-capable device. */
    public static ILinkNode at(BlockGetter level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        BlockEntity be = level.getBlockEntity(pos);
        return be instanceof ILinkNode node ? node : null;
    }

    /**
     * Try to link the devices at {@code aPos} and {@code bPos}. On success both
     * block entities get each other in their link sets and both clients are
     * re-synced.
     */
    public static Result connect(Level level, BlockPos aPos, BlockPos bPos) {
        // This runs before the lookup, so a self-link reports SAME_NODE even when the position
        // holds no node.
        if (aPos != null && aPos.equals(bPos)) {
            return Result.SAME_NODE;
        }
        ILinkNode a = at(level, aPos);
        ILinkNode b = at(level, bPos);
        if (a == null || b == null) {
            return Result.NOT_A_NODE;
        }
        if (!a.linkKind().canLinkTo(b.linkKind())) {
            return Result.INCOMPATIBLE;
        }
        // The shorter reach of the two ends wins, so both must be in range. With reaches 16 and 8,
        // anchors may be at most 8 apart.
        double reach = Math.min(a.linkReach(), b.linkReach());
        if (a.nodeAnchor().distanceTo(b.nodeAnchor()) > reach) {
            return Result.TOO_FAR;
        }
        // Only a's set is checked. The edge is always added to both ends together, so b mirrors a.
        if (a.links().contains(bPos)) {
            return Result.ALREADY_LINKED;
        }
        // If either end is full the link is refused, so an edge is never added to just one side.
        if (a.links().size() >= a.maxLinks() || b.links().size() >= b.maxLinks()) {
            return Result.TOO_MANY;
        }

        // immutable() stores a fixed copy, so a MutableBlockPos passed by the caller cannot change
        // the stored link later.
        a.addLink(bPos.immutable());
        b.addLink(aPos.immutable());
        sync(level, aPos);
        sync(level, bPos);
        return Result.OK;
    }

    /** Break the link between two devices on both sides and re-sync them. No-op
     * for ends that are not link nodes. */
    public static void disconnect(Level level, BlockPos aPos, BlockPos bPos) {
        ILinkNode a = at(level, aPos);
        ILinkNode b = at(level, bPos);
        if (a != null) {
            a.removeLink(bPos);
            sync(level, aPos);
        }
        if (b != null) {
            b.removeLink(aPos);
            sync(level, bPos);
        }
    }

    /** Remove every link on the node at {@code pos} from both ends, so no other
     * device keeps a dangling reference. */
    public static void unlinkAll(Level level, BlockPos pos) {
        ILinkNode node = at(level, pos);
        if (node == null) {
            return;
        }
        // The loop iterates a copy, so the set may change during the loop without a
        // ConcurrentModificationException.
        for (BlockPos other : new ArrayList<>(node.links())) {
            ILinkNode far = at(level, other);
            if (far != null) {
                far.removeLink(pos);
                sync(level, other);
            }
        }
        // This also drops entries whose far end no longer holds a node, which the loop skipped.
        node.links().clear();
    }

    /** Push the node's updated state to clients and mark its block entity dirty
     * so the links persist with the world. */
    private static void sync(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) {
            return;
        }
        be.setChanged();
        // UPDATE_ALL notifies neighbours and sends the change to clients. The old and new block
        // states are the same because only block-entity data changed.
        level.sendBlockUpdated(pos, be.getBlockState(), be.getBlockState(), Block.UPDATE_ALL);
    }
}
