/*
 * Keeps one shared, lazily created pool of QOSInfo.DownloadedDataFragment objects. Recycled
 * fragments are not reset, because there is no prepare override, so they keep the values their
 * last user set.
 */
package com.obmelia.drmagent.v2.internal.pool;

import com.obmelia.drmagent.v2.qos.QOSInfo;

/**
 * {@link QOSInfo.DownloadedDataFragment} allocator
 */
public final class QOSInfoDownloadedDataFragmentObjectPool extends ObjectPool {
    
    private static QOSInfoDownloadedDataFragmentObjectPool instance = null;
    
    synchronized static QOSInfoDownloadedDataFragmentObjectPool getInstance() {
        if (instance == null) {
            instance = new QOSInfoDownloadedDataFragmentObjectPool();
        }
        
        return instance;
    }
    
    private QOSInfoDownloadedDataFragmentObjectPool() {
        super("QOSInfoDownloadedDataFragmentObjectPool");
    }

    @Override
    protected final Object create(Object arg) {
        return new QOSInfo.DownloadedDataFragment();
    }

    @Override
    protected final void shutdown() {
        super.shutdown();
        // Clearing the singleton after the base teardown lets getInstance build a new, empty pool.
        instance = null;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not allowed");
    }
}
