/*
 * Serves HLS playback through a local proxy. The outer helper holds the root playlist, answers
 * track, quality-level and liveness queries from it, and parses variant playlists on request. The
 * inner handler fetches each media segment and hands the player a stream. A segment request goes
 * through handleMediaSegment, which, once the stream has ended, first tries the CacheManager and
 * otherwise calls downloadSegment. Both routes end in prepareStream, which inspects or prefixes
 * the segment's leading bytes and sets the response's lengths, encryption flag and data stream.
 * The cached flag chosen in create is copied into each handler by prepareProxy and selects the
 * Apache client or HttpURLConnection path.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.hls;

import static com.obmelia.drmagent.v2.internal.DRMUtilities.getUserAgent;
import static com.obmelia.drmagent.v2.internal.DRMUtilities.isDebugLogging;
import static com.obmelia.drmagent.v2.internal.DRMUtilities.isDetailLogging;
import static com.obmelia.drmagent.v2.internal.DRMUtilities.logDebug;
import static com.obmelia.drmagent.v2.internal.DRMUtilities.logError;
import static com.obmelia.drmagent.v2.internal.DRMUtilities.logErrorWithCause;
import static com.obmelia.drmagent.v2.internal.DRMUtilities.logWarning;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContent.AudioTrack;
import com.obmelia.drmagent.v2.DRMContent.SubtitleTrack;
import com.obmelia.drmagent.v2.DRMContent.VideoProfile;
import com.obmelia.drmagent.v2.DRMContent.VideoProfileLevel;
import com.obmelia.drmagent.v2.DRMContent.VideoQualityLevel;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaContent;
import com.obmelia.drmagent.v2.internal.download.ContentSource;
import com.obmelia.drmagent.v2.internal.playlist.HlsPlaylist2;
import com.obmelia.drmagent.v2.internal.playlist.PlaylistParserCallback;
import com.obmelia.drmagent.v2.internal.nativeplayer.AbstractNativePlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerProperties;
import com.obmelia.drmagent.v2.internal.nativeplayer.URLMapper.MappedEntry;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.AbstractRequestHandler;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.ProxyClass;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.RequestHandler.ContentResponse;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.TrackingInputStream;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.TrackingInputStream.DownloadStats;
import com.obmelia.drmagent.v2.internal.ocsic.EnvelopeFileHeaderBuilder;
import com.obmelia.drmagent.v2.internal.ocsic.KeyExtensionManager;
import com.obmelia.drmagent.v2.internal.ocsic.KeyExtensionManager.KeyInformation;
import com.obmelia.drmagent.v2.qos.QOSInfo.MediaFragment;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;

/**
 * Native player wrapper for HLS playlists.
 */
public final class HlsNativePlayerHelper extends AbstractNativePlayer {

	/**
	 * Proxy request handler for handling download and play HLS playlist requests.
	 */
	final class HlsProxyRequestHandler extends AbstractRequestHandler {

		/**
		 * Log tag.
		 */
		private String logTag = "HLSProxyRequestHandler";

		/**
		 * If we would use the client or the connection.
		 */
		boolean useHttpClient = false;

		/**
		 * The client.
		 */
		public HttpClient httpClient;

		/**
		 * Constructor for the HLS proxy handler.
		 */
		public HlsProxyRequestHandler(AbstractNativePlayer player) {
			// The handler keeps one Apache client for its whole lifetime. It is created here even
			// when useHttpClient stays false and requests go through HttpURLConnection instead.
			super(player);
			this.httpClient = DRMUtilities.getDefaultHttpClient();
		}

		/* (non-Javadoc)
		 * @see com.obmelia.drmagent.v2.internal.nativeplayer.proxy.AbstractRequestHandler#handleMediaSegment(com.obmelia.drmagent.v2.internal.nativeplayer.URLMapper.MappedEntry, com.obmelia.drmagent.v2.internal.nativeplayer.proxy.RequestHandler.ContentResponse)
		 */
		@Override
		protected final void handleMediaSegment(MappedEntry entry, ContentResponse response) {

			// Check if we need to cache this
			if (HlsNativePlayerHelper.this.isStreamEnded()) {

				// Get the cached media content
				try {
					// The cache key is built by ContentSource.requestUrl from the root URL, the
					// segment URL and the media sequence number. The same key is used for the
					// lookup, the download claim and its release in finishDownload.
					String targetUrl = ContentSource.requestUrl(HlsNativePlayerHelper.this.url, entry.url,
							entry.mediaSequenceNumber);
					if (!CacheManager.contains(targetUrl)) {
						// A false result from startDownload is treated as another request already
						// downloading this key. This thread then waits for that download to appear
						// in the cache instead of fetching the segment a second time.
						if (!CacheManager.startDownload(targetUrl)) {
							// Entry is being processed
							try {
								// Counting down from 100 to 0 inclusive gives at most 101 polls
								// 100 ms apart, roughly ten seconds. The loop leaves early as soon
								// as the entry appears.
								int counter = 100;
								boolean contains = true;
								while (counter >= 0) {
									Thread.sleep(100);
									contains = CacheManager.contains(targetUrl);
									if (contains) {
										break;
									}
									counter--;
								}
								logDebug(logTag,"Content is no" + (contains ? "w" : "t") + " cached after waiting for %d ms. ", 10 * 1000 - counter *100);
								// The cache is checked once more after the wait. If the entry is
								// still absent, only an error is logged and this method sets no
								// data stream on the response.
								if (CacheManager.contains(targetUrl)) {
									logDebug(logTag, "Content is cached, will return cached response");
									CachedMediaContent content = CacheManager.getMediaContent(targetUrl);
									// A cached body is served locally, so both lengths come from
									// the stored body size. The response is flagged as from cache
									// and not remote before prepareStream may adjust these values.
									response.originalContentLength = content.getBodySize();
									response.fromCache = true;
									response.remote = false;
									response.contentLength = content.getBodySize();
									prepareStream(entry.target, response, content.getInputStream());
								} else {
									logError(logTag, "Not available even after wait, wtf?");
								}
							} catch (InterruptedException ie) {
								logErrorWithCause(logTag, "Interrupted while waiting for cached entry" + ie.getMessage(), ie);
								// InterruptedException is checked, so rethrowing it here lands in
								// the outer catch of Exception below. There it is wrapped as an
								// IO_HTTP_ERROR DRMAgentException.
								throw ie;
							}
						} else {
							// This thread holds the download claim. finishDownload in the finally
							// block releases it even when downloadSegment throws, so the key is
							// not left marked as in progress.
							try {
								logDebug(logTag, "Content is not cached, will initiate download");
								downloadSegment(entry, response);
							} finally {
								CacheManager.finishDownload(targetUrl);
							}
						}
					} else {
						logDebug(logTag, "Content is cached, will return cached response");
						CachedMediaContent content = CacheManager.getMediaContent(targetUrl);
						response.originalContentLength = content.getBodySize();
						response.fromCache = true;
						response.remote = false;
						response.contentLength = content.getBodySize();
						prepareStream(entry.target, response, content.getInputStream());
					}
				} catch (DRMAgentException dae) {
					// DRMAgentException passes through unchanged so its error code survives. Only
					// IOException also reports IO_HTTP_ERROR to the native layer before wrapping;
					// any other exception is wrapped without that callback.
					throw dae;
				} catch (IOException ioe) {
					logErrorWithCause(logTag, "IO error while handling download and play request: " + ioe.getMessage(), ioe);
					DRMAgentNativeBridge.nativeErrorCallback(DRMError.IO_HTTP_ERROR, null);
					throw new DRMAgentException("IO error while handling download and play request: " + ioe.getMessage(),
							DRMError.IO_HTTP_ERROR, ioe);
				} catch (Exception e) {
					logErrorWithCause(logTag, "Error while handling download and play request: " + e.getMessage(), e);
					throw new DRMAgentException("Error while handling download and play request: " + e.getMessage(),
							DRMError.IO_HTTP_ERROR, e);
				}
			} else {
				// While the stream has not ended, every segment is fetched remotely, and the cache
				// is neither read nor claimed.
				downloadSegment(entry, response);
			}
		}

		/**
		 * Fetches one segment over HTTP. On status 200 or 206 it wraps the body in a
		 * TrackingInputStream and passes it to prepareStream. Any other status is reported through
		 * the native error callback, 404 as IO_HTTP_ERROR_NOT_FOUND, and no data stream is set. In
		 * offline mode it throws before opening any connection.
		 */
		private void downloadSegment(MappedEntry entry, ContentResponse response) {

			if (DRMUtilities.offlineMode) {
				logWarning(logTag, "In offline mode, will not download required data");
				throw new DRMAgentException("In offline mode, can not download data", DRMError.IO_HTTP_OFFLINE_MODE_ERROR);
			}

			try {
				DownloadStats stats = new DownloadStats();

				// The fragment record marks a streamed, not cached, fetch with the entry's actual
				// bandwidth and sequence number. It is attached to the stats handed to the
				// TrackingInputStream.
				MediaFragment fragment = new MediaFragment();
				fragment.mForCache = false;	// We're streaming
				fragment.mBitrate = entry.actualBandwidth;
				fragment.mIndex = entry.mediaSequenceNumber;
				stats.fragment = fragment;

				URL url = new URL(entry.url);

				// The global connection helper may replace the URL. The rewritten URL is the one
				// opened and logged on both paths and recorded in the stats.
				if (DRMUtilities.connectionHelper != null) {
					url = DRMUtilities.connectionHelper.rewriteURL(HTTPConnectionHelper.RequestType.MEDIA_SEGMENT, url);
				}

				logDebug(logTag, "Opening remote connection to " + url);

				if (useHttpClient) {
					String target = entry.target;

					// Do the call
					HttpGet get = new HttpGet(url.toURI());
					// The Apache path takes its helper from the agent configuration, not from
					// DRMUtilities.connectionHelper used for the rewrite above. It lets that
					// helper configure the shared client and this request, and later inspect the
					// response.
					HTTPConnectionHelper connectionHelper = DRMAgent.DRMAgentFactory.getInstance().getDRMAgentConfiguration().getHttpConnectionHelper();
					if (connectionHelper != null) {
						connectionHelper.setupClient(httpClient, url);
						connectionHelper.setupRequest(get, url);
					}
					if (response.hasRangeLength()) {
						// playbackTime is used as the starting byte offset and rangeLength as the
						// byte count, with an inclusive end: playbackTime 1000 and rangeLength 500
						// give "bytes=1000-1499". The same pair is stored in the stats.
						get.addHeader(new BasicHeader("Range", "bytes="+response.playbackTime+"-"+(response.playbackTime + (response.rangeLength -1))));
						stats.rangeLength = response.rangeLength;
						stats.rangeIndex = response.playbackTime;
					}
					long startTime = System.currentTimeMillis();
					HttpResponse httpResponse = httpClient.execute(get);
					int responseCode = httpResponse.getStatusLine().getStatusCode();
					long endTime = System.currentTimeMillis();
					logDebug(logTag, "Remote response: " + responseCode + " in " + (endTime - startTime) + " millisecond(s)");
					if (connectionHelper != null) {
						connectionHelper.processResponse(httpResponse, url);
					}

					HttpEntity httpEntity = httpResponse.getEntity();
					// 206 is accepted alongside 200 because a Range request is answered with
					// partial content.
					if (responseCode == 200 || responseCode == 206) {
						String contentType = null;
						int contentLength = 0;
						InputStream inputStream = null;

						Header contentTypeHeader = httpEntity.getContentType();
						// Without a Content-Type header the segment is assumed to be an MPEG
						// transport stream, the same default the HttpURLConnection path applies.
						if(contentTypeHeader == null){
							logWarning(logTag, "No content type received from remote server, making it video/mp2t");
							contentType = "video/mp2t";
						} else {
							contentType = contentTypeHeader.getValue();
							logDebug(logTag, "Remote Content Type: " + contentType);
						}
						// HttpEntity reports -1 when the length is unknown. The long is narrowed
						// to int before being stored in the stats and in both response lengths.
						contentLength = (int) httpResponse.getEntity().getContentLength();
						if (isDetailLogging()) {
							logDebug(logTag, "Remote Content Length: " + httpResponse.getEntity().getContentLength());
							logDebug(logTag, "Setting up input streams and such");
						}
						inputStream = httpEntity.getContent();

						// Track the input stream
						stats.startTime = startTime;
						// startTime and endTime bracket the request up to its status line, so the
						// stats record the time to the first response. The TrackingInputStream
						// wraps the raw entity stream and is what the player actually reads.
						stats.dataReceivedTime = endTime;
						stats.contentType = contentType;
						stats.dataSize = contentLength;
						stats.requestUrl = url;
						TrackingInputStream trackingInputStream = new TrackingInputStream(httpEntity, HlsNativePlayerHelper.this.contentImpl, stats);
						trackingInputStream.setDelegate(inputStream);

						// Prepare the content
						response.contentLength = contentLength;
						response.originalContentLength = contentLength;
						response.contentType = contentType;

						prepareStream(target, response, trackingInputStream);
					} else if (responseCode == 404) {
						DRMAgentNativeBridge.nativeErrorCallback(DRMError.IO_HTTP_ERROR_NOT_FOUND, url);
					} else {
						DRMAgentNativeBridge.nativeErrorCallback(DRMError.IO_HTTP_ERROR, url);
					}
				} else {

					String target = entry.target;
					long startTime = System.currentTimeMillis();
					// The rewritten URL is reparsed from its string form and opened. Timeouts are
					// configured in seconds and converted to milliseconds, and the agent's
					// User-Agent is set before connect.
					HttpURLConnection huc = (HttpURLConnection) new URL(url.toString()).openConnection();
					if (response.hasRangeLength()) {
						huc.addRequestProperty("Range", "bytes="+response.playbackTime+"-"+(response.playbackTime + (response.rangeLength -1)));
						stats.rangeLength = response.rangeLength;
						stats.rangeIndex = response.playbackTime;
					}
					huc.setConnectTimeout(DRMUtilities.connectTimeoutSeconds * 1000);
					huc.setReadTimeout(DRMUtilities.socketTimeoutSeconds * 1000);
					huc.setDoOutput(false);
					huc.setRequestProperty("User-Agent", getUserAgent());
					huc.connect();
					int responseCode = huc.getResponseCode();
					long endTime = System.currentTimeMillis();
					logDebug(logTag, "Remote response: " + responseCode + " in " + (endTime - startTime) + " millisecond(s)");
					if (responseCode == 200 || responseCode == 206) {
						// HttpURLConnection.getContentLength also returns -1 when the server sends
						// no length. A missing content type falls back to video/mp2t, as on the
						// other path.
						int contentLength = huc.getContentLength();
						InputStream inputStream = huc.getInputStream();
						String contentType = huc.getContentType() == null ? "video/mp2t" : huc.getContentType();

						// Track the input stream
						stats.startTime = startTime;
						stats.dataReceivedTime = endTime;
						stats.contentType = contentType;
						stats.dataSize = contentLength;
						stats.requestUrl = url;

						TrackingInputStream trackingInputStream = new TrackingInputStream(huc, HlsNativePlayerHelper.this.contentImpl, stats);
						trackingInputStream.setDelegate(inputStream);

						// Prepare the content
						response.contentLength = contentLength;
						response.originalContentLength = contentLength;
						response.contentType = contentType;

						prepareStream(target, response, trackingInputStream);
					} else if (responseCode == 404) {
						DRMAgentNativeBridge.nativeErrorCallback(DRMError.IO_HTTP_ERROR_NOT_FOUND, url);
					} else {
						DRMAgentNativeBridge.nativeErrorCallback(DRMError.IO_HTTP_ERROR, url);
					}
				}

			} catch (DRMAgentException dae) {
				throw dae;
			} catch (IOException ioe) {
				logErrorWithCause(logTag, "IO error while handling request: " + ioe.getMessage(), ioe);
				DRMAgentNativeBridge.nativeErrorCallback(DRMError.IO_HTTP_ERROR, null);
				throw new DRMAgentException("IO error while processing streams: "
					+ ioe.getMessage(), DRMError.IO_HTTP_ERROR, ioe);
			} catch (Exception e) {
				logErrorWithCause(logTag, "Error while processing streams: " + e.getMessage(), e);
				throw new DRMAgentException("Error while processing streams: "
					+ e.getMessage(), DRMError.IO_HTTP_ERROR, e);
			}
		}

		/**
		 * Sets the response's data stream and encryption flag for one segment. When
		 * KeyExtensionManager has key information for the target, the DRM header is placed in
		 * front of the body. Otherwise the first 30 bytes are inspected and pushed back, so the
		 * reader still sees the body from its first byte.
		 */
		private void prepareStream(String target, ContentResponse response, InputStream inputStream) throws IOException {
			InputStream dataStream;
			int playbackContentLength;
			int drmHeaderLength;
			KeyInformation keyInfo = KeyExtensionManager.getKeyInformation(target);
			if (keyInfo != null) {
				response.encrypted = true;
				byte[] drmHeader = keyInfo.drmHeader;
				drmHeaderLength = drmHeader.length;
				// The player will read the header plus the body, so originalContentLength grows by
				// the header size while contentLength keeps the body size. For example, a
				// 188000-byte body with a 64-byte header gives 188064.
				playbackContentLength = response.contentLength + drmHeaderLength;
				response.originalContentLength = playbackContentLength;
				// The pushback buffer is sized to exactly the header, so unread can place the
				// whole header in front of the first body byte, and reads return header bytes
				// first.
				dataStream = new PushbackInputStream(
						new BufferedInputStream(inputStream, 51200), drmHeader.length);

				// We need to push back the DRM header
				PushbackInputStream pInputStream = (PushbackInputStream) dataStream;
				pInputStream.unread(drmHeader);

			} else {
				dataStream = new PushbackInputStream(
						new BufferedInputStream(inputStream, 512000), 30);
				byte[] headerToVerify = new byte[30];
				PushbackInputStream pInputStream = (PushbackInputStream)dataStream;
				// read may return fewer than 30 bytes; only the bytes actually read are pushed
				// back at the end.
				int read = pInputStream.read(headerToVerify, 0, 30);
				if (EnvelopeFileHeaderBuilder.hasNoMagic(headerToVerify)) {
					// Without the envelope magic, the content is either a transport stream
					// recognised by its sync byte or unrecognised. Both cases set encrypted to
					// false, except a sync byte whose scrambling bits are set, which leaves the
					// flag as it was.
					if (headerToVerify[0] == 0x47) {
						// MPEG sync word, up to here would indicate that this is possibly a regular TS segment
						int byte3 = headerToVerify[3] & 0xFF;
						// In a transport stream packet header, the top two bits of the fourth byte
						// are the scrambling control field. Zero means unscrambled, so the segment
						// is passed on as plain TS.
						if ((byte3 >> 6) == 0) {
							// This is most likely a regular TS stream
							logDebug(logTag, "Fourth byte indicates raw TS stream, will go with that");
							response.encrypted = false;
						}
					} else {
						logError(logTag, "Could not detect content...");
						response.encrypted = false;
					}
				} else {
					// Bytes 4..7 of the envelope file header hold the source file uri
					byte byte7 = headerToVerify[7];
					long fileUri1 = (byte7 & 0xFF) << 24;
					byte byte6 = headerToVerify[6];
					long fileUri2 = byte6 << 16 & 0xFF;
					byte byte5 = headerToVerify[5];
					long fileUri3 = byte5 & 0xFF;
					fileUri3 = fileUri3 << 8;
					byte byte4 = headerToVerify[4];
					long fileUri4 = byte4 & 0xFF;
					long fileUri = fileUri1 + fileUri2 + fileUri3 + fileUri4;

					// The envelope file header version string length will be at 8..11
					byte byte11 = headerToVerify[11];
					int byte11i = byte11 & 0xFF;
					int byte11i1 = byte11i << 24;
					byte byte10 = headerToVerify[10];
					int byte10i = byte10 & 0xFF;
					int byte10i2 = byte10i << 16;
					byte byte9 = headerToVerify[9];
					int byte9i = byte9 & 0xFF;
					int byte9i3 = byte9i << 8;
					byte byte8 = headerToVerify[8];
					int byte8i4 = byte8 & 0xFF;
					// The four bytes are combined little-endian, with byte 8 lowest. For example,
					// bytes 8..11 of 0x10, 0x00, 0x00, 0x00 give 16, and a 1000-byte contentLength
					// becomes 984.
					int encVersionStringLength = byte11i1 + byte10i2 + byte9i3 + byte8i4;

					// Adjust the content length
					response.contentLength = response.contentLength - encVersionStringLength;
					response.encrypted = true;
				}

				// Pushing back the inspected bytes restores the stream to its first byte, so the
				// player receives the envelope header or TS packet start as well as the rest of
				// the body.
				pInputStream.unread(headerToVerify, 0, read);
			}
			response.dataStream = dataStream;
		}
	}

	/**
	 * Log tag.
	 */
	public static String TAG = "HLSNativePlayerHelper";

	/**
	 * Whether the proxy request handler uses the Apache HTTP client.
	 */
	private boolean cached = false;

	/**
	 * The root playlist.
	 */
	private HlsPlaylist2 playlist;

	/**
	 * Constructor.
	 */
	private HlsNativePlayerHelper(URL url, List<DRMHeaderInfo> headerInfos, UUID uuid, ProxyClass proxy, boolean useProxy, HlsPlaylist2 playlist) throws Exception {
		super(url, headerInfos, uuid, proxy, useProxy);
		// A null playlist is accepted; onStart then creates one for the root URL.
		this.playlist = playlist;
	}

	/* (non-Javadoc)
	 * @see com.obmelia.drmagent.v2.internal.nativeplayer.AbstractNativePlayer#onInitialize()
	 */
	@Override
	protected final void onInitialize() throws Exception {
		logDebug(TAG, "Initializing with remote URL: " + url);
		logDebug(TAG, "UUID: " + uuid);
	}

	/* (non-Javadoc)
	 * @see com.obmelia.drmagent.v2.internal.nativeplayer.AbstractNativePlayer#loadAudioTracks()
	 */
	@Override
	protected final List<AudioTrack> loadAudioTracks() throws Exception {
		// An empty audio track list is replaced by the single-track constant, so callers get a
		// non-empty list.
		return playlist.getAudioTracks().isEmpty() ? Arrays.asList(DRMContent.SINGLE_AUDIO_TRACK) : playlist.getAudioTracks();
	}

	/* (non-Javadoc)
	 * @see com.obmelia.drmagent.v2.internal.nativeplayer.AbstractNativePlayer#loadSubtitleTracks()
	 */
	@Override
	protected final List<SubtitleTrack> loadSubtitleTracks() throws Exception {
		return playlist.getSubtitleTracks();
	}

	/* (non-Javadoc)
	 * @see com.obmelia.drmagent.v2.internal.nativeplayer.AbstractNativePlayer#loadVideoQualityLevels()
	 */
	@Override
	protected final List<VideoQualityLevel> loadVideoQualityLevels() throws Exception {
		if (playlist != null) {
			// If we've been supplied with a variant, a list with a single
			// video quality level constant is returned.
			if (playlist.isVariant) {
				logWarning(TAG, "Root playlist is a variant, not expected, will return a single video quality level constant");
				return Arrays.asList(DRMContent.SINGLE_VIDEO_QUALITY_LEVEL);
			} else {
				// A master playlist yields one level per variant, in variant order. Each level
				// starts from the variant's bandwidth with unknown profile and level and zeros for
				// the remaining arguments, and applyCodecInfo then lets the variant apply its
				// codec information to it.
				List<VideoQualityLevel> vqls = new ArrayList<VideoQualityLevel>();
				for (HlsPlaylist2 variant : playlist.getVariants()) {
					logDebug(TAG, "Adding video quality level for bitrate: " + variant.getBandwidth());
					VideoQualityLevel vql = new VideoQualityLevel(VideoProfile.UNKNOWN, VideoProfileLevel.UNKNOWN, variant.getBandwidth(), 0, 0);
					variant.applyCodecInfo(vql);
					vqls.add(vql);
				}
				if (isDetailLogging()) {
					logDebug(TAG, "Found %d video quality levels: %s", vqls.size(), vqls);
				}
				return vqls;
			}
		} else {
			logWarning(TAG, "No playlist available, not expected");
			// A missing playlist yields an empty immutable list rather than an exception.
			return Collections.emptyList();
		}
	}

	/* (non-Javadoc)
	 * @see com.obmelia.drmagent.v2.internal.nativeplayer.AbstractNativePlayer#needsProxy()
	 */
	@Override
	public final boolean needsProxy() {
		try {
			boolean live = false;
			// Liveness decides whether a proxy is needed. A variant root answers directly, while
			// for a master playlist only the first variant is parsed and its answer used. A master
			// with no variants counts as not live.
			if (playlist.isVariant) {
				live = playlist.isLive();
			} else {
				List<HlsPlaylist2> variants = playlist.getVariants();
				if (!variants.isEmpty()) {
					logDebug(TAG, "Found variant playlist, evaluating whether live or not");
					HlsPlaylist2 variant = variants.get(0);
					variant.parse();
					live = variant.isLive();
					logDebug(TAG, "Variant playlist is %s", (live ? "live" : "not live"));
				} else {
					logWarning(TAG, "No variants found in playlist, will default to false (not live)");
				}
			}
			return live;
		} catch (Exception e) {
			// Any failure, including one from parse, is wrapped as MEDIA_DESCRIPTOR_PARSE_ERROR.
			logErrorWithCause(TAG, "Error occurred while parsing variant to verify live'ness: " + e.getMessage(), e);
			throw new DRMAgentException("Error occurred while parsing variant to verify live'ness: " + e.getMessage(), DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.obmelia.drmagent.v2.internal.nativeplayer.AbstractNativePlayer#onStart()
	 */
	@Override
	protected final void onStart() throws Exception {
		// The first start without a supplied playlist builds the root playlist from the URL.
		// Otherwise the existing playlist is reset, and either way it is then loaded through
		// loadPlaylist.
		if (playlist == null) {
			playlist = new HlsPlaylist2(url, true);
		} else {
			playlist.reset();
		}
		loadPlaylist(playlist);
	}

	/* (non-Javadoc)
	 * @see com.obmelia.drmagent.v2.internal.nativeplayer.AbstractNativePlayer#createPlaylistParser()
	 */
	@Override
	protected final PlaylistParserCallback createPlaylistParser() {
		// No parser callback is supplied from this helper.
		return null;
	}

	/**
	 * Create an instance of {@link HlsNativePlayerHelper} based on the supplied arguments.
	 * @param url Remote / local URL of the root playlist
	 * @param contentImpl Associated {@link DRMContentImpl} instance
	 * @return The instance
	 * @throws Exception When construction fails
	 */
	public static HlsNativePlayerHelper create(DRMContentImpl contentImpl, List<DRMHeaderInfo> headerInfos, URL url, UUID uuid, int port, int packetSize,
	boolean useWavePlayerP2, HlsPlaylist2 playlist) throws Exception {
		// Create the proxy object
		ProxyClass proxy = new ProxyClass(url, uuid, port, packetSize);

		DRMUtilities.configuration.getDeviceProperties();

		// Determine whether the proxy request handler uses the Apache HTTP client
		Boolean value = NativePlayerProperties.getProperty(NativePlayerProperties.HlsProperties.useApacheHttpClient);

		// The proxy is built first so the helper can be constructed around it, and useWavePlayerP2
		// is passed to the superclass as its useProxy flag. The property read above is stored in
		// cached to choose the handler's HTTP path. cached and contentImpl are both assigned
		// before initialize() runs.
		HlsNativePlayerHelper helper = new HlsNativePlayerHelper(url, headerInfos, uuid, proxy, useWavePlayerP2, playlist);
		helper.cached = value;

		helper.contentImpl = contentImpl;

		// Initialize the HLS native player helper
		helper.initialize();

		// Return it
		return helper;
	}

	/* (non-Javadoc)
	 * @see com.obmelia.drmagent.v2.internal.nativeplayer.AbstractNativePlayer#buildPlaylistUrl(com.obmelia.drmagent.v2.internal.nativeplayer.URLMapper.MappedEntry, com.obmelia.drmagent.v2.internal.playlist.PlaylistParserCallback)
	 */
	@Override
	public final String buildPlaylistUrl(MappedEntry entry, PlaylistParserCallback playlistParsedCallback)
	throws Exception {
		// Each call builds a fresh variant playlist for the mapped entry. Its second argument is
		// the inverse of entry.cacheable, and its parent is a new playlist for the root URL. Both
		// the declared and the actual bandwidth are copied before parsing with the supplied
		// callback.
		HlsPlaylist2 variant = new HlsPlaylist2(new URL(entry.url), !entry.cacheable);
		variant.setParent(new HlsPlaylist2(url, ""));
		variant.setBandwidth(entry.bandwidth);
		variant.setActualBitrate(entry.actualBandwidth);
		variant.isVariant = true;
		variant.parse(playlistParsedCallback);
		// A redirect found while parsing is written back into the mapped entry, so later requests
		// for it use the new location. The method itself always returns null.
		if (variant.getRedirectUrl() != null) {
			String updatedUrl = variant.getRedirectUrl().toString();
			logDebug(TAG, "Playlist was redirected, will update the mapped entry to: " + updatedUrl);
			entry.url = updatedUrl;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.obmelia.drmagent.v2.internal.nativeplayer.AbstractNativePlayer#isKeyRotationEnabled()
	 */
	@Override
	public final boolean isKeyRotationEnabled() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.obmelia.drmagent.v2.internal.nativeplayer.AbstractNativePlayer#toString()
	 */
	@Override
	public final String toString() {
		// The helper adds no fields of its own; the text is the class label followed by the
		// superclass's string.
		StringBuilder sb = new StringBuilder();
		sb.append("HLSNativePlayerHelper{")
		.append("} ")
		.append(super.toString())
		;
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.obmelia.drmagent.v2.internal.nativeplayer.AbstractNativePlayer#prepareProxy()
	 */
	@Override
	protected final void prepareProxy() {
		// Each call creates a new handler and copies the cached flag into it. A later change to
		// cached therefore affects only handlers created afterwards.
		HlsProxyRequestHandler handler = new HlsProxyRequestHandler(this);
		handler.useHttpClient = cached;
		proxy.setRequestHandler(handler);
	}
}
