/*
 * Static helpers that turn the player's integer codes (states, commands, status reports,
 * encodings, text types, renderer modes) into readable names. They also pull the current stream
 * and track out of content information, write content, stream, track and caption details to the
 * Android log, and hash byte arrays. The extract methods chain: content information yields the
 * current stream by using its video stream ID as an array position, and that stream yields the
 * current track by matching track IDs. The log methods nest the same way, from content to each
 * stream to each track, and every message uses TAG. Both hash helpers render their digest through
 * the same hex helper.
 */
package com.lanlaza.nexplayerengine;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Arrays;

public class NexUtils {
    /**
     * Log tag for every message written by this class.
     */
    public static String TAG = "NexUtils";

    /**
     * Maps the downloader's asynchronous command codes to names. Any other code comes back as its
     * decimal text, so 2097157 yields "2097157" and the result is never null.
     */
    public static String toAsyncCmdStrin(int cmd) {
        String cmdStr;

        switch (cmd) {
            case 2097153:
                cmdStr = "NEXDOWNLOADER_ASYNC_CMD_OPEN";
                break;

            case 2097154:
                cmdStr = "NEXDOWNLOADER_ASYNC_CMD_CLOSE";
                break;

            case 2097155:
                cmdStr = "NEXDOWNLOADER_ASYNC_CMD_START";
                break;

            case 2097156:
                cmdStr = "NEXDOWNLOADER_ASYNC_CMD_STOP";
                break;

            default:
                cmdStr = Integer.toString(cmd);
        }

        return cmdStr;
    }

    /**
     * Names four status report codes. Codes in the gaps, such as 8, fall through to their decimal
     * text.
     */
    public static String toStatusReportString(int status) {
        String str;

        switch (status) {
            case 5:
                str = "NEXPLAYER_STATUS_REPORT_TRACK_CHANGED";
                break;

            case 6:
                str = "NEXPLAYER_STATUS_REPORT_STREAM_CHANGED";
                break;

            case 7:
                str = "NEXPLAYER_STATUS_REPORT_DSI_CHANGED";
                break;

            case 9:
                str = "NEXPLAYER_STATUS_REPORT_CONTENT_INFO_UPDATED";
                break;

            default:
                str = Integer.toString(status);
        }

        return str;
    }

    /**
     * Names the five player states 0 to 4. Anything outside that range is returned as its number
     * in text form.
     */
    public static String toStateStr(int state) {
        String stateStr;

        switch (state) {
            case 0:
                stateStr = "NEXPLAYER_STATE_NONE";
                break;

            case 1:
                stateStr = "NEXPLAYER_STATE_CLOSED";
                break;

            case 2:
                stateStr = "NEXPLAYER_STATE_STOP";
                break;

            case 3:
                stateStr = "NEXPLAYER_STATE_PLAY";
                break;

            case 4:
                stateStr = "NEXPLAYER_STATE_PAUSE";
                break;

            default:
                stateStr = Integer.toString(state);
        }

        return stateStr;
    }

    /**
     * Names the known asynchronous player commands. The numbering has gaps (4, 7, 12 to 38), and
     * those values, like any other unknown code, come back as plain decimal text.
     */
    public static String toCommandStr(int cmd) {
        String cmdStr;

        switch (cmd) {
            case 0:
                cmdStr = "NEXPLAYER_ASYNC_CMD_NONE";
                break;

            case 1:
                cmdStr = "NEXPLAYER_ASYNC_CMD_OPEN_LOCAL";
                break;

            case 2:
                cmdStr = "NEXPLAYER_ASYNC_CMD_OPEN_STREAMING";
                break;

            case 3:
                cmdStr = "NEXPLAYER_ASYNC_CMD_OPEN_TV";
                break;

            case 5:
                cmdStr = "NEXPLAYER_ASYNC_CMD_START_LOCAL";
                break;

            case 6:
                cmdStr = "NEXPLAYER_ASYNC_CMD_START_STREAMING";
                break;

            case 8:
                cmdStr = "NEXPLAYER_ASYNC_CMD_STOP";
                break;

            case 9:
                cmdStr = "NEXPLAYER_ASYNC_CMD_PAUSE";
                break;

            case 10:
                cmdStr = "NEXPLAYER_ASYNC_CMD_RESUME";
                break;

            case 11:
                cmdStr = "NEXPLAYER_ASYNC_CMD_SEEK";
                break;

            case 39:
                cmdStr = "NEXPLAYER_ASYNC_CMD_FASTPLAY_START";
                break;

            case 40:
                cmdStr = "NEXPLAYER_ASYNC_CMD_FASTPLAY_STOP";
                break;

            default:
                cmdStr = Integer.toString(cmd);
        }

        return cmdStr;
    }

    /**
     * Returns the current track of the current stream, or null when no current stream can be found
     * or when that stream has no track with the current ID.
     */
    public static NexTrackInformation extractCurrentNexTrackInformation(NexContentInformation info) {
        NexStreamInformation streamInfo = extractCurrentStreamInformation(info);
        NexTrackInformation trackInfo = null;
        if (streamInfo != null) trackInfo = extractCurrentNexTrackInformation(streamInfo);
        return trackInfo;
    }

    /**
     * Scans the stream's track array for the entry whose ID equals mCurrTrackID and returns the
     * first such entry. A null array, an empty array or no match returns null.
     */
    public static NexTrackInformation extractCurrentNexTrackInformation(NexStreamInformation info) {
        int currTrackID = info.mCurrTrackID;
        Log.i(TAG, "Current track ID: " + currTrackID);
        NexTrackInformation rv = null;
        if (info.mArrTrackInformation != null) {
            for (NexTrackInformation trackInfo : info.mArrTrackInformation) {
                // Matching is by each track's own ID, not by its array position. With tracks whose
                // IDs are 5, 7 and 9 and a current ID of 7, the second entry is returned.
                final boolean isCurrent = (currTrackID == trackInfo.mTrackID);
                // Tracks are logged only when debug logging is enabled for TAG, and only up to the
                // match, because the loop breaks there.
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    logNexTrackInformation(currTrackID, trackInfo);
                }
                if (isCurrent) {
                    rv = trackInfo;
                    break;
                }
            }
        }
        return rv;
    }

    /**
     * Turns a track's rejection reason into a name for the track log. Reason 0 and any other
     * unlisted value are shown as their number.
     */
    private static String reasonToString(int reason) {
        String reasonStr = null;

        switch (reason) {
            case 1:
                reasonStr = "REASON_TRACK_NOT_SUPPORT_VIDEO_CODEC";
                break;
            case 2:
                reasonStr = "REASON_TRACK_NOT_SUPPORT_AUDIO_CODEC";
                break;
            case 3:
                reasonStr = "REASON_TRACK_NOT_SUPPORT_VIDEO_RESOLUTION";
                break;
            case 4:
                reasonStr = "REASON_TRACK_NOT_SUPPORT_VIDEO_RENDER";
                break;

            default:
                reasonStr = Integer.toString(reason);
        }

        return reasonStr;
    }

    /**
     * Treats the current video stream ID as a position in the stream array, not as a stream's mID.
     * The audio stream ID plays no part here.
     */
    public static NexStreamInformation extractCurrentStreamInformation(NexContentInformation info) {
        int currStreamID = info.mCurrVideoStreamID;
        NexStreamInformation rv = null;

        Log.i(TAG, "Extracted current stream ID: " + currStreamID);

        // The bound check guards both ends. A null array, a negative ID or an ID at or past its
        // length returns null.
        if (info.mArrStreamInformation != null && currStreamID >= 0 && info.mArrStreamInformation.length > currStreamID) {
            Log.i(TAG, "Consistency check ok, extracting stream information");

            // With an array of length 3, an ID of 2 returns the last stream. An ID of 3 fails the
            // check above and yields null.
            rv = info.mArrStreamInformation[currStreamID];
        }
        return rv;
    }

    /**
     * Writes one caption's encoding, text type, indent and rows, then its payload as a hex string,
     * at debug level.
     */
    public static void logNexClosedCaption(NexClosedCaption cc) {
        Log.d(TAG, "-------------------- CLOSED CAPTION DETAILS --------------------");
        Log.d(TAG, "Encoding Type: " + resolveEncodingType(cc.getEncodingType()));
        Log.d(TAG, "Text Type: " + resolveTextType(cc.getTextType()));
        Log.d(TAG, "Indent: " + cc.getIndent());
        Log.d(TAG, "Rows: " + cc.getRows());
        // 37 is the TTML timed text type
        if(cc.getTextType() == 37){
            // TTML captions carry their payload in a separate field, so the hex dump reads that
            // field instead of the plain text data.
            Log.d(TAG, "TTML Data: " + hex(cc.getTextDataforTTML()));
        }else {
            Log.d(TAG, "Text Data: " + hex(cc.getTextData()));
        }
        Log.d(TAG, "----------------------------------------------------------------");
    }

    /**
     * Renders bytes as lowercase hex with two characters per byte and no separators. An empty
     * array gives an empty string.
     */
    public static String hex(byte src[]) {
        StringBuffer sb = new StringBuffer();

        for(byte b : src) {
            // Masking with 0xff turns the signed byte into 0 to 255, so byte -1 becomes "ff"
            // instead of a sign-extended "ffffffff".
            String s = Integer.toHexString(b & 0xff);

            // Pads single-digit values so each byte keeps a fixed width. Byte 10 gives "a", which
            // becomes "0a".
            while(s.length() < 2) {
                s = "0" + s;
            }

            sb.append(s);
        }

        return sb.toString();
    }

    /**
     * Names caption encoding types. Unlike the state and command helpers, an unknown value returns
     * the fixed text ENCODING_TYPE_UNKNOWN rather than the number.
     */
    public static String resolveEncodingType(int encodingType) {
        String resolvedType;

        switch (encodingType)
        {
            case 0:
                resolvedType = "ENCODING_TYPE_ISO8859_1";
                break;

            case 1:
                resolvedType = "ENCODING_TYPE_UTF16";
                break;

            case 2:
                resolvedType = "ENCODING_TYPE_UTF16_BE";
                break;

            case 3:
                resolvedType = "ENCODING_TYPE_UTF8";
                break;

            case 16:
                resolvedType = "ENCODING_TYPE_ASCII";
                break;

            case 32:
                resolvedType = "ENCODING_TYPE_UNICODE";
                break;

            default:
                resolvedType = "ENCODING_TYPE_UNKNOWN";
                break;
        }

        return resolvedType;
    }

    /**
     * Names caption text types, including the TTML type 37 tested in logNexClosedCaption. Unlisted
     * values return TEXT_TYPE_UNKNOWN.
     */
    public static String resolveTextType(int textType) {
        String resolvedType;

        switch (textType)
        {
            case 1:
                resolvedType = "TEXT_TYPE_GENERAL";
                break;

            case 17:
                resolvedType = "TEXT_TYPE_ATSCMH_CC";
                break;

            case 18:
                resolvedType = "TEXT_TYPE_ATSCMH_BAR";
                break;

            case 19:
                resolvedType = "TEXT_TYPE_ATSCMH_AFD";
                break;

            case 20:
                resolvedType = "TEXT_TYPE_NTSC_CC_CH1";
                break;

            case 21:
                resolvedType = "TEXT_TYPE_NTSC_CC_CH2";
                break;

            case 32:
                resolvedType = "TEXT_TYPE_3GPP_TIMEDTEXT";
                break;

            case 48:
                resolvedType = "TEXT_TYPE_WEBVTT";
                break;

            case 37:
                resolvedType = "TEXT_TYPE_TTML_TIMEDTEXT";
                break;

            case 5:
                resolvedType = "TEXT_TYPE_EXTERNAL_TTML";
                break;

            default:
                resolvedType = "TEXT_TYPE_UNKNOWN";
                break;
        }

        return resolvedType;
    }

    /**
     * Names renderer mode values. Values outside the four listed modes return their decimal text.
     */
    public static String resolveRendererMode(int rendererMode) {
        String resolvedRendererMode;

        switch (rendererMode) {
            case 2:		    resolvedRendererMode = "Android";		break;
            case 32:		resolvedRendererMode = "OPENGL";		break;
            case 16:		resolvedRendererMode = "JAVA";			break;
            case 64:		resolvedRendererMode = "HARDWARE";		break;

            default:
                resolvedRendererMode = Integer.toString(rendererMode);
        }

        return resolvedRendererMode;
    }

    /**
     * Maps three of the names from resolveRendererMode back to their values. Any other string,
     * "HARDWARE" and null included, returns 0, because each equals call is made on the literal.
     */
    public static int resolveRendererModeFromString(String renderMode) {
        if(("Android".equals(renderMode)) || ("Android".equals(renderMode)) )
            return 2;
        else if("OPENGL".equals(renderMode))
            return 32;
        else if("JAVA".equals(renderMode))
            return 16;
        else
            return 0;
    }

    /**
     * Logs the content's summary fields, its current video and audio stream IDs and its caption
     * languages. It then logs every stream and, through logNexStreamInformation, every track.
     */
    public static void logNexContentInformation(NexContentInformation contentInfo) {
        Log.d(TAG, "-------------------- CONTENTS INFORMATION ----------------------");
        // Media type 1 is shown as Audio and 2 as Video. Every other value, 0 included, is shown
        // as Audio & Video.
        Log.d(TAG, "Media Type               : " + (contentInfo.mMediaType == 1 ? "Audio" : (contentInfo.mMediaType == 2 ? "Video" : "Audio & Video")));
        Log.d(TAG, "Number of Streams        : " + (contentInfo.mArrStreamInformation != null ? contentInfo.mArrStreamInformation.length : "N/A"));
        Log.d(TAG, "Media Duration           : " + contentInfo.mMediaDuration);
        Log.d(TAG, "Video Codec              : " + contentInfo.mVideoCodec);
        Log.d(TAG, "Video Width              : " + contentInfo.mVideoWidth);
        Log.d(TAG, "Video Height             : " + contentInfo.mVideoHeight);
        Log.d(TAG, "Video Frame Rate         : " + contentInfo.mVideoFrameRate);
        Log.d(TAG, "Video Bit Rate           : " + contentInfo.mVideoBitRate);
        Log.d(TAG, "Audio Codec              : " + contentInfo.mAudioCodec);
        Log.d(TAG, "Audio Sampling Rate      : " + contentInfo.mAudioSamplingRate);
        Log.d(TAG, "Number of Audio Channels : " + contentInfo.mAudioNumOfChannel);
        Log.d(TAG, "Audio Bit Rate           : " + contentInfo.mAudioBitRate);
        Log.d(TAG, "Seekable                 : " + contentInfo.mIsSeekable);
        Log.d(TAG, "Pauseable                : " + contentInfo.mIsPausable);
        Log.d(TAG, "Embedded Tag Information : " + (contentInfo.mID3Tag != null ? "Yes" : "No"));
        Log.d(TAG, "------------------------------------------------------------------");
        final int currVideoStreamID = contentInfo.mCurrVideoStreamID;
        final int currentAudioStreamID = contentInfo.mCurrAudioStreamID;
        final String[] captionLanguage = contentInfo.mCaptionLanguages;

        Log.i(TAG, "Extracted current video stream ID: " + currVideoStreamID);
        Log.i(TAG, "Extracted current audio stream ID: " + currentAudioStreamID);
        Log.i(TAG, "Caption Languages: " + (captionLanguage != null ? Arrays.asList(captionLanguage) : "N/A"));

        // The stream dump needs a non-null array that is longer than the current video stream ID.
        // Otherwise a single warning replaces the whole stream section.
        if (contentInfo.mArrStreamInformation != null && contentInfo.mArrStreamInformation.length > currVideoStreamID) {
            Log.i(TAG, "Consistency check ok, extracting stream information");

            Log.i(TAG, "Current Stream ID: " + currVideoStreamID);

            // All streams are logged, not only the current one. The loop index is passed along so
            // each entry can be marked current by position.
            for (int i = 0; i < contentInfo.mArrStreamInformation.length; ++i) {
                logNexStreamInformation(currVideoStreamID, i, contentInfo.mArrStreamInformation[i]);
            }
        } else {
            Log.w(TAG, "Inconsistency detected in NexContentInformation - null or invalid length of NexStreamInformation");
        }
    }

    /**
     * Logs one stream and its tracks. The stream counts as current when its array index equals
     * currentStreamID, not when its mID does.
     */
    public static void logNexStreamInformation(int currentStreamID, int streamIndex, NexStreamInformation streamInfo) {
        final boolean isCurrent = (currentStreamID == streamIndex);

        Log.i(TAG, "Stream ID" + streamInfo.mID);
        Log.i(TAG, "  Stream Index: " + streamIndex);
        Log.i(TAG, "  Current Stream: " + (isCurrent ? "yes" : "no"));
        // Name and language are decoded through extractString, which returns null for encodings it
        // does not handle and throws NexPlayerException when decoding fails.
        if (streamInfo.mName != null) Log.i(TAG, "  Name: " + extractString(streamInfo.mName));
        if (streamInfo.mLanguage != null) Log.i(TAG, "  Language: " + extractString(streamInfo.mLanguage));

        final int currTrackID = streamInfo.mCurrTrackID;

        Log.i(TAG, "  Number of tracks: " + streamInfo.mTrackCount);
        Log.i(TAG, "  Current track ID: " + currTrackID);

        if (streamInfo.mArrTrackInformation != null) {
            for (NexTrackInformation trackInfo : streamInfo.mArrTrackInformation) {
                logNexTrackInformation(currTrackID, trackInfo);
            }
        }
    }

    /**
     * Decodes ID3 tag text bytes into a String using the charset that matches the tag's encoding
     * code. An UnsupportedEncodingException is rethrown as NexPlayerException with its message
     * kept.
     */
    public static String extractString(NexID3TagText str) throws NexPlayerException {
        try {
            String converted = null;

            // Codes 1 and 2 both decode as UTF-16, and codes 3, 16 and 32 all decode as UTF-8. Any
            // other code leaves converted null, and that null is returned.
            switch (str.getEncodingType()) {
                case 0:
                    converted = new String(str.getTextData(), "ISO-8859-1");
                    break;

                case 1:
                case 2:
                    converted = new String(str.getTextData(), "UTF-16");
                    break;

                case 3:
                case 16:
                case 32:
                    converted = new String(str.getTextData(), "UTF-8");
                    break;
            }

            return converted;
        } catch (UnsupportedEncodingException e) {
            throw new NexPlayerException("Error decoding tag text: " + e.getMessage());
        }
    }

    /**
     * Logs one track at debug level. Type 1 is shown as Audio and 2 as Video, and every other type
     * is shown as AV.
     */
    private static void logNexTrackInformation(int currentTrackID, NexTrackInformation trackInfo) {
        final boolean isCurrent = (currentTrackID == trackInfo.mTrackID);
        Log.d(TAG, "Track ID: " + trackInfo.mTrackID);
        Log.d(TAG, "  Current Track: " + (isCurrent ? "Yes" : "No"));
        Log.d(TAG, "  Bandwidth: " + trackInfo.mBandWidth);
        Log.d(TAG, "  Type: " + (trackInfo.mType == 1 ? "Audio" : (trackInfo.mType == 2 ? "Video" : "AV")));
        Log.d(TAG, "  Valid: " + trackInfo.mValid);
        Log.d(TAG, "  Reason: " + reasonToString(trackInfo.mReason));
        Log.d(TAG, "  Custom Attribute ID: " + trackInfo.mCustomAttribID);
    }

    /**
     * Returns the SHA-1 digest as 40 lowercase hex characters, because the 20 digest bytes each
     * become two characters.
     */
    public static String sha1(byte[] bytes) {
        return hex(sha1Bytes(bytes));
    }

    public static byte[] sha1Bytes(byte[] bytes) {
        try
        {
            // A new digest instance is created on every call, so calls share no hashing state.
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");

            sha1.update(bytes);

            return sha1.digest();
        }
        catch(Exception e)
        {
            // Any failure, including a null input reaching update, is rethrown as
            // NexPlayerException carrying only the original message.
            throw new NexPlayerException(e.getMessage());
        }
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters, two for each of its 16 bytes.
     */
    synchronized public static String md5(byte[] bytes) {
        return hex(md5Bytes(bytes));
    }

    public static byte[] md5Bytes(byte[] bytes) {
        try
        {
            // A fresh MD5 instance per call means the digest holds only the bytes passed in this
            // call.
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            md5.update(bytes);

            return md5.digest();
        }
        catch(Exception e)
        {
            // Failures are wrapped the same way as in sha1Bytes, keeping the message but not the
            // original exception.
            throw new NexPlayerException(e.getMessage());
        }
    }
}
