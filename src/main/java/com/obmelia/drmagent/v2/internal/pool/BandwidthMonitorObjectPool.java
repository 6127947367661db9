/*
 * Keeps one shared pool of BandwidthCounter objects. The synchronized getInstance builds it on
 * first use, and shutdown drops it so the next getInstance call starts a fresh pool. New counters
 * come from create, and a recycled counter is reset in prepare before ObjectPool.acquireWith hands
 * it out again.
 */
package com.obmelia.drmagent.v2.internal.pool;

import com.obmelia.drmagent.v2.internal.bandwidth.BandwidthCounter;

/**
 * {@link BandwidthCounter} allocator
 */
public final class BandwidthMonitorObjectPool extends ObjectPool {
    
    private static BandwidthMonitorObjectPool instance = null;
    
    synchronized static BandwidthMonitorObjectPool getInstance() {
        if (instance == null) {
            instance = new BandwidthMonitorObjectPool();
        }
        
        return instance;
    }
    
    private BandwidthMonitorObjectPool() {
        super("BandwidthMonitorObjectPool");
    }

    @Override
    protected final Object create(Object arg) {
        return new BandwidthCounter();
    }

    /**
     * Only recycled counters reach this method; counters fresh from create are handed out without
     * a reset.
     */
    @Override
    protected final void prepare(Object object, Object arg) {
        ((BandwidthCounter) object).reset();
    }

    @Override
    protected final void shutdown() {
        super.shutdown();
        // Clearing the reference after the base teardown lets getInstance build a new, empty pool.
        instance = null;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not allowed");
    }
}
