/*
 * Carries a track selection together with the parsed Smooth Streaming manifest it applies to, and
 * the number of manifest chunks to merge into each cached segment.
 */
package com.obmelia.drmagent.v2.internal.download.smooth;

import com.obmelia.drmagent.v2.internal.download.TrackSelection;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2;

public final class ManifestDownloadInfo extends TrackSelection {

    SmoothStreamingManifest2 manifest;

    public int chunkGroupSize = 3;

    public ManifestDownloadInfo(TrackSelection trackSelection, SmoothStreamingManifest2 manifest) {
        super(trackSelection);
        this.manifest = manifest;
    }
}
