/*
 * Plays DASH content by turning its manifest into playlists and segments that the native player
 * fetches through a local proxy. Initialization loads the manifest; onStart creates a
 * SegmentSource bound to the native handle, builds the master playlist from the video quality
 * levels, and loads an HlsPlaylist2 for the returned track. Later, buildPlaylistUrl rewrites media
 * playlists after reloading a stale manifest, and DashRequestHandler serves segments that
 * SegmentSource looks up by URL path. The manifest and segmentSource fields are shared by all of
 * these; onStop clears both, so playlist and segment requests are only valid between start and
 * stop.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.dash;

import static com.obmelia.drmagent.v2.DRMContent.DEFAULT_AUDIO_QUALITY_LEVEL;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent.AudioQualityLevel;
import com.obmelia.drmagent.v2.DRMContent.AudioTrack;
import com.obmelia.drmagent.v2.DRMContent.VideoQualityLevel;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.playlist.HlsPlaylist2;
import com.obmelia.drmagent.v2.internal.playlist.PlaylistParserCallback;
import com.obmelia.drmagent.v2.internal.nativeplayer.TSSegmentInfo;
import com.obmelia.drmagent.v2.internal.nativeplayer.URLMapper.MappedEntry;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.AbstractRequestHandler;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.ProxyClass;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.RequestHandler.ContentResponse;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Instances are built only through create, because the constructor is private.
 */
final public class DashNativePlayer extends com.obmelia.drmagent.v2.internal.nativeplayer.AbstractNativePlayer
{
    public static String TAG = "DashNativePlayerHelper";

    /**
     * Null until onInitialize or onStart and after onStop; ensureManifest replaces it with a
     * freshly loaded one whenever isUpToDate reports false.
     */
    private Manifest manifest;
    /**
     * Created in onStart and cleared in onStop; onAudioSelected, buildPlaylistUrl and segment
     * handling dereference it, so they rely on start having run.
     */
    private SegmentSource segmentSource;

    private DashNativePlayer(URL url, List<DRMHeaderInfo> drmHeaderInfos, UUID contentId, ProxyClass _proxy)
    {
        super(url, drmHeaderInfos, contentId, _proxy, false);
    }

    @Override
    protected final void onInitialize() throws Exception
    {
        // construct / load the manifest
        ensureManifest();
    };

    @Override
    public final boolean needsProxy()
    {
        // Reads the loaded manifest, so this is only meaningful after initialize has run
        // ensureManifest.
        return manifest.dynamic;
    }

    // construct/reload the manifest unless the current one is still enabled
    private void ensureManifest() throws Exception
    {
        // On the first call there is no manifest, so the digest cache is null; later reloads hand
        // the old representations map to the new Manifest.
        if (manifest == null || manifest.isUpToDate() == false)
        {
            // see if we can recycle the digest cache
            Map<String, DashRepresentation> digestCache = manifest != null ? manifest.representations : null;

            // create a new manifest and load it
            manifest = new Manifest(url, digestCache);
            // Loading comes before the segment source update so that the source only ever sees a
            // loaded manifest.
            manifest.load();

            // update the segment source if it exists
            if (segmentSource != null) segmentSource.update(manifest);
        }
    }

    @Override
    protected final void onStart() throws Exception
    {       
        // Needs the native handle, so it cannot be built during onInitialize, where only the
        // manifest is prepared.
        this.segmentSource = new SegmentSource(getNativeHandle(), url);

        // If a manifest is already loaded, ensureManifest() below will not rebuild it and so will not update
        // the segment source; this call hands it over directly.
        if (manifest != null) segmentSource.update(manifest);

        ensureManifest();

        // pick a track
        List<VideoQualityLevel> videoQualityLevels = getVideoQualityLevels();
        // The returned track id becomes the id of the main playlist below.
        String segmentTrackId = this.segmentSource.buildMasterPlaylist(videoQualityLevels);

        // bitrate of the first audio representation, or -1 if there is none
        int bitrateHeadroom = -1;
        // "First" follows the iteration order of the representations map; with no audio/mp4
        // representation the headroom stays -1.
        for (Map.Entry<String, DashRepresentation> next : manifest.representations.entrySet())
        {
            DashRepresentation nextAdaptation = next.getValue();
            if ("audio/mp4".equals(nextAdaptation.mimeType))
            {
                bitrateHeadroom = nextAdaptation.bitrate;
                break;
            }
        }

        HlsPlaylist2 main = new HlsPlaylist2(url, segmentTrackId);
        main.setBitrateHeadroom(bitrateHeadroom);

        loadPlaylist(main);
    };


    @Override
    protected final void onStop()
    {
        segmentSource = null;
        manifest = null;
    }

    // called after the native player has made a quality selection
    @Override
    public final void onQualityLevelSelected(int unused)
    {
        // --------------------------------------------------------------------
        // the native player has indicated it has moved to the given quality level;
        // just flag a pending discontinuity on the segment source.
        if (segmentSource != null)
        {
            // The selected level index is ignored; the flag is set whatever level was chosen, and
            // nothing happens before start or after stop.
            segmentSource.discontinuityPending = true;
        }
    }

   
    // --------------------------------------------------------------------
    // For DASH, an Audio Track is built from each audio representation
    @Override
    protected final List<AudioTrack> loadAudioTracks() throws Exception
    {
        // One track per audio/mp4 representation, keyed by its representationId and language, each
        // with only the default quality level; content without audio yields an empty list.
        List<AudioTrack> audioTracks = new ArrayList<AudioTrack>();

        for (Map.Entry<String, DashRepresentation> next : this.manifest.representations.entrySet())
        {
            DashRepresentation digest = next.getValue();
            if ("audio/mp4".equals(digest.mimeType))
            {
                audioTracks.add(new AudioTrack(digest.language, digest.representationId, Arrays.asList(DEFAULT_AUDIO_QUALITY_LEVEL)));
            }
        }

        return audioTracks;
    };

    // --------------------------------------------------------------------
    // pass the name of the selected audio track on to the segment source
    @Override
    protected final void onAudioSelected(AudioTrack audioTrack, AudioQualityLevel unused)
    {
        // Only the track's mName reaches the segment source; the quality level argument is
        // ignored.
        segmentSource.selectTrack(audioTrack.mName);
    }

    @Override
    protected final List<VideoQualityLevel> loadVideoQualityLevels() throws Exception
    {
        List<VideoQualityLevel> result = new ArrayList<VideoQualityLevel>();

        for (Map.Entry<String, DashRepresentation> next : this.manifest.representations.entrySet())
        {
            DashRepresentation next_representation = next.getValue();
            // Representations for which buildQualityLevel returns null add no video level.
            VideoQualityLevel next_qualityLevel = next_representation.buildQualityLevel();    

            if (next_qualityLevel != null)
            {
                result.add(next_qualityLevel);
            }
        }

        return result;
    }

    @Override
    public final String buildPlaylistUrl(MappedEntry mappedEntry, PlaylistParserCallback callback) throws Exception
    {
        // reload manifest
        ensureManifest();

        // Only the path of the mapped URL is used to identify the media playlist in the segment
        // source.
        final URL url = new URL(mappedEntry.url);
        final String path = url.getPath();

        // write the playlist
        this.segmentSource.writeMediaPlaylist(path, callback);

        // Null is returned because the playlist content goes through the callback instead.
        return null;
    };

    
  
    public static DashNativePlayer create(DRMContentImpl contentImpl, List<DRMHeaderInfo> drmHeaderInfos, URL url, UUID contentId, int rotationFrequency) throws Exception
    {
        // --------------------------------------------------------------------
        // instantiate proxy class
        // --------------------------------------------------------------------
        final ProxyClass _proxy;
        _proxy = new ProxyClass(url, contentId, rotationFrequency, 1);

        final DashNativePlayer nativePlayer = new DashNativePlayer(url, drmHeaderInfos, contentId, _proxy);
        // contentImpl is assigned before initialize so that it is already set while initialization
        // runs.
        nativePlayer.contentImpl = contentImpl;
        nativePlayer.initialize();

        return nativePlayer;
    }
    
    

    @Override
    protected final boolean isKeyRotationEnabled()
    {
        // Key rotation is off for DASH, regardless of the rotationFrequency given to the proxy.
        return false;
    }


    @Override
    protected final PlaylistParserCallback createPlaylistParser()
    {
        // No parser is supplied here; buildPlaylistUrl writes media playlists through the callback
        // it is given.
        return null;
    }


    /**
     * Installs a request handler that serves DASH media segments through the proxy.
     */
    @Override
    protected final void prepareProxy()
    {
        // The handler reads this player's segmentSource, so segment requests only succeed after
        // onStart.
        super.proxy.setRequestHandler(new DashRequestHandler(this));
    }
    
    
    // --------------------------------------------------------------------
    // Request handler for Dash content 
    // --------------------------------------------------------------------
    final class DashRequestHandler extends AbstractRequestHandler
    {
        private String logTag = "DashProxyRequestHandler";

        public DashRequestHandler(com.obmelia.drmagent.v2.internal.nativeplayer.AbstractNativePlayer nativePlayer)
        {
            super(nativePlayer);
        }

        @Override
        protected final void handleMediaSegment(MappedEntry mappedEntry, ContentResponse toFill)
        {
            try
            {
                URL url = new URL(mappedEntry.url);
                final String path = url.getPath();

                // The URL path is the lookup key, the same kind of key buildPlaylistUrl passes to
                // writeMediaPlaylist.
                TSSegmentInfo segmentInfo = segmentSource.getSegmentForPath(path);

                toFill.dataReference    = segmentInfo._dataReference;
                toFill.contentLength     = segmentInfo._segmentSize;
                toFill.handled           = true;
                // The throughput recorded for the segment is reported to the proxy as its target
                // bandwidth.
                toFill.targetBandwidth   = segmentInfo._throughPut;

                // the segment data is now referenced by the response only
                segmentInfo._dataReference = 0;
                // Zeroing the size along with the reference leaves this segment info holding no
                // data after the handoff.
                segmentInfo._segmentSize = 0;
            }
            catch (Exception e)
            {
                DRMUtilities.logError(logTag, "[handleMediaSegment] error handling media segment");

                // DRMAgentException passes through unchanged; anything else, such as a malformed
                // mapped URL, is wrapped as UNEXPECTED_CONTENT_ERROR with its original message.
                if (e instanceof DRMAgentException) throw (DRMAgentException)e;
                throw new DRMAgentException(e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR);
            }
        };
    }
}
