/*
 * Declares the contract for one piece of DRM-protected content: opening it, choosing video levels,
 * audio and subtitle tracks, managing rights and cached data, enabling download-and-play and
 * handing out a media player. Nested value classes describe the tracks and levels that can be
 * chosen. Their equals and hashCode decide when two descriptions match, and several of them ignore
 * fields such as codec or subtitle format. Shared constants supply sentinel tracks and levels for
 * the default, single-track, audio-only and no-subtitle cases.
 */
package com.obmelia.drmagent.v2;

import android.content.Context;

import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface DRMContent {
    /**
     * Bit rate 0 sentinel; because AudioQualityLevel.equals compares only bit rate, any level
     * whose bit rate is 0 equals it, whatever its codec.
     */
    public static final AudioQualityLevel DEFAULT_AUDIO_QUALITY_LEVEL = new AudioQualityLevel(0);
    /**
     * The DEFAULT and SINGLE audio tracks differ only in their language and name strings, so
     * equals tells them apart by those; both carry an empty quality level list.
     */
    public static final AudioTrack DEFAULT_AUDIO_TRACK = new AudioTrack("default", "default", Collections.emptyList());
    /**
     * The SINGLE and AUDIO_ONLY video levels both have zero bit rate, width and height and an
     * UNKNOWN codec; only their profile and profile level tell them apart.
     */
    public static final VideoQualityLevel SINGLE_VIDEO_QUALITY_LEVEL = new VideoQualityLevel(VideoProfile.UNKNOWN, VideoProfileLevel.UNKNOWN, 0, 0, 0);
    public static final AudioTrack SINGLE_AUDIO_TRACK = new AudioTrack("single", "single", Collections.emptyList());
    /**
     * Sentinel for no subtitles; SubtitleTrack.equals uses just language and name, so any track
     * whose language and name are both "none" equals it.
     */
    public static final SubtitleTrack NO_SUBTITLE_TRACK = new SubtitleTrack("none", "none");
    public static final VideoQualityLevel AUDIO_ONLY_VIDEO_QUALITY_LEVEL = new VideoQualityLevel(VideoProfile.AUDIO_ONLY, VideoProfileLevel.NONE, 0, 0, 0);

    /**
     * Subtitle formats passed to addRawSubtitles along with the raw bytes; UNKNOWN is the
     * SubtitleTrack default.
     */
    public enum FourCC {
        UNKNOWN,
        TTML,
        DFXP,
        SUB,
        SRT,
        VTT
    }

    public enum VideoProfile {
        UNKNOWN,
        AUDIO_ONLY,
        H264_MAIN_PROFILE,
        H264_EXTENDED_PROFILE,
        H264_HIGH_PROFILE,
        H264_BASE_PROFILE,
        NONE
    }

    public enum VideoCodec {
        UNKNOWN,
        H264,
        VC1,
        NONE
    }

    public enum AudioCodec {
        UNKNOWN,
        MP3,
        AAC_LC,
        HE_AAC,
        WMA,
        MIXED,
        NONE
    }

    public enum VideoProfileLevel {
        UNKNOWN,
        ONE,
        ONE_DOT_ONE,
        ONE_DOT_TWO,
        ONE_DOT_THREE,
        TWO,
        TWO_DOT_ONE,
        TWO_DOT_TWO,
        THREE,
        THREE_DOT_ONE,
        THREE_DOT_TWO,
        FOUR,
        FOUR_DOT_ONE,
        FOUR_DOT_TWO,
        FIVE,
        FIVE_DOT_ONE,
        NONE
    }

    void addRawSubtitles(FourCC fourCC, String language, byte[] bytes, long startTime);

    void addSubtitles(List<Subtitle> subtitles);

    void applyVideoQualityLevelSelector(String key, String value);

    boolean clearCachedData();

    void deleteRights();

    void embedLicenses();

    /**
     * All three overloads return a UUID identifier; only the request form declares
     * DRMAgentException, which callers of that form must handle.
     */
    UUID enableDownloadAndPlay();

    UUID enableDownloadAndPlay(DownloadAndPlayRequest downloadAndPlayRequest) throws DRMAgentException;

    UUID enableDownloadAndPlay(VideoQualityLevel videoQualityLevel);

    AudioQualityLevel getAudioQualityLevel();

    AudioTrack getAudioTrack();

    List<AudioTrack> getAudioTracks();

    DRMRights getCachedDRMRights();

    String getContentType();

    DRMCacheInfo getDRMCacheInfo();

    DRMContentFormat getDRMContentFormat();

    DRMContentListener getDRMContentListener();

    DRMContentState getDRMContentState();

    DRMRights getDRMRights();

    DRMScheme getDRMScheme();

    UUID getDownloadAndPlayIdentifier();

    String getMetaData(DRMMetaData metaData);

    URI getOriginalContentURI();

    List<VideoQualityLevel> getSelectedVideoQualityLevels();

    UUID getSessionID();

    Subtitle getSubtitle(int index);

    SubtitleTrack getSubtitleTrack();

    List<SubtitleTrack> getSubtitleTracks();

    List<VideoQualityLevel> getVideoQualityLevels();

    boolean hasCachedData();

    boolean hasMultipleVideoQualityLevels();

    boolean isDownloadAndPlay();

    boolean isHeaderless();

    boolean isLive();

    boolean isMultiKey();

    boolean isProtected();

    URI open();

    URI open(DRMLicenseAcquisitionHandler drmLicenseAcquisitionHandler);

    void release();

    String retrieveChallenge(DRMScheme drmScheme);

    String retrieveChallenge(DRMScheme drmScheme, String licenseServerURL);

    MediaPlayer retrieveMediaPlayer(Context context);

    MediaPlayer retrieveMediaPlayer(Context context, DRMLicenseAcquisitionHandler drmLicenseAcquisitionHandler) throws Exception;

    void setAudioTrack(AudioTrack audioTrack);

    void setAudioTrack(AudioTrack audioTrack, AudioQualityLevel audioQualityLevel);

    void setCustomData(String customData);

    void setDRMContentListener(DRMContentListener drmContentListener);

    void setHDMIControl(HDMIControl hdmiControl);

    void setSessionID(UUID sessionID);

    void setSubtitleFile(String subtitleFile);

    void setSubtitleTrack(SubtitleTrack subtitleTrack);

    void setVideoQualityLevels(List<VideoQualityLevel> videoQualityLevels);

    void startConsumption();

    void stopConsumption();

    void stopPlayback();

    /**
     * Parameters for the request form of enableDownloadAndPlay. The defaults are the bit rate 0
     * audio level, a one-element list holding DEFAULT_AUDIO_TRACK made with Arrays.asList, which
     * can be replaced but cannot grow with add, and an empty mutable subtitle list.
     * mVideoQualityLevel starts null until the caller sets it.
     */
    public static class DownloadAndPlayRequest {
        public AudioQualityLevel mAudioQualityLevel = DRMContent.DEFAULT_AUDIO_QUALITY_LEVEL;
        public List<AudioTrack> mAudioTracks = Arrays.asList(DRMContent.DEFAULT_AUDIO_TRACK);
        public List<SubtitleTrack> mSubtitleTracks = new ArrayList<>();
        public VideoQualityLevel mVideoQualityLevel;
    }

    /**
     * Describes one subtitle track; mFourCC defaults to UNKNOWN and neither constructor takes it,
     * so a format must be set through the public field.
     */
    public static class SubtitleTrack implements Serializable {
        public FourCC mFourCC = FourCC.UNKNOWN;
        public String mLanguage;
        public String mName;

        public SubtitleTrack() {
        }

        public SubtitleTrack(String language, String name) {
            this.mLanguage = language;
            this.mName = name;
            this.mFourCC = FourCC.UNKNOWN;
        }

        public String toString() {
            return "SubtitleTrack{mLanguage='" + this.mLanguage + "', mName='" + this.mName + "'}";
        }

        /**
         * Equality uses language and name only, with nulls matching nulls, so the same track in
         * two formats counts as one; hashCode uses the same two fields to stay consistent.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SubtitleTrack)) {
                return false;
            }

            SubtitleTrack other = (SubtitleTrack) o;
            if (this.mLanguage != null ? !this.mLanguage.equals(other.mLanguage) : other.mLanguage != null) {
                return false;
            }
            return this.mName != null ? this.mName.equals(other.mName) : other.mName == null;
        }

        public int hashCode() {
            int lang = this.mLanguage != null ? this.mLanguage.hashCode() : 0;
            return (lang * 31) + (this.mName != null ? this.mName.hashCode() : 0);
        }
    }

    /**
     * Describes one audio track and the quality levels it offers; the no-argument constructor
     * leaves the level list null.
     */
    public static class AudioTrack implements Serializable {
        public AudioCodec mAudioCodec = AudioCodec.UNKNOWN;
        public List<AudioQualityLevel> mAudioQualityLevels;
        public String mLanguage;
        public String mName;

        public AudioTrack() {
        }

        public AudioTrack(String language, String name, List<AudioQualityLevel> audioQualityLevels) {
            this.mLanguage = language;
            this.mName = name;
            this.mAudioQualityLevels = audioQualityLevels;
        }

        /**
         * Never returns null: a missing list becomes Collections.emptyList, so callers can iterate
         * without a check but must not add to the result.
         */
        public List<AudioQualityLevel> getAudioQualityLevels() {
            if (this.mAudioQualityLevels == null) {
                return Collections.emptyList();
            }
            return this.mAudioQualityLevels;
        }

        public String toString() {
            // Appends Object.toString, which gives the class name and identity hash, so two equal
            // tracks still print differently.
            return "AudioTrack{mAudioCodec=" + this.mAudioCodec + ", mLanguage='" + this.mLanguage + "', mName='" + this.mName + "', mAudioQualityLevels=" + this.mAudioQualityLevels + "} " + super.toString();
        }

        /**
         * Unlike SubtitleTrack, equality here also includes the codec and the whole quality level
         * list, compared element by element in order.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof AudioTrack)) {
                return false;
            }

            AudioTrack other = (AudioTrack) o;
            if (this.mAudioCodec != other.mAudioCodec) {
                return false;
            }
            if (this.mAudioQualityLevels != null ? !this.mAudioQualityLevels.equals(other.mAudioQualityLevels) : other.mAudioQualityLevels != null) {
                return false;
            }
            if (this.mLanguage != null ? !this.mLanguage.equals(other.mLanguage) : other.mLanguage != null) {
                return false;
            }
            return this.mName != null ? this.mName.equals(other.mName) : other.mName == null;
        }

        public int hashCode() {
            int codec = 0;
            int lang = this.mLanguage != null ? this.mLanguage.hashCode() : 0;
            lang = (lang * 31) + (this.mName != null ? this.mName.hashCode() : 0);
            lang = (lang * 31) + (this.mAudioCodec != null ? this.mAudioCodec.hashCode() : 0);
            lang *= 31;
            if (this.mAudioQualityLevels != null) {
                codec = this.mAudioQualityLevels.hashCode();
            }
            return codec + lang;
        }
    }

    /**
     * Describes one video rendition; the five-argument constructor leaves mVideoCodec at UNKNOWN,
     * and mSelectors starts as an empty HashMap from each selector key to its set of values.
     */
    public static class VideoQualityLevel implements Serializable {
        public int mBitRate;
        public int mHeight;
        public Map<String, Set<String>> mSelectors = new HashMap();
        public VideoCodec mVideoCodec = VideoCodec.UNKNOWN;
        public VideoProfile mVideoProfile = VideoProfile.UNKNOWN;
        public VideoProfileLevel mVideoProfileLevel = VideoProfileLevel.UNKNOWN;
        public int mWidth;

        public VideoQualityLevel() {
        }

        public VideoQualityLevel(VideoProfile videoProfile, VideoProfileLevel videoProfileLevel, int bitRate, int width, int height) {
            this.mVideoProfile = videoProfile;
            this.mVideoProfileLevel = videoProfileLevel;
            this.mBitRate = bitRate;
            this.mHeight = height;
            this.mWidth = width;
        }

        public VideoQualityLevel(VideoCodec videoCodec, VideoProfile videoProfile, VideoProfileLevel videoProfileLevel, int bitRate, int width, int height) {
            this.mVideoCodec = videoCodec;
            this.mVideoProfile = videoProfile;
            this.mVideoProfileLevel = videoProfileLevel;
            this.mBitRate = bitRate;
            this.mHeight = height;
            this.mWidth = width;
        }

        public String toString() {
            return "VideoQualityLevel{mSelectors=" + this.mSelectors + ", mVideoProfile=" + this.mVideoProfile + ", mVideoProfileLevel=" + this.mVideoProfileLevel + ", mVideoCodec=" + this.mVideoCodec + ", mBitRate=" + this.mBitRate + ", mWidth=" + this.mWidth + ", mHeight=" + this.mHeight + "} " + super.toString();
        }

        /**
         * All seven fields take part, including the selector map, so adding a selector to a level
         * changes both whether it equals a copy without that selector and its hashCode.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof VideoQualityLevel)) {
                return false;
            }

            VideoQualityLevel other = (VideoQualityLevel) o;
            if (this.mBitRate != other.mBitRate) {
                return false;
            }
            if (this.mHeight != other.mHeight) {
                return false;
            }
            if (this.mWidth != other.mWidth) {
                return false;
            }
            if (this.mSelectors != null ? !this.mSelectors.equals(other.mSelectors) : other.mSelectors != null) {
                return false;
            }
            if (this.mVideoCodec != other.mVideoCodec) {
                return false;
            }
            if (this.mVideoProfile != other.mVideoProfile) {
                return false;
            }
            return this.mVideoProfileLevel == other.mVideoProfileLevel;
        }

        public int hashCode() {
            int profile = 0;
            int profileLevel = this.mVideoProfile != null ? this.mVideoProfile.hashCode() : 0;
            profileLevel = (profileLevel * 31) + (this.mVideoProfileLevel != null ? this.mVideoProfileLevel.hashCode() : 0);
            profileLevel = (((((((profileLevel * 31) + (this.mVideoCodec != null ? this.mVideoCodec.hashCode() : 0)) * 31) + this.mBitRate) * 31) + this.mWidth) * 31) + this.mHeight;
            profileLevel *= 31;
            if (this.mSelectors != null) {
                profile = this.mSelectors.hashCode();
            }
            return profileLevel + profile;
        }

        /**
         * Creates the value set the first time a key is seen, then adds to it; repeats collapse,
         * so adding ("k","a") twice and then ("k","b") leaves k mapped to the set {a, b}.
         */
        public void addSelector(String key, String value) {
            Set<String> strings = this.mSelectors.get(key);
            if (strings == null) {
                strings = new HashSet();
                this.mSelectors.put(key, strings);
            }
            strings.add(value);
        }

        public boolean hasSelectors() {
            return this.mSelectors != null && !this.mSelectors.isEmpty();
        }

        /**
         * Returns a fresh list of the keys, so changing the list does not touch the map; key order
         * follows HashMap iteration and is not fixed. The null check covers mSelectors being set
         * to null through the public field.
         */
        public List<String> getSelectors() {
            if (this.mSelectors == null) {
                return Collections.emptyList();
            }
            return new ArrayList(this.mSelectors.keySet());
        }

        /**
         * Copies the value set for the key into a new list; an unknown key or a null map gives an
         * immutable empty list.
         */
        public List<String> getSelectorValues(String key) {
            if (this.mSelectors == null || !this.mSelectors.containsKey(key)) {
                return Collections.emptyList();
            }
            return new ArrayList(this.mSelectors.get(key));
        }
    }

    /**
     * Audio quality level identified by its bit rate alone; the codec is carried but not printed
     * or compared.
     */
    public static class AudioQualityLevel implements Serializable {
        public int mBitRate;
        public AudioCodec mAudioCodec = AudioCodec.UNKNOWN;

        public AudioQualityLevel(int bitRate) {
            this.mBitRate = bitRate;
        }

        public String toString() {
            return "AudioQualityLevel{mBitRate=" + this.mBitRate + "} " + super.toString();
        }

        /**
         * Only mBitRate counts for equality, and hashCode returns the bit rate itself, so levels
         * with the same bit rate but different codecs are equal; a bit rate of 128000 hashes to
         * 128000.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof AudioQualityLevel)) {
                return false;
            }

            return this.mBitRate == ((AudioQualityLevel) o).mBitRate;
        }

        public int hashCode() {
            return this.mBitRate;
        }
    }
}
