/*
 * Tests BroadcastSchedule's timeline rules directly on the objects. They cover which clip is
 * active at a time across lanes, how normalize maps a time into the schedule for each mode and
 * loop setting, and whether save and load round-trip a schedule with its id counters. They also
 * check that NamedPlaylist indexes wrap both ways.
 */
package tornezo.transmitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class BroadcastScheduleTest {
    /**
     * Gives the clip a fresh id and appends it to the lane, first adding lanes L0, L1, ... until
     * that index exists.
     */
    static ScheduleClip clip(BroadcastSchedule s, int lane, long start, long length) {
        ScheduleClip c = new ScheduleClip(s.allocClipId(), start, length);
        while (s.lanes.size() <= lane) s.lanes.add(new ScheduleLane("L" + s.lanes.size()));
        s.lanes.get(lane).clips.add(c);
        return c;
    }

    @Test
    void topLaneWinsAndWithinALaneTheLatestStart() {
        BroadcastSchedule s = new BroadcastSchedule();
        ScheduleClip day = clip(s, 0, 0, 1000), late = clip(s, 0, 500, 1000), same = clip(s, 0, 500, 100);
        ScheduleClip top = clip(s, 1, 800, 100);
        // Lane 0 holds day [0,1000), late [500,1500) and same [500,600), and lane 1 holds top
        // [800,900). At 499, day is the only clip.
        assertEquals(day, s.activeClip(499));
        assertEquals(late, s.activeClip(500)); // equal starts: the earlier in the lane
        assertEquals(top, s.activeClip(800));
        assertEquals(late, s.activeClip(900)); // a clip's end is not in it
        // 1500 is late's end and every other clip has ended earlier.
        assertNull(s.activeClip(1500));
        assertEquals(same, s.clipById(same.id));
    }

    @Test
    void loopWrapsTheTimelineAndAOneShotPlaysItOnce() {
        BroadcastSchedule s = new BroadcastSchedule();
        s.mode = ScheduleMode.GAME_TIME;
        s.length = 1000;
        // This is a looping timeline 1000 long: 2500 wraps to 500, and -100 wraps up to 900
        // instead of staying negative.
        assertEquals(500, s.normalize(2500));
        assertEquals(900, s.normalize(-100));
        s.loop = false;
        assertEquals(999, s.normalize(999));
        // Without loop, a time outside [0, 1000) gives -1.
        assertEquals(-1, s.normalize(1000));
        assertEquals(-1, s.normalize(-1));
        s.mode = ScheduleMode.DAY_CYCLE; // the day always wraps, whatever its length and loop
        assertEquals(100, s.normalize(24100));
        assertEquals(24000, s.period());
        s.mode = ScheduleMode.REAL_TIME;
        s.length = 0; // a period is never shorter than one unit
        assertEquals(0, s.normalize(0));
        // Loop is still false and the period is 1, so only time 0 lies inside it.
        assertEquals(-1, s.normalize(1));
    }

    @Test
    void savedScheduleComesBackWholeAndKeepsItsIds() {
        BroadcastSchedule s = BroadcastSchedule.createDefault();
        s.mode = ScheduleMode.GAME_TIME;
        s.length = 5000;
        s.loop = false;
        NamedPlaylist pl = new NamedPlaylist(s.allocPlaylistId(), "Hits");
        pl.entries.add(new NamedPlaylist.Entry("u1", "One"));
        s.playlists.add(pl);
        ScheduleClip c = clip(s, 0, 100, 200);
        c.isPlaylist = true;
        c.playlistId = pl.id;
        c.shuffle = true;
        c.hardCut = false;
        BroadcastSchedule back = new BroadcastSchedule();
        back.load(s.save());
        // Comparing two saves checks every saved field at once, not only the ones asserted below.
        assertEquals(s.save(), back.save());
        ScheduleClip b = back.activeClip(150);
        assertEquals(pl.id, b.playlistId);
        assertEquals("u1", back.playlistById(b.playlistId).get(0).url());
        assertEquals(-1, back.normalize(5000));
        // The id counters survive loading, so new ids follow the saved ones and don't repeat them.
        assertEquals(c.id + 1, back.allocClipId());
        assertEquals(pl.id + 1, back.allocPlaylistId());
    }

    @Test
    void playlistEntriesWrapBothWays() {
        NamedPlaylist p = new NamedPlaylist(1, "P");
        assertNull(p.get(0));
        for (String u : new String[] {"a", "b", "c"}) p.entries.add(new NamedPlaylist.Entry(u, u));
        // With three entries, index 4 wraps to 1 (b) and -1 to the last (c).
        assertEquals("b", p.get(4).url());
        assertEquals("c", p.get(-1).url());
    }
}
