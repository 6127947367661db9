package com.obmelia.drmagent.v2.internal;

import com.obmelia.drmagent.v2.DRMAgentException;

/**
 * Signals a DRM Agent DRM Platform Layer Exception
 */
public class NativeLayerException extends DRMAgentException {
    /**
     * @param detailMessage
     *            the detail message
     * @param nativeErrorCode
     *            the DRM Platform Exception error code
     */
    public NativeLayerException(String detailMessage, int nativeErrorCode) {
        // The raw native code is not kept; only its DRMError mapping reaches the parent exception.
        super(detailMessage, NativeErrorCode.toDrmError(nativeErrorCode));
    }
}
