package tornezo.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import tornezo.audio.RadioAudioManager;
import tornezo.init.ModBlockEntities;

/**
 * Playback state of a radio block: the URL, whether it plays, the start time used to resume on
 * clients and the volume (0–3).
 */
public class RadioBlockEntity extends BlockEntity {

    private String  url       = "";
    private boolean playing   = false;
    private long    startTime = 0;
    private float   volume    = 1.0f;

    public RadioBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RADIO.get(), pos, state);
    }

    public String  getUrl()                 { return url; }
    public void    setUrl(String u)         { url = u; }
    public boolean isPlaying()              { return playing; }
    /**
     * Neighbours are notified only when the flag actually flips.
     */
    public void    setPlaying(boolean p)    { boolean changed = playing != p; playing = p; if (changed) markComparatorDirty(); }
    public long    getStartTime()           { return startTime; }
    public void    setStartTime(long t)     { startTime = t; }
    public float   getVolume()              { return volume; }
    /**
     * Clamped to 0–3. The comparator refreshes only while playing, because it reads 0 otherwise.
     */
    public void    setVolume(float v)       { volume = Math.max(0f, Math.min(AudioComparators.MAX_VOLUME, v)); if (playing) markComparatorDirty(); }

    private void markComparatorDirty() {
        if (level != null && !level.isClientSide)
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        tag.putString("url",      url);
        tag.putBoolean("playing", playing);
        tag.putLong("startTime",  startTime);
        tag.putFloat("volume",    volume);
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        // Missing keys read as "", false and 0.
        url       = tag.getString("url");
        playing   = tag.getBoolean("playing");
        startTime = tag.getLong("startTime");
        volume    = tag.contains("volume") ? tag.getFloat("volume") : 1.0f;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        CompoundTag tag = super.getUpdateTag(lookup);
        saveAdditional(tag, lookup);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider lookup) {
        super.handleUpdateTag(tag, lookup);
        // A client that learns of a running URL without local audio, such as a late joiner,
        // resumes it at the elapsed offset. As on the boombox, a start older than ten minutes, in
        // the future or unset is skipped.
        if (level != null && level.isClientSide && playing && !url.isEmpty()
                && !RadioAudioManager.isPlaying(worldPosition)) {
            long age = System.currentTimeMillis() - startTime;
            if (startTime <= 0L || age < 0L || age > 600_000L) return;
            RadioAudioManager.play(worldPosition, url, startTime);
            RadioAudioManager.setVolume(worldPosition, volume);
        }
    }

    @Override
    public void setRemoved() {
        // Client-side audio for this position is stopped whenever the entity is removed.
        if (level != null && level.isClientSide)
            RadioAudioManager.stop(worldPosition);
        super.setRemoved();
    }
}
