package com.obmelia.drmagent.v2;

/**
 * Available embedded DRM schemes.
 */
public enum DRMScheme {
    /**
     * A closed set: any switch over it needs updating whenever a scheme is added.
     */
    CLEARTEXT,
    OMA_V20,
    WMDRM,
    PLAYREADY
}
