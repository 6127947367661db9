/*
 * Assembles the video, audio and subtitle renderers for an MP4 item played through the native
 * bridge, and hands them to the player wrapper. The constructor narrows the client manifest to its
 * lowest video quality level. buildRenderers then scans that manifest on a new background thread.
 * It creates an Mp4DataSource-backed chunk source per stream, wraps each in a ChunkSampleSource
 * and renderer, and reports them through RenderersCallback. Results go into three-slot arrays
 * indexed 0 video, 1 audio, 2 text, and a slot stays null when its stream type is absent.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.a;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaCryptoException;
import android.os.Handler;

import com.obmelia.android.exoplayer.LoadControl;
import com.obmelia.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.obmelia.android.exoplayer.MediaCodecUtil;
import com.obmelia.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.obmelia.android.exoplayer.TrackRenderer;
import com.obmelia.android.exoplayer.chunk.ChunkSampleSource;
import com.obmelia.android.exoplayer.chunk.ChunkSource;
import com.obmelia.android.exoplayer.chunk.FormatEvaluator.FixedEvaluator;
import com.obmelia.android.exoplayer.chunk.MultiTrackChunkSource;
import com.obmelia.android.exoplayer.drm.DrmSessionManager;
import com.obmelia.android.exoplayer.smoothstreaming.SmoothStreamingChunkSource;
import com.obmelia.android.exoplayer.smoothstreaming.SmoothStreamingManifest;
import com.obmelia.android.exoplayer.smoothstreaming.SmoothStreamingManifest.StreamElement;
import com.obmelia.android.exoplayer.smoothstreaming.SmoothStreamingManifest.TrackElement;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.exoplayer.ExoPlayerWrapper;
import com.obmelia.drmagent.v2.internal.exoplayer.ExoPlayerWrapper.BuilderListener;
import com.obmelia.drmagent.v2.internal.exoplayer.ExoPlayerWrapper.RenderersCallback;
import com.obmelia.drmagent.v2.internal.exoplayer.NativeMediaCodecFacade;
import com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming.SmoothStreamingManifestBuilder;
import com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming.SubtitleTrackRenderer;
import com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming.TtmlSubtitleParser;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4Manifest;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

public final class Mp4Source implements BuilderListener {

	private static String logTag = "MP4RendererBuilder";

	private final String contentUrl;
	private final DRMContentImpl content;
	private final MP4Manifest mp4Manifest;

	private RenderersCallback callback;
	private final SmoothStreamingManifest clientManifest;
	private ExoPlayerWrapper player;
	private LoadControl loadControl;

	public Mp4Source(final String userAgent, final DRMContentImpl content, final LoadControl loadControl) {
		super();
		this.contentUrl = userAgent;
		this.content = content;

		this.mp4Manifest = content.getMP4Manifest();
		// The manifest the renderers use is built from the MP4 client manifest restricted to the
		// single lowest quality level found by SmoothStreamingHelper.
		this.clientManifest =
				SmoothStreamingManifestBuilder.buildManifest(false, this.mp4Manifest.getClientManifest(),
						Arrays.asList(new DRMContent.VideoQualityLevel[] { SmoothStreamingHelper
								.findLowestQualityLevel(this.mp4Manifest.getClientManifest()) }));
		this.loadControl = loadControl;
	}

	@Override
	public void buildRenderers(final ExoPlayerWrapper player, final RenderersCallback callback) {
		// The fields are stored before the thread starts; the thread itself reads the final method
		// parameters, which shadow these fields.
		this.player = player;
		this.callback = callback;

		// Renderer construction runs off the calling thread, so onRenderers is invoked from this
		// background thread and buildRenderers returns before any renderer exists.
		new Thread(new Runnable() {
			@Override
			public void run() {

				final SmoothStreamingManifest manifest = clientManifest;
				final Handler mainHandler = player.getMainHandler();
				// Largest width times height the device's H.264 decoder accepts; a track is usable
				// only when its maxWidth*maxHeight stays within it, e.g. 1920x1080 gives
				// 2,073,600.
				final int maxH264DecodableFrameSize = MediaCodecUtil.maxH264DecodableFrameSize();

				int videoIndex = -1;
				final ArrayList<Integer> videoTracks = new ArrayList<Integer>();

				int audioTrackCount = 0;
				int textTrackCount = 0;

				// Iterate through the stream elements in the manifest
				for (int streamElementIndex = 0; streamElementIndex < manifest.streamElements.length; streamElementIndex++) {

					// Count the audio and text stream elements so we may build the appropriate chunk sources,
					// renderers, etc. The first video stream element is parsed for its eligible tracks
					if (manifest.streamElements[streamElementIndex].type == StreamElement.TYPE_AUDIO) {
						audioTrackCount++;
					} else if (manifest.streamElements[streamElementIndex].type == StreamElement.TYPE_TEXT) {
						textTrackCount++;
					} else if ((videoIndex == -1)
							&& (manifest.streamElements[streamElementIndex].type == StreamElement.TYPE_VIDEO)) {
						// Parse the video stream element

						// Get the target video stream element
						final StreamElement videoElement = manifest.streamElements[streamElementIndex];

						// Search through the tracks in the current stream element
						for (int trackIndex = 0; trackIndex < videoElement.tracks.length; trackIndex++) {

							// Verify that the current track is eligible for selection
							final TrackElement trackElement = videoElement.tracks[trackIndex];
							if ((trackElement.maxWidth * trackElement.maxHeight) <= maxH264DecodableFrameSize) {
								videoTracks.add(Integer.valueOf(trackIndex));
							} else {
								DRMUtilities.logWarning(logTag,
										"Unable to use quality level: " + trackElement.bitrate);
							}
						}

						// Marking the first video element means later video elements fall through
						// every branch and are ignored.
						videoIndex = streamElementIndex;
					}
				}

				// Only the first eligible track is played. If no video track passed the size
				// check, no video renderer is built.
				final int[] videoTrackIndices = videoTracks.isEmpty() ? null : new int[] { videoTracks.get(0) };

				// Protected content gets a session manager that hands out a PlayReady MediaCrypto.
				DrmSessionManager drmSessionManager = null;
				if (clientManifest.protectionElement != null) {
					// The manager has no session life cycle: open and close do nothing, and the
					// state and error are fixed values. Without a protection element the renderers
					// receive a null manager instead.
					drmSessionManager = new DrmSessionManager() {
						@Override
						public void open(final Map<UUID, byte[]> drmInitData, final String mimeType) {
						}

						@Override
						public void close() {
						}

						@Override
						public int getState() {
							return 4;
						}

						@Override
						public MediaCrypto getMediaCrypto() {
							MediaCrypto mediaCrypto = null;
							try {
								// A new MediaCrypto is created with empty init data on every call;
								// if creation fails the renderer gets null.
								mediaCrypto = new MediaCrypto(UUID.fromString("9A04F079-9840-4286-AB92-E65BE0885F95"),
										new byte[0]);
							} catch (final MediaCryptoException e) {
								// No crypto available; return null.
							}
							return mediaCrypto;
						}

						@Override
						public boolean requiresSecureDecoderComponent(final String mimeType) {
							return false;
						}

						@Override
						public Exception getError() {
							return null;
						}
					};
				}

				MediaCodecVideoTrackRenderer videoRenderer = null;
				if (videoTrackIndices != null) {
					// Each stream type gets its own Mp4DataSource, because a data source holds one
					// fragment and one read position at a time.
					final Mp4DataSource dataSource = new Mp4DataSource(content);
					final SmoothTrackChunkSource videoChunkSource =
							new SmoothTrackChunkSource(manifest, videoIndex, videoTrackIndices, dataSource,
									new FixedEvaluator());
					final ChunkSampleSource videoSampleSource =
							new ChunkSampleSource(videoChunkSource, loadControl, 200 * 64 * 1024, true, mainHandler,
									player, 0);
					videoRenderer =
							new MediaCodecVideoTrackRenderer(videoSampleSource, drmSessionManager, true,
									MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, null, mainHandler, player, 50);
					videoRenderer.setMediaCodecFacade(new NativeMediaCodecFacade(content));
				}

				// Build the audio chunk sources
				String[] audioTracks = null;
				MediaCodecAudioTrackRenderer audioRenderer = null;
				MultiTrackChunkSource audioChunkSource = null;

				if (audioTrackCount != 0) {
					audioTracks = new String[audioTrackCount];

					final ChunkSource[] audioChunkSources = new ChunkSource[audioTrackCount];
					// Every audio chunk source selects track 0 of its stream element, and this one
					// index array serves all of them.
					final int[] adaptiveAudioTrack = new int[] { 0 };

					int audioIndex = 0;

					// All audio chunk sources share this single data source and therefore its
					// fragment state.
					final Mp4DataSource audioDataSource = new Mp4DataSource(content);

					final FixedEvaluator formatEvaluator = new FixedEvaluator();
					for (int i = 0; i < manifest.streamElements.length; i++) {
						if (manifest.streamElements[i].type == StreamElement.TYPE_AUDIO) {
							// Audio tracks are named by the stream element name, while text tracks
							// below are named by language.
							audioTracks[audioIndex] = manifest.streamElements[i].name;
							audioChunkSources[audioIndex] =
									new SmoothTrackChunkSource(manifest, i, adaptiveAudioTrack, audioDataSource,
											formatEvaluator);
							audioIndex++;
						}
					}

					audioChunkSource = new MultiTrackChunkSource(audioChunkSources);
					final ChunkSampleSource audioSampleSource =
							new ChunkSampleSource(audioChunkSource, loadControl, 60 * 64 * 1024, true, mainHandler,
									player, 1);
					audioRenderer =
							new MediaCodecAudioTrackRenderer(audioSampleSource, drmSessionManager, true, mainHandler,
									player);
					audioRenderer.setMediaCodecFacade(new NativeMediaCodecFacade(content));
				}

				// Build the text chunk sources
				String[] textTracks = null;
				MultiTrackChunkSource textChunkSource = null;
				SubtitleTrackRenderer textRenderer = null;

				if (textTrackCount != 0) {
					textTracks = new String[textTrackCount];

					final ChunkSource[] textChunkSources = new ChunkSource[textTrackCount];
					final int[] textTrackIndices = new int[] { 0 };

					int textIndex = 0;

					final Mp4DataSource textDataSource = new Mp4DataSource(content);

					final FixedEvaluator formatEvaluator = new FixedEvaluator();
					for (int i = 0; i < manifest.streamElements.length; i++) {
						if (manifest.streamElements[i].type == StreamElement.TYPE_TEXT) {
							textTracks[textIndex] = manifest.streamElements[i].language;
							textChunkSources[textIndex] =
									new SmoothStreamingChunkSource(manifest, i, textTrackIndices, textDataSource,
											formatEvaluator);
							textIndex++;
						}
					}

					textChunkSource = new MultiTrackChunkSource(textChunkSources);
					final ChunkSampleSource textSampleSource =
							new ChunkSampleSource(textChunkSource, loadControl, 128 * 1024, true, mainHandler, player,
									2);
					textRenderer =
							new SubtitleTrackRenderer(textSampleSource, new TtmlSubtitleParser(), player,
									mainHandler.getLooper(), content.getSubtitleManager());
				}

				// Set-up the trackNames object (index 0 video, 1 audio, 2 text)
				final String[][] trackNames = new String[3][];
				// Slot 0 of trackNames and multiTrackChunkSources stays null; only the renderers
				// array carries a video entry.
				MultiTrackChunkSource[] multiTrackChunkSources = new MultiTrackChunkSource[3];
				TrackRenderer[] renderers = new TrackRenderer[3];

				trackNames[1] = audioTracks;
				trackNames[2] = textTracks;

				// Pass the track names, chunk sources and renderers to the callback
				multiTrackChunkSources[1] = audioChunkSource;
				multiTrackChunkSources[2] = textChunkSource;

				renderers[0] = videoRenderer;
				renderers[1] = audioRenderer;
				renderers[2] = textRenderer;
				// Any renderer slot may be null; for example, a manifest with no audio elements
				// yields renderers[1] == null.
				callback.onRenderers(trackNames, multiTrackChunkSources, renderers);
			}
		}).start();
	}
}
