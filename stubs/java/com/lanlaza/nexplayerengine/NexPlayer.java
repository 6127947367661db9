package com.lanlaza.nexplayerengine;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the player engine, whose decoder and renderers cannot be had here. It checks and
 * describes the content it opens, plays by advancing a clock on the caller's looper (a tick every
 * TIME_TICK_MS), shows the cues of a WebVTT file as captions and plays silence through an
 * AudioTrackThread. Its downloader copies a URL into the cache entry NexCacheManager keeps. Every
 * event reaches the listeners through NexEventForwarder, posted to the caller's looper.
 */
public class NexPlayer {
	public static final int NEXPLAYER_STATE_NONE = 0, NEXPLAYER_STATE_CLOSED = 1, NEXPLAYER_STATE_STOP = 2,
			NEXPLAYER_STATE_PLAY = 3, NEXPLAYER_STATE_PAUSE = 4;
	public static final int NEXPLAYER_ASYNC_CMD_OPEN_LOCAL = 1, NEXPLAYER_ASYNC_CMD_OPEN_STREAMING = 2,
			NEXPLAYER_ASYNC_CMD_START_LOCAL = 5, NEXPLAYER_ASYNC_CMD_START_STREAMING = 6, NEXPLAYER_ASYNC_CMD_STOP = 8,
			NEXPLAYER_ASYNC_CMD_PAUSE = 9, NEXPLAYER_ASYNC_CMD_RESUME = 10, NEXPLAYER_ASYNC_CMD_SEEK = 11;
	public static final int NEXDOWNLOADER_ASYNC_CMD_START = 0x200003, NEXDOWNLOADER_ASYNC_CMD_STOP = 0x200004;
	public static final int NEXPLAYER_STATUS_REPORT_CONTENT_INFO_UPDATED = 9;
	public static final int TEXT_TYPE_WEBVTT = 48, ENCODING_TYPE_UTF8 = 3;
	public static final int TIME_TICK_MS = 250;

	/** Results of the calls and of onAsyncCmdComplete, by ordinal: 0 is success. */
	public enum NexErrorCode { NONE, INVALID_STATE, SOURCE_OPEN_FAILED, DOWNLOAD_FAILED }

	public interface IReleaseListener {
		void onPlayerRelease(NexPlayer nexPlayer);
	}

	/**
	 * This stub sends only some of these: unlike the engine, it never reports buffering or
	 * per-frame video rendering, since it decodes nothing.
	 */
	public interface IListener {
		void onEndOfContent(NexPlayer nexPlayer);
		void onStartVideoTask(NexPlayer nexPlayer);
		void onStartAudioTask(NexPlayer nexPlayer);
		void onTime(NexPlayer nexPlayer, int time);
		void onProgramTime(NexPlayer nexPlayer, String type, int time);
		void onError(NexPlayer nexPlayer, NexErrorCode playerCode);
		void onSignalStatusChanged(NexPlayer nexPlayer, int oldStatus, int newStatus);
		void onStateChanged(NexPlayer nexPlayer, int oldState, int newState);
		void onRecordingErr(NexPlayer nexPlayer, int error);
		void onRecordingEnd(NexPlayer nexPlayer, int format);
		void onRecording(NexPlayer nexPlayer, int requestState, int actualState);
		void onTimeshiftErr(NexPlayer nexPlayer, int error);
		void onTimeshift(NexPlayer nexPlayer, int result, int requestState);
		void onAsyncCmdComplete(NexPlayer nexPlayer, int command, int result, int param1, int param2);
		void onRTSPCommandTimeOut(NexPlayer nexPlayer);
		void onPauseSupervisionTimeOut(NexPlayer nexPlayer);
		void onDataInactivityTimeOut(NexPlayer nexPlayer);
		void onBufferingBegin(NexPlayer nexPlayer);
		void onBufferingEnd(NexPlayer nexPlayer);
		void onBuffering(NexPlayer nexPlayer, int percent);
		void onAudioRenderPrepared(NexPlayer nexPlayer);
		void onAudioRenderCreate(NexPlayer nexPlayer, int sampleRate, int channels);
		void onAudioRenderDelete(NexPlayer nexPlayer);
		void onVideoRenderPrepared(NexPlayer nexPlayer);
		void onVideoRenderCreate(NexPlayer nexPlayer, int width, int height, Object param);
		void onVideoRenderDelete(NexPlayer nexPlayer);
		void onVideoRenderRender(NexPlayer nexPlayer);
		void onVideoRenderCapture(NexPlayer nexPlayer, int width, int height, int pixelByte, Object buffer);
		void onTextRenderInit(NexPlayer nexPlayer, int textType);
		void onTextRenderRender(NexPlayer nexPlayer, int result, NexClosedCaption caption);
		void onTimedMetaRenderRender(NexPlayer nexPlayer, NexID3TagInformation tag);
		void onStatusReport(NexPlayer nexPlayer, int msg, int param);
		void onDownloaderError(NexPlayer nexPlayer, int taskId, int errorCode);
		void onDownloaderAsyncCmdComplete(NexPlayer nexPlayer, int command, int taskId, int errorCode);
		void onDownloaderEventBegin(NexPlayer nexPlayer, int taskId, int state);
		void onDownloaderEventProgress(NexPlayer nexPlayer, int taskId, int state, long receivedBytes, long totalBytes);
		void onDownloaderEventComplete(NexPlayer nexPlayer, int taskId);
		void onDownloaderEventState(NexPlayer nexPlayer, int taskId, int state);
		void onPictureTimingInfo(NexPlayer nexPlayer, NexPictureTimingInfo[] pictureTimingInfo);
		void onHTTPResponse(NexPlayer nexPlayer, String response);
		void onHTTPRequest(NexPlayer nexPlayer, String request);
		String onModifyHttpRequest(NexPlayer nexPlayer, int id, Object url);
	}

	/**
	 * Every content is described with these fixed values in this stub, whatever the file holds;
	 * the engine reports the sizes and rates it finds in the stream.
	 */
	private static final int VIDEO_WIDTH = 1280, VIDEO_HEIGHT = 720, SAMPLE_RATE = 44100, CHANNELS = 2;
	private static final Pattern CUE_TIME = Pattern.compile("(?:(\\d+):)?(\\d\\d):(\\d\\d)[.,](\\d\\d\\d)");

	private record Cue(int start, int end, String text) {}

	private final NexEventForwarder mForwarder = new NexEventForwarder();
	private final Handler mHandler = new Handler(Looper.myLooper());
	private final Runnable mTick = this::tick;
	private final List<Cue> mCues = new ArrayList<>();
	private int mState = NEXPLAYER_STATE_NONE;
	private boolean mLocal;
	private NexContentInformation mContentInfo;
	private int mPosition;
	private long mClock;
	private int mCue = -1;
	private AudioTrackThread mAudioThread;
	private volatile boolean mDownloadStop;

	public boolean addEventReceiver(IListener listener) { return mForwarder.addListener(listener); }
	public Object removeEventReceiver(IListener listener) { return mForwarder.removeListener(listener); }
	public boolean addReleaseListener(IReleaseListener listener) { return mForwarder.addReleaseListener(listener); }

	public int getState() { return mState; }
	public int getCurrentPosition() { return mPosition; }
	public NexContentInformation getContentInfo() { return mContentInfo; }

	/**
	 * Opens a local path or URL whose play time is durationMs; subtitlePath (a WebVTT file or URL)
	 * may be null. On a background thread it checks the file or requests the URL (GET), then ends in
	 * onAsyncCmdComplete(OPEN_x) and STOP, or in onError when the local file is missing, the URL
	 * does not answer 2xx or the subtitles are unreadable.
	 */
	public int open(String path, String subtitlePath, int durationMs) {
		if (mState != NEXPLAYER_STATE_NONE && mState != NEXPLAYER_STATE_CLOSED) return NexErrorCode.INVALID_STATE.ordinal();
		final int old = mState;
		mLocal = !path.contains("://") || path.startsWith("file:");
		final int cmd = mLocal ? NEXPLAYER_ASYNC_CMD_OPEN_LOCAL : NEXPLAYER_ASYNC_CMD_OPEN_STREAMING;
		new Thread(() -> {
			try {
				// Opening only checks that the local file exists or that the URL answers with a
				// 2xx status; the media itself is never parsed here, so content the engine could
				// not play still opens.
				if (mLocal && !new File(Uri.parse(path).getPath()).isFile()) throw new FileNotFoundException(path);
				if (!mLocal && ((HttpURLConnection) new URL(path).openConnection()).getResponseCode() / 100 != 2) throw new FileNotFoundException(path);
				readCues(subtitlePath);
			} catch (IOException e) {
				mHandler.post(() -> {
					mForwarder.onError(this, NexErrorCode.SOURCE_OPEN_FAILED);
					mForwarder.onAsyncCmdComplete(this, cmd, NexErrorCode.SOURCE_OPEN_FAILED.ordinal(), 0, 0);
				});
				return;
			}
			mHandler.post(() -> {
				mContentInfo = describe(durationMs);
				mPosition = 0;
				mState = NEXPLAYER_STATE_STOP;
				mForwarder.onStatusReport(this, NEXPLAYER_STATUS_REPORT_CONTENT_INFO_UPDATED, 0);
				if (!mCues.isEmpty()) mForwarder.onTextRenderInit(this, TEXT_TYPE_WEBVTT);
				mForwarder.onAsyncCmdComplete(this, cmd, 0, 0, 0);
				mForwarder.onStateChanged(this, old, NEXPLAYER_STATE_STOP);
			});
		}).start();
		return 0;
	}

	/** Plays from startMs: render creation, onAsyncCmdComplete(START_x), PLAY, then onTime ticks. */
	public int start(int startMs) {
		if (mState != NEXPLAYER_STATE_STOP) return NexErrorCode.INVALID_STATE.ordinal();
		mState = NEXPLAYER_STATE_PLAY;
		mPosition = Math.max(0, Math.min(startMs, mContentInfo.mMediaDuration));
		mAudioThread = new AudioTrackThread(SAMPLE_RATE, CHANNELS);
		mAudioThread.start();
		mAudioThread.getAudioTrack().play();
		mHandler.post(() -> {
			mForwarder.onVideoRenderCreate(this, VIDEO_WIDTH, VIDEO_HEIGHT, null);
			mForwarder.onAudioRenderCreate(this, SAMPLE_RATE, CHANNELS);
			mForwarder.onAsyncCmdComplete(this, mLocal ? NEXPLAYER_ASYNC_CMD_START_LOCAL : NEXPLAYER_ASYNC_CMD_START_STREAMING, 0, 0, 0);
			mForwarder.onStateChanged(this, NEXPLAYER_STATE_STOP, NEXPLAYER_STATE_PLAY);
			mForwarder.onTime(this, mPosition);
			showCaption();
		});
		startClock();
		return 0;
	}

	public int pause() {
		if (mState != NEXPLAYER_STATE_PLAY) return NexErrorCode.INVALID_STATE.ordinal();
		mState = NEXPLAYER_STATE_PAUSE;
		mHandler.removeCallbacks(mTick);
		advance();
		mAudioThread.getAudioTrack().pause();
		mHandler.post(() -> {
			mForwarder.onAsyncCmdComplete(this, NEXPLAYER_ASYNC_CMD_PAUSE, 0, 0, 0);
			mForwarder.onStateChanged(this, NEXPLAYER_STATE_PLAY, NEXPLAYER_STATE_PAUSE);
		});
		return 0;
	}

	public int resume() {
		if (mState != NEXPLAYER_STATE_PAUSE) return NexErrorCode.INVALID_STATE.ordinal();
		mState = NEXPLAYER_STATE_PLAY;
		mAudioThread.getAudioTrack().play();
		mHandler.post(() -> {
			mForwarder.onAsyncCmdComplete(this, NEXPLAYER_ASYNC_CMD_RESUME, 0, 0, 0);
			mForwarder.onStateChanged(this, NEXPLAYER_STATE_PAUSE, NEXPLAYER_STATE_PLAY);
		});
		startClock();
		return 0;
	}

	/** Moves to ms while playing or paused: onAsyncCmdComplete(SEEK, 0, ms, 0), then onTime. */
	public int seek(int ms) {
		if (mState != NEXPLAYER_STATE_PLAY && mState != NEXPLAYER_STATE_PAUSE) return NexErrorCode.INVALID_STATE.ordinal();
		mPosition = Math.max(0, Math.min(ms, mContentInfo.mMediaDuration));
		final int position = mPosition;
		mClock = SystemClock.uptimeMillis();
		if (mState == NEXPLAYER_STATE_PLAY) {
			mHandler.removeCallbacks(mTick);
			startClock();
		}
		mHandler.post(() -> {
			mForwarder.onAsyncCmdComplete(this, NEXPLAYER_ASYNC_CMD_SEEK, 0, position, 0);
			mForwarder.onTime(this, position);
			showCaption();
		});
		return 0;
	}

	public int stop() {
		if (mState != NEXPLAYER_STATE_PLAY && mState != NEXPLAYER_STATE_PAUSE) return NexErrorCode.INVALID_STATE.ordinal();
		final int old = mState;
		mState = NEXPLAYER_STATE_STOP;
		mHandler.removeCallbacks(mTick);
		mPosition = 0;
		mCue = -1;
		mAudioThread.exit();
		mAudioThread = null;
		mHandler.post(() -> {
			mForwarder.onAudioRenderDelete(this);
			mForwarder.onVideoRenderDelete(this);
			mForwarder.onAsyncCmdComplete(this, NEXPLAYER_ASYNC_CMD_STOP, 0, 0, 0);
			mForwarder.onStateChanged(this, old, NEXPLAYER_STATE_STOP);
		});
		return 0;
	}

	public int close() {
		if (mState != NEXPLAYER_STATE_STOP) return NexErrorCode.INVALID_STATE.ordinal();
		mState = NEXPLAYER_STATE_CLOSED;
		mCues.clear();
		mHandler.post(() -> mForwarder.onStateChanged(this, NEXPLAYER_STATE_STOP, NEXPLAYER_STATE_CLOSED));
		return 0;
	}

	/** Stops playing and downloading if need be; the release listeners then get onPlayerRelease. */
	public void release() {
		stop();
		mDownloadStop = true;
		mState = NEXPLAYER_STATE_NONE;
		mHandler.post(() -> mForwarder.onPlayerRelease(this));
	}

	/**
	 * Downloads url into its NexCacheManager entry (under NexCacheManager.sCacheDirectory) on a
	 * background thread, unless it is fully cached already; returns the cache name. Progress and
	 * completion come as onDownloader* events.
	 */
	public String downloaderStart(String url) throws MalformedURLException {
		final URL source = new URL(url);
		final String name = NexCacheManager.makeCacheName(source);
		NexCacheManager.NexCacheInfo stored = NexCacheManager.loadNexCacheInfo(name);
		final NexCacheManager.NexCacheInfo info = stored != null ? stored : NexCacheManager.createNexCacheInfo(name, source);
		mDownloadStop = false;
		mHandler.post(() -> mForwarder.onDownloaderAsyncCmdComplete(this, NEXDOWNLOADER_ASYNC_CMD_START, 0, 0));
		if (info.isFullyCached()) mHandler.post(() -> mForwarder.onDownloaderEventComplete(this, 0));
		else new Thread(() -> download(info)).start();
		return name;
	}

	/** Ends the download; the entry keeps what was received. */
	public void downloaderStop() {
		mDownloadStop = true;
		mHandler.post(() -> mForwarder.onDownloaderAsyncCmdComplete(this, NEXDOWNLOADER_ASYNC_CMD_STOP, 0, 0));
	}

	private void download(NexCacheManager.NexCacheInfo info) {
		mHandler.post(() -> mForwarder.onDownloaderEventBegin(this, 0, 0));
		try {
			URLConnection connection = info.mURL.openConnection();
			InputStream in = connection.getInputStream(); // throws on an error answer, before any entry is stored
			info.mTotalSize = connection.getContentLengthLong();
			info.mReceivedSize = 0;
			NexCacheManager.storeNexCacheInfo(info.mCacheName, info);
			int n = 0;
			try (in; OutputStream out = new FileOutputStream(info.mCachedDataFile)) {
				byte[] buffer = new byte[64 * 1024];
				while (!mDownloadStop && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					final long received = info.mReceivedSize += n, total = info.mTotalSize;
					mHandler.post(() -> mForwarder.onDownloaderEventProgress(this, 0, 0, received, total));
				}
			}
			if (n < 0 && info.mTotalSize < 0) info.mTotalSize = info.mReceivedSize;
			NexCacheManager.storeNexCacheInfo(info.mCacheName, info);
			if (n < 0) mHandler.post(() -> mForwarder.onDownloaderEventComplete(this, 0));
		} catch (IOException e) {
			mHandler.post(() -> mForwarder.onDownloaderError(this, 0, NexErrorCode.DOWNLOAD_FAILED.ordinal()));
		}
	}

	/**
	 * The duration is the caller's durationMs, and the codec, frame-rate and bit-rate fields stay
	 * 0, where the engine takes all of these from the content.
	 */
	private NexContentInformation describe(int durationMs) {
		NexContentInformation info = new NexContentInformation();
		info.mMediaType = 3;
		info.mMediaDuration = durationMs;
		info.mVideoWidth = VIDEO_WIDTH;
		info.mVideoHeight = VIDEO_HEIGHT;
		info.mAudioSamplingRate = SAMPLE_RATE;
		info.mAudioNumOfChannel = CHANNELS;
		info.mIsSeekable = info.mIsPausable = true;
		info.mCurrAudioStreamID = 1;
		info.mArrStreamInformation = new NexStreamInformation[] { stream(0, 2), stream(1, 1) };
		return info;
	}

	private static NexStreamInformation stream(int id, int type) {
		NexStreamInformation stream = new NexStreamInformation();
		NexTrackInformation track = new NexTrackInformation();
		track.mType = type;
		track.mValid = true;
		stream.mID = id;
		stream.mTrackCount = 1;
		stream.mArrTrackInformation = new NexTrackInformation[] { track };
		return stream;
	}

	private void readCues(String path) throws IOException {
		mCues.clear();
		mCue = -1;
		if (path == null) return;
		InputStream in = path.contains("://") ? new URL(path).openStream() : new FileInputStream(path);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher m = CUE_TIME.matcher(line);
				if (!line.contains("-->") || !m.find()) continue;
				int start = millis(m);
				if (!m.find()) continue;
				int end = millis(m);
				StringBuilder text = new StringBuilder();
				while ((line = reader.readLine()) != null && !line.isEmpty()) text.append(text.length() > 0 ? "\n" : "").append(line);
				mCues.add(new Cue(start, end, text.toString()));
			}
		}
	}

	private static int millis(Matcher m) {
		int hours = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
		return ((hours * 60 + Integer.parseInt(m.group(2))) * 60 + Integer.parseInt(m.group(3))) * 1000 + Integer.parseInt(m.group(4));
	}

	private void startClock() {
		mClock = SystemClock.uptimeMillis();
		mHandler.postDelayed(mTick, TIME_TICK_MS);
	}

	private int advance() {
		long now = SystemClock.uptimeMillis();
		int step = (int) Math.min(now - mClock, mContentInfo.mMediaDuration - mPosition);
		mPosition += step;
		mClock = now;
		return step;
	}

	/**
	 * Writes zeros in place of decoded audio, sized to the elapsed time: a 250 ms step at 44100 Hz
	 * with two channels of 2 bytes each gives 250 * 44100 / 1000 * 2 * 2 = 44100 bytes.
	 */
	private void tick() {
		int step = advance();
		byte[] silence = new byte[step * SAMPLE_RATE / 1000 * CHANNELS * 2];
		mAudioThread.getAudioTrack().write(silence, 0, silence.length);
		mForwarder.onTime(this, mPosition);
		showCaption();
		if (mPosition < mContentInfo.mMediaDuration) mHandler.postDelayed(mTick, TIME_TICK_MS);
		else mForwarder.onEndOfContent(this);
	}

	/** Sends the cue at the current position when it differs from the one shown; no cue sends empty text. */
	private void showCaption() {
		int cue = -1;
		for (int i = 0; i < mCues.size() && cue < 0; i++) {
			if (mCues.get(i).start() <= mPosition && mPosition < mCues.get(i).end()) cue = i;
		}
		if (cue == mCue) return;
		mCue = cue;
		String text = cue < 0 ? "" : mCues.get(cue).text();
		mForwarder.onTextRenderRender(this, 0, new NexClosedCaption(TEXT_TYPE_WEBVTT, ENCODING_TYPE_UTF8, 0,
				cue < 0 ? 0 : text.split("\n").length, text.getBytes(StandardCharsets.UTF_8)));
	}
}
