/*
 * Writes variant playlist bytes on demand for a SmoothNativePlayer, reading the owner's manifest,
 * chunksPerSegment and selected audio track name on every request.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.smooth;

import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.HttpDataRetriever;
import com.obmelia.drmagent.v2.internal.playlist.PlaylistWriterCallback;

import java.net.URL;

final class VariantPlaylistFetcher implements HttpDataRetriever.ContentLoader
{
    final SmoothNativePlayer owner;
    /**
     * Bitrate cap fixed when the fetcher is created in onStart.
     */
    final int maxBitrate;

    VariantPlaylistFetcher(SmoothNativePlayer owner, int maxBitrate)
    {
        this.owner = owner;
        this.maxBitrate = maxBitrate;
    }

    @Override
    public final byte[] load( String p, URL url )
    {
        DRMUtilities.logDebug( "SmoothNativePlayerHelper", "Request for variant: %s %s", p, url.toString() );

        PlaylistWriterCallback cb = new PlaylistWriterCallback();
        
        String mappedUrlStr = url.getPath();
        int bitrateIndexPos = mappedUrlStr.lastIndexOf( "/" );
        // The text after the last slash of the path is the video bitrate, for example /3000000
        // gives 3000000.
        String videoBitrate = mappedUrlStr.substring( bitrateIndexPos + 1 );

        // Unlike buildPlaylistUrl, the selected track's name is passed even for default or single
        // tracks.
        SmoothStreamingHelper.writeVariantPlaylist( this.owner.manifest, Integer.valueOf( videoBitrate ), this.owner.chunksPerSegment, this.maxBitrate, owner.getAudioTrack().mName, cb );

        return cb.getOutputBytes();
    }
}
