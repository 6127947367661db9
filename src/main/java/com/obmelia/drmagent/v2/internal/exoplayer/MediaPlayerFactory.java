/*
 * Builds the ExoPlayer-backed MediaPlayer for a piece of DRM content. createPlayer picks a
 * renderer builder by content format. Smooth Streaming and HLS get an HttpDataSourceFactory and
 * the shared bandwidth meter, while CFF and PIFF go through Mp4Source with the load control. The
 * builder is wrapped in an ExoPlayerWrapper sized from native player properties, and the content's
 * chosen audio and subtitle tracks are pre-selected on it. The result is returned as an
 * ExoplayerMediaPlayer, and every failure reaches the caller as a DRMAgentException.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import com.obmelia.android.exoplayer.DefaultLoadControl;
import com.obmelia.android.exoplayer.smoothstreaming.SmoothStreamingManifest;
import com.obmelia.android.exoplayer.upstream.BufferPool;
import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.android.exoplayer.upstream.HttpDataSource;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.exoplayer.hls.HlsRendererBuilder;
import com.obmelia.drmagent.v2.internal.exoplayer.a.Mp4Source;
import com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming.SmoothStreamingManifestBuilder;
import com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming.SmoothStreamingRendererBuilder;
import com.obmelia.drmagent.v2.internal.nativeplayer.MediaPlayerHelper;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerProperties;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;

public final class MediaPlayerFactory
{
    /**
     * Create a mediaplayer for the specified content.
     * 
     * @return an MediaPlayer instance.
     */
    public static MediaPlayer createPlayer(final DRMContentImpl content)
    {
        try
        {
            // URI.toURL throws for a relative URI or a scheme with no handler; such failures land
            // in the generic catch below and are reported as UNEXPECTED_CONTENT_ERROR.
            final String contentUri = content.getOriginalContentURI().toURL().toString();
            // One load control and one bandwidth meter are created per player. The meter instance
            // is passed both to the builder and to every data source the factories create, so all
            // of them report into the same object. The HLS branch does not receive the load
            // control.
            final DefaultLoadControl loadControl = new DefaultLoadControl(new BufferPool(65536));
            final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            final ExoPlayerWrapper.BuilderListener builder;
            // A null format makes this switch throw NullPointerException, which the generic catch
            // wraps as UNEXPECTED_CONTENT_ERROR.
            switch (content.getDRMContentFormat())
            {
                case SMOOTH_STREAMING:
                {
                    // The manifest is built before the builder exists, from the content's stored
                    // Smooth Streaming manifest and its selected video quality levels.
                    SmoothStreamingManifest smoothStreamingManifest = SmoothStreamingManifestBuilder.buildManifest(true,
                        content.getSmoothManifest(), content.getSelectedVideoQualityLevels());
                    HttpDataSourceFactory httpDsFactory = new HttpDataSourceFactory()
                    {
                        @Override
                        public HttpDataSource createDataSource()
                        {
                            // The flag is checked on every call rather than once, so each new data
                            // source follows the content's current download-and-play setting. The
                            // timeouts are converted from seconds to milliseconds, so 30 becomes
                            // 30000.
                            if (content.isDownloadAndPlay())
                            {
                                return new DownloadAndPlayAwareHttpDataSource(content, DRMUtilities.getUserAgent(), bandwidthMeter,
                                        DRMUtilities.connectTimeoutSeconds * 1000, DRMUtilities.socketTimeoutSeconds * 1000);
                            }
                            else
                            {
                                return new HttpDataSource(DRMUtilities.getUserAgent(), null, bandwidthMeter);
                            }
                        }
                    };
                    builder = new SmoothStreamingRendererBuilder(contentUri, content, smoothStreamingManifest, httpDsFactory, loadControl,
                        bandwidthMeter);
                    break;
                }
                case HTTP_LIVE_STREAMING:
                {
                    // Same selection logic as the Smooth Streaming factory; the two copies must be
                    // kept in step when either changes.
                    HttpDataSourceFactory httpDsFactory = new HttpDataSourceFactory()
                    {
                        @Override
                        public HttpDataSource createDataSource()
                        {
                            if (content.isDownloadAndPlay())
                            {
                                return new DownloadAndPlayAwareHttpDataSource(content, DRMUtilities.getUserAgent(), bandwidthMeter,
                                        DRMUtilities.connectTimeoutSeconds * 1000, DRMUtilities.socketTimeoutSeconds * 1000);
                            }
                            else
                            {
                                return new HttpDataSource(DRMUtilities.getUserAgent(), null, bandwidthMeter);
                            }
                        }
                    };
                    // HlsRendererBuilder takes no load control and no prebuilt manifest, only the
                    // URI, content, factory and meter.
                    builder = new HlsRendererBuilder(contentUri, content, httpDsFactory, bandwidthMeter);
                    break;
                }
                // CFF and PIFF share Mp4Source, which gets contentUri and the load control but no
                // HttpDataSourceFactory.
                case CFF:
                case PIFF:
                    builder = new Mp4Source(contentUri, content, loadControl);
                    break;
                // Thrown inside the try, but the first catch rethrows it unchanged, so
                // NOT_SUPPORTED reaches the caller.
                default:
                    throw new DRMAgentException("Unhandled DRM content format: " + content.getDRMContentFormat(),
                            DRMError.NOT_SUPPORTED);
            }
            // Read the buffer sizes from the player properties.
            int viewportParam = NativePlayerProperties
                                    .getProperty(NativePlayerProperties.ExoPlayerProperties.ExoPlayerBufferProperties.minimalBufferSize);
            // viewportParam holds the minimal buffer size property and durationPerSample the
            // minimal rebuffer size; they are passed to ExoPlayerWrapper in that order.
            int durationPerSample = NativePlayerProperties
                                        .getProperty(NativePlayerProperties.ExoPlayerProperties.ExoPlayerBufferProperties.minimalRebufferSize);
            ExoPlayerWrapper player = new ExoPlayerWrapper(builder, viewportParam, durationPerSample);
            MediaPlayerHelper.isAudioOnly(content);
            // Pre-select audiotrack and subtitle.
            if (content.getAudioTrack() != DRMContent.DEFAULT_AUDIO_TRACK)
            {
                // No selection is made when the chosen audio track equals the first listed one.
                // Otherwise its position in getAudioTracks is passed with 1, the value used here
                // for audio, while 2 is used for subtitles. indexOf gives -1 for a track not in
                // the list, and an empty list makes get(0) throw, which is wrapped below.
                if (!content.getAudioTrack().equals(content.getAudioTracks().get(0)))
                {
                    player.selectTrack(1, content.getAudioTracks().indexOf(content.getAudioTrack()));
                }
            }
            if (content.getSubtitleTrack() != DRMContent.NO_SUBTITLE_TRACK)
            {
                // Unlike audio, there is no first-track shortcut, so a subtitle at index 0 is
                // still selected explicitly.
                player.selectTrack(2, content.getSubtitleTracks().indexOf(content.getSubtitleTrack()));
            }
            return new ExoplayerMediaPlayer(content, player);
        }
        catch (DRMAgentException e)
        {
            // Rethrown as is, so error codes set earlier, such as NOT_SUPPORTED from the format
            // switch, are not replaced by the generic wrap below.
            throw e;
        }
        catch (Exception e)
        {
            // Everything else, runtime exceptions included, becomes UNEXPECTED_CONTENT_ERROR with
            // the original exception kept as the cause.
            throw new DRMAgentException("Error while preparing player: " + e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, e);
        }
    }

}
