/*
 * Pools ByteBuffers whose memory is created and released through DRMAgentNativeBridge. Any buffer
 * that leaves the pool for good goes through destroy to release it: one found too small in
 * acquireWith, one over the inactive limit in release, and every buffer at shutdown. Capacities
 * never fall below defaultSize, and prepare trims the limit to the requested size on reuse.
 */
package com.obmelia.drmagent.v2.internal.pool;

import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMUtilities;

import java.nio.ByteBuffer;

public final class ByteBufferObjectPool extends ObjectPool {
    
    /*
     * Definitions
     */
    
    public static int defaultSize = 5000000;
    
    /*
     * Private variables
     */
    
    private static ByteBufferObjectPool instance = null;
    
    /*
     * Allocator methods
     */
    
    synchronized static ByteBufferObjectPool getInstance() {
        if (instance == null) {
            instance = new ByteBufferObjectPool();
        }
        
        return instance;
    }
    
    private ByteBufferObjectPool() {
        super("ByteBufferObjectPool");
    }

    @Override
    protected final Object create(Object parameter) {
        // A null argument means defaultSize; otherwise the larger of the request and defaultSize
        // is used, so a 1000-byte request still gets a 5000000-byte buffer.
        int capacity = parameter == null ? defaultSize : Math.max(((Integer) parameter).intValue(),
                                                                  defaultSize);
        
        DRMUtilities.logDebug("ByteBufferObjectPool", "Creating new instance with size %d", capacity);
        
        return DRMAgentNativeBridge.createByteBuffer(capacity);
    }
    
    @Override
    public final void destroy(Object object) {
        ByteBuffer buffer = (ByteBuffer) object;
        DRMUtilities.logDebug("ByteBufferObjectPool", "Releasing instance");
        DRMAgentNativeBridge.releaseByteBuffer(buffer);
    }
    
    @Override
    protected final void prepare(Object object, Object arg) {
        ByteBuffer buffer = (ByteBuffer) object;
        int size = arg == null ? defaultSize : ((Integer) arg).intValue();
        // The limit is the smaller of capacity and request, and position returns to 0, so the
        // caller sees just the requested window. For example, acquire() with no argument on a
        // 6000000-byte buffer gets a limit of 5000000.
        buffer.limit(Math.min(buffer.capacity(), size));
        buffer.position(0);
    }    
    
    @Override
    public final boolean isReusable(Object object, Object arg) {
        ByteBuffer buffer = (ByteBuffer) object;
        
        if (buffer == null) {
            return false;
        }
        
        int size = arg == null ? defaultSize : ((Integer) arg).intValue();
        
        // A 5000000-byte buffer asked for 6000000 fails here and is then released by acquireWith.
        return buffer.capacity() >= size;
    }
    
    @Override
    protected final void shutdown() {
        super.shutdown();
        instance = null;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not allowed");
    }
}
