package com.obmelia.drmagent.v2.internal.nativeplayer;

import android.content.Context;
import android.net.Uri;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContent.AudioQualityLevel;
import com.obmelia.drmagent.v2.DRMContent.AudioTrack;
import com.obmelia.drmagent.v2.DRMContent.SubtitleTrack;
import com.obmelia.drmagent.v2.DRMContent.VideoQualityLevel;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.DrmBackend;
import com.obmelia.drmagent.v2.internal.exoplayer.MediaPlayerFactory;
import android.media.MediaFormat;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer.TrackInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Helper class for dealing with Android MediaPlayer.
 */
public final class MediaPlayerHelper {
        
    /***********************************************************************************************
     * Constants
     ***********************************************************************************************/
    
    public static String logTag = MediaPlayerHelper.class.getSimpleName(); 
    
    /***********************************************************************************************
     * Static Methods
     ***********************************************************************************************/

    /**
     * Creates a new {@link MediaPlayer} depending on the configured backend (see
     * {@link DRMUtilities#getMediaPlayerType()}).
     * 
     * @throws DRMAgentException
     */
    public static MediaPlayer createPlayer(Context context, URI segmentsURL, DRMContent drmContent)
            throws DRMAgentException {

        // The cast requires drmContent to be a DRMContentImpl; any other DRMContent raises
        // ClassCastException, which the outer catch wraps in a DRMAgentException.
        DRMContentImpl drmContentImpl = (DRMContentImpl) drmContent;

        try {
            // Create the media player depending on which backend is used.
            MediaPlayer mediaPlayer;
            // The backend is read again below when building the delegator; both reads are expected
            // to return the same type.
            switch (DRMUtilities.getMediaPlayerType()) {

                case NXP_LIFEVIBES:
                    mediaPlayer = LvMediaPlayerHelper.createPlayer(context, drmContentImpl);
                    break;

                case EXOPLAYER:
                    mediaPlayer = MediaPlayerFactory.createPlayer(drmContentImpl);
                    break;

                default:
                    // Any backend not named above, including ANDROID_NATIVE, gets a fresh platform
                    // MediaPlayer wrapped the same way as the LVMediaPlayer.
                    mediaPlayer = new WrappedMediaPlayer(drmContentImpl, DrmBackend.ANDROID_NATIVE,
                            new android.media.MediaPlayer());
            }

            // Create general purpose delegator.
            DelegatingMediaPlayer delegatingMediaPlayer = new DelegatingMediaPlayer(drmContentImpl,
                    DRMUtilities.getMediaPlayerType(), mediaPlayer);

            try {
                // A HashMap keeps one value per key, so each of the following "Set-Cookie" puts
                // replaces the previous one. Only the last, SEED, cookie is in the map when
                // setDataSource runs.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Set-Cookie", "id=" + ((DRMContentImpl) drmContent).getSessionID()
                        + "; Domain=localhost; Path=/; Secure; HttpOnly");

                headers.put("Set-Cookie", "ID=" + UUID.randomUUID().toString()
                        + "; Domain=localhost; Path=/; Secure; HttpOnly");
                headers.put("Set-Cookie", "SEGMENT=1" + "; Domain=localhost; Path=/; Secure; HttpOnly");
                headers.put("Set-Cookie", "SEED="
                        + DRMUtilities.toHex(UUID.randomUUID().toString().getBytes())
                        + "; Domain=localhost; Path=/; Secure; HttpOnly");

                // Header the player receives alongside the cookie; its meaning lies with whatever
                // reads it.
                headers.put("x-hide-urls-from-log", "yes");

                DRMUtilities.logInfo(logTag, "Setting data source to " + segmentsURL.toString());

                // If this throws, the catch below retries without headers. That retry goes
                // straight to the inner player, and anything it throws reaches the outer catch.
                delegatingMediaPlayer.setDataSource(context, Uri.parse(segmentsURL.toString()),
                        headers);

            } catch (Exception e) {
                // Log problem.
                DRMUtilities.logErrorWithCause(logTag, "Could not find method which "
                        + "includes headers on the media player, will not be able to do much more: "
                        + e.getMessage(), e);

                // Fall back to setting the data source without headers.
                delegatingMediaPlayer.retrieveMediaPlayer().setDataSource(context, Uri.parse(segmentsURL.toString()));
            }

            // All good :)
            return delegatingMediaPlayer;

        } catch (DRMAgentException ex) {
            // A DRMAgentException is logged and rethrown as is so its error details are kept.
            DRMUtilities.logErrorWithCause(logTag,
                    "Error while initializing media player: " + ex.getMessage(), ex);
            // Already as DRM agent exception.
            throw ex;
        } catch (Exception ex) {
            // Any other failure, including a ClassCastException from the cast above, is logged and
            // wrapped in a DRMAgentException.
            DRMUtilities.logErrorWithCause(logTag,
                    "Error while initializing media player: " + ex.getMessage(), ex);
            // re-thrown as DRM agent exception.
            throw new DRMAgentException("Error while initializing media player: " + ex.getMessage(), ex);
        }
    }

    /**
     * Converts the {@link DRMContent} audio, video and subtitle track information into
     * {@link TrackInfo} objects.
     */
    public static List<TrackInfo> getTrackInfos(DRMContent drmContent) {
        
        // Gather audio, video and subtitle tracks.
        List<TrackInfo> trackInfos = new ArrayList<TrackInfo>();
        
        // Grab the first available video quality level.
        VideoQualityLevel videoQualityLevel = drmContent.getVideoQualityLevels().get(0);

        // Convert to MIME type.
        String videoMimeType;
        // Only H264 maps to a MIME type; any other codec leaves the video format's MIME type null.
        switch (videoQualityLevel.mVideoCodec) {
            case H264:
                videoMimeType = "video/avc";
                break;

            default:
                videoMimeType = null;
        }
        
        // Create media format object.
        MediaFormat videoFormat = MediaFormat.createVideoFormat(videoMimeType,
                videoQualityLevel.mWidth, videoQualityLevel.mHeight);
        
        // Add only to list of video tracks if not an audio only stream.
        if (!MediaPlayerHelper.isAudioOnly(drmContent)) {
            // Track type 1 is video. When present it is always at index 0, which getAudioTrack and
            // getSubtitleTrack rely on when converting indexes.
            trackInfos.add(new TrackInfo(1, videoFormat));
        }

        // Now gather audio tracks, always added so that the ordering in the list of track infos
        // corresponds to the order of the tracks in the DRM content.
        List<AudioTrack> audioTracks = drmContent.getAudioTracks();
        // Audio tracks take type 2 and follow the video entry in content order. With one video
        // track and audio tracks A and B, A is index 1 and B is index 2.
        for (AudioTrack audioTrack : audioTracks) {

            // Convert to MIME type.
            String audioMimeType;
            // AAC_LC and HE_AAC share one MIME type; unknown codecs get null.
            switch (audioTrack.mAudioCodec) {
                case AAC_LC:
                case HE_AAC:
                    audioMimeType = "audio/mp4a-latm";
                    break;

                case MP3:
                    audioMimeType = "audio/mp3";
                    break;

                default:
                    audioMimeType = null;
            }

            // Grab the first quality level.
            AudioQualityLevel audioQualityLevel = audioTrack.getAudioQualityLevels().get(0);

            // Create the audio format object.
            MediaFormat audioFormat = MediaFormat.createAudioFormat(audioMimeType, audioQualityLevel.mBitRate, 0);
            // A null name becomes "und"; an empty name is kept as is, unlike the language below.
            audioFormat.setString("name", audioTrack.mName != null ? audioTrack.mName : "und");
            // Both null and empty language become "und".
            audioFormat.setString("language", audioTrack.mLanguage == null || audioTrack.mLanguage.isEmpty() ? "und" : audioTrack.mLanguage);

            // Add track info object.
            trackInfos.add(new TrackInfo(2, audioFormat));
        }

        // Now gather all subtitle tracks, like with the audio tracks, we can always add the track
        // no matter what the selection state is.
        List<SubtitleTrack> subtitleTracks = drmContent.getSubtitleTracks();
        // Subtitles take type 3 and come after all audio entries, keeping the index order that
        // getSubtitleTrack assumes.
        for (SubtitleTrack subtitleTrack : subtitleTracks) {
            
            // Create the subtitle format object.
            MediaFormat wvttFormat = new MediaFormat();

            // Check if we know how to determine the mime type
            String mimeType = "some/unknown";
            // Unrecognised FourCCs keep the "some/unknown" placeholder instead of null, unlike
            // audio and video.
            switch (subtitleTrack.mFourCC) {
                case TTML:
                    mimeType = "application/ttml+xml";
                    break;

                case VTT:
                    mimeType = "text/vtt";
                    break;

            default:
                break;
            }

            wvttFormat.setString("mime", mimeType);
            // Only null is replaced with "und"; an empty language is kept.
            wvttFormat.setString("language", subtitleTrack.mLanguage != null ? subtitleTrack.mLanguage : "und");
            wvttFormat.setString("name", subtitleTrack.mName != null ? subtitleTrack.mName : "und");

            // Add track info object.
            trackInfos.add(new TrackInfo(3, wvttFormat));
        }

        // We are done.
        return trackInfos;
    }

    /**
     * Helper method to easily determine if the given DRM content is an audio only stream (i.e. no
     * video).
     */
    public static boolean isAudioOnly(DRMContent drmContent) {

        // Work with the selected video quality levels, or with all of them if none are selected.
        List<VideoQualityLevel> videoQualityLevels = drmContent.getVideoQualityLevels();
        // Uses the selected levels when any exist, otherwise all levels. An empty result for both
        // would make the get(0) below throw.
        List<VideoQualityLevel> selectedOrScoredVideoQualityLevels = drmContent
                .getSelectedVideoQualityLevels();

        // Falls back to all quality levels when none are selected.
        if (selectedOrScoredVideoQualityLevels.isEmpty()) {
            selectedOrScoredVideoQualityLevels = videoQualityLevels;
        }

        // Assume the content is audio only if there is only one video quality level.
        boolean audioOnly = selectedOrScoredVideoQualityLevels.size() == 1;

        // In addition check against the magic video quality level that indicates there is no
        // video.
        audioOnly = audioOnly
                && selectedOrScoredVideoQualityLevels.get(0) == DRMContent.AUDIO_ONLY_VIDEO_QUALITY_LEVEL;

        // Done :).
        return audioOnly;
    }

    /**
     * The corresponding track ID (0-based) in DRM content is determined as follows:
     * - Audio track ID = 0 + Mediaplayer trackID - (video tracks count)
     * - Subtitle track ID = 0 + Mediaplayer trackID - (audio + video tracks count)
     */
    public static AudioTrack getAudioTrack(int mediaPlayerTrackID, DRMContent drmContent) {
        // Matches getTrackInfos, which adds exactly one video entry unless the content is audio
        // only.
        int videoTrackCount = 1;

        if (MediaPlayerHelper.isAudioOnly(drmContent)) {
            videoTrackCount = 0;
        }

        // Example: with video present, player index 2 maps to audio track 1. An index that does
        // not point at an audio entry throws IndexOutOfBoundsException from get.
        int drmTrackID = mediaPlayerTrackID - videoTrackCount;
        return drmContent.getAudioTracks().get(drmTrackID);
    }

    /**
     * The corresponding track ID (0-based) in DRM content is determined as follows:
     * - Subtitle track ID = 0 + Mediaplayer trackID - (video + audio tracks count)
     */
    public static SubtitleTrack getSubtitleTrack(int mediaPlayerTrackID, DRMContent drmContent) {
        // Example: video plus 2 audio tracks, player index 4 gives 4 - (1 + 2) = subtitle track 1.
        int drmTrackID = mediaPlayerTrackID;

        int videoTrackCount = 1;

        if (MediaPlayerHelper.isAudioOnly(drmContent)) {
            videoTrackCount = 0;
        }

        int audioTrackCount = drmContent.getAudioTracks().size();
        drmTrackID = drmTrackID - (videoTrackCount + audioTrackCount);
        return drmContent.getSubtitleTracks().get(drmTrackID);
    }
}
