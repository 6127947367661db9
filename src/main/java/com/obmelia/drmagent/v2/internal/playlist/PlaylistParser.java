/*
 * Sends every parser event to two callbacks, always the second before the first, so one parse can
 * drive both. Methods that return a value call both and return only the first callback's result,
 * so the second's result is ignored. Because the second runs first, an exception it throws stops
 * the event before the first callback sees it.
 */
package com.obmelia.drmagent.v2.internal.playlist;

import com.obmelia.drmagent.v2.internal.subtitle.MediaSegment;

import java.net.URL;

/**
 * A playlist parser combines two callbacks to create an aggregate.
 */
public final class PlaylistParser implements PlaylistParserCallback {

    /**
     * The first callback.
     */
    private PlaylistParserCallback first;

    /**
     * The second callback.
     */
    private PlaylistParserCallback second;

    /**
     * Construct with two callbacks.
     *
     * @param callbackA the first callback
     * @param callbackB the second callback
     */
    public PlaylistParser(PlaylistParserCallback callbackA, PlaylistParserCallback callbackB) {
        // Neither callback is checked here; a null one first shows up as a NullPointerException on
        // the first forwarded event.
        this.first = callbackA;
        this.second = callbackB;
    }

    @Override
    public final void setVersion(int version) {
        second.setVersion(version);
        first.setVersion(version);
    }

    @Override
    public final void onComplete() {
        second.onComplete();
        first.onComplete();
    }

    @Override
    public final boolean isClosed() {
        // Only the first callback's result is returned.
        second.isClosed();
        return first.isClosed();
    }

    @Override
    public final void setTargetDuration(int targetDuration) {
        second.setTargetDuration(targetDuration);
        first.setTargetDuration(targetDuration);
    }

    @Override
    public final void onStart(URL source, int sizeHint) {
        second.onStart(source, sizeHint);
        first.onStart(source, sizeHint);
    }

    @Override
    public final void setMediaSequence(int mediaSequence) {
        second.setMediaSequence(mediaSequence);
        first.setMediaSequence(mediaSequence);
    }

    @Override
    public final void onMediaSegment(MediaSegment segment) {
        second.onMediaSegment(segment);
        first.onMediaSegment(segment);
    }

    @Override
    public final void onUnknownTag(int offset, String trimmedLine) {
        second.onUnknownTag(offset, trimmedLine);
        first.onUnknownTag(offset, trimmedLine);
    }

    @Override
    public final void onMediaEntry(MediaEntry entry) {
        second.onMediaEntry(entry);
        first.onMediaEntry(entry);
    }

    @Override
    public final void onClose() {
        second.onClose();
        first.onClose();
    }

    @Override
    public final void onUnhandledEntry(String line) {
        second.onUnhandledEntry(line);
        first.onUnhandledEntry(line);
    }

    @Override
    public final void onStreamInfo(HlsPlaylist2 parsed) {
        second.onStreamInfo(parsed);
        first.onStreamInfo(parsed);
    }

    @Override
    public final void onEndOfList(boolean liveList, String baseTitle) {
        second.onEndOfList(liveList, baseTitle);
        first.onEndOfList(liveList, baseTitle);
    }

    @Override
    public final HlsPlaylist2 onVariantPlaylist(HlsPlaylist2 parsed) {
        // The second's result is dropped, so a null return from it, such as ManifestListener
        // excluding a variant, only counts when that listener is the first callback.
        second.onVariantPlaylist(parsed);
        return first.onVariantPlaylist(parsed);
    }

    @Override
    public final void onSegmentInfo(int length,
                                    boolean disContinuation,
                                    int sectionStart,
                                    int sectionLength) {
        second.onSegmentInfo(length, disContinuation, sectionStart, sectionLength);
        first.onSegmentInfo(length, disContinuation, sectionStart, sectionLength);
    }

    @Override
    public final HlsPlaylist2 onMediaPlaylist(HlsPlaylist2 playlist) {
        second.onMediaPlaylist(playlist);
        // As with variants, only the first callback's returned playlist reaches the caller.
        return first.onMediaPlaylist(playlist);
    }
}
