package com.obmelia.drmagent.v2;

/**
 * Verbosity levels which can be used to reduce/increase DRM internal logs.
 */
public enum DRMLogLevel
{
    /**
     * No Logging at all.
     */
    NONE,

    /**
     * Only warning logs printed.
     */
    WARNING,

    /**
     * Info Logging printed
     */
    INFO,

    /**
     * Detail Logging is the highest level - and hence most verbose
     */
    DETAIL;

}
