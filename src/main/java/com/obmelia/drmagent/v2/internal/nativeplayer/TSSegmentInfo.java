/*
 * Holds per-segment data that native code fills in and reads: a native data reference, the media
 * fragment, segment size, throughput, video bit rate and subtitles. free is native and
 * synchronized, and finalize calls it as a fallback.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer;

import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.qos.QOSInfo;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.util.List;

public class TSSegmentInfo
{
    // The content of this class is accessed by native code.
    //
    public int _dataReference;
    public QOSInfo.MediaFragment _mediaFragment;
    public int _segmentSize;
    public int _throughPut;
    public int _videoBitRate;

    public List<Subtitle> _subtitles;
    
    // -----------------------------------------------------------------------
    
    public native synchronized int free();
    
    // -----------------------------------------------------------------------

    @Override
    protected void finalize() throws Throwable
    {
        // A nonzero reference means free was never called; the size is logged first.
        if (this._dataReference != 0)
        {
            DRMUtilities.logError(
                    "TSSegmentInfo", 
                    "Being finalized but still have a fresh data reference of size " + this._segmentSize + " bytes");
            
            this.free();
        }
        
        super.finalize();
    }    
    
}
