/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the load control type (an engine part; this stand-in only carries it to the sample sources).
 */
package com.obmelia.android.exoplayer;

public interface LoadControl {
}
