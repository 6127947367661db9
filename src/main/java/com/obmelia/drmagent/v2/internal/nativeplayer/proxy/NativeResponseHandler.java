/*
 * Defines the callback that maps a request target string to a ResponseHolder describing the reply:
 * status, lengths, content type, bandwidth, encryption and either a stream or a numeric data
 * reference. ProxyClass implements it, fills the holder and passes itself to its native server
 * start.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.proxy;

import java.io.IOException;
import java.io.InputStream;

public interface NativeResponseHandler
{
    /**
     * Plain value holder filled by the handler; fields are package-private and default to 0, null
     * or false, except mReleaseBuffer, which starts true.
     */
    class ResponseHolder
    {
        String mContentType;
        
        InputStream mInputStream;
        boolean mReleaseBuffer = true;
        
        int mContentLength;
        int mOriginalContentLength;
        int mStatus;
        
        int mTargetBandwidth;
        int mBitrate;
        
        boolean mEncrypted;
        int mDataReference;
        int mIndex;
        
        /**
         * Field-by-field equality over everything except mBitrate and mIndex; hashCode uses the
         * same fields, which keeps the two consistent.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (!(o instanceof ResponseHolder)) return false;

            ResponseHolder that = (ResponseHolder) o;

            if (mContentLength != that.mContentLength) return false;
            if (mDataReference != that.mDataReference) return false;
            if (mEncrypted != that.mEncrypted) return false;
            if (mOriginalContentLength != that.mOriginalContentLength) return false;
            if (mReleaseBuffer != that.mReleaseBuffer) return false;
            if (mStatus != that.mStatus) return false;
            if (mTargetBandwidth != that.mTargetBandwidth) return false;
            if (mContentType != null ? !mContentType.equals(that.mContentType) : that.mContentType != null)
                return false;
            if (mInputStream != null ? !mInputStream.equals(that.mInputStream) : that.mInputStream != null)
                return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = mContentType != null ? mContentType.hashCode() : 0;
            result = 31 * result + (mInputStream != null ? mInputStream.hashCode() : 0);
            result = 31 * result + mContentLength;
            result = 31 * result + mOriginalContentLength;
            result = 31 * result + mStatus;
            result = 31 * result + mTargetBandwidth;
            result = 31 * result + (mEncrypted ? 1 : 0);
            result = 31 * result + mDataReference;
            result = 31 * result + (mReleaseBuffer ? 1 : 0);
            return result;
        }
    }

    /**
     * May return null, as ProxyClass does while shutting down or after a failure.
     */
    ResponseHolder handle(String req) throws IOException;
}
