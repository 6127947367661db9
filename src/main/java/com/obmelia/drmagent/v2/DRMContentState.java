package com.obmelia.drmagent.v2;

/**
 * The life-cycle state of a {@link DRMContent}.
 */
public enum DRMContentState {
    /**
     * The declaration order fixes each constant's ordinal and its compareTo order.
     */
    CLOSED,
    INITIALIZED,
    OPEN,
    DOWNLOADING,
    OPEN_AND_DOWNLOADING,
    CLOSING,
    RELEASING,
    RELEASED
}
