package com.obmelia.drmagent.v2;

/**
 * This enum is provided for flexibility when purging the drmagent data.
 *
 */
public enum DRMPurgeOption {

    /**
     * Purge ALL data available on the drmagent
     */
    ALL,

    /**
     * Purge ALL of the licenses (valid or expired)
     */
    LICENSES,

    /**
     * Purge all of the EXPIRED licenses
     */
    EXPIRED_LICENSES,

    /**
     * Purge all cached or partially downloaded media content
     */
    CACHED_MEDIA,

    /**
     * Purging all of the QOS information recorded by the client
     */
    QOS_INFORMATION,

    /**
     * Purge pooled object instances
     */
    POOLED_OBJECT_INSTANCES
}
