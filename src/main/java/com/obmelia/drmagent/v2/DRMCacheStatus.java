/*
 * Pairs a cache's total data size with its number of entries as an immutable value, with equals
 * and hashCode covering exactly those two fields.
 */
package com.obmelia.drmagent.v2;

public class DRMCacheStatus {
    private long mCachedDataSize;
    private int mNumberOfCachedEntries;

    public DRMCacheStatus(long cachedDataSize, int numberOfCachedEntries) {
        this.mCachedDataSize = cachedDataSize;
        this.mNumberOfCachedEntries = numberOfCachedEntries;
    }

    public long getCachedDataSize() {
        return this.mCachedDataSize;
    }

    public int getNumberOfCachedEntries() {
        return this.mNumberOfCachedEntries;
    }

    public boolean equals(Object obj) {
        boolean z = false;
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DRMCacheStatus)) {
            return false;
        }
        DRMCacheStatus other = (DRMCacheStatus) obj;
        if (this.mCachedDataSize != other.mCachedDataSize) {
            return false;
        }
        if (this.mNumberOfCachedEntries == other.mNumberOfCachedEntries) {
            z = true;
        }
        return z;
    }

    public int hashCode() {
        // Entry count times 31 plus the size folded to int; for 2 entries and a size of 100 that
        // is 62 + 100 = 162.
        return (this.mNumberOfCachedEntries * 31) + ((int) (this.mCachedDataSize ^ (this.mCachedDataSize >>> 32)));
    }

    public String toString() {
        return "DRMCacheStatus{mCachedDataSize=" + this.mCachedDataSize + ", mNumberOfCachedEntries=" + this.mNumberOfCachedEntries + '}';
    }
}
