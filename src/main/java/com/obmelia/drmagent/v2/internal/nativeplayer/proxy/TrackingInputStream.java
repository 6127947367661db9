/*
 * Wraps a download stream so that closing it releases the HTTP resource and reports timing for
 * QoS. Reads, skips and marks are forwarded to the delegate set through setDelegate, which must
 * happen before any of them or close. close closes the delegate, consumes the HttpEntity or
 * disconnects the HttpURLConnection given at construction, then turns the DownloadStats into a
 * downloaded data fragment on the stats' media fragment and reports that fragment to the content.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.proxy;

import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.qos.QOSInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;

public final class TrackingInputStream extends InputStream
{
    private HttpURLConnection connection;
    private HttpEntity entity;
    private InputStream delegate;
    private DRMContentImpl content;
    private DownloadStats stats;

    public TrackingInputStream(HttpURLConnection connection, DRMContentImpl c, DownloadStats stats)
    {
        this.connection = connection;
        this.content = c;
        this.stats = stats;
    }

    public TrackingInputStream(HttpEntity entity, DRMContentImpl c, DownloadStats stats)
    {
        this.entity = entity;
        this.content = c;
        this.stats = stats;
    }

    public final void setDelegate(InputStream delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public final int available() throws IOException
    {
        return delegate.available();
    }

    @Override
    public final synchronized void mark(int readlimit)
    {
        delegate.mark(readlimit);
    }

    @Override
    public final boolean markSupported()
    {
        return delegate.markSupported();
    }

    @Override
    public final synchronized void reset() throws IOException
    {
        delegate.reset();
    }

    @Override
    public final long skip(long byteCount) throws IOException
    {
        return delegate.skip(byteCount);
    }

    @Override
    public final int read(byte[] buffer, int offset, int byteCount) throws IOException
    {
        return delegate.read(buffer, offset, byteCount);
    }

    @Override
    public final int read(byte[] buffer) throws IOException
    {
        return delegate.read(buffer);
    }

    @Override
    public final int read() throws IOException
    {
        return delegate.read();
    }

    /**
     * Each cleanup step logs and swallows its own failure, so the QoS report below still runs when
     * releasing the connection fails.
     */
    @Override
    public final void close() throws IOException
    {
        // Call super
        super.close();

        // Close stream
        try
        {
            delegate.close();
        }
        catch (Exception e)
        {
            DRMUtilities.logWarning("CustomInputStream", "Error occurred while closing input stream: " + e.getMessage());
        }

        if (entity != null)
        {
            try
            {
                // Consume entity content to release the established connection
                entity.consumeContent();
            }
            catch (IOException e)
            {
                DRMUtilities.logWarning("CustomInputStream", "Error occurred while consuming HTTP entity: " + e.getMessage());
            }
        }

        if (connection != null)
        {
            try
            {
                // Disconnect if connection is still there
                connection.disconnect();
            }
            catch (Exception e)
            {
                DRMUtilities.logWarning("CustomInputStream", "Error occurred while disconecting URL connection: " + e.getMessage());
            }
        }

        // Calculate download delta
        long now = System.currentTimeMillis();
        // Timings come from three stamps, e.g. startTime 1000, dataReceivedTime 1200 and now 1500
        // give duration 500, 200 until data and 300 in IO; the status is always recorded as 200.
        QOSInfo.MediaFragment mf = stats.fragment;
        mf.mDataSize = stats.dataSize;
        mf.mDuration = now - stats.startTime;

        QOSInfo.DownloadedDataFragment f = new QOSInfo.DownloadedDataFragment(stats.contentType, stats.dataSize, (now - stats.startTime), 200, mf.mIndex);
        f.mDurationUntilData = stats.dataReceivedTime - stats.startTime;
        f.mDurationInIO = now - stats.dataReceivedTime;
        f.mEndTime = now;
        f.mStartTime = stats.startTime;

        // Range details are recorded only when rangeLength is nonzero.
        if (stats.rangeLength != 0)
        {
            f.mRangeIndex = stats.rangeIndex;
            f.mRangeLength = stats.rangeLength;
        }

        f.setURL(stats.requestUrl);
        mf.addDownloadedDataFragment(f);
        // Every close call adds a fragment and reports it, so one record is made per close.
        content.reportMediaFragment(mf);
    }

    /**
     * Values close reads to build the report; close also writes dataSize and the total duration
     * back into fragment, which must be non-null.
     */
    public static final class DownloadStats
    {
        public QOSInfo.MediaFragment fragment;
        public long startTime;
        public URL requestUrl;
        public long dataReceivedTime;
        public String contentType;
        public int dataSize;
        public long rangeIndex;
        public long rangeLength;
    }
}
