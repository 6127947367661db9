package com.obmelia.drmagent.v2.internal.playlist;

import com.obmelia.drmagent.v2.internal.subtitle.MediaSegment;

import java.net.URL;

/**
 * Adapter class implementing the PlaylistParserCallback, provided to enable selective overriding of callback methods by implementers.
 * 
 */
public abstract class PlaylistParserAdapter implements PlaylistParserCallback {

	/**
	 * Starts true so a playlist counts as still open until onEndOfList runs; isClosed returns the
	 * inverse of this flag.
	 */
	protected boolean open = true;

	/**
	 * Updated only through setMediaSequence; subclasses that override that setter without calling
	 * super leave it at zero.
	 */
	protected int mediaSequence = 0;

	/**
	 * Updated only through setTargetDuration; stays zero if the playlist carries no target
	 * duration or a subclass overrides the setter without calling super.
	 */
	protected int targetDuration = 0;

	/**
	 * Defaults to 3 so a playlist that never reports a version still has a usable value.
	 */
	protected int version = 3;

	/**
	 * Method called before the parser starts processing a playlist. Implementers can choose to override this method where necessary. There is no need to call the super
	 * implementation of this method.
	 * 
	 * @param location
	 *            The location of the playlist being parsed
	 */
	@Override
	public void onStart(URL location, int length) {
	}

	/**
	 * Method called when the playlist file has been completely read and can be closed. Implementers can choose to override this method where necessary. There is no need
	 * to call the super implementation of this method.
	 * 
	 */
	@Override
	public void onClose() {
	}

	/**
	 * Method called with a playlist line that is not handled otherwise. Implementers can choose to override this method where necessary. There is no need to call the
	 * super implementation of this method.
	 * 
	 * @param line
	 *            The unhandled line in the playlist
	 */
	@Override
	public void onUnhandledEntry(String line) {
	}

	/**
	 * Method called when an 'EXTINF' entry is processed by the parser. Contains the metadata associated with the next segment in the playlist. Implementers can choose
	 * to override this method where necessary. There is no need to call the super implementation of this method.
	 * 
	 * @param segment
	 *            The MediaSegment representing this stream entity
	 */
	@Override
	public void onMediaSegment(MediaSegment segment) {
	}

	/**
	 * Method called when the parser has reached the end of the playlist. Marks the playlist as closed.
	 * 
	 * @param isVariant
	 *            A boolean indicating the type of playlist being read
	 * @param line
	 *            The tag line which indicated the end of the list
	 */
	@Override
	public void onEndOfList(boolean isVariant, String line) {
		// This is the only place the flag is cleared, so an override that skips super leaves
		// isClosed reporting false.
		open = false;
	}

	/**
	 * Method called when the parser completes processing of the playlist Implementers can choose to override this method where necessary. There is no need to call the
	 * super implementation of this method.
	 * 
	 */
	@Override
	public void onComplete() {
	}

	/**
	 * Method called when the parser encounters a media playlist entry Implementers can choose to override this method where necessary. There is no need to call the super
	 * implementation of this method.
	 * 
	 * @param entry
	 *            The media playlist entry
	 */
	@Override
	public void onMediaEntry(MediaEntry entry) {
	}

	/**
	 * Method called when A tag is found in the playlist which cannot be handled by the parser Implementers can choose to override this method where necessary. There is
	 * no need to call the super implementation of this method.
	 * 
	 * @param index
	 *            The index of the playlist line containing the unhandled tag
	 * @param line
	 *            The line containing the unhandled tag
	 */
	@Override
	public void onUnknownTag(int index, String line) {
	}

	/**
	 * Method called when stream info for a playlist is encountered Implementers can choose to override this method where necessary. There is no need to call the super
	 * implementation of this method.
	 * 
	 * @param playlist
	 *            The playlist described by the stream info
	 */
	@Override
	public void onStreamInfo(HlsPlaylist2 playlist) {
	}

	/**
	 * Method called when the parser has found media segment info for the playlist Implementers can choose to override this method where necessary. There is no need to
	 * call the super implementation of this method.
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
	@Override
	public void onSegmentInfo(int version, boolean allowCache, int duration, int sequence) {
	}

	/**
	 * Method called when the EXT-X-VERSION tag is encountered. Stores the version value.
	 * 
	 * @param version
	 *            The version value found
	 */
	@Override
	public void setVersion(int version) {
		// Subclasses overriding setVersion must call super to keep this field current.
		this.version = version;
	}

	/**
	 * Method called when the parser has detected a playlist containing segment media entries Implementers can choose to override this method where necessary. There is no
	 * need to call the super implementation of this method.
	 * 
	 * @param playlist
	 *            The playlist being handled
	 */
	@Override
	public HlsPlaylist2 onMediaPlaylist(HlsPlaylist2 playlist) {
		// Returning the argument unchanged passes the playlist on to the caller as is.
		return playlist;
	}

	/**
	 * Method called when the parser has detected a playlist containing listed playlist entries Implementers can choose to override this method where necessary. There is
	 * no need to call the super implementation of this method.
	 * 
	 * @param playlist
	 *            The playlist being handled
	 */
	@Override
	public HlsPlaylist2 onVariantPlaylist(HlsPlaylist2 playlist) {
		// Returning the argument unchanged passes the playlist on to the caller as is.
		return playlist;
	}

	/**
	 * Indicator for whether a given playlist has been completely read Implementers can choose to override this method where necessary.
	 */
	@Override
	public boolean isClosed() {
		// Subclasses keeping their own closed state can override this without touching the flag.
		return !this.open;
	}

	/**
	 * Method called to set the specified target duration for playlist processing
	 * 
	 * @param targetDuration
	 *            The target duration value found
	 */
	@Override
	public void setTargetDuration(int targetDuration) {
		// Subclasses overriding this setter must call super to keep the field current.
		this.targetDuration = targetDuration;
	}

	/**
	 * Method called to set the specified sequence number for playlist processing
	 * 
	 * @param sequence
	 *            The media sequence value found
	 */
	@Override
	public void setMediaSequence(int sequence) {
		// Subclasses overriding this setter must call super to keep the field current.
		this.mediaSequence = sequence;
	}

}
