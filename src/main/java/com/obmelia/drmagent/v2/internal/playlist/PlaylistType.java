package com.obmelia.drmagent.v2.internal.playlist;

/**
 * Represents the playlist type.
 *
 */
public final class PlaylistType {

    /**
     * EVENT playlist: segments are only added.
     */
    public static final int EVENT = 1;

    /**
     * VOD playlist: the playlist does not change.
     */
    public static final int VOD = 2;

    /**
     * All playlist types.
     */
    private static final int[] VALUES =
            {EVENT, VOD};

    /**
     * Internal constructor to avoid instantiation of the class.
     */
    protected PlaylistType() {
        // Protected, so only subclasses or classes in this package can call it; the class only
        // holds constants.
        ;
    }
}
