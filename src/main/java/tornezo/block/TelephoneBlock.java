/*
 * Defines the telephone block: a horizontally facing device that sits on a floor or hangs on a
 * wall, with a block entity that holds cassettes and a phone number. Player clicks go through
 * interact, which reads the call state kept by TelephoneCallManager for this position. Sneaking
 * opens the telephone menu. A plain click picks up a ringing call or hangs up an active or dialing
 * one, then updates the local block entity and plays sounds. The peer is notified afterwards,
 * either as a cellphone player found by UUID or as another telephone block found by dimension
 * string and position. Removing the block drops its cassettes and releases its number in
 * TelephoneRegistry.
 */
package tornezo.block;

import com.mojang.serialization.MapCodec;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import tornezo.init.ModBlockEntities;
import tornezo.init.ModSounds;
import tornezo.network.CellphoneServerLogic;
import tornezo.network.RadioNetwork;
import tornezo.screen.TelephoneMenu;
import tornezo.telephone.TelephoneCallManager;
import tornezo.telephone.TelephoneRegistry;

public class TelephoneBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Holds the visual call state, 0 to 3, and starts at TelephoneBlockEntity.STATE_IDLE.
     */
    public static final IntegerProperty STATE = IntegerProperty.create("state", 0, 3);
    /**
     * True when the phone was placed against the side of a block, which selects a per-direction
     * wall shape instead of the floor shape.
     */
    public static final BooleanProperty WALL = BooleanProperty.create("wall");

    /**
     * Floor shape: a 10 by 10 pixel base, 7 pixels tall, centred in the cell.
     */
    private static final VoxelShape SHAPE = Block.box(3.0, 0.0, 3.0, 13.0, 7.0, 13.0);
    /**
     * Filled only for the four horizontal directions; FACING only takes horizontal values, so the
     * lookup in getShape always finds an entry.
     */
    private static final java.util.Map<Direction, VoxelShape> WALL_SHAPES = makeWallShapes();

    public TelephoneBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(STATE, TelephoneBlockEntity.STATE_IDLE)
                .setValue(WALL, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(TelephoneBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, STATE, WALL);
    }

    /**
     * The north shape is built by hand, and each later direction is the previous one turned a
     * quarter-turn about Y, in the order north, east, south, west.
     */
    private static java.util.Map<Direction, VoxelShape> makeWallShapes() {
        VoxelShape north = Block.box(3.0, 1.0, 12.0, 13.0, 14.0, 16.0);
        java.util.Map<Direction, VoxelShape> map = new java.util.EnumMap<>(Direction.class);
        map.put(Direction.NORTH, north);
        VoxelShape east = rotateY90(north);
        map.put(Direction.EAST, east);
        VoxelShape south = rotateY90(east);
        map.put(Direction.SOUTH, south);
        map.put(Direction.WEST, rotateY90(south));
        return map;
    }

    /**
     * Maps each box corner (x, z) to (1 - z, x) in block units and unions the results. For
     * example, the north box x 0.1875–0.8125, z 0.75–1.0 becomes x 0–0.25, z 0.1875–0.8125, which
     * is a phone flush with the west edge. The one-element array lets the lambda rebuild the
     * union.
     */
    private static VoxelShape rotateY90(VoxelShape shape) {
        VoxelShape[] out = {Shapes.empty()};
        shape.forAllBoxes((x1, y1, z1, x2, y2, z2) ->
                out[0] = Shapes.or(out[0],
                        Shapes.box(1 - z2, y1, x1, 1 - z1, y2, x2)));
        return out[0];
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TelephoneBlockEntity(pos, state);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    /**
     * Comparators read the block entity's state, not the block-state property: ringing gives 5,
     * dialing 10, in call 15, and idle or any other value gives 0. Without a telephone block
     * entity the output is 0.
     */
    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof TelephoneBlockEntity tel) {
            return switch (tel.getState()) {
                case TelephoneBlockEntity.STATE_RINGING -> 5;
                case TelephoneBlockEntity.STATE_IN_CALL -> 15;
                case TelephoneBlockEntity.STATE_DIALING -> 10;
                default -> 0;
            };
        }
        return 0;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticking happens only on the server; the client gets no ticker.
        if (level.isClientSide) return null;
        return createTickerHelper(type, ModBlockEntities.TELEPHONE.get(),
                (lvl, pos, st, be) -> TelephoneBlockEntity.serverTick(lvl, pos, st, be));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Wall placement picks the shape from FACING; floor placement always uses the single
        // centred box whatever the facing.
        return state.getValue(WALL) ? WALL_SHAPES.get(state.getValue(FACING)) : SHAPE;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Clicking a side face mounts the phone on that wall and faces it the same way as the
        // clicked face. Clicking a top or bottom face stands it on the floor, turned toward the
        // player.
        Direction face = ctx.getClickedFace();
        if (face.getAxis().isHorizontal()) {
            return defaultBlockState().setValue(WALL, true).setValue(FACING, face);
        }
        return defaultBlockState().setValue(WALL, false)
                .setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the rotation that the mirror applies to the current facing, and
        // then goes through rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.glaidens_radio_mod.telephone.desc")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.glaidens_radio_mod.telephone.usage")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return interact(state, level, pos, player);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // The held item is ignored and the click is handled exactly like an empty-hand use. Any
        // consuming result becomes a sided success; only a PASS lets the default block interaction
        // run.
        InteractionResult r = interact(state, level, pos, player);
        return r.consumesAction()
                ? ItemInteractionResult.sidedSuccess(level.isClientSide)
                : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Runs only when the block is actually replaced by a different block, not on a change to
        // one of its own properties.
        if (!state.is(newState.getBlock())) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof TelephoneBlockEntity phone) {
                // Cassettes drop at the block centre only on a normal removal; a moving block
                // keeps its inventory.
                if (!moving) {
                    var contents = phone.getCassettes();
                    for (int i = 0; i < contents.getContainerSize(); i++) {
                        ItemStack cassette = contents.getItem(i);
                        if (!cassette.isEmpty()) {
                            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, cassette);
                        }
                    }
                }
                if (level instanceof ServerLevel sl) {
                    // The ringtone update goes out even when the block is moving. The number,
                    // however, is released only on a normal removal, and only if one was assigned.
                    RadioNetwork.sendRingtoneBlock(sl, pos, "");
                    if (!moving && !phone.getNumber().isEmpty()) {
                        TelephoneRegistry.releaseBlock(phone.getNumber(), sl.dimension().location().toString(), pos);
                    }
                }
            }
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    private InteractionResult interact(BlockState state, Level level, BlockPos pos, Player player) {
        // The client does nothing here and reports success, so the hand swing shows while the
        // server decides the outcome.
        if (level.isClientSide) return InteractionResult.sidedSuccess(true);

        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof TelephoneBlockEntity phone)) return InteractionResult.PASS;

        boolean sneaking = player.isShiftKeyDown();
        // Decisions use TelephoneCallManager's state for this position, not the STATE block
        // property.
        int callState = TelephoneCallManager.getState(pos);

        if (sneaking) {
            // The menu can only be opened while the phone is idle; otherwise the player gets an
            // action-bar message and the click is still consumed.
            if (callState != TelephoneCallManager.STATE_IDLE) {
                player.displayClientMessage(
                        Component.translatable("message.glaidens_radio_mod.telephone.busy_cannot_open"), true);
                return InteractionResult.CONSUME;
            }
            if (player instanceof ServerPlayer sp) {
                sp.openMenu(new MenuProvider() {
                    @Override public Component getDisplayName() {
                        return Component.translatable("block.glaidens_radio_mod.telephone");
                    }
                    @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                        return new TelephoneMenu(id, inv, phone);
                    }
                }, buf -> {
                    buf.writeBlockPos(pos);
                    buf.writeUtf(phone.getNumber());
                });
            }
            return InteractionResult.CONSUME;
        }

        if (callState == TelephoneCallManager.STATE_RINGING) {
            // The side is read before pickup is called, so the peer details come from the call as
            // it stood before pickup.
            TelephoneCallManager.CallSide side = TelephoneCallManager.get(pos);
            // Local state and sounds change only if pickup succeeds; a refused pickup leaves
            // everything as it was.
            if (TelephoneCallManager.pickup(pos)) {
                phone.setState(TelephoneBlockEntity.STATE_IN_CALL);
                playCallStart(level, pos);
                if (side != null) notifyPeerPickup(level.getServer(), side);
            }
        } else if (callState == TelephoneCallManager.STATE_IN_CALL || callState == TelephoneCallManager.STATE_DIALING) {
            // The side is captured before hangup, so the peer can still be notified from the call
            // data taken before the hangup. Dialing is treated the same as an active call.
            TelephoneCallManager.CallSide side = TelephoneCallManager.get(pos);
            TelephoneCallManager.hangup(pos);
            phone.setState(TelephoneBlockEntity.STATE_IDLE);
            playHangupSelf(level, pos);
            if (side != null) notifyPeerHangup(level.getServer(), side);
        }

        // An idle phone clicked without sneaking still consumes the action but changes nothing.
        return InteractionResult.CONSUME;
    }

    /** Notify the peer that we picked up. Cellphone peers get the pickup sound; block peers flip their BE state and play call-start. */
    private static void notifyPeerPickup(net.minecraft.server.MinecraftServer server, TelephoneCallManager.CallSide side) {
        // A cellphone peer who is not online is skipped without any error. A block peer has its
        // state set and the call-start sound played in its own dimension.
        if (server == null) return;
        if (side.peerIsCell) {
            ServerPlayer peer = server.getPlayerList().getPlayer(side.peerUuid);
            if (peer != null) CellphoneServerLogic.playPickupAt(peer);
        } else {
            syncPeerState(server, side.peerDim, side.peerPos, TelephoneBlockEntity.STATE_IN_CALL);
            playCallStartAt(server, side.peerDim, side.peerPos);
        }
    }

    /** Notify the peer that we hung up. Cell peers get the hangup sound and a call-ended message; block peers reset BE state and play hangup. */
    private static void notifyPeerHangup(net.minecraft.server.MinecraftServer server, TelephoneCallManager.CallSide side) {
        // Works like notifyPeerPickup, but the peer's loop sounds are not stopped here, unlike in
        // syncPeerStateAndHangup.
        if (server == null) return;
        if (side.peerIsCell) {
            ServerPlayer peer = server.getPlayerList().getPlayer(side.peerUuid);
            if (peer != null) {
                CellphoneServerLogic.playHangupPeerAt(peer);
                peer.displayClientMessage(
                        Component.translatable("message.glaidens_radio_mod.cellphone.call_ended"), true);
            }
        } else {
            syncPeerState(server, side.peerDim, side.peerPos, TelephoneBlockEntity.STATE_IDLE);
            playHangupPeerAt(server, side.peerDim, side.peerPos);
        }
    }

    /**
     * Each failure quietly does nothing: no server, a dimension string that cannot be parsed, a
     * dimension that is not loaded, or no telephone block entity at the position.
     */
    private static void syncPeerState(net.minecraft.server.MinecraftServer server, String peerDim, BlockPos peerPos, int newState) {
        if (server == null) return;
        net.minecraft.resources.ResourceLocation dimRl = net.minecraft.resources.ResourceLocation.tryParse(peerDim);
        if (dimRl == null) return;
        net.minecraft.resources.ResourceKey<Level> key = net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.DIMENSION, dimRl);
        ServerLevel peerLevel = server.getLevel(key);
        if (peerLevel == null) return;
        BlockEntity peerBe = peerLevel.getBlockEntity(peerPos);
        if (peerBe instanceof TelephoneBlockEntity phone) phone.setState(newState);
    }

    /**
     * A null player in playSound sends the sound to every nearby player, including the one who
     * clicked. All three sound helpers use volume 1 and pitch 1.
     */
    public static void playCallStart(Level level, BlockPos pos) {
        level.playSound(null, pos, ModSounds.PHONE_PICKUP.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
    }

    public static void playHangupSelf(Level level, BlockPos pos) {
        level.playSound(null, pos, ModSounds.PHONE_HANGUP_SELF.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
    }

    public static void playHangupPeer(Level level, BlockPos pos) {
        level.playSound(null, pos, ModSounds.PHONE_HANGUP_PEER.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
    }

    /** Cross-dim-safe versions — resolve target ServerLevel via server instead of using the caller's level. */
    public static void playCallStartAt(net.minecraft.server.MinecraftServer server, String dim, BlockPos pos) {
        ServerLevel lvl = resolveLevel(server, dim);
        if (lvl != null) playCallStart(lvl, pos);
    }

    public static void playHangupSelfAt(net.minecraft.server.MinecraftServer server, String dim, BlockPos pos) {
        ServerLevel lvl = resolveLevel(server, dim);
        if (lvl != null) playHangupSelf(lvl, pos);
    }

    public static void playHangupPeerAt(net.minecraft.server.MinecraftServer server, String dim, BlockPos pos) {
        ServerLevel lvl = resolveLevel(server, dim);
        if (lvl != null) playHangupPeer(lvl, pos);
    }

    /**
     * When one side hangs up, notify the other side. If the peer is a cellphone (UUID-based),
     * it gets the hangup sound and a call-ended message. If the peer is another telephone block, we find
     * the TelephoneBlockEntity in the peer's dim, reset its state, play the hangup sound and stop its loops.
     */
    public static void syncPeerStateAndHangup(net.minecraft.server.MinecraftServer server, TelephoneCallManager.CallSide side) {
        if (server == null || side == null) return;
        if (side.peerIsCell) {
            ServerPlayer peer = server.getPlayerList().getPlayer(side.peerUuid);
            if (peer != null) {
                CellphoneServerLogic.playHangupPeerAt(peer);
                peer.displayClientMessage(
                        net.minecraft.network.chat.Component.translatable("message.glaidens_radio_mod.cellphone.call_ended"), true);
            }
        } else {
            ServerLevel peerLevel = resolveLevel(server, side.peerDim);
            if (peerLevel == null) return;
            BlockEntity peerBe = peerLevel.getBlockEntity(side.peerPos);
            if (peerBe instanceof TelephoneBlockEntity phone) {
                phone.setState(TelephoneBlockEntity.STATE_IDLE);
            }
            playHangupPeer(peerLevel, side.peerPos);
            stopPhoneSounds(peerLevel, side.peerPos);
        }
    }

    /** Stop any ring/waiting loops still playing within 32 blocks of pos. Fire-and-forget. */
    public static void stopPhoneSounds(ServerLevel level, BlockPos pos) {
        // Only these two sound ids are stopped; other sounds playing nearby are left alone.
        net.minecraft.resources.ResourceLocation[] ids = {
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "phone_ring"),
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("sample_radio_mod", "phone_waiting")
        };
        // This is 32 squared. Comparing squared distance from the block centre avoids a square
        // root.
        double rangeSq = 1024.0;
        // Only players in the given level are checked. Each player in range gets one stop packet
        // per id, so 3 players in range receive 6 packets.
        for (ServerPlayer sp : level.players()) {
            if (sp.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= rangeSq) {
                for (net.minecraft.resources.ResourceLocation rl : ids) {
                    sp.connection.send(new net.minecraft.network.protocol.game.ClientboundStopSoundPacket(rl, SoundSource.BLOCKS));
                }
            }
        }
    }

    /** Resolve a ServerLevel from a dimension resource-location string. */
    public static ServerLevel resolveLevel(net.minecraft.server.MinecraftServer server, String dim) {
        // Returns null if the server is null, if the string is not a valid resource location, or
        // if the server has no level for that dimension key. Callers must check for null.
        if (server == null) return null;
        net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(dim);
        if (rl == null) return null;
        net.minecraft.resources.ResourceKey<Level> key = net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.DIMENSION, rl);
        return server.getLevel(key);
    }
}
