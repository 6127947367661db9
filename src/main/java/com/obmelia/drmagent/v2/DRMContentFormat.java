/*
 * Lists the container and streaming formats that a DRMContent can report.
 */
package com.obmelia.drmagent.v2;

public enum DRMContentFormat {
    SMOOTH_STREAMING,
    HTTP_LIVE_STREAMING,
    WINDOWS_MEDIA,
    PLAYREADY_ASF,
    PLAYREADY_ENVELOPE,
    OMA20_DCF,
    PIFF,
    MPEG_DASH,
    CFF
}
