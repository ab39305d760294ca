package tornezo.transmitter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * The full broadcast program: a timeline mode (day cycle / game time /
 * real time) plus a set of lanes holding clips, and the playlists those
 * clips can refer to.
 *
 * <p>Position is expressed in the mode's own unit: ticks (0..24000) for
 * {@link ScheduleMode#DAY_CYCLE}, raw ticks for
 * {@link ScheduleMode#GAME_TIME}, real milliseconds for
 * {@link ScheduleMode#REAL_TIME}.
 */
public class BroadcastSchedule {
    public ScheduleMode mode = ScheduleMode.DAY_CYCLE;
    /** Timeline period for {@link ScheduleMode#GAME_TIME}/{@code REAL_TIME}; ignored for day cycle. */
    public long length = 24000L;
    /** Whether the timeline repeats; if false it plays out once and goes silent. */
    public boolean loop = true;

    public final List<ScheduleLane> lanes = new ArrayList<>();
    /** Reusable playlists shared across clips. */
    public final List<NamedPlaylist> playlists = new ArrayList<>();

    private int nextClipId = 1;
    private int nextPlaylistId = 1;

    /** Effective timeline period in the mode's unit. */
    public long period() {
        // Fixed-period modes ignore length; otherwise a length below 1 is treated as 1, so the
        // period is never zero or negative.
        return mode.hasFixedPeriod() ? mode.fixedPeriod : Math.max(1L, length);
    }

    /**
     * Ids start at 1 and only count up. Both counters are saved, so a reloaded schedule does not
     * reissue an id that a clip or playlist already holds.
     */
    public int allocClipId()     { return nextClipId++; }
    public int allocPlaylistId() { return nextPlaylistId++; }

    /**
     * Normalizes a raw position into the timeline's unit. A fixed-period mode
     * or a looping schedule wraps into {@code [0, period)}; a one-shot returns
     * {@code -1} outside {@code [0, length)} (nothing is playing).
     */
    public long normalize(long rawPos) {
        if (mode.hasFixedPeriod()) {
            long p = mode.fixedPeriod;
            // The double modulo keeps negative positions in range. With period 24000, -100 becomes
            // 23900 instead of -100.
            return ((rawPos % p) + p) % p;
        }
        long len = Math.max(1L, length);
        if (loop) {
            return ((rawPos % len) + len) % len;
        }
        return (rawPos >= 0 && rawPos < len) ? rawPos : -1L;
    }

    /** Topmost clip containing {@code pos}, across all lanes. */
    public ScheduleClip activeClip(long pos) {
        // Later lanes sit on top: scanning from the last lane makes it win over earlier lanes
        // covering the same position.
        for (int i = lanes.size() - 1; i >= 0; i--) {
            ScheduleClip c = lanes.get(i).clipAt(pos);
            if (c != null) return c;
        }
        return null;
    }

    public NamedPlaylist playlistById(int id) {
        for (NamedPlaylist p : playlists) if (p.id == id) return p;
        return null;
    }

    public ScheduleClip clipById(int id) {
        for (ScheduleLane lane : lanes) {
            for (ScheduleClip c : lane.clips) if (c.id == id) return c;
        }
        return null;
    }

    // --- NBT ---

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Stored by ordinal, so reordering or inserting ScheduleMode constants changes which mode
        // saved schedules load as.
        tag.putInt("mode", mode.ordinal());
        tag.putLong("length", length);
        tag.putBoolean("loop", loop);
        tag.putInt("nextClipId", nextClipId);
        tag.putInt("nextPlaylistId", nextPlaylistId);
        ListTag laneList = new ListTag();
        for (ScheduleLane lane : lanes) laneList.add(lane.save());
        tag.put("lanes", laneList);
        ListTag plList = new ListTag();
        for (NamedPlaylist p : playlists) plList.add(p.save());
        tag.put("playlists", plList);
        return tag;
    }

    public void load(CompoundTag tag) {
        mode = ScheduleMode.byId(tag.getInt("mode"));
        // A missing key falls back to the field default of 24000. Below, a missing loop reads as
        // true, and a missing or zero id counter becomes 1.
        length = tag.contains("length") ? tag.getLong("length") : 24000L;
        loop = !tag.contains("loop") || tag.getBoolean("loop");
        nextClipId = Math.max(1, tag.getInt("nextClipId"));
        nextPlaylistId = Math.max(1, tag.getInt("nextPlaylistId"));
        // Clear first so loading replaces the current contents instead of appending to them.
        lanes.clear();
        // Each lane is stored as a compound.
        ListTag laneList = tag.getList("lanes", Tag.TAG_COMPOUND);
        for (int i = 0; i < laneList.size(); i++) lanes.add(ScheduleLane.load(laneList.getCompound(i)));
        playlists.clear();
        ListTag plList = tag.getList("playlists", Tag.TAG_COMPOUND);
        for (int i = 0; i < plList.size(); i++) playlists.add(NamedPlaylist.load(plList.getCompound(i)));
    }

    /** A starting schedule: one empty lane in a day cycle. */
    public static BroadcastSchedule createDefault() {
        BroadcastSchedule s = new BroadcastSchedule();
        s.lanes.add(new ScheduleLane("Music"));
        return s;
    }
}
