/*
 * Builds the video and audio renderers for an HLS stream. buildRenderers keeps the wrapper and
 * callback, then loads the playlist once on the wrapper's main looper. The loader then calls back
 * either onManifest or onManifestError. onManifest wires a conversion data source, a chunk source
 * and a sample source into the two renderers and hands them to the callback, while onManifestError
 * forwards the failure. buildRenderers must run first, since both callbacks use the fields it
 * sets.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.hls;

import android.net.Uri;
import android.util.Log;

import com.obmelia.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.obmelia.android.exoplayer.MediaCodecUtil;
import com.obmelia.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.obmelia.android.exoplayer.ParserException;
import com.obmelia.android.exoplayer.TrackRenderer;
import com.obmelia.android.exoplayer.hls.HlsChunkSource;
import com.obmelia.android.exoplayer.hls.HlsPlaylist;
import com.obmelia.android.exoplayer.hls.HlsPlaylistParser;
import com.obmelia.android.exoplayer.hls.HlsSampleSource;
import com.obmelia.android.exoplayer.upstream.BandwidthMeter;
import com.obmelia.android.exoplayer.util.ManifestFetcher;
import com.obmelia.android.exoplayer.util.ManifestParser;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.exoplayer.ExoPlayerWrapper;
import com.obmelia.drmagent.v2.internal.exoplayer.HttpDataSourceFactory;
import com.obmelia.drmagent.v2.internal.exoplayer.NativeMediaCodecFacade;
import com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming.PlaylistFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class HlsRendererBuilder implements
		ManifestFetcher.ManifestCallback<HlsPlaylist>, ExoPlayerWrapper.BuilderListener {

	private final DRMContentImpl content;
	private final String url;
	private ExoPlayerWrapper builder;
	private ExoPlayerWrapper.RenderersCallback renderersCallback;
	private HttpDataSourceFactory dataSourceFactory;
	private BandwidthMeter bandwidthMeter;

	public HlsRendererBuilder(final String url,
			final DRMContentImpl content,
			final HttpDataSourceFactory dataSourceFactory,
			BandwidthMeter bandwidthMeter) {
		this.url = url;
		this.content = content;
		this.dataSourceFactory = dataSourceFactory;
		this.bandwidthMeter = bandwidthMeter;
	}

	@Override
	public void buildRenderers(final ExoPlayerWrapper builder,
			final ExoPlayerWrapper.RenderersCallback renderersCallback) {
		this.builder = builder;
		this.renderersCallback = renderersCallback;

		PlaylistFetcher<HlsPlaylist> fetcher = new PlaylistFetcher<HlsPlaylist>(
				new ManifestParser<HlsPlaylist>() {

					@Override
					public HlsPlaylist parse(final InputStream stream,
							final String url, final String contentEncoding,
							final Uri uri) throws IOException,
							ParserException {
						return null;
					}
				}, url, null);

		ManifestFetcher<HlsPlaylist> mfetcher = new ManifestFetcher<HlsPlaylist>(
				new HlsPlaylistParser(), null, url,
				DRMUtilities.getUserAgent());
		// The result comes back later on that looper, through onManifest or onManifestError of
		// this object.
		mfetcher.singleLoad(this.builder.getMainHandler().getLooper(), this);
	}

	@Override
	public void onManifest(final String contentId, final HlsPlaylist manifest) {
		// Every chunk is read through the factory's HTTP source, wrapped so that its bytes pass
		// through the native conversion.
		final HlsEncryptionConversionDataSource hdataSrc = new HlsEncryptionConversionDataSource(
				dataSourceFactory.createDataSource());

		// Whether the AVC decoder is adaptive decides below whether the chunk source may splice
		// between variants.
		final boolean variableSupport = MediaCodecUtil.getDecoderInfo(
				"video/avc", false).adaptive;
		final int[] variants;

		List<DRMContent.VideoQualityLevel> vqls = content.getVideoQualityLevels();
		final List<DRMContent.VideoQualityLevel> svqls = content.getSelectedVideoQualityLevels();
		// Variants are passed only when several levels are selected and the first is not the
		// single-quality marker; in every other case null leaves variant choice to the chunk
		// source.
		if (svqls.isEmpty() || svqls.size() == 1
				|| svqls.get(0) == DRMContent.SINGLE_VIDEO_QUALITY_LEVEL) {
			variants = null;
		} else {
			variants = new int[svqls.size()];
			int idx = 0;
			for (final DRMContent.VideoQualityLevel svql : svqls) {
				// Each selected level becomes its index in the full list. For example, levels [A,
				// B, C] with selection [C, A] give [2, 0]. A level missing from the full list
				// gives -1.
				final int vqlIdx = vqls.indexOf(svql);
				variants[idx++] = vqlIdx;
			}
		}
		HlsChunkSource chunkSource = new HlsChunkSource(hdataSrc, url,
				manifest, bandwidthMeter, variants,
				variableSupport ? HlsChunkSource.ADAPTIVE_MODE_SPLICE
						: HlsChunkSource.ADAPTIVE_MODE_NONE);
		HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, true,
				2);
		MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(
				sampleSource, 1,
				0, builder.getMainHandler(), builder,
				50);
		// Build the audio renderer.
		MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(
				sampleSource);

		// The video renderer decodes through a facade built from the content.
		videoRenderer.setMediaCodecFacade(new NativeMediaCodecFacade(content));

		// Video takes slot 0 and audio slot 1; the callback gets null for its first two arguments.
		TrackRenderer[] renderers = new TrackRenderer[3];
		renderers[0] = videoRenderer;
		renderers[1] = audioRenderer;
		renderersCallback.onRenderers(null, null, renderers);

	}

	@Override
	public void onManifestError(final String contentId,
			final IOException exception) {
		Log.d("HlsRendererBuilder", "onManifestError: " + exception);
		// The error goes to the callback stored by buildRenderers, so that method must have run
		// first.
		renderersCallback.onRenderersError(exception);
	}

}
