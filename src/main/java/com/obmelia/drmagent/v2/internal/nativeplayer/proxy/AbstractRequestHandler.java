/*
 * Builds proxy responses from URL mapper entries: getContentResponse copies the type and byte
 * range into a ContentResponse, then passes media segments to the subclass and playlists through a
 * path that notifies the native player helper, tracks bitrate switches and rebuilds the playlist
 * bytes when the stored copy can't be reused. Playlist bytes are stored back on the entry with a
 * cacheable flag, so later requests for a closed playlist reuse them. The last requested bitrate
 * is kept across calls to detect switches, and every failure reaches the caller as a
 * DRMAgentException.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.proxy;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.nativeplayer.AbstractNativePlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.URLMapper;
import com.obmelia.drmagent.v2.internal.nativeplayer.URLMapper.MappedEntry;
import com.obmelia.drmagent.v2.internal.playlist.DelegatingParserCallback;

public abstract class AbstractRequestHandler implements RequestHandler
{
    public static String TAG = "AbstractRequestHandler";

    /**
     * Starts at 0, so the first playlist with a nonzero bitrate is always reported to the helper
     * as a switch up from 0.
     */
    private int _lastRequestedBitrate = 0;
    private AbstractNativePlayer _nativePlayerHelper;

    public AbstractRequestHandler(AbstractNativePlayer helper)
    {
        _nativePlayerHelper = helper;
    }

    /**
     * Returns the URL mapped for target, or null after logging a warning and dumping all mappings
     * when no entry exists.
     */
    public String resolveURL(String target)
    {
        String url = null;
        MappedEntry entry = URLMapper.getEntry(target);
        if (entry != null)
        {
            url = entry.url;
        }
        else
        {
            DRMUtilities.logWarning(TAG, "Could not resolve URL for %s", target);
            URLMapper.dumpMappings();
        }

        return url;
    }

    @Override
    public ContentResponse getContentResponse(MappedEntry entry)
    {
        try
        {
            ContentResponse response = new ContentResponse();
            response.contentType = entry.contentType;

            // A zero length means no byte range; otherwise the range start travels in
            // playbackTime, e.g. start 4096 and length 1024 give rangeLength 1024 and playbackTime
            // 4096.
            if (entry.byteRangeLen != 0)
            {
                response.rangeLength = entry.byteRangeLen;
                response.playbackTime = entry.byteRangeStart;
            }

            // Handle media segments and playlists
            switch (entry.type)
            {
                case MEDIA_SEGMENT:
                    handleMediaSegment(entry, response);
                    break;

                case ROOT_PLAYLIST:
                case PLAYLIST:
                    handlePlaylistRequest(entry, response);
                    break;

                // Other entry types return the response untouched, with handled left false and no
                // data.
                default:
                    break;
            }

            return response;
        }
        catch (DRMAgentException de)
        {
            DRMUtilities.logErrorWithCause(TAG, "DRM exception while retrieving payload: " + de.getMessage(), de);
            throw de;
        }
        catch (Throwable t)
        {
            // Any non-DRM failure is logged and rethrown as a DRMAgentException carrying
            // UNEXPECTED_CONTENT_ERROR, so callers see one exception type.
            DRMUtilities.logErrorWithCause(TAG, "Error retrieving payload: " + t.getMessage(), t);
            throw new DRMAgentException(t.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR);
        }
    }

    protected void handlePlaylistRequest(MappedEntry entry, ContentResponse response) throws Exception
    {
        // Signal playlist request
        signalPlaylistRequest(entry);

        // The measured bandwidth wins over the declared one unless it is 0, e.g. actualBandwidth 0
        // and bandwidth 800000 give 800000.
        int bitrate = entry.actualBandwidth == 0 ? entry.bandwidth : entry.actualBandwidth;
        if (_lastRequestedBitrate != bitrate)
        {
            DRMUtilities.logDebug(TAG, "Bitrate switch detected: %d -> %d (%s)",
                    _lastRequestedBitrate, bitrate, bitrate > _lastRequestedBitrate ? "up" : "down");

            // Update dimensions
            _nativePlayerHelper.setDimensions(_lastRequestedBitrate, bitrate);

            _lastRequestedBitrate = bitrate;
        }

        // Check whether filtered playlist has been already prepared
        if (!entry.cacheable || entry.content == null || entry.content.length <= 0)
        {
            // Prepare playlist
            prepareVariantPlaylist(entry, entry.target);
        }

        // Assign data
        response.data = entry.content;
        // Content may still be null if preparation produced nothing; the length then reports 0
        // while the response still counts as handled.
        response.contentLength = response.data == null ? 0 : response.data.length;
        response.handled = true;

        // Set target bandwidth to the playlist throughput
        response.targetBandwidth = getPlaylistThroughput();
    }

    protected void signalPlaylistRequest(MappedEntry entry) throws Exception
    {
        if (_nativePlayerHelper != null)
        {
            // Handle playlist loading
            _nativePlayerHelper.onMappedPlaylist(entry);
        }
    }

    protected int getPlaylistThroughput()
    {
        return _nativePlayerHelper == null ? 0 : _nativePlayerHelper.getCurrentPosition();
    }

    protected abstract void handleMediaSegment(MappedEntry entry, ContentResponse response);

    /**
     * Fetches and filters the playlist synchronously through a parser from the helper, then stores
     * the output bytes on the entry; only a parser that reports the playlist closed marks the
     * entry cacheable, so other playlists are rebuilt on every request.
     */
    private final void prepareVariantPlaylist(MappedEntry entry, String playlistUrl) throws Exception
    {
        int bitrate = entry.actualBandwidth == 0 ? entry.bandwidth : entry.actualBandwidth;

        // Retrieve in sync, return array of content
        DRMUtilities.logDebug(TAG, "Preparing playlist for: %s (%s/%d), retrieving again", playlistUrl, entry.url, bitrate);

        DelegatingParserCallback parser = _nativePlayerHelper.createPlaylistRequest(entry.uuid);

        _nativePlayerHelper.buildPlaylistUrl(entry, parser);

        // A closed playlist can be cached
        boolean closed = parser.isClosed();

        // Request extensions updates
        _nativePlayerHelper.updateKeyExtensions(entry.uuid, parser);

        // Retrieve content
        entry.content = parser.getOutputBytes();

        // Set cacheable flag
        entry.cacheable = closed;
    }
}
