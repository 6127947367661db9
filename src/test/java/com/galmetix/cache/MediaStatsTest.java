/*
 * Checks that a MediaStats given a Tracker, the event name clip and state 1 records exactly one
 * media event between start and stop, and that with state 0 a further start and stop add nothing.
 */
package com.galmetix.cache;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MediaStatsTest {
    @Test
    public void playingMediaTicksTheTrackerUntilStopped() throws Exception {
        MediaStats stats = new MediaStats();
        stats.tracker = new Tracker();
        stats.eventName = "clip";
        stats.state = 1;
        stats.start();
        // A second start must not add a second tick; the single-event count checked after stop
        // depends on it.
        stats.start();
        while (stats.tracker.getMediaEvents().isEmpty()) Thread.sleep(10);
        stats.stop();
        // Waiting 1.2 seconds after stop gives any further tick time to arrive, so an extra event
        // would make the count 2.
        Thread.sleep(1200);

        assertEquals(1, stats.tracker.getMediaEvents().size());
        Tracker.MediaEvent tick = stats.tracker.getMediaEvents().get(0);
        assertEquals("clip", tick.name());
        assertEquals(3, tick.eventType());
        assertEquals(-1.0, tick.offset(), 0);

        // With state 0, start is expected to record nothing, so the total stays at the 1 event
        // from before.
        stats.state = 0;
        stats.start();
        Thread.sleep(100);
        stats.stop();
        assertEquals(1, stats.tracker.getMediaEvents().size());
    }
}
