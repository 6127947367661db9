package com.obmelia.drmagent.v2;

/**
 * How much of a content is held in the cache.
 */
public enum DRMCacheState {

    /**
     * Nothing of the content is cached
     */
    NONE,

    /**
     * Part of the content is cached
     */
    PARTIAL,

    /**
     * The whole content is cached
     */
    COMPLETE
}
