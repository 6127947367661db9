/*
 * Holds a protection header's raw bytes, key id, track id and IV size, plus an int handle to a
 * native object that callers attach with bind and detach with unbind. A zero handle means unbound,
 * and finalization only logs a warning when a handle is still set; it does not release it.
 */
package com.obmelia.drmagent.v2.internal;

public class DRMHeaderInfo {

    public byte[] headerData;
    public String keyId;
    /**
     * -1 marks an unset track, and 8 is the IV size kept unless the four-argument constructor
     * supplies another.
     */
    public int trackId = -1;
    public int ivSize = 8;
    private int nativeHandlePointer;
    private static String TAG = "DRMHeaderInfo";

    public DRMHeaderInfo() {
        this.nativeHandlePointer = 0;
    }

    public DRMHeaderInfo(String kid, int id, int ivSize, byte[] headerData) {
        this.nativeHandlePointer = 0;
        this.headerData = headerData;
        this.keyId = kid;
        this.trackId = id;
        this.ivSize = ivSize;
    }

    public DRMHeaderInfo(byte[] headerData) {
        this.nativeHandlePointer = 0;
        this.headerData = headerData;
    }

    public int getNativeHandlePointer() {
        return this.nativeHandlePointer;
    }

    public void unbind() {
        this.nativeHandlePointer = 0;
    }

    public boolean isBound() {
        boolean bound = (nativeHandlePointer != 0);
        return bound;
    }

    /**
     * Replacing a nonzero handle is allowed but logged, since the earlier handle is no longer held
     * here.
     */
    public void bind(int nativeHandle) {
        if (nativeHandlePointer != 0) {
            DRMUtilities.logWarning(TAG, "Overwritting existing handle 0x%x with 0x%x, was this intentional?", nativeHandlePointer,
                    nativeHandle);
        }
        this.nativeHandlePointer = nativeHandle;
    }

    @Override
    protected void finalize() throws Throwable {
        if (this.nativeHandlePointer != 0) {
            DRMUtilities.logWarning(TAG, "Being finalized without native pointer having been released: 0x%x", this.nativeHandlePointer);
        }
        super.finalize();
    }
}
