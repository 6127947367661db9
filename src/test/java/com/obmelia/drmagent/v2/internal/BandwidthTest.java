/*
 * Checks bandwidth estimation in three parts. The first is the calculator's sliding window with
 * its handling of spikes and drops. The second is the averaging of per-segment statistics over
 * wall time and read time. The third is a monitoring stream that fills its own statistics on
 * close. The calculator fields are set before the first updateAverage, because the first sample
 * already uses windowSize and initialBandwidth.
 */
package com.obmelia.drmagent.v2.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obmelia.drmagent.v2.internal.bandwidth.BandwidthCalculator;
import com.obmelia.drmagent.v2.internal.bandwidth.BandwidthMonitor;
import com.obmelia.drmagent.v2.internal.bandwidth.BandwidthMonitorStatistics;
import com.obmelia.drmagent.v2.internal.bandwidth.BandwidthSegmentAverage;
import com.obmelia.drmagent.v2.internal.pool.ObjectPool;
import com.obmelia.drmagent.v2.internal.streams.StreamBufferUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BandwidthTest {

    @Test
    public void calculatorSlidesWindowAndWaitsForRepeatedSpikesAndDrops() {
        BandwidthCalculator c = new BandwidthCalculator();
        c.windowSize = 3;
        c.initialBandwidth = 1000;
        c.spikeWeight = 0.75f;
        // First sample joins a window pre-filled with the initial bandwidth: (1000 + 1000 + 4000) / 3
        assertEquals(2000, c.updateAverage(4000));
        // Normal samples push the oldest out first
        assertEquals(2466, c.updateAverage(2400));
        // Window now 4000, 2400 and 2400: 8800 / 3 = 2933.
        assertEquals(2933, c.updateAverage(2400));
        // The last initial sample leaves three 2400s, so the average is 2400.
        assertEquals(2400, c.updateAverage(2400));
        // One spike is ignored; a normal sample forgets it; two in a row take the slowest, weighted
        assertEquals(2400, c.updateAverage(9000));
        assertEquals(2400, c.updateAverage(2400));
        assertEquals(2400, c.updateAverage(9000));
        // A second high sample in a row gives 0.75 × 4000 + 0.25 × 2400 = 3600, using 4000 as the
        // slower of the two.
        assertEquals(3600, c.updateAverage(4000));
        // Two drops restart the average from the slowest one
        assertEquals(3600, c.updateAverage(1000));
        // The second low sample restarts from min(1000, 1500) = 1000.
        assertEquals(1000, c.updateAverage(1500));
        c.scaleFactor = 2f;
        // The average throughput is scaled by scaleFactor: 1000 × 2 = 2000.
        assertEquals(2000, c.getAverageThroughput());
        c.reset();
        // After reset the first sample is returned as is (4000), so the pre-filled window from the
        // start does not reappear.
        assertEquals(4000, c.updateAverage(4000));
    }

    @Test
    public void segmentAverageIsBytesPerSecondOverWallAndReadTime() {
        BandwidthMonitorStatistics a = new BandwidthMonitorStatistics();
        // a holds 1000 bytes read in 250000000 ns of read time over 10000 to 10500, 500 units of
        // wall time.
        a.populate(null, 1, 1000, 250000000L, 10000, 10500);
        BandwidthMonitorStatistics b = new BandwidthMonitorStatistics();
        b.populate(null, 1, 3000, 750000000L, 20000, 21500);
        BandwidthSegmentAverage avg = BandwidthMonitorStatistics.computeAverage(Arrays.asList(a, b));
        assertEquals(2000, avg.realAverage);
        // Effective: 4000 bytes / (0.25 + 0.75 s) = 4000; real: 4000 / ((500 + 1500) ms) = 2000.
        assertEquals(4000, avg.effectiveAverage);
        assertEquals(4000, avg.byteCount);
        // The average is handed back to the shared pool after use.
        ObjectPool.getBandwidthSegmentAveragePool().release(avg);
    }

    @Test
    public void monitorReportsEachTransferOnCloseWithItsOwnCounts() throws Exception {
        URL url = new URL("http://localhost/seg1");
        // 10000 bytes is more than the BufferedInputStream default buffer of 8192, so that size
        // needs several reads, while 300 fits in one.
        for (int size : new int[] {10000, 300}) {
            BandwidthMonitor mon = new BandwidthMonitor(new BufferedInputStream(new ByteArrayInputStream(new byte[size])), url);
            long before = System.currentTimeMillis();
            assertEquals(size, StreamBufferUtils.readIntoBuffer(mon, size, ByteBuffer.allocate(size)));
            mon.close();
            // Each monitor's statistics must hold only its own transfer's count, not a running
            // total.
            BandwidthMonitorStatistics s = mon.statistics;
            assertEquals(url, s.url);
            assertEquals(size, s.byteCount);
            assertTrue(s.operationTime > 0);
            assertTrue(before <= s.startTime && s.startTime <= s.endTime && s.endTime <= System.currentTimeMillis());
        }
        // An empty stream gives -1 on the first read and still closes with a byte count of 0.
        BandwidthMonitor empty = new BandwidthMonitor(new ByteArrayInputStream(new byte[0]), url);
        assertEquals(-1, empty.read(new byte[8], 0, 8));
        empty.close();
        assertEquals(0, empty.statistics.byteCount);
    }
}
