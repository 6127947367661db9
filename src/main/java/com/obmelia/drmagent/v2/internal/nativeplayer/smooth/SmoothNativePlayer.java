/*
 * Plays Smooth Streaming content by serving it to the platform player as HLS through a local
 * proxy. create builds the proxy only when asked, constructs the player and calls initialize.
 * onInitialize checks the manifest, refreshes it if live and picks a default audio track. onStart
 * acts only when a proxy is in use: it configures a SmoothStreamingSegmentator from properties,
 * runs it on its own thread, loads a generated master playlist and then waits for that thread.
 * Variant playlists are written on demand from the manifest by buildPlaylistUrl or
 * VariantPlaylistFetcher, and SmoothProxyRequestHandler answers segment requests with data from
 * the segmentator, which exists only between onStart and onStop.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.smooth;

import static com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerProperties.getProperty;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContent.AudioQualityLevel;
import com.obmelia.drmagent.v2.DRMContent.AudioTrack;
import com.obmelia.drmagent.v2.DRMContent.SubtitleTrack;
import com.obmelia.drmagent.v2.DRMContent.VideoQualityLevel;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.nativeplayer.AbstractNativePlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerProperties.HlsProperties;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerProperties.SmoothStreamingProperties;
import com.obmelia.drmagent.v2.internal.nativeplayer.TSSegmentInfo;
import com.obmelia.drmagent.v2.internal.nativeplayer.URLMapper;
import com.obmelia.drmagent.v2.internal.nativeplayer.URLMapper.MappedEntry;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.AbstractRequestHandler;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.ProxyClass;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.RequestHandler.ContentResponse;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2.QualityLevel;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2.StreamIndex;
import com.obmelia.drmagent.v2.internal.subtitle.MediaSegment;
import com.obmelia.drmagent.v2.internal.playlist.HlsPlaylist2;
import com.obmelia.drmagent.v2.internal.playlist.PlaylistParser;
import com.obmelia.drmagent.v2.internal.playlist.PlaylistParserAdapter;
import com.obmelia.drmagent.v2.internal.playlist.PlaylistParserCallback;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

public final class SmoothNativePlayer
    extends AbstractNativePlayer
{
    /**
     * Created in onStart and shut down and cleared in onStop; the proxy handler and the selection
     * callbacks all go through it.
     */
    private SmoothStreamingSegmentator segmentator;

    /**
     * Set from the variantBandwidthMultiplier property in onStart and passed to
     * buildMasterPlaylist.
     */
    private float playbackRate;

    /**
     * Package-private so VariantPlaylistFetcher can read it; onRelease sets it to null.
     */
    SmoothStreamingManifest2 manifest;

    /**
     * Zero until onStart computes it; buildPlaylistUrl and VariantPlaylistFetcher pass it to
     * writeVariantPlaylist.
     */
    int chunksPerSegment;

    /**
     * Private; instances come from create, which also sets contentImpl and calls initialize.
     */
    private SmoothNativePlayer( final URL remoteUrl, final List<DRMHeaderInfo> headerInfos, final UUID cardUUID,
        final ProxyClass httpProtocol, final SmoothStreamingManifest2 smoothStreamingManifest )
        throws Exception
    {
        super( remoteUrl, headerInfos, cardUUID, httpProtocol, false );

        // The manifest is required, so the later null checks in onInitialize pass unless onRelease
        // has run.
        DRMUtilities.checkNotNull( "smoothStreamingManifest", smoothStreamingManifest );

        this.manifest = smoothStreamingManifest;
    }

    @Override
    public final boolean needsProxy()
    {
        // Only live manifests need the proxy; on-demand content reports false.
        boolean needProxy = this.manifest.isLive();

        return needProxy;
    }

    @Override
    protected final void onInitialize()
        throws Exception
    {
        DRMUtilities.logDebug( "SmoothNativePlayerHelper", "Initializing with remote URL: " + this.url );

        DRMUtilities.logDebug( "SmoothNativePlayerHelper", "UUID: " + this.uuid );

        if ( this.manifest == null )
            throw new DRMAgentException( "SmoothStreaming manifest still not available, even after parse",
                DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR );

        if ( this.manifest.isLive() )
        {
            // A live manifest may be out of date, so it is refreshed before its audio tracks are
            // read below.
            this.manifest.reparseIfStale();

            if ( this.manifest == null )
            {
                throw new DRMAgentException( "SmoothStreaming manifest still not available, even after parse",
                    DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR );
            }
        }

        // Picks a default only when no audio track is selected yet; the first track must then have
        // at least one quality level, or get(0) throws.
        if ( getAudioTrack() == null && this.manifest.getAudioTracks().size() > 0 )
        {
            DRMUtilities.logDebug( "SmoothNativePlayerHelper",
                "Found " + this.manifest.getAudioTracks().size() + " audio tracks, select the 1st" );

            selectAudio( this.manifest.getAudioTracks().get( 0 ),
                this.manifest.getAudioTracks().get( 0 ).getAudioQualityLevels().get( 0 ) );
        }
    }

    @Override
    protected final void onStart()
        throws Exception
    {
        Thread segmentatorThread = null;
        // Without an active proxy, onStart does nothing, so the segmentator stays null and
        // chunksPerSegment stays zero.
        if ( this.useProxy && this.proxy != null )
        {
            this.playbackRate =
                getProperty( SmoothStreamingProperties.variantBandwidthMultiplier ).floatValue();

            // Streams are paced by the first audio stream when hasNoVideoStreams() holds, otherwise by
            // the first video stream.
            StreamIndex compareStreamIndex =
                this.manifest.hasNoVideoStreams() ? this.manifest.getFirstAudioStream() : this.manifest
                    .getFirstVideoStream();

            // Chunks per segment, which later is also passed as the segment duration.
            this.chunksPerSegment =
                SmoothStreamingHelper.calculateChunksPerSegment( compareStreamIndex,
                    getProperty( SmoothStreamingProperties.numSecondsPerSegment )
                        .intValue() );

            List<QualityLevel> videoQualityLevels = this.manifest.getVideoQualityLevels();
            
            // total number of segments across all video quality levels
            int maxSegmentCount = compareStreamIndex.getChunkCount().intValue() / chunksPerSegment * videoQualityLevels.size();
            URLMapper.reset( maxSegmentCount );

            // A new segmentator is built on every start, fed the manifest, the header infos and
            // contentImpl.
            this.segmentator =
                new SmoothStreamingSegmentator( this.headerInfos, this.url, this.manifest, this.contentImpl );

            AudioQualityLevel aql = getAudioQualityLevel();
            AudioTrack audioTrack = getAudioTrack();
            
            this.segmentator.setAudio( audioTrack, aql );

            this.segmentator.setSubtitleTrack( getSubtitleTrack() );

            // When the stream has ended, the segmentator is pinned to the first entry of
            // getVideoQualityLevels().
            if ( isStreamEnded() )
                this.segmentator.setVideoQualityLevel( getVideoQualityLevels().get( 0 ) );

            // Bitrates are passed in the manifest's order of video quality levels, one per level.
            List<Integer> bitrates = new ArrayList<Integer>();

            ListIterator<QualityLevel> qlIter = videoQualityLevels.listIterator();

            while ( qlIter.hasNext() )
            {
                bitrates.add( qlIter.next().getBitrate() );
            }

            this.segmentator.setBitrates( bitrates );

            Integer downloadThreadRatio =
                getProperty( SmoothStreamingProperties.downloadThreadRatio );
            this.segmentator.setDownloadThreadRatio( downloadThreadRatio.intValue() );

            Integer maxHttpRetries = getProperty( SmoothStreamingProperties.maxHttpRetries );
            this.segmentator.setChunkinatorThreads( maxHttpRetries.intValue() );

            Float throughputMultiplier =
                getProperty( SmoothStreamingProperties.throughputMultiplier );
            this.segmentator.setThroughputMultiplier( throughputMultiplier.floatValue() );

            Integer typicalInitialBandwidth =
                getProperty( SmoothStreamingProperties.typicalInitialBandwidth );
            this.segmentator.setTypicalInitialBandwidth( typicalInitialBandwidth );

            Float bandwidthReducingFactor =
                getProperty( SmoothStreamingProperties.bandwidthReducingFactor );
            this.segmentator.setBandwidthReductionFactor( bandwidthReducingFactor.floatValue() );

            Float spikeWeight = getProperty( SmoothStreamingProperties.spikeWeight );
            this.segmentator.setBandwidthWeight( spikeWeight.floatValue() );

            Integer spikesCount = getProperty( SmoothStreamingProperties.spikesCount );
            this.segmentator.setSampleCount( spikesCount );

            Integer spikeDeviation = getProperty( SmoothStreamingProperties.spikeDeviation );
            this.segmentator.setDeviationPercent( spikeDeviation );

            Integer dropsCount = getProperty( SmoothStreamingProperties.dropsCount );
            this.segmentator.setSecondCount( dropsCount );

            Integer dropDeviation = getProperty( SmoothStreamingProperties.dropDeviation );
            this.segmentator.setSecondDeviationPercent( dropDeviation );

            Integer floatingAverageNumSegments =
                getProperty( SmoothStreamingProperties.floatingAverageNumSegments );
            this.segmentator.setMaxValuesCount( floatingAverageNumSegments );

            this.segmentator.setSegmentDuration( this.chunksPerSegment );

            Integer maximumNumCachedSegments =
                getProperty( SmoothStreamingProperties.maximumNumCachedSegments );
            this.segmentator.setCacheSize( maximumNumCachedSegments.intValue() );

            // start runs on its own thread; an exception there is only logged, so onStart still
            // goes on to build and load the playlist.
            segmentatorThread = new Thread( new Runnable()
            {
                @Override
                public final void run()
                {
                    try
                    {
                        SmoothNativePlayer.this.segmentator.start();
                    }
                    catch ( Exception e )
                    {
                        DRMUtilities.logErrorWithCause( "SmoothNativePlayerHelper",
                            "Error while executing initialize on segmentator: " + e.getMessage(), e );
                    }
                }
            } );

            segmentatorThread.start();

            // The master playlist is built after the segmentator thread starts, so segment
            // fetching may already be running while the playlist loads.
            String masterPlaylistBuffer =
                SmoothStreamingHelper.buildMasterPlaylist( this.useProxy, this.playbackRate,
                    this.manifest, getVideoQualityLevels() );

            HlsPlaylist2 playlist = new HlsPlaylist2( url, masterPlaylistBuffer );

            // When actively mapping, variant playlist requests are answered by
            // VariantPlaylistFetcher with the bitrate cap computed once here.
            if ( this.activelyMapping )
            {
                int maxBitrate = getMaxBitrate();
                playlist.setListener( new VariantPlaylistFetcher( this, maxBitrate ) );
            }

            loadPlaylist( playlist );

            // onStart does not return until segmentator.start returns or fails.
            segmentatorThread.join();
        }
    }

    @Override
    protected final void onStop()
    {
        // The null check lets onStop run more than once; afterwards the guarded callbacks below do
        // nothing.
        if ( this.segmentator != null )
        {
            this.segmentator.shutdown();
            this.segmentator = null;
        }
    }

    @Override
    protected final void onRelease()
    {
        this.manifest = null;
    }

    @Override
    protected final List<AudioTrack> loadAudioTracks()
        throws Exception
    {
        // With no audio tracks in the manifest, callers still get a one-element, fixed-size list
        // holding SINGLE_AUDIO_TRACK.
        return this.manifest.getAudioTracks().isEmpty() ? Arrays.asList( new AudioTrack[] {
            DRMContent.SINGLE_AUDIO_TRACK
        } ) : this.manifest.getAudioTracks();
    }

    @Override
    protected final List<SubtitleTrack> loadSubtitleTracks()
        throws Exception
    {
        return this.manifest.getSubtitleTracks();
    }

    @Override
    protected final void onAudioSelected( final AudioTrack audioTrack,
        final AudioQualityLevel audioQualityLevel )
    {
        // Before onStart or after onStop the choice is not forwarded to any segmentator; onStart
        // later reads it back through getAudioTrack.
        if ( this.segmentator != null )
        {
            this.segmentator.setAudio( audioTrack, audioQualityLevel );
        }
    }

    @Override
    protected final void onOptionSet( final String key, final String value )
    {
        if ( this.segmentator != null )
        {
            this.segmentator.setSelector( key, value );
        }
    }

    @Override
    protected final void onSubtitleSelected( final SubtitleTrack track )
    {
        if ( this.segmentator != null )
        {
            this.segmentator.setSubtitleTrack( track );
        }
    }

    @Override
    public final List<VideoQualityLevel> loadVideoQualityLevels()
        throws Exception
    {
        return SmoothStreamingHelper.buildQualityLevels( this.manifest, true );
    }

    @Override
    public final void onQualityLevelSelected( final int indexOrBitrate )
    {
        // Unlike the other selection callbacks, this one has no null guard, so it relies on
        // onStart having built the segmentator.
        this.segmentator.updateTargetBitrate( indexOrBitrate );
    }

    @Override
    public final void onMappedPlaylist( final MappedEntry variantPlaylist )
        throws Exception
    {
        // Only playlist entries switch bitrate. The bitrate is the last path element, for example
        // a path ending in /1500000 gives 1500000; a non-numeric tail makes parseInt throw
        // NumberFormatException.
        if ( variantPlaylist.type == URLMapper.MappedEntryType.PLAYLIST )
        {
            URL uri = new URL( variantPlaylist.url );
            String relUrl = uri.getPath();
            int bitrateIndexPos = relUrl.lastIndexOf( "/" );
            String bitrateText = relUrl.substring( bitrateIndexPos + 1 );

            // For on-demand content, cachedValidTargets holds the segment list that
            // buildPlaylistUrl predicted for this entry.
            this.segmentator.switchBitrate( Integer.parseInt( bitrateText ),
                variantPlaylist.cachedValidTargets );
        }
    }

    @Override
    public final int getCurrentPosition()
    {
        // Position is not tracked by this player, so -1 is always reported.
        return -1;
    }

    @Override
    public final String buildPlaylistUrl( final MappedEntry entry,
        final PlaylistParserCallback callback )
        throws Exception
    {
        URL mappedURL = new URL( entry.url );

        String mappedUrlStr = mappedURL.getPath();
        int bitrateIndexPos = mappedUrlStr.lastIndexOf( "/" );
        // Same parsing as in onMappedPlaylist: the text after the last slash is the video bitrate.
        String videoBitrate = mappedUrlStr.substring( bitrateIndexPos + 1 );

        final List<String> predictedSegmentList = new ArrayList<String>();

        DRMUtilities.logDebug( "SmoothNativePlayerHelper", "Prepare variant playlist: " + mappedUrlStr + " video bit-rate: "
            + videoBitrate );

        AudioTrack audioTrack = getAudioTrack();
        // null means no named audio track is requested, which covers both the default and the
        // single-track placeholders.
        String selectedAudio =
            audioTrack.equals( DRMContent.DEFAULT_AUDIO_TRACK )
                || audioTrack.equals( DRMContent.SINGLE_AUDIO_TRACK ) ? null : audioTrack.mName;

        // Refreshing a stale live manifest first keeps the written playlist close to the current
        // live window.
        if ( this.manifest.isLive() )
            this.manifest.reparseIfStale();

        // The adapter collects each media segment location in the order the playlist writer emits
        // them.
        PlaylistParser writer = new PlaylistParser( callback, new PlaylistParserAdapter()
        {
            @Override
            public final void onMediaSegment( MediaSegment segref )
            {
                predictedSegmentList.add( segref.getLocation() );
            }
        } );
        
        int maxBitrate = getMaxBitrate(); 
        SmoothStreamingHelper.writeVariantPlaylist( this.manifest, Integer.parseInt( videoBitrate ),
            this.chunksPerSegment, maxBitrate, selectedAudio, writer );

        // Only on-demand lists are cached on the entry, since a live list changes on each refresh;
        // onMappedPlaylist later hands this cache to switchBitrate.
        if ( !this.manifest.isLive() )
            entry.cachedValidTargets = predictedSegmentList;

        // The segmentator receives the predicted list for both live and on-demand content.
        this.segmentator.setCachedBitrates( predictedSegmentList );

        // Nothing is returned; the playlist output went to the writer built around callback.
        return null;
    }

    private static int getMaxBitrate()
    {
        // With native skip support the cap comes from the targetLiveDuration property; otherwise
        // Integer.MAX_VALUE leaves bitrates uncapped.
        return HlsPlaylist2.supportsNativeSkip()
            ? getProperty( HlsProperties.targetLiveDuration ).intValue()
            : Integer.MAX_VALUE;
    }
    
    @Override
    protected final boolean isKeyRotationEnabled()
    {
        // Key rotation is always reported as enabled for Smooth Streaming content.
        return true;
    }

    public static AbstractNativePlayer create( final DRMContentImpl contentImpl,
        final List<DRMHeaderInfo> headerInfos, final URL remoteUrl, final UUID cardUUID,
        final int port, final SmoothStreamingManifest2 smoothStreamingManifest, final boolean needProxy )
        throws Exception
    {
        // The proxy is created only when needProxy is true; otherwise the player starts with a
        // null proxy and onStart skips its setup.
        final ProxyClass protocol =
            needProxy ? new ProxyClass( remoteUrl, cardUUID, port, 1 ) : null;
        final SmoothNativePlayer player =
            new SmoothNativePlayer( remoteUrl, headerInfos, cardUUID, protocol, smoothStreamingManifest );

        // Assigned before initialize so that later steps, such as building the segmentator and
        // adding subtitles, can use it.
        player.contentImpl = contentImpl;

        player.initialize();
        return player;

    }

    @Override
    protected final PlaylistParserCallback createPlaylistParser()
    {
        // No playlist parser callback is supplied for this player.
        return null;
    }

    @Override
    protected final void prepareProxy()
    {
        // Segment requests arriving at the proxy are answered through this player's segmentator.
        this.proxy.setRequestHandler( new SmoothProxyRequestHandler( SmoothNativePlayer.this ) );
    }

    /**
     * Inner class so it can reach the enclosing player's segmentator and contentImpl.
     */
    final class SmoothProxyRequestHandler
        extends AbstractRequestHandler
    {
        private String tag = "SmoothProxyRequestHandler";

        public SmoothProxyRequestHandler( AbstractNativePlayer providerReference )
        {
            super( providerReference );
        }

        @Override
        protected final void handleMediaSegment( final MappedEntry entry,
            final ContentResponse response )
        {
            try
            {
                URL uri = new URL( entry.url );
                String relUrl = uri.getPath();
                DRMUtilities.logDebug( tag, "Retrieving segment reference for: " + entry.target + " path: " + relUrl );

                TSSegmentInfo tsSegmentInfo;

                try
                {
                    // The segment is looked up by the request's URL path, not by the full URL.
                    tsSegmentInfo = SmoothNativePlayer.this.segmentator.getSegment( relUrl );
                }
                catch ( DRMAgentException e )
                {
                    // propagate with no modifications to preserve error code in
                    // original exception
                    throw e;
                }
                catch ( Exception e )
                {
                    // Any other failure is logged and wrapped with UNEXPECTED_CONTENT_ERROR.
                    final String message =
                        "Error while retrieving segment data: " + e.getMessage();
                    DRMUtilities.logErrorWithCause( tag, message, e );

                    throw new DRMAgentException( message, DRMError.UNEXPECTED_CONTENT_ERROR, e );
                }

                // A missing result is treated as an error, so the response is never marked handled
                // without data.
                if ( tsSegmentInfo == null )
                {
                    DRMUtilities.logError( tag, "Error while retrieving segment data, no ts segment info available" );

                    throw new DRMAgentException(
                        "Error while retrieving segment data, no ts segment info available",
                        DRMError.UNEXPECTED_CONTENT_ERROR );
                }

                DRMUtilities.logDebug( tag, "Segment data retrieved: " + tsSegmentInfo._segmentSize + " byte(s), reference: "
                    + tsSegmentInfo._dataReference );

                // add subtitles of the segment
                if ( tsSegmentInfo._subtitles != null && !tsSegmentInfo._subtitles.isEmpty() )
                    contentImpl.addSubtitles( tsSegmentInfo._subtitles );

                // The response takes over the segment's data reference, size and measured
                // throughput.
                response.dataReference = tsSegmentInfo._dataReference;
                response.contentLength = tsSegmentInfo._segmentSize;

                // releaseBuffer marks the handed-over buffer for release after the response is
                // served.
                response.releaseBuffer = true;
                response.handled = true;
                response.targetBandwidth = tsSegmentInfo._throughPut;

                // Clearing these fields leaves the response as the only holder of the buffer
                // reference, so the segment info no longer points at it.
                tsSegmentInfo._dataReference = 0;
                tsSegmentInfo._segmentSize = 0;

                DRMUtilities.logDebug( tag, "HandleMediaSegment end" );
            }
            catch ( DRMAgentException e )
            {
                // Already-typed errors pass through unchanged so their error codes reach the
                // caller.
                throw e;
            }
            catch ( Exception e )
            {
                // Other failures, such as a malformed entry URL, are wrapped with
                // UNEXPECTED_CONTENT_ERROR.
                throw new DRMAgentException( "Error occurred while retrieving segment: "
                    + e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, e );
            }
        }
    }

}
