/*
 * Carries two bytes-per-second averages, one over wall-clock time and one over summed operation
 * time, plus the total bytes both were computed from.
 */
package com.obmelia.drmagent.v2.internal.bandwidth;

public final class BandwidthSegmentAverage
{
    public long realAverage;
    public long effectiveAverage;
    public long byteCount;

    @Override
    public final String toString()
    {
        return "BandwidthSegmentAverage{" +
                "_realAverage=" + realAverage +
                ", _effectiveAverage=" + effectiveAverage +
                ", _byteCount=" + byteCount +
                '}';
    }
}
