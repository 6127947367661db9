package com.obmelia.drmagent.v2.internal.playlist;

import com.obmelia.drmagent.v2.internal.subtitle.MediaSegment;

import java.net.URL;

/**
 * This interface is used to provide callbacks which can be used to process specific information from a HLS playlist
 * 
 */
public interface PlaylistParserCallback {
	/**
	 * Method called before the parser starts processing a playlist
	 * 
	 * @param location
	 *            The location of the playlist being parsed
	 */
	void onStart(URL location, int length);

	/**
	 * Method called when the parser completes processing of the playlist
	 */
	void onComplete();

	/**
	 * Method called when the playlist file has been completely read and can be closed.
	 */
	void onClose();

	/**
	 * Method called with a playlist line that is not handled otherwise
	 * 
	 * @param line
	 *            The unhandled line in the playlist
	 */
	void onUnhandledEntry(String line);

	/**
	 * Method called when a tag is found in the playlist which cannot be handled by the parser.
	 * 
	 * @param index
	 *            The index of the playlist line containing the unhandled tag
	 * @param line
	 *            The line containing the unhandled tag
	 */
	void onUnknownTag(int index, String line);

	/**
	 * Method called to set the specified target duration for playlist processing
	 * 
	 * @param targetDuration
	 *            The target duration value found
	 */
	void setTargetDuration(int targetDuration);

	/**
	 * Method called to set the specified sequence number for playlist processing
	 * 
	 * @param sequence
	 *            The media sequence value found
	 */
	void setMediaSequence(int sequence);

	/**
	 * Method called when an 'EXTINF' entry is processed by the parser. Contains the metadata associated with the next segment in the playlist.
	 * 
	 * @param segment
	 *            The MediaSegment representing this stream entity
	 */
	void onMediaSegment(MediaSegment segment);

	/**
	 * Method called when the parser has reached the end of the playlist.
	 * 
	 * @param isVariant
	 *            A boolean indicating the type of playlist being read
	 * @param line
	 *            The tag line which indicated the end of the list
	 */
	void onEndOfList(boolean isVariant, String line);

	/**
	 * Method called when the parser encounters a media playlist entry.
	 * 
	 * @param entry
	 *            The media playlist entry
	 */
	void onMediaEntry(MediaEntry entry);

	/**
	 * Method called when stream info for a playlist is encountered.
	 * 
	 * @param playlist
	 *            The playlist described by the stream info
	 */
	void onStreamInfo(HlsPlaylist2 playlist);

	/**
	 * Method called when the parser has found media segment info for the playlist
	 * 
	 * @param version
	 *            The playlist version
	 * @param allowCache
	 *            The allow-cache flag
	 * @param duration
	 *            The target duration for the associated playlist
	 * @param sequence
	 *            The media sequence value
	 */
	void onSegmentInfo(int version, boolean allowCache, int duration, int sequence);

	/**
	 * Method called when the EXT-X-VERSION tag is encountered
	 * 
	 * @param version
	 *            The version value found
	 */
	void setVersion(int version);

	/**
	 * Method called when the parser has detected a playlist containing segment media entries
	 * 
	 * @param playlist
	 *            The playlist being processed
	 */
	HlsPlaylist2 onMediaPlaylist(HlsPlaylist2 playlist);

	/**
	 * Method called when the parser has detected a playlist containing listed playlist entries
	 * 
	 * @param playlist
	 *            The playlist being processed
	 */
	HlsPlaylist2 onVariantPlaylist(HlsPlaylist2 playlist);

	/**
	 * Indicator for whether a given playlist has been completely read
	 */
	boolean isClosed();

}
