package com.obmelia.drmagent.v2.internal.cache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Metadata object for the cache index
 */
public final class CacheIndex extends CacheItem
{
    // The set of cache names that are to be held in the persistent cache
    public Set<String> cacheNames;

    // --------------------------------------------------------------------------
    //                      C O N S T R U C T O R S
    // --------------------------------------------------------------------------

    public CacheIndex()
    {
        // Version 6 matches the version that writeBaseFields always writes.
        this( 6 );
    }

    protected CacheIndex( int cacheVersion )
    {
        super( CacheItemType.CACHE_INDEX, cacheVersion );
        // A fixed name, so there is only one index entry; it may be overwritten on every save.
        this.cacheName = "cache.idx";
        this.allowOverwrite = true;
        this.cacheNames = new HashSet<String>();
    }

    // ======================================================================
    //                          P U B L I C   A P I
    // ======================================================================


    @Override
    public final boolean equals( Object o )
    {
        // Two indexes are equal only when the base fields and the name sets both match; two null
        // sets also count as equal.
        return this == o || o instanceof CacheIndex &&
                super.equals( o ) &&
                !( cacheNames != null ? !cacheNames.equals( ( (CacheIndex) o ).cacheNames ) : ( (CacheIndex) o ).cacheNames != null );
    }

    @Override
    public final int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + ( cacheNames != null ? cacheNames.hashCode() : 0 );
        return result;
    }

    @Override
    public final String toString()
    {
        return "CacheIndex{" +
                "mCacheNames=" + cacheNames +
                "} " + super.toString();
    }

    // ---------------------------------------------------------------------------
    //                      CacheItem implementation
    // ---------------------------------------------------------------------------

    @Override
    protected final int getEstimatedSize()
    {
        // Estimate 33 bytes per cache name
        int knownSizes = cacheNames.size() * 33;
        // Calculate in increments of 1024 bytes
        return ( knownSizes / 1024 + 1 ) * 1024;
    }

    @Override
    protected final void readFields( DataInputStream inStream ) throws IOException
    {
        // Read the cache names
        int numberOfCacheNames = inStream.readInt();
        for( int i = 0; i < numberOfCacheNames; i++ )
        {
            String cacheName = inStream.readUTF();
            cacheNames.add( cacheName );
        }
    }

    @Override
    protected final void writeFields( DataOutputStream outStream ) throws IOException
    {
        // Write the cache names
        outStream.writeInt( cacheNames.size() );
        for (String cacheName : cacheNames) {
            outStream.writeUTF( cacheName );
        }
    }
}
