/*
 * Keeps one shared, lazily created pool of BandwidthMonitorStatistics objects. Recycled objects
 * are not reset, because there is no prepare override. The name passed to the base constructor
 * differs from the class name and is the one ObjectPool's warnings print.
 */
package com.obmelia.drmagent.v2.internal.pool;

import com.obmelia.drmagent.v2.internal.bandwidth.BandwidthMonitorStatistics;

/**
 * {@link BandwidthMonitorStatistics} allocator
 */
public final class BandwidthStatisticsObjectPool extends ObjectPool {
    
    private static BandwidthStatisticsObjectPool instance = null;
    
    synchronized static BandwidthStatisticsObjectPool getInstance() {
        if (instance == null) {
            instance = new BandwidthStatisticsObjectPool();
        }
        
        return instance;
    }
    
    private BandwidthStatisticsObjectPool() {
        super("BandwidthMonitorStatisticsObjectPool");
    }

    @Override
    protected final Object create(Object arg) {
        return new BandwidthMonitorStatistics();
    }

    @Override
    protected final void shutdown() {
        super.shutdown();
        // Clearing the singleton after the base teardown means ObjectPool.shutdownAll or a later
        // getInstance gets a new, empty pool.
        instance = null;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not allowed");
    }
}
