package tornezo.link;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * A block entity that takes part in signal links. {@link SignalLinks} adds and
 * removes the edges; the node only stores its own set.
 */
public interface ILinkNode {
    LinkKind linkKind();

    BlockPos linkPos();

    /** The live set of linked positions, saved through {@link LinkNbt}. */
    Set<BlockPos> links();

    void addLink(BlockPos other);

    void removeLink(BlockPos other);

    /** Farthest distance, between anchors, at which this node may be linked. */
    default double linkReach() {
        return 16.0;
    }

    /** Most links this node holds at once. */
    default int maxLinks() {
        return 8;
    }

    /** Point the reach is measured from: the centre of the block. */
    default Vec3 nodeAnchor() {
        return Vec3.atCenterOf(linkPos());
    }
}
