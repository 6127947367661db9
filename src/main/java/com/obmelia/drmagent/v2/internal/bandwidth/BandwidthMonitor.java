package com.obmelia.drmagent.v2.internal.bandwidth;

import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.pool.ObjectPool;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * FilterInputStream wrapper measuring the bytes / time ratio to provide the download speed
 * Read {@link #statistics} to retrieve the measured statistics once the download is finished (when {@link #close()} is called)
 */
public final class BandwidthMonitor extends FilterInputStream
{
    // =========================================================================
    //                      P R I V A T E   F I E L D S
    // =========================================================================

    private URL url;

    private BandwidthCounter counter;

    /**
     * Statistics of the download, set when the stream is closed
     */
    public BandwidthMonitorStatistics statistics;

    // =========================================================================
    //                  C O N S T R U C T O R
    // =========================================================================

    public BandwidthMonitor( InputStream in, URL url )
    {
        super( in );
        this.url = url;
        this.counter = (BandwidthCounter) ObjectPool.getBandwidthMonitorPool().acquire();
    }

    // =========================================================================
    //                  P U B L I C   M E T H O D S
    // =========================================================================

    @Override
    public final int read( byte[] output, int offset, int count ) throws IOException
    {
        // Wall-clock time is recorded for start and end timestamps, while nanoTime measures the
        // duration with a monotonic clock.
        final long startTime = System.currentTimeMillis();
        final long operationStartTime = System.nanoTime();
        final int read = super.read( output, offset, count );
        final long operationEndTime = System.nanoTime();
        final long operationDuration = operationEndTime - operationStartTime;
        final long endTime = System.currentTimeMillis();
        // At end of stream read returns -1, and nothing is counted for that call.
        if( read >= 0 )
        {
            counter.samplesCount++;
            counter.byteCount += read;
            // Only the first successful read sets the start time, so time spent before the first
            // read is excluded.
            if( counter.firstTime < 0 )
            {
                counter.firstTime = startTime;
            }
            counter.lastTime = endTime;
            counter.operationTime += operationDuration;
        }
        return read;
    }

    @Override
    public final void close() throws IOException
    {
        if( counter == null )
        {
            return;
        }
        BandwidthMonitorStatistics stats;
        // In both failure cases an all-zero statistics object is published, so readers always see
        // a non-null value after close.
        if( counter.samplesCount == 0 )
        {
            DRMUtilities.logError( TAG, "No samples to return" );
            stats = new BandwidthMonitorStatistics();
            stats.populate( url, 0, 0, 0, 0, 0 );
        }
        else if( counter.operationTime <= 0 )
        {
            DRMUtilities.logError( TAG, "Could not get the average rate calculated over zero operation time (no data samples?)" );
            stats = new BandwidthMonitorStatistics();
            stats.populate( url, 0, 0, 0, 0, 0 );
        }
        else
        {
            stats = new BandwidthMonitorStatistics();
            stats.populate( url, counter.samplesCount, counter.byteCount, counter.operationTime, counter.firstTime, counter.lastTime );
            // The counter is reset on every path before it returns to the pool, either here or by
            // the pool's own handling; any read after close would fail on the null counter.
            counter.reset();
        }
        statistics = stats;
        ObjectPool.getBandwidthMonitorPool().release( counter );
        counter = null;
        super.close();
    }

    private static final String TAG = "BandwidthMonitor";
}
