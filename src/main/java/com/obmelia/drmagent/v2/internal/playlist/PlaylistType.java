package com.obmelia.drmagent.v2.internal.playlist;

/**
 * Represents the playlist type.
 *
 */
public final class PlaylistType {

    /**
     * The first playlist type.
     */
    public static final int TYPE_FIRST = 1;

    /**
     * The second playlist type.
     */
    public static final int TYPE_SECOND = 2;

    /**
     * All playlist types.
     */
    private static final int[] VALUES =
            {TYPE_FIRST, TYPE_SECOND};

    /**
     * Internal constructor to avoid instantiation of the class.
     */
    protected PlaylistType() {
        // Protected, so only subclasses or classes in this package can call it; the class only
        // holds constants.
        ;
    }
}
