/*
 * Stores one download's measurements and combines a list of them into a segment average in bytes
 * per second. computeAverage sums byte counts and two durations across the list: wall-clock time
 * from startTime and endTime in milliseconds, and accumulated operationTime in nanoseconds.
 * getDuration converts each duration to seconds.
 */
package com.obmelia.drmagent.v2.internal.bandwidth;

import com.obmelia.drmagent.v2.internal.pool.ObjectPool;

import java.net.URL;
import java.util.List;

public final class BandwidthMonitorStatistics
{
    public URL url;
    public int samplesCount;
    public long byteCount;
    public long operationTime; // nanoseconds
    public long startTime;
    public long endTime;

    public final void populate( URL url, int samplesCount, long byteCount, long operationTime, long startTime, long endTime )
    {
        this.url = url;
        this.samplesCount = samplesCount;
        this.byteCount = byteCount;
        this.operationTime = operationTime;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Returns seconds; for example, start 1000 and end 3500 milliseconds give 2.5, while an
     * operationTime of 500000000 nanoseconds gives 0.5.
     */
    private float getDuration( boolean real )
    {
        return real ? ( this.endTime - this.startTime ) / 1000.0f :
                      this.operationTime / 1000000000.0f;
        // first operand: end time in millis - start time in millis
        // second operand: from nanoseconds to seconds (10^-9)
    }

    public static BandwidthSegmentAverage computeAverage( List<BandwidthMonitorStatistics> statisticsList )
    {
        long totalBytesTransferred = 0;
        float realOperationTime = 0;
        float effectiveOperationTime = 0;

        for( BandwidthMonitorStatistics downloadStats : statisticsList )
        {
            totalBytesTransferred += downloadStats.byteCount;
            realOperationTime += downloadStats.getDuration(true);
            effectiveOperationTime += downloadStats.getDuration(false);
        }

        // Float division of summed bytes by summed seconds; for 5000 bytes over 2.5 real and 0.5
        // operation seconds, average is 2000 and effectiveAverage 10000 bytes per second.
        final long average = Math.round( totalBytesTransferred / realOperationTime );
        final long effectiveAverage = Math.round( totalBytesTransferred / effectiveOperationTime );

        // The result is acquired from the segment-average pool, and all three of its fields are
        // overwritten below, so no earlier values carry over.
        final BandwidthSegmentAverage ret = (BandwidthSegmentAverage) ObjectPool.getBandwidthSegmentAveragePool()
                                                      .acquire();

        ret.realAverage = average;
        ret.effectiveAverage = effectiveAverage;
        ret.byteCount = totalBytesTransferred;

        return ret;
    }

    @Override
    public final String toString()
    {
        return "BandwidthMonitorStatistics{" +
                "URL=" + url +
                ", _samplesCount=" + samplesCount +
                ", byteCount=" + byteCount +
                ", operationTime=" + operationTime +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                '}';
    }
}
