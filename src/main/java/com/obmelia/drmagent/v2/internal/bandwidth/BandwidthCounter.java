/*
 * Holds running read totals; firstTime and lastTime use -1 as unset, and reset restores each
 * starting value so the counter can be reused.
 */
package com.obmelia.drmagent.v2.internal.bandwidth;

public final class BandwidthCounter
{
    int samplesCount = 0;
    long firstTime = -1;
    long lastTime = -1;
    long byteCount = 0;
    long operationTime = 0;

    public final void reset()
    {
        // Reset the fields for future processing
        samplesCount = 0;
        firstTime = -1;
        lastTime = -1;
        byteCount = 0;
        operationTime = 0;
    }
}
