/*
 * Keeps one shared, lazily created pool of BandwidthSegmentAverage objects for ObjectPool to hand
 * out and take back. There is no prepare override, so a recycled object comes back with whatever
 * state its last user left in it.
 */
package com.obmelia.drmagent.v2.internal.pool;

import com.obmelia.drmagent.v2.internal.bandwidth.BandwidthSegmentAverage;

/**
 * {@link BandwidthSegmentAverage} allocator
 */
public final class BandwidthSegmentAverageObjectPool extends ObjectPool {
    
    private static BandwidthSegmentAverageObjectPool instance = null;
    
    synchronized static BandwidthSegmentAverageObjectPool getInstance() {
        if (instance == null) {
            instance = new BandwidthSegmentAverageObjectPool();
        }
        
        return instance;
    }
    
    private BandwidthSegmentAverageObjectPool() {
        super("BandwidthSegmentAverageObjectPool");
    }

    @Override
    protected final Object create(Object arg) {
        return new BandwidthSegmentAverage();
    }

    @Override
    protected final void shutdown() {
        super.shutdown();
        // Dropping the reference after the base teardown lets the next getInstance build a fresh
        // pool.
        instance = null;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not allowed");
    }
}
