package com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming;

import android.net.Uri;

import com.obmelia.android.exoplayer.ParserException;
import com.obmelia.android.exoplayer.smoothstreaming.SmoothStreamingManifest;
import com.obmelia.android.exoplayer.util.ManifestParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Smooth Streaming manifest parser.
 */
@SuppressWarnings("ALL") /* package */final class SmoothStreamingManifestParser implements
        ManifestParser<SmoothStreamingManifest>
{

    final SmoothStreamingRendererBuilder builder;

    SmoothStreamingManifestParser(SmoothStreamingRendererBuilder builder) {
        this.builder = builder;
    }

    @Override
    public SmoothStreamingManifest parse(InputStream inputStream, String inputEncoding, String contentType, Uri uri)
            throws IOException, ParserException
    {
        // we store a copy of the manifest we pull from the remote server via the builder object
        return parseManifest(inputStream);
    }

    /**
     * Parse the manifest from the exo player.
     */
    private SmoothStreamingManifest parseManifest(InputStream inputStream) throws IOException, ParserException {
        try {
            // Start by parsing the stream we loaded with ManifestFetcher.
            builder.drmContent.getSmoothManifest().reparse(inputStream);

            // Passing true makes the base URL drop the manifest's file name; video tracks are
            // filtered to the selected quality levels.
            return SmoothStreamingManifestBuilder.buildManifest(true, builder.drmContent.getSmoothManifest(),
                    builder.drmContent.getSelectedVideoQualityLevels());
        } catch (Exception e) {
            // Every failure is rethrown as ParserException with the original cause kept.
            e.printStackTrace();
            throw new ParserException(e.getMessage(), e);
        }
    }
}
