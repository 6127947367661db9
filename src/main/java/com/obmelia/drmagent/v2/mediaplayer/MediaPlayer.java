/*
 * Declares a player contract that mirrors the method set of android.media.MediaPlayer, together
 * with its own track description type and callback interfaces, so that implementations can stand
 * in for the platform player. Every callback hands back this interface type rather than the
 * platform class, and setNextMediaPlayer also takes this type. retrieveMediaPlayer is the one
 * member that exposes an android.media.MediaPlayer. Most methods declare IllegalStateException, so
 * their use depends on the state of the implementing player.
 */
package com.obmelia.drmagent.v2.mediaplayer;

import android.content.Context;
import android.media.MediaFormat;
import android.media.TimedText;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

public interface MediaPlayer
{
	/**
	 * Holds one track's type code and its MediaFormat. Both fields are final, so a TrackInfo never
	 * changes after construction.
	 */
	public class TrackInfo
	{
		final int mTrackType;
		final MediaFormat mFormat;

		public int getTrackType()
			{
				return mTrackType;
			}

		/**
		 * Reads the "language" key of the format and falls back to "und" when the key is absent.
		 * For example, a format with no language entry yields "und". mFormat must be non-null,
		 * because getString is called on it directly.
		 */
		public String getLanguage()
			{
				String language = mFormat.getString("language");
				return language == null ? "und" : language;
			}

		// Only timed text and subtitle tracks expose their format
		public MediaFormat getFormat()
			{
				// For example, a TrackInfo built with type 1 (video) returns null here, even when
				// it was given a non-null format.
				return mTrackType == MEDIA_TRACK_TYPE_TIMEDTEXT
					|| mTrackType == MEDIA_TRACK_TYPE_SUBTITLE ? mFormat : null;
			}

		/**
		 * Stores both arguments as given, with no range check. Any int is accepted as the type,
		 * and the format may be null.
		 */
		public TrackInfo(
					int trackType,
					MediaFormat format
				)
			{
				mTrackType = trackType;
				mFormat = format;
			}

		/**
		 * These codes are the values compared by getFormat. Only 3 and 4 make the stored format
		 * visible to callers.
		 */
		public static final int MEDIA_TRACK_TYPE_UNKNOWN = 0;
		public static final int MEDIA_TRACK_TYPE_VIDEO = 1;
		public static final int MEDIA_TRACK_TYPE_AUDIO = 2;
		public static final int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;
		public static final int MEDIA_TRACK_TYPE_SUBTITLE = 4;
	}

	void addTimedTextSource(
				Context context,
				Uri uri,
				String mimeType
			) throws IOException, IllegalArgumentException, IllegalStateException;

	void addTimedTextSource(
				String path,
				String mimeType
			) throws IOException, IllegalArgumentException, IllegalStateException;

	void addTimedTextSource(
				FileDescriptor fd,
				String mimeType
			) throws IllegalArgumentException, IllegalStateException;

	/**
	 * This overload adds an offset and a length within the descriptor, unlike the two-argument
	 * form.
	 */
	void addTimedTextSource(
				FileDescriptor fd,
				long offset,
				long length,
				String mime
			) throws IllegalArgumentException, IllegalStateException;

	void attachAuxEffect(
				int effectId
			);

	void deselectTrack(
				int index
			) throws IllegalStateException;

	int getAudioSessionId();

	int getCurrentPosition();

	int getDuration();

	TrackInfo[] getTrackInfo() throws IllegalStateException;

	int getVideoHeight();

	int getVideoWidth();

	boolean isLooping();

	boolean isPlaying();

	void pause() throws IllegalStateException;

	void prepare() throws IOException, IllegalStateException;

	void prepareAsync() throws IllegalStateException;

	void release();

	void reset();

	/**
	 * Gives callers a way to reach platform player features that this interface does not declare.
	 */
	android.media.MediaPlayer retrieveMediaPlayer();

	void seekTo(
				int msec
			) throws IllegalStateException;

	void selectTrack(
				int index
			) throws IllegalStateException;

	void setAudioSessionId(
				int sessionId
			) throws IllegalArgumentException, IllegalStateException;

	void setAudioStreamType(
				int streamType
			);

	void setAuxEffectSendLevel(
				float level
			);

	void setDataSource(
				Context context,
				Uri uri
			) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

	void setDataSource(
				Context context,
				Uri uri,
				Map<String, String> headers
			) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

	void setDataSource(
				FileDescriptor fd
			) throws IOException, IllegalArgumentException, IllegalStateException;

	void setDataSource(
				FileDescriptor fd,
				long offset,
				long length
			) throws IOException, IllegalArgumentException, IllegalStateException;

	void setDataSource(
				String path
			) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

	void setDisplay(
				SurfaceHolder sh
			);

	void setLooping(
				boolean looping
			);

	/**
	 * Takes this interface rather than the platform class, so chaining stays within
	 * implementations of this contract.
	 */
	void setNextMediaPlayer(
				MediaPlayer next
			);

	void setOnBufferingUpdateListener(
				OnBufferingUpdateListener listener
			);

	void setOnCompletionListener(
				OnCompletionListener listener
			);

	void setOnErrorListener(
				OnErrorListener listener
			);

	void setOnInfoListener(
				OnInfoListener listener
			);

	void setOnPreparedListener(
				OnPreparedListener listener
			);

	void setOnSeekCompleteListener(
				OnSeekCompleteListener listener
			);

	void setOnTimedTextListener(
				OnTimedTextListener listener
			);

	void setOnVideoSizeChangedListener(
				OnVideoSizeChangedListener listener
			);

	void setScreenOnWhilePlaying(
				boolean screenOn
			);

	void setSurface(
				Surface surface
			);

	void setVideoScalingMode(
				int mode
			);

	void setVolume(
				float leftVolume,
				float rightVolume
			);

	void setWakeMode(
				Context context,
				int mode
			);

	void start() throws IllegalStateException;

	void stop() throws IllegalStateException;

	/**
	 * Each listener receives the interface-typed player, so handlers need no cast to the platform
	 * type.
	 */
	interface OnBufferingUpdateListener
	{
		void onBufferingUpdate(
					MediaPlayer mp,
					int percent
				);
	}

	interface OnCompletionListener
	{
		void onCompletion(
					MediaPlayer mp
				);
	}

	interface OnErrorListener
	{
		/**
		 * The boolean result is passed back to the implementation. The what and extra codes are
		 * passed through as plain ints.
		 */
		boolean onError(
					MediaPlayer mp,
					int what,
					int extra
				);
	}

	interface OnInfoListener
	{
		/**
		 * Has the same shape as onError, with an int pair and a boolean result.
		 */
		boolean onInfo(
					MediaPlayer mp,
					int what,
					int extra
				);
	}

	interface OnPreparedListener
	{
		void onPrepared(
					MediaPlayer mp
				);
	}

	interface OnSeekCompleteListener
	{
		void onSeekComplete(
					MediaPlayer mp
				);
	}

	interface OnTimedTextListener
	{
		void onTimedText(
					MediaPlayer mp,
					TimedText timedText
				);
	}

	interface OnVideoSizeChangedListener
	{
		/**
		 * Width and height arrive as separate ints, as getVideoWidth and getVideoHeight also
		 * report them.
		 */
		void onVideoSizeChanged(
					MediaPlayer mp,
					int width,
					int height
				);
	}
}
