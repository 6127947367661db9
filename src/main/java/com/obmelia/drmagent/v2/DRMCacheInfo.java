/*
 * Holds a snapshot of one cached content item: its URI, cache state, total and cached duration,
 * last read and last write values, and the video level, audio tracks and subtitle tracks that were
 * cached. The constructor sets every field once and there are no setters, so an instance acts as a
 * value. equals, hashCode and toString all cover the same ten fields, including the cached size
 * passed to the constructor. The cached-size getter reads CacheManager at call time instead.
 */
package com.obmelia.drmagent.v2;

import com.obmelia.drmagent.v2.internal.cache.CacheManager;

import java.net.URI;
import java.util.List;

public class DRMCacheInfo {
    private long mCachedDataSize;
    private DRMCacheState mDRMCacheState;
    private long mDurationCached;
    private long mLastRead;
    private long mLastWrite;
    private URI mURI;
    private DRMContent.VideoQualityLevel mCachedVideoQualityLevel;
    private List<DRMContent.AudioTrack> mCachedAudioTracks;
    private List<DRMContent.SubtitleTrack> mCachedSubtitleTracks;
    private long mDuration;

    /**
     * Stores every argument as given, with no null checks and no copying of the track lists, so a
     * caller that later changes a list it passed in also changes what the getters and equals see.
     */
    public DRMCacheInfo(URI uri, DRMCacheState cacheState, DRMContent.VideoQualityLevel videoQualityLevel, List<DRMContent.AudioTrack> audioTracks, List<DRMContent.SubtitleTrack> subtitleTracks, long cachedDataSize, long duration, long durationCached, long lastRead, long lastWrite) {
        this.mCachedDataSize = cachedDataSize;
        this.mDRMCacheState = cacheState;
        this.mDurationCached = durationCached;
        this.mLastRead = lastRead;
        this.mLastWrite = lastWrite;
        this.mURI = uri;
        this.mCachedVideoQualityLevel = videoQualityLevel;
        this.mCachedAudioTracks = audioTracks;
        this.mCachedSubtitleTracks = subtitleTracks;
        this.mDuration = duration;
    }

    public DRMCacheState getDRMCacheState() {
        return this.mDRMCacheState;
    }

    public long getCachedDataSize() {
        // Asks CacheManager for its current total on every call, so the result can differ between
        // two calls on the same instance and from the size that equals and toString report.
        return CacheManager.getCurrentCacheSize();
    }

    public long getDurationCached() {
        return this.mDurationCached;
    }

    public long getLastRead() {
        return this.mLastRead;
    }

    public long getLastWrite() {
        return this.mLastWrite;
    }

    public URI getURI() {
        return this.mURI;
    }

    public int getCachedBitRate() {
        // Dereferences the cached video quality level, so a null level makes this throw
        // NullPointerException; for AUDIO_ONLY_VIDEO_QUALITY_LEVEL it yields 0.
        return this.mCachedVideoQualityLevel.mBitRate;
    }

    public String getCachedAudioTrackName() {
        // Returns only the first cached audio track's name; an empty list throws
        // IndexOutOfBoundsException and a null list throws NullPointerException.
        return this.mCachedAudioTracks.get(0).mName;
    }

    public DRMContent.VideoQualityLevel getCachedVideoQualityLevel() {
        return this.mCachedVideoQualityLevel;
    }

    public List<DRMContent.AudioTrack> getCachedAudioTracks() {
        return this.mCachedAudioTracks;
    }

    public long getDuration() {
        return this.mDuration;
    }

    public List<DRMContent.SubtitleTrack> getCachedSubtitleTracks() {
        return this.mCachedSubtitleTracks;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DRMCacheInfo)) {
            return false;
        }
        DRMCacheInfo other = (DRMCacheInfo) obj;
        if (this.mCachedDataSize != other.mCachedDataSize) {
            return false;
        }
        if (this.mDuration != other.mDuration) {
            return false;
        }
        if (this.mDurationCached != other.mDurationCached) {
            return false;
        }
        if (this.mLastRead != other.mLastRead) {
            return false;
        }
        if (this.mLastWrite != other.mLastWrite) {
            return false;
        }
        // Track lists are compared with List.equals, so element order matters and each element's
        // own equals decides; two null lists count as equal.
        if (this.mCachedAudioTracks != null ? !this.mCachedAudioTracks.equals(other.mCachedAudioTracks) : other.mCachedAudioTracks != null) {
            return false;
        }
        if (this.mCachedSubtitleTracks != null ? !this.mCachedSubtitleTracks.equals(other.mCachedSubtitleTracks) : other.mCachedSubtitleTracks != null) {
            return false;
        }
        if (this.mCachedVideoQualityLevel != null ? !this.mCachedVideoQualityLevel.equals(other.mCachedVideoQualityLevel) : other.mCachedVideoQualityLevel != null) {
            return false;
        }
        // The cache state is compared by reference, not with equals.
        if (this.mDRMCacheState != other.mDRMCacheState) {
            return false;
        }
        if (this.mURI != null) {
            return this.mURI.equals(other.mURI);
        }
        return other.mURI == null;
    }

    public int hashCode() {
        int i = 0;
        // Combines the same fields that equals checks into a running sum, multiplying by 31 after
        // each one; a long is folded to int by XOR of its high and low halves, so an mDuration of
        // 0x100000001 contributes 1 ^ 1 = 0.
        int hashCode = (((((((((((((this.mURI != null ? this.mURI.hashCode() : 0) * 31) + (this.mDRMCacheState != null ? this.mDRMCacheState.hashCode() : 0)) * 31) + ((int) (this.mDurationCached ^ (this.mDurationCached >>> 32)))) * 31) + ((int) (this.mDuration ^ (this.mDuration >>> 32)))) * 31) + ((int) (this.mCachedDataSize ^ (this.mCachedDataSize >>> 32)))) * 31) + ((int) (this.mLastWrite ^ (this.mLastWrite >>> 32)))) * 31) + ((int) (this.mLastRead ^ (this.mLastRead >>> 32)))) * 31;
        int hashCode2;
        if (this.mCachedVideoQualityLevel != null) {
            hashCode2 = this.mCachedVideoQualityLevel.hashCode();
        } else {
            hashCode2 = 0;
        }
        hashCode = (hashCode + hashCode2) * 31;
        if (this.mCachedAudioTracks != null) {
            hashCode2 = this.mCachedAudioTracks.hashCode();
        } else {
            hashCode2 = 0;
        }
        hashCode = (hashCode + hashCode2) * 31;
        // A null subtitle list leaves i at 0, matching how the other null fields contribute 0.
        if (this.mCachedSubtitleTracks != null) {
            i = this.mCachedSubtitleTracks.hashCode();
        }
        return hashCode + i;
    }

    public String toString() {
        return "DRMCacheInfo{mURI=" + this.mURI + ", mDRMCacheState=" + this.mDRMCacheState + ", mDurationCached=" + this.mDurationCached + ", mDuration=" + this.mDuration + ", mCachedDataSize=" + this.mCachedDataSize + ", mLastWrite=" + this.mLastWrite + ", mLastRead=" + this.mLastRead + ", mCachedVideoQualityLevel=" + this.mCachedVideoQualityLevel + ", mCachedAudioTracks=" + this.mCachedAudioTracks + ", mCachedSubtitleTracks=" + this.mCachedSubtitleTracks + '}';
    }
}
