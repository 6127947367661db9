/*
 * Extends ManifestListener and sends each playlist parser callback both to an optional
 * PlaylistParserCallback delegate and to the inherited ManifestListener handling through super.
 * onMediaSegment runs super first, while every other override here calls the delegate first.
 * onVariantPlaylist lets the delegate replace or drop the playlist before the inherited handling
 * sees it. With a null delegate every override reduces to the ManifestListener behaviour.
 */
package com.obmelia.drmagent.v2.internal.playlist;

import com.obmelia.drmagent.v2.internal.subtitle.MediaSegment;

import java.net.URL;
import java.util.UUID;

/**
 * This class is used to wrap an existing PlaylistParserCallback object, forwarding each callback to it as well as to the ManifestListener implementation.
 * 
 */
public final class DelegatingParserCallback extends ManifestListener {

	/**
	 * May be null; each override checks it before forwarding.
	 */
	private PlaylistParserCallback delegate;

	public final PlaylistParserCallback getDelegate() {
		return delegate;
	}

	public DelegatingParserCallback(UUID applicationId, PlaylistParserCallback delegate) {
		super(applicationId);
		this.delegate = delegate;
	}

	@Override
	public final void onMediaSegment(MediaSegment segment) {
		// Here the inherited handling sees the segment before the delegate, the reverse of the
		// other callbacks.
		super.onMediaSegment(segment);
		if (this.delegate != null) {
			this.delegate.onMediaSegment(segment);
		}
	}

	@Override
	public final void onEndOfList(boolean isVariant, String line) {
		if (this.delegate != null) {
			this.delegate.onEndOfList(isVariant, line);
		}
		super.onEndOfList(isVariant, line);
	}

	@Override
	public final void onSegmentInfo(int version, boolean allowCache, int duration, int sequence) {
		if (this.delegate != null) {
			this.delegate.onSegmentInfo(version, allowCache, duration, sequence);
		}
		super.onSegmentInfo(version, allowCache, duration, sequence);
	}

	@Override
	public final void onClose() {
		if (this.delegate != null) {
			this.delegate.onClose();
		}
		super.onClose();
	}

	@Override
	public final void setTargetDuration(int targetDuration) {
		if (this.delegate != null) {
			this.delegate.setTargetDuration(targetDuration);
		}
		super.setTargetDuration(targetDuration);
	}

	@Override
	public final void setMediaSequence(int sequence) {
		if (this.delegate != null) {
			this.delegate.setMediaSequence(sequence);
		}
		super.setMediaSequence(sequence);
	}

	@Override
	public final void onUnhandledEntry(String line) {
		if (this.delegate != null) {
			this.delegate.onUnhandledEntry(line);
		}
		super.onUnhandledEntry(line);
	}

	@Override
	public final HlsPlaylist2 onVariantPlaylist(HlsPlaylist2 playlist) {
		HlsPlaylist2 handled = null;
		if (this.delegate != null) {
			handled = this.delegate.onVariantPlaylist(playlist);
		}
		// The inherited handling receives the delegate's returned playlist, not the original one.
		if (handled != null) {
			handled = super.onVariantPlaylist(handled);
		}
		else if (this.delegate == null) {
			handled = super.onVariantPlaylist(playlist);
		}
		return handled;
	}

	@Override
	public final boolean isClosed() {
		boolean closed;
		// Closed if either the delegate or the inherited state reports closed; a true from the
		// delegate skips super.
		if (this.delegate != null) {
			closed = this.delegate.isClosed();
			if (closed) {
				return closed;
			}
		}
		closed = super.isClosed();
		return closed;
	}

	@Override
	public final void onComplete() {
		if (this.delegate != null) {
			this.delegate.onComplete();
		}
		super.onComplete();
	}

	@Override
	public final void onStreamInfo(HlsPlaylist2 playlist) {
		if (this.delegate != null) {
			this.delegate.onStreamInfo(playlist);
		}
		super.onStreamInfo(playlist);
	}

	@Override
	public final void onUnknownTag(int tag, String line) {
		if (this.delegate != null) {
			this.delegate.onUnknownTag(tag, line);
		}
		super.onUnknownTag(tag, line);
	}

	@Override
	public final void onMediaEntry(MediaEntry mediaEntry) {
		if (this.delegate != null) {
			this.delegate.onMediaEntry(mediaEntry);
		}
		super.onMediaEntry(mediaEntry);
	}

	@Override
	public final void onStart(URL location, int length) {
		if (this.delegate != null) {
			this.delegate.onStart(location, length);
		}
		super.onStart(location, length);
	}
}
