/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * a sample extractor (the type only).
 */
package com.obmelia.android.exoplayer.parser;

/**
 * Declares none of ExoPlayer's extractor methods.
 */
public interface Extractor {
}
