/*
 * Provides the pooling engine behind the singleton pools in this package. acquireWith hands out a
 * recycled or new object and records it as active. release moves an object back to the inactive
 * list, or destroys it once that list holds 100 entries, and shutdown destroys everything.
 * Subclasses supply create and may override isReusable, prepare and destroy to size, reset and
 * free objects. Static helpers reach the subclass singletons and shut them all down together.
 */
package com.obmelia.drmagent.v2.internal.pool;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMUtilities;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Generic pool of reusable instances, tracking active and inactive objects.
 */
public abstract class ObjectPool<T> {

    /**
     * Every change to the two lists happens while this lock is held.
     */
    private Lock lock = new ReentrantLock();
    private boolean isShutdown = false;
    private List<T> activeObjects;
    private List<T> inactiveObjects;
    /**
     * Cap on idle objects kept for reuse; a release beyond it destroys the object instead.
     */
    private int maxInactiveSize = 100;
    private final String name;
    
    public ObjectPool(String poolName) {
        name = poolName;
        activeObjects = new LinkedList<T>();
        inactiveObjects = new LinkedList<T>();
    }
    
    /**
     * Creates a new instance with the given parameter.
     * 
     * @param arg optional, can be all you want
     * @return a new instance
     */
    protected abstract T create(Object arg);
    
    /**
     * Prepares a recycled object before it is handed out again.
     */
    protected void prepare(T object, Object arg) {
        // nothing
    }
    
    /**
     * The default accepts any idle object whatever the argument. Subclasses reject objects that
     * cannot serve the argument, and acquireWith then destroys them.
     */
    protected boolean isReusable(T object, Object arg) {
        // assume yes
        return true;
    }
    
    /**
     * For proper releasing, destroy the object to be released.
     */
    protected void destroy(T object) {
        // nothing
    }
    
    /**
     * Passes null as the argument; each subclass decides what null means, such as defaultSize in
     * ByteBufferObjectPool.
     */
    public final T acquire() {
        return acquireWith(null);    
    }
    
    public final T acquireWith(Object arg) {
        T object = null;
        
        lock.lock();
        
        // Every idle object examined is removed from the list. The first reusable one is taken,
        // and unreusable ones are destroyed rather than put back, so one large request can drain a
        // run of small buffers.
        Iterator<T> inactives = inactiveObjects.iterator();
        
        try {
            if (isShutdown) {
                throw new DRMAgentException("Object pool is shutdown",
                                            DRMError.INVALID_STATE);
            }
            
            while (inactives.hasNext()) {
                T obj = inactives.next();
                inactives.remove();
                
                if (!isReusable(obj, arg)) {
                    destroy(obj);
                    continue;
                }
                
                object = obj;
                
                // Only recycled objects are prepared; objects from create are returned as built.
                prepare(object, arg);
                break;
            }
            
            // Create what is missing
            if (object == null) {
                object = create(arg);
            }
            
            // The object counts as active even when newly created, so release accepts it later.
            activeObjects.add(object);
        } finally {
            lock.unlock();
        }
        
        return object;
    }

    /**
     * Returns an object to the pool. It is destroyed when the inactive collection is full.
     */
    public final void release(T object) {
        DRMUtilities.checkNotNull("object", object);
        
        lock.lock();
        
        try {
            if (isShutdown) {
                throw new DRMAgentException("Object pool is shutdown",
                                            DRMError.INVALID_STATE);
            }
            
            boolean iteratorHadElementInActive = false;
            
            // Scans the whole active list by identity, not equals, so two equal but distinct
            // arrays are tracked separately. If the same object appears twice, its first entry has
            // already been removed when the exception is thrown.
            Iterator<T> activeIter = activeObjects.iterator();
            while (activeIter.hasNext()) {
                T obj = activeIter.next();
                
                if (obj == object) {
                    if (iteratorHadElementInActive) {
                        throw new DRMAgentException("Object to be released found twice in the active collection",
                                                    DRMError.INVALID_STATE);
                    }
                    
                    activeIter.remove();
                    iteratorHadElementInActive = true;
                }
            }
            
            // Releasing something never acquired from this pool, or releasing it a second time,
            // fails here because it is no longer active.
            if (!iteratorHadElementInActive) {
                throw new DRMAgentException("Object to be released does not exist in the active collection",
                                            DRMError.INVALID_STATE);
            }
            
            boolean iteratorHadElementInInactive = false;
            
            // An object found on both lists could be handed out again while still in use, so
            // release refuses it.
            Iterator<T> inactiveIter = inactiveObjects.iterator();
            while (inactiveIter.hasNext()) {
                T obj = inactiveIter.next();
                
                if (obj == object) {
                    iteratorHadElementInInactive = true;
                    break;
                }
            }
            
            if (iteratorHadElementInInactive) {
                throw new DRMAgentException("Object to be released already exists in the inactive collection",
                                            DRMError.INVALID_STATE);
            }
            
            // With 100 idle objects already held, a 101st release destroys the object instead of
            // keeping it.
            if (inactiveObjects.size() < maxInactiveSize) {
                inactiveObjects.add(object);
            } else {
                destroy(object);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Shuts down the pool, destroying all the active/inactive instances.
     */
    protected void shutdown() {
        if (!activeObjects.isEmpty()) {
            DRMUtilities.logWarning(name, "Cleaning out pool and we have active instances hanging around!");
        }
        
        lock.lock();
        
        try {
            if (isShutdown) {
                DRMUtilities.logWarning(name, "Already shutdown, will return");
            } else {
                isShutdown = true;
                
                // Objects that callers still hold are destroyed as well, which in
                // ByteBufferObjectPool releases their native buffers.
                for (T obj : activeObjects) {
                    destroy(obj);
                }
                
                activeObjects.clear();
                
                for (T obj : inactiveObjects) {
                    destroy(obj);
                }
                
                inactiveObjects.clear();
            }
        } finally {
            lock.unlock();
        }
        
        isShutdown = false;
    }
    
    /*
     * Objects acquisition static methods
     */
    
    public static BandwidthMonitorObjectPool getBandwidthMonitorPool() {
        // The getInstance methods are package-private, so these public accessors are how code
        // outside the package reaches the singletons.
        return BandwidthMonitorObjectPool.getInstance();
    }

    public static BandwidthSegmentAverageObjectPool getBandwidthSegmentAveragePool() {
        return BandwidthSegmentAverageObjectPool .getInstance();
    }
    
    public static ByteBufferObjectPool getByteBufferPool() {
        return ByteBufferObjectPool.getInstance();
    }
    
    public static ByteArrayObjectPool getByteArrayPool() {
        return ByteArrayObjectPool.getInstance();
    }
    
    /*
     * Pool management static methods
     */
    
    public static void shutdownAll() {
        // Statistics are built only under debug logging, before shutdown empties the lists.
        if (DRMUtilities.isDebugLogging()) {
            BandwidthMonitorObjectPool.getInstance().dumpStatistics();
            BandwidthStatisticsObjectPool.getInstance().dumpStatistics();
            BandwidthSegmentAverageObjectPool.getInstance().dumpStatistics();
            ByteBufferObjectPool.getInstance().dumpStatistics();
            QOSInfoDownloadedDataFragmentObjectPool.getInstance().dumpStatistics();
            ByteArrayObjectPool.getInstance().dumpStatistics();
        }
        
        // Each getInstance here creates a pool if none exists, so a pool never used is created
        // only to be shut down. Each subclass shutdown then clears its singleton, so later calls
        // start fresh.
        BandwidthMonitorObjectPool.getInstance().shutdown();
        BandwidthStatisticsObjectPool.getInstance().shutdown();
        BandwidthSegmentAverageObjectPool.getInstance().shutdown();
        ByteBufferObjectPool.getInstance().shutdown();
        QOSInfoDownloadedDataFragmentObjectPool.getInstance().shutdown();
        ByteArrayObjectPool.getInstance().shutdown();
    }
    
    // Builds the statistics lines; they are not written out
    final void dumpStatistics() {
        new StringBuilder("Dumping object pool statistics for ").append(this.getClass().getName());
        new StringBuilder("  Active:    ").append(activeObjects.size());
        new StringBuilder("  In-Active: ").append(inactiveObjects.size());
    }
}
