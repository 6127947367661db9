package com.obmelia.drmagent.v2.internal.cache;

/**
 * The ordinal is what gets written to disk, so reordering or inserting constants breaks items that
 * are already saved.
 */
public enum CacheItemType
{
    CACHE_INDEX( true ),

    // The meta data container for information about the cached media
    CACHED_MEDIA_INFO( true ),

    // The data container for information about the cached media
    CACHED_MEDIA_CONTENT( false );

    // =========================================================================
    //                      P R I V A T E   F I E L D S
    // =========================================================================

    private final boolean persistent;

    // =========================================================================
    //                      C O N S T R U C T O R
    // =========================================================================

    CacheItemType( boolean persistent )
    {
        this.persistent = persistent;
    }

    // =========================================================================
    //                      P U B L I C   A P I
    // =========================================================================

    public final boolean isPersistent()
    {
        return this.persistent;
    }

    public static CacheItemType fromOrdinal( int ordinal )
    {
        if( ordinal < 0 ) { throw new IllegalArgumentException( "value < 0" ); }
        // The upper bound must be raised whenever a constant is added.
        if( ordinal > 2 ) { throw new IllegalArgumentException( "Unknown value: " + ordinal ); }
        return values()[ordinal];
    }
}
