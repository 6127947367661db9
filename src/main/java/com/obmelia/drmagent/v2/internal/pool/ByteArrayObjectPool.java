/*
 * Pools byte arrays sized by an Integer argument and never shorter than defaultSize. defaultSize
 * is public and mutable and is read on each create, so changing it affects later allocations only.
 */
package com.obmelia.drmagent.v2.internal.pool;

import com.obmelia.drmagent.v2.internal.DRMUtilities;

public final class ByteArrayObjectPool extends ObjectPool<byte[]> {
    
    /*
     * Definitions
     */
    
    public static int defaultSize = 256 * 1000;
    
    /*
     * Private variables
     */
    
    private static ByteArrayObjectPool instance = null;
    
    /*
     * Initialization
     */
    
    synchronized static ByteArrayObjectPool getInstance() {
        if (instance == null) {
            instance = new ByteArrayObjectPool();
        }
        
        return instance;
    }
    
    public ByteArrayObjectPool() {
        super("ByteArrayObjectPool");
    }

    @Override
    protected final byte[] create(Object arg) {
        // acquire() passes null here, so callers need acquireWith with an Integer size.
        DRMUtilities.checkNotNull("parameter", arg);
        int size = ((Integer) arg).intValue();
        
        // Example: a request for 1000 bytes gets a 256000-byte array, and one for 300000 gets
        // exactly 300000.
        return new byte[Math.max(size, defaultSize)];        
    }
    
    @Override
    protected final boolean isReusable(byte[] array, Object arg) {
        DRMUtilities.checkNotNull("parameter", arg);
        int size = ((Integer) arg).intValue();
        
        // Any array at least as long as the request is reused with its old contents left in place.
        // A 256000-byte array asked for 300000 fails this test, so acquireWith drops it and
        // creates a new one.
        return size <= array.length;
    }

    @Override
    protected final void shutdown() {
        super.shutdown();
        instance = null;
    }
}
