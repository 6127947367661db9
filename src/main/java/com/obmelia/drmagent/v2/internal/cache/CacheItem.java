package com.obmelia.drmagent.v2.internal.cache;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMUtilities;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for a cache item
 */
public abstract class CacheItem
{
    // The cache name
    public String cacheName;

    // The type of item that this represents
    private CacheItemType cacheItemType;

    // The version of the item
    private int version;

    // The save and last read times
    private long created;
    /**
     * These time values are part of equals and hashCode, so setting them changes the hash of an
     * item stored in a hash collection.
     */
    private long lastRead;
    private long lastWrite;

    // Flag indicating if this item is allowed to be overwritten
    public boolean allowOverwrite;

    // =======================================================================
    //                      C O N S T R U C T O R
    // =======================================================================

    protected CacheItem( CacheItemType cacheItemType, int version )
    {
        this.cacheItemType = cacheItemType;
        this.version = version;
    }

    // =======================================================================
    //                      P U B L I C   A P I
    // =======================================================================

    public final CacheItemType getCacheItemType()
    {
        return this.cacheItemType;
    }

    public final int getVersion()
    {
        return this.version;
    }

    @Override
    public boolean equals( Object o )
    {
        if( this == o ) return true;
        if( !( o instanceof CacheItem ) ) return false;

        CacheItem cacheItem = (CacheItem) o;

        return allowOverwrite == cacheItem.allowOverwrite &&
                created == cacheItem.created &&
                lastRead == cacheItem.lastRead &&
                lastWrite == cacheItem.lastWrite &&
                version == cacheItem.version &&
                cacheItemType == cacheItem.cacheItemType &&
                cacheName.equals( cacheItem.cacheName );
    }

    @Override
    public int hashCode()
    {
        int result = cacheName.hashCode();
        result = 31 * result + cacheItemType.hashCode();
        result = 31 * result + version;
        result = 31 * result + (int)( created ^ ( created >>> 32 ) );
        result = 31 * result + (int)( lastRead ^ ( lastRead >>> 32 ) );
        result = 31 * result + (int)( lastWrite ^ ( lastWrite >>> 32 ) );
        result = 31 * result + ( allowOverwrite ? 1 : 0 );
        return result;
    }

    @Override
    public String toString()
    {
        return "CacheItem{" +
                "mCacheName='" + cacheName + '\'' +
                ", mCacheItemType=" + cacheItemType +
                ", mVersion=" + version +
                ", mCreated=" + created +
                ", mLastRead=" + lastRead +
                ", mLastWrite=" + lastWrite +
                ", mAllowOverwrite=" + allowOverwrite +
                "} " + super.toString();
    }

    // -----------------------------------------------------------------------
    //                  Methods for loading and saving data
    // -----------------------------------------------------------------------

    /** Write the header and fields */
    protected final void writeHeader( DataOutputStream outStream ) throws IOException
    {
        // Write out the base fields (common across all item types)
        writeBaseFields( outStream );
        // Write out the specific fields for this particular item type
        writeFields( outStream );
    }

    /** Write out the base fields (common across all item types) */
    protected final void writeBaseFields( DataOutputStream outStream ) throws IOException
    {
        // Every save is stamped as version 6, whatever version the item was loaded with.
        version = 6;

        // Write the item header
        outStream.writeInt( cacheItemType.ordinal() );
        outStream.writeInt( version );
        outStream.writeLong( created );
        outStream.writeLong( lastRead );
        outStream.writeLong( lastWrite );
        outStream.writeUTF( cacheName );
        outStream.writeBoolean( allowOverwrite );
    }

    /** Load a cache item */
    public static final CacheItem load( InputStream inputStream )
    {
        try
        {
            // Buffer at most 64 KiB
            final int quantity = Math.min( 65536,
                                           inputStream.available() );

            DataInputStream dataInputStream =
                    new DataInputStream(
                            quantity > 0
                                    ? new BufferedInputStream( inputStream, quantity )
                                    : new BufferedInputStream( inputStream ) );

            // Read the item header
            int cacheItemTypeOrdinal = dataInputStream.readInt();
            // Unknown ordinals throw IllegalArgumentException, which is also reported as a
            // consistency error.
            CacheItemType cacheItemType = CacheItemType.fromOrdinal( cacheItemTypeOrdinal );
            int version = dataInputStream.readInt();

            CacheItem cacheItem;
            switch( cacheItemType )
            {
                case CACHE_INDEX:
                    cacheItem = new CacheIndex( version );
                    break;
                case CACHED_MEDIA_INFO:
                    cacheItem = new CachedMediaInfo( version );
                    break;
                case CACHED_MEDIA_CONTENT:
                    cacheItem = new CachedMediaContent( version );
                    break;
                default:
                    throw new DRMAgentException( "Unhandled cache item type: " + cacheItemTypeOrdinal, DRMError.IO_ERROR );
            }

            // If the version of this save is at least 5, we need to read in the last access time and such
            if( cacheItem.version >= 5 )
            {
                cacheItem.created = dataInputStream.readLong();
                cacheItem.lastRead = dataInputStream.readLong();
                cacheItem.lastWrite = dataInputStream.readLong();
                cacheItem.cacheName = dataInputStream.readUTF();
                cacheItem.allowOverwrite = dataInputStream.readBoolean();
            }

            // Delegate to the derived class to read it's specific fields
            cacheItem.readFields( dataInputStream );

            // Close the stream if so instructed
            if( cacheItem.shouldCloseStream() )
            {
                dataInputStream.close();
            }

            return cacheItem;
        }
        catch( DRMAgentException drme )
        { throw drme; }
        catch( Exception ex )
        {
            DRMUtilities.logErrorWithCause( TAG, "Error while loading cache item: " + ex.getMessage(), ex );
            throw new DRMAgentException( "Error while loading cache item: " + ex.getMessage(), DRMError.CACHE_CONSISTENCY_ERROR, ex );
        }
    }

    /** Determine if the stream should be closed post reading/writing */
    protected boolean shouldCloseStream()
    {
        // Subclasses can return false to keep the stream open for content that follows the header.
        return true;
    }

    /** Method to return the approximate size of this cache item */
    protected int getEstimatedSize()
    {
        return 80 * 1024;
    }

    // -----------------------------------------------------------------------
    //                  Methods to be implemented by derived classes
    // -----------------------------------------------------------------------

    protected abstract void readFields( DataInputStream inputStream ) throws IOException;

    protected abstract void writeFields( DataOutputStream outStream ) throws IOException;

    public final void setLastRead( long lastRead ) {
        this.lastRead = lastRead;
    }

    public final void setLastWrite( long lastWrite ) {
        this.lastWrite = lastWrite;
    }

    public final void setCreated( long created ){
        this.created = created;
    }

    public final long getLastWrite(){ return lastWrite; }

    public final long getLastRead(){ return lastRead; }

    private static final String TAG = "CacheItem";
}
