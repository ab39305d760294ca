package tornezo.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import tornezo.init.ModBlockEntities;
import tornezo.init.ModSounds;
import tornezo.item.CassetteItem;
import tornezo.network.RadioNetwork;
import tornezo.telephone.TelephoneCallManager;
import tornezo.telephone.TelephoneRegistry;

/**
 * Telephone block entity.
 *
 * <p>Stores the local number and registers it with {@link TelephoneRegistry}
 * on load (a fresh number is generated if none is set or it is taken).
 *
 * <p>States:
 * <ul>
 *   <li>{@link #STATE_IDLE} = 0 — on hook</li>
 *   <li>{@link #STATE_RINGING} = 1 — incoming call</li>
 *   <li>{@link #STATE_IN_CALL} = 2 — active call</li>
 *   <li>{@link #STATE_DIALING} = 3 — outgoing call waiting for an answer
 *       (or a fake ring that ends with a hangup)</li>
 * </ul>
 *
 * <p>While {@link #STATE_RINGING} a periodic {@code phone_ring} sound
 * plays from the server unless a ringtone cassette is present.
 *
 * <p>Also holds two cassette slots — slot 0 = ringtone, slot 1 = waiting tone.
 * On state transitions the matching URL is sent to clients via
 * {@link RadioNetwork#sendRingtoneBlock}.
 */
public class TelephoneBlockEntity extends BlockEntity {

    public static final int STATE_IDLE = 0;
    public static final int STATE_RINGING = 1;
    public static final int STATE_IN_CALL = 2;
    public static final int STATE_DIALING = 3;

    private String number = "";
    private int state = STATE_IDLE;
    private int ringTimer = 0;
    /** Отсчёт fake-ring в тиках. По истечении — переход в IDLE
     *  + звук hangup-peer. */
    private int fakeRingTimer = 0;

    /** Storage for two cassettes (ringtone + waiting). */
    private final SimpleContainer cassettes = new SimpleContainer(2) {
        // Any slot change saves the telephone and re-sends the stream URL, so swapping a cassette
        // while ringing or dialing takes effect immediately.
        @Override public void setChanged() {
            super.setChanged();
            TelephoneBlockEntity.this.setChanged();
            TelephoneBlockEntity.this.refreshStream();
        }
    };

    public TelephoneBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TELEPHONE.get(), pos, state);
    }

    public String getNumber() { return number; }

    public int getState() { return state; }

    public SimpleContainer getCassettes() { return cassettes; }

    /** Ringtone URL из слота 0 (или пустая строка). */
    public String getRingtoneUrl() {
        return urlOf(cassettes.getItem(0));
    }

    /** Waiting URL из слота 1 (или пустая строка). */
    public String getWaitingUrl() {
        return urlOf(cassettes.getItem(1));
    }

    /** URL кассеты в стаке (или пустая строка). */
    private static String urlOf(ItemStack s) {
        return (!s.isEmpty() && s.getItem() instanceof CassetteItem)
                ? CassetteItem.getUrl(s) : "";
    }

    /** Синхронизация стрима для текущего state. Зовётся
     *  когда кассета меняется в слоте. */
    private void refreshStream() {
        if (!(level instanceof ServerLevel sl)) return;
        // Ringing streams slot 0 and dialing streams the peer's waiting tone. Every other state
        // sends an empty URL, which turns the client stream off.
        String url = state == STATE_RINGING ? getRingtoneUrl()
                : (state == STATE_DIALING ? dialingHoldMusicUrl() : "");
        RadioNetwork.sendRingtoneBlock(sl, worldPosition, url);
    }

    /** Change the local number. Registers the new one and releases the old one.
     *  Pass {@code null} / blank to clear. */
    public void setNumber(String newNumber) {
        // On the client, or before a level is attached, the value is only stored, with null turned
        // into an empty string. No trimming or registry work happens here.
        if (level == null || level.isClientSide) {
            this.number = newNumber == null ? "" : newNumber;
            return;
        }
        String safeNew = newNumber == null ? "" : newNumber.trim();
        String oldNumber = this.number;
        org.apache.logging.log4j.LogManager.getLogger("TorneZo")
                .info("[TorneZo][phone] setNumber: old='{}' new='{}' pos={}",
                        oldNumber, safeNew, worldPosition);
        // The comparison runs after trimming, so " 123 " over "123" returns without touching the
        // registry or syncing.
        if (safeNew.equals(oldNumber)) return;

        String dim = level.dimension().location().toString();
        // The new number is claimed before the old one is released. A taken number therefore
        // leaves the old number and its registration in place. An empty value skips the claim,
        // which just clears the number.
        if (!safeNew.isEmpty() && !TelephoneRegistry.register(safeNew, dim, worldPosition)) {
            org.apache.logging.log4j.LogManager.getLogger("TorneZo")
                    .warn("[TorneZo][phone] setNumber: '{}' is taken — abort", safeNew);
            return;
        }
        if (!oldNumber.isEmpty()) TelephoneRegistry.releaseBlock(oldNumber, dim, worldPosition);

        this.number = safeNew;
        setChanged();
        syncToClient();
    }

    /** Переводит телефон в STATE_DIALING на durationTicks тиков, после чего
     *  он сам переходит в IDLE со звуком hangup-peer. */
    public void startFakeRing(int durationTicks) {
        if (level == null || level.isClientSide) return;
        // The timer is set before the state change. If the phone is already dialing, setState
        // returns early and only the countdown restarts. A duration of 0 or less never expires.
        this.fakeRingTimer = durationTicks;
        setState(STATE_DIALING);
    }

    /** Set the phone state and broadcast to neighbours (comparator +
     *  block-state visual). */
    public void setState(int newState) {
        // A repeated state keeps ringTimer running, so sounds and packets are not restarted.
        if (state == newState) return;
        int oldState = state;
        this.state = newState;
        // Restarting at 0 makes the first tick of the new state hit ringTimer == 1 and play its
        // sound at once.
        this.ringTimer = 0;
        setChanged();
        if (level != null && !level.isClientSide) {
            // Update block state so the comparator updates via standard hook.
            level.setBlock(worldPosition, getBlockState().setValue(TelephoneBlock.STATE, newState), Block.UPDATE_ALL);
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
            syncToClient();
            // Обрываем все звуки с этого телефона при переходе
            // из RINGING или DIALING.
            if ((oldState == STATE_RINGING || oldState == STATE_DIALING)
                    && level instanceof ServerLevel sl) {
                TelephoneBlock.stopPhoneSounds(sl, worldPosition);
            }
            // Подменяем url стрима по новому state.
            if (level instanceof ServerLevel sl) {
                if (newState == STATE_RINGING) {
                    String ringUrl = getRingtoneUrl();
                    // An empty URL is not sent here. With no stream, serverTick plays the built-in
                    // ring or waiting sound instead.
                    if (!ringUrl.isEmpty()) {
                        RadioNetwork.sendRingtoneBlock(sl, worldPosition, ringUrl);
                    }
                } else if (newState == STATE_DIALING) {
                    String dialUrl = dialingHoldMusicUrl();
                    if (!dialUrl.isEmpty()) {
                        RadioNetwork.sendRingtoneBlock(sl, worldPosition, dialUrl);
                    }
                } else if (oldState == STATE_RINGING || oldState == STATE_DIALING) {
                    // Стрим был → шлём пустой url, чтобы клиент выключил.
                    RadioNetwork.sendRingtoneBlock(sl, worldPosition, "");
                }
            }
        }
    }

    /** Hold-music для локального игрока в DIALING — waiting-url собеседника
     *  по текущему звонку (или пустая строка). */
    private String dialingHoldMusicUrl() {
        if (level instanceof ServerLevel sl) {
            return tornezo.network.PhoneAudioResolver.peerWaitingUrl(sl.getServer(),
                    tornezo.telephone.TelephoneCallManager.get(worldPosition));
        }
        return "";
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level == null || level.isClientSide) return;
        String dim = level.dimension().location().toString();
        if (number == null || number.isEmpty()) {
            this.number = TelephoneRegistry.generateUnused();
            TelephoneRegistry.register(this.number, dim, worldPosition);
            setChanged();
        } else {
            // Re-claim the same number; if a different block now holds it, swap.
            if (!TelephoneRegistry.register(number, dim, worldPosition)) {
                number = TelephoneRegistry.generateUnused();
                TelephoneRegistry.register(number, dim, worldPosition);
                setChanged();
            }
        }
        // Reset stale state to idle on load, the block state too, so comparators and the model
        // follow.
        if (state != STATE_IDLE) {
            state = STATE_IDLE;
            level.setBlock(worldPosition, getBlockState().setValue(TelephoneBlock.STATE, STATE_IDLE), Block.UPDATE_ALL);
        }
    }

    @Override
    public void setRemoved() {
        if (level != null && !level.isClientSide) {
            // If this block is part of an active call (either end), drive
            // the full cleanup chain so the peer's telephone resets too.
            if (state != STATE_IDLE) {
                // The call side is read before hangup runs, so the peer sync below uses the call
                // as it was.
                TelephoneCallManager.CallSide side = TelephoneCallManager.get(worldPosition);
                TelephoneCallManager.hangup(worldPosition);
                if (side != null) {
                    TelephoneBlock.syncPeerStateAndHangup(level.getServer(), side);
                }
            }
            // Frees the number so generateUnused and other telephones can take it.
            if (!number.isEmpty()) {
                TelephoneRegistry.unregister(number, level.dimension().location().toString(), worldPosition);
            }
        }
        super.setRemoved();
    }

    /** Server tick — handles ring timer, plays periodic ringtone and
     *  consumes the fake-ring countdown. */
    public static void serverTick(Level lvl, BlockPos pos, BlockState st, TelephoneBlockEntity be) {
        if (be.state == STATE_RINGING) {
            be.ringTimer++;
            // Custom-рингтон (cassette url) играет через стрим — sound-play
            // пропускаем. Если кассеты нет — vanilla-звонок.
            boolean customRing = !be.getRingtoneUrl().isEmpty();
            // Ring every 6.5 sec (130 ticks).
            if (!customRing && (be.ringTimer == 1 || be.ringTimer % 130 == 0)) {
                lvl.playSound(null, pos, ModSounds.PHONE_RING.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
            }
            // Four note particles every 20 ticks (once per second) for as long as it rings.
            if (be.ringTimer % 20 == 0 && lvl instanceof ServerLevel sl) {
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.NOTE,
                        pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5,
                        4, 0.3, 0.1, 0.3, 0);
            }
        } else if (be.state == STATE_DIALING) {
            be.ringTimer++;
            // Repeat idle-tone каждые 3 секунды (60 ticks).
            // Если есть hold-music url — он играет через стрим, и playSound НЕ нужен.
            boolean customWait = !be.dialingHoldMusicUrl().isEmpty();
            // Waiting tone on ticks 1, 60, 120 and so on.
            if (!customWait && (be.ringTimer == 1 || be.ringTimer % 60 == 0)) {
                lvl.playSound(null, pos, ModSounds.PHONE_WAITING.get(), SoundSource.BLOCKS, 0.7F, 1.0F);
            }
            // Tick down fake-ring. When expired — play HANGUP_PEER sound
            // and return to IDLE. setState handles stopPhoneSounds.
            if (be.fakeRingTimer > 0) {
                be.fakeRingTimer--;
                if (be.fakeRingTimer == 0) {
                    lvl.playSound(null, pos, ModSounds.PHONE_HANGUP_PEER.get(),
                            SoundSource.BLOCKS, 0.9F, 1.0F);
                    be.setState(STATE_IDLE);
                }
            }
        } else {
            // Leaving DIALING by any other path also cancels a pending fake ring.
            be.ringTimer = 0;
            be.fakeRingTimer = 0;
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("number", number);
        tag.putInt("state", state);
        // Слот 0 = ringtone, слот 1 = waiting. Each entry keeps its slot, so a lone waiting
        // cassette loads back into slot 1.
        ListTag list = new ListTag();
        for (int i = 0; i < cassettes.getContainerSize(); i++) {
            if (cassettes.getItem(i).isEmpty()) continue;
            CompoundTag t = (CompoundTag) cassettes.getItem(i).save(registries);
            t.putByte("Slot", (byte) i);
            list.add(t);
        }
        tag.put("cassettes", list);
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.number = tag.contains("number") ? tag.getString("number") : "";
        // The raw saved state is restored here. On the server, onLoad then forces it back to idle.
        this.state = tag.contains("state") ? tag.getInt("state") : STATE_IDLE;
        if (tag.contains("cassettes")) {
            // One compound per stored slot. Entries saved without a slot fill the slots in order.
            ListTag list = tag.getList("cassettes", Tag.TAG_COMPOUND);
            cassettes.clearContent();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.getCompound(i);
                int slot = t.contains("Slot") ? t.getByte("Slot") & 255 : i;
                if (slot < cassettes.getContainerSize()) cassettes.setItem(slot, ItemStack.parseOptional(registries, t));
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag carries the full save data (number, state, cassettes), so clients see the
        // same values as the server.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private void syncToClient() {
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }
}
