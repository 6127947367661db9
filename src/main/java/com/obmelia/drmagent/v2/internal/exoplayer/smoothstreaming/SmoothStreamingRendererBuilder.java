/*
 * Builds the video, audio and text track renderers for a smooth streaming presentation from an
 * already parsed manifest and hands them to the player's callback. buildRenderers stores the
 * player and callback, then does all the work on a new background thread. It classifies stream
 * elements and filters video tracks by decodable frame size. It then creates one manifest fetcher,
 * whose parser reparses refreshed manifests into this builder's DRM content, and wires chunk
 * sources, sample sources and renderers. Results go out in arrays indexed 0 for video, 1 for audio
 * and 2 for text, with null where a type is absent.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming;

import android.media.MediaCodec;
import android.os.Handler;

import com.obmelia.android.exoplayer.LoadControl;
import com.obmelia.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.obmelia.android.exoplayer.MediaCodecUtil;
import com.obmelia.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.obmelia.android.exoplayer.TrackRenderer;
import com.obmelia.android.exoplayer.chunk.ChunkSampleSource;
import com.obmelia.android.exoplayer.chunk.ChunkSource;
import com.obmelia.android.exoplayer.chunk.FormatEvaluator;
import com.obmelia.android.exoplayer.chunk.MultiTrackChunkSource;
import com.obmelia.android.exoplayer.drm.DrmSessionManager;
import com.obmelia.android.exoplayer.smoothstreaming.SmoothStreamingChunkSource;
import com.obmelia.android.exoplayer.smoothstreaming.SmoothStreamingManifest;
import com.obmelia.android.exoplayer.smoothstreaming.SmoothStreamingManifest.StreamElement;
import com.obmelia.android.exoplayer.upstream.BandwidthMeter;
import com.obmelia.android.exoplayer.upstream.HttpDataSource;
import com.obmelia.android.exoplayer.util.ManifestFetcher;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.exoplayer.ExoPlayerWrapper;
import com.obmelia.drmagent.v2.internal.exoplayer.HttpDataSourceFactory;
import com.obmelia.drmagent.v2.internal.exoplayer.NativeMediaCodecFacade;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link ExoPlayerWrapper.BuilderListener} for SmoothStreaming.
 */
@SuppressWarnings("ALL")
public final class SmoothStreamingRendererBuilder implements ExoPlayerWrapper.BuilderListener
{
    private BandwidthMeter bandwidthMeter;
    /**
     * Initial manifest, used both to plan the renderers and as the fetcher's starting manifest.
     */
    private SmoothStreamingManifest manifest;
    /**
     * Package-visible so SmoothStreamingManifestParser can reach the content's smooth manifest and
     * selected quality levels through this builder.
     */
    DRMContentImpl drmContent;
    private HttpDataSourceFactory dataSourceFactory;
    private LoadControl loadControl;
    private final String manifestUrl;
    private ExoPlayerWrapper player;
    private ExoPlayerWrapper.RenderersCallback callback;

    /**
     * @param manifestUrl The URL of the manifest.
     * @param drmContent {@link DRMContentImpl} corresponding to the requested smooth streaming content
     */
    public SmoothStreamingRendererBuilder(String manifestUrl, DRMContentImpl drmContent,
            SmoothStreamingManifest manifest, HttpDataSourceFactory dataSourceFactory, LoadControl loadControl,
            BandwidthMeter bandwidthMeter)
    {
        this.manifestUrl = manifestUrl;
        this.manifest = manifest;
        this.dataSourceFactory = dataSourceFactory;
        this.loadControl = loadControl;
        this.bandwidthMeter = bandwidthMeter;
        this.drmContent = drmContent;
    }

    @Override
    public void buildRenderers(ExoPlayerWrapper player, ExoPlayerWrapper.RenderersCallback callback)
    {
        // These fields are written before the thread starts, so the background thread sees the
        // values from this call; a second call overwrites them.
        this.player = player;
        this.callback = callback;

        // Renderer construction runs off the calling thread, and onRenderers is therefore invoked
        // from this background thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                SmoothStreamingManifest manifest = SmoothStreamingRendererBuilder.this.manifest;
                ExoPlayerWrapper player = SmoothStreamingRendererBuilder.this.player;
                Handler mainHandler = player.getMainHandler();
                // A video track is kept only if maxWidth times maxHeight does not exceed this
                // limit. For example, 1920x1080 is 2,073,600 pixels and passes only if the limit
                // is at least that. Tracks whose size was missing were mapped to 0 by the manifest
                // builder, so they always pass.
                int maxDecodableFrameSize = MediaCodecUtil.maxH264DecodableFrameSize();

                int videoStreamIndex = -1;
                int audioStreamCount = 0;
                int textStreamCount = 0;
                List<Integer> videoTrackIndices = new ArrayList<Integer>();
                // Only the first video element is examined. Audio and text elements are counted
                // here so their name and chunk source arrays can be sized before the second pass.
                for (int i = 0; i < manifest.streamElements.length; i++) {
                    if (manifest.streamElements[i].type == StreamElement.TYPE_AUDIO) {
                        audioStreamCount++;
                    } else if (manifest.streamElements[i].type == StreamElement.TYPE_TEXT) {
                        textStreamCount++;
                    } else if (videoStreamIndex == -1 && manifest.streamElements[i].type == StreamElement.TYPE_VIDEO) {
                        StreamElement smoothStreamingElement = manifest.streamElements[i];
                        videoStreamIndex = i;
                        for (int j = 0; j < smoothStreamingElement.tracks.length; j++) {
                            int totalFrameSize = smoothStreamingElement.tracks[j].maxWidth
                                    * smoothStreamingElement.tracks[j].maxHeight;
                            if (totalFrameSize <= maxDecodableFrameSize) {
                                videoTrackIndices.add(j);
                            }
                        }
                    }
                }

                // A session manager is created only for protected manifests; otherwise the
                // renderers get null.
                DrmSessionManager drmSessionManager = null;
                if (manifest.protectionElement != null) {
                    drmSessionManager = new DrmSessionManagerImpl(SmoothStreamingRendererBuilder.this);
                }

                // One fetcher is shared by every chunk source built below. Its parser reparses
                // into this builder's DRM content and rebuilds the manifest with the selected
                // quality levels.
                ManifestFetcher<SmoothStreamingManifest> manifestFetcher =
                        new PlaylistFetcher<SmoothStreamingManifest>(new SmoothStreamingManifestParser(
                                SmoothStreamingRendererBuilder.this), manifestUrl, manifest);

                // Build the video renderer.
                TrackRenderer videoRenderer = null;
                // With no video element, or every video track too large, no video renderer is
                // built and slot 0 stays null.
                if (videoTrackIndices.size() > 0) {
                    int[] videoTracks = new int[videoTrackIndices.size()];
                    for (int i = 0; i < videoTrackIndices.size(); i++) {
                        videoTracks[i] = videoTrackIndices.get(i);
                    }

                    HttpDataSource videoDataSource = dataSourceFactory.createDataSource();
                    // The adaptive evaluator chooses among the kept video tracks using the
                    // bandwidth meter.
                    SmoothStreamingChunkSource videoChunkSource =
                            new SmoothStreamingChunkSource(manifestFetcher, videoStreamIndex, videoTracks,
                                    videoDataSource, new FormatEvaluator.AdaptiveEvaluator(bandwidthMeter),
                                    30000L);
                    ChunkSampleSource videoSampleSource = new ChunkSampleSource(videoChunkSource, loadControl,
                            13107200, true, mainHandler,
                            player, 0);
                    videoRenderer = new MediaCodecVideoTrackRenderer(videoSampleSource, drmSessionManager, true,
                            MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, null, mainHandler, player, 50);
                    ((MediaCodecVideoTrackRenderer) videoRenderer).setMediaCodecFacade(new NativeMediaCodecFacade(
                            drmContent));
                }

                // Build the audio renderer.
                String[] audioTrackNames = null;
                MultiTrackChunkSource audioChunkSource = null;
                TrackRenderer audioRenderer = null;
                // With no audio streams, the names, multi-track source and renderer all stay null.
                if (audioStreamCount == 0) {
                } else {
                    audioTrackNames = new String[audioStreamCount];
                    ChunkSource[] audioChunkSources = new ChunkSource[audioStreamCount];
                    HttpDataSource audioDataSource = dataSourceFactory.createDataSource();
                    // All audio chunk sources share one data source and one fixed evaluator. Each
                    // source is pinned to track 0 of its element, so only the first quality level
                    // of each audio stream is used.
                    FormatEvaluator audioEvaluator = new FormatEvaluator.FixedEvaluator();
                    int index = 0;
                    for (int i = 0; i < manifest.streamElements.length; i++) {
                        if (manifest.streamElements[i].type == StreamElement.TYPE_AUDIO) {
                            // Audio streams are named by the element's name, while text streams
                            // below are named by language; names and sources share the same index
                            // order.
                            audioTrackNames[index] = manifest.streamElements[i].name;
                            audioChunkSources[index] =
                                    new SmoothStreamingChunkSource(manifestFetcher, i, new int[] { 0 },
                                            audioDataSource, audioEvaluator, 30000L);
                            index++;
                        }
                    }
                    // The per-stream audio sources are combined so a single sample source and
                    // renderer serve all audio streams.
                    audioChunkSource = new MultiTrackChunkSource(audioChunkSources);
                    ChunkSampleSource audioSampleSource =
                            new ChunkSampleSource(audioChunkSource, loadControl, 3932160, true, mainHandler, player,
                                    1);
                    // Audio decoding also uses a NativeMediaCodecFacade over the same DRM content.
                    audioRenderer = new MediaCodecAudioTrackRenderer(audioSampleSource, drmSessionManager, true,
                            mainHandler, player);
                    ((MediaCodecAudioTrackRenderer) audioRenderer).setMediaCodecFacade(new NativeMediaCodecFacade(
                            drmContent));
                }

                // Build the text renderer.
                String[] textTrackNames = null;
                MultiTrackChunkSource textChunkSource = null;
                TrackRenderer textRenderer = null;
                if (textStreamCount == 0) {
                } else {
                    textTrackNames = new String[textStreamCount];
                    ChunkSource[] textChunkSources = new ChunkSource[textStreamCount];
                    HttpDataSource textDataSource = dataSourceFactory.createDataSource();
                    FormatEvaluator textEvaluator = new FormatEvaluator.FixedEvaluator();
                    int index = 0;
                    for (int i = 0; i < manifest.streamElements.length; i++) {
                        if (manifest.streamElements[i].type == StreamElement.TYPE_TEXT) {
                            // Each text stream is labelled by its language, and like audio, each
                            // source is pinned to track 0 of its element.
                            textTrackNames[index] = manifest.streamElements[i].language;
                            textChunkSources[index] =
                                    new SmoothStreamingChunkSource(manifestFetcher, i, new int[] { 0 }, textDataSource,
                                            textEvaluator, 30000L);
                            index++;
                        }
                    }
                    textChunkSource = new MultiTrackChunkSource(textChunkSources);
                    ChunkSampleSource textSampleSource =
                            new ChunkSampleSource(textChunkSource, loadControl, 131072, true, mainHandler, player, 2);
                    // The text renderer uses TtmlSubtitleParser and the main handler's looper, and
                    // is given the DRM content's subtitle manager.
                    textRenderer = new SubtitleTrackRenderer(textSampleSource, new TtmlSubtitleParser(),
                            player, mainHandler.getLooper(), drmContent.getSubtitleManager());
                }

                // Invoke the callback.
                String[][] trackNames = new String[3][];
                // Slot 0 of trackNames and multiTrackChunkSources is left null because video has a
                // single adaptive source and no name list.
                trackNames[1] = audioTrackNames;
                trackNames[2] = textTrackNames;
                MultiTrackChunkSource[] multiTrackChunkSources =
                        new MultiTrackChunkSource[3];
                multiTrackChunkSources[1] = audioChunkSource;
                multiTrackChunkSources[2] = textChunkSource;

                TrackRenderer[] renderers = new TrackRenderer[3];
                renderers[0] = videoRenderer;
                renderers[1] = audioRenderer;
                renderers[2] = textRenderer;
                // Delivered from the background thread, not the main handler.
                SmoothStreamingRendererBuilder.this.callback.onRenderers(trackNames, multiTrackChunkSources, renderers);
            }

        }).start();
    }
}
