/*
 * Value types for quality-of-service data: media fragments built from downloaded pieces, playback
 * errors, bitrate changes, per-session playback statistics and network counters. A MediaFragment
 * collects DownloadedDataFragment pieces and keeps a running byte total. A MediaFragmentDownload
 * pairs one MediaFragment with the client type that fetched it. PlaybackStatistics ties lists of
 * downloads, errors and bitrate switches to a session UUID and a URI. Most fields are public and
 * mutable, and equals/hashCode compare by value over every field, so mutating an object changes
 * its hash.
 */
package com.obmelia.drmagent.v2.qos;

import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMUtilities;

import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Holds only nested static types and has no state of its own.
 */
public class QOSInfo {

    /**
     * Tags a MediaFragmentDownload with who fetched it. PlaybackStatistics keeps separate CDN and
     * player lists, but nothing here checks that a download's tag matches the list it is put in.
     */
    public enum DownloadClientType {
        CDN,
        PLAYER
    }

    /**
     * One media segment, whose size is built up from the pieces downloaded for it.
     */
    public static class MediaFragment {
        public long mIndex;
        public int mBitrate;
        /**
         * Running total: each addDownloadedDataFragment call adds the piece's mDataSize. Starting
         * from 0, adding pieces of 1000 and 500 gives 1500. A value set directly before adding
         * pieces is kept and added to.
         */
        public long mDataSize;
        public long mDuration;
        public long mPosition; // in the stream
        public long mTimestamp;
        public boolean mForCache;

        /**
         * Public, so a caller can add to it directly, but that skips the mDataSize sum kept by
         * addDownloadedDataFragment.
         */
        public List<DownloadedDataFragment> mDownloadedDataFragments = new ArrayList<DownloadedDataFragment>();

        /**
         * Returns the live list, not a copy, so changes made through it alter this fragment's
         * equals and hashCode results.
         */
        public List<DownloadedDataFragment> getDownloadedDataFragments() {
            return mDownloadedDataFragments;
        }

        /**
         * Returns the first piece only. On an empty list, ArrayList.get(0) throws
         * IndexOutOfBoundsException.
         */
        public DownloadedDataFragment getDownloadedDataFragment() {
            return mDownloadedDataFragments.get(0);
        }

        /**
         * Locks this fragment so that two threads adding pieces through this method cannot lose an
         * update to mDataSize or the list. The size is added before the piece is appended.
         */
        public synchronized void addDownloadedDataFragment(DownloadedDataFragment downloadedDataFragment) {
            mDataSize += downloadedDataFragment.mDataSize;
            mDownloadedDataFragments.add(downloadedDataFragment);
        }

        /**
         * Compares every scalar field, then the pieces list element by element in order through
         * DownloadedDataFragment.equals. The null branch matters only if a caller has set the list
         * to null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MediaFragment)) return false;

            MediaFragment that = (MediaFragment) o;

            if (mBitrate != that.mBitrate) return false;
            if (mDataSize != that.mDataSize) return false;
            if (mDuration != that.mDuration) return false;
            if (mForCache != that.mForCache) return false;
            if (mIndex != that.mIndex) return false;
            if (mPosition != that.mPosition) return false;
            if (mTimestamp != that.mTimestamp) return false;
            return !(mDownloadedDataFragments != null ? !mDownloadedDataFragments.equals(that.mDownloadedDataFragments) : that.mDownloadedDataFragments != null);

        }

        /**
         * Folds each long to an int by XORing its high and low 32 bits, then combines the fields
         * with multiplier 31. For example, mIndex 0x100000002 gives 0x100000002 ^ 0x1 =
         * 0x100000003, which casts to 3.
         */
        @Override
        public int hashCode() {
            int result = (int) (mIndex ^ (mIndex >>> 32));
            result = 31 * result + mBitrate;
            result = 31 * result + (int) (mDataSize ^ (mDataSize >>> 32));
            result = 31 * result + (int) (mDuration ^ (mDuration >>> 32));
            result = 31 * result + (int) (mPosition ^ (mPosition >>> 32));
            result = 31 * result + (int) (mTimestamp ^ (mTimestamp >>> 32));
            result = 31 * result + (mForCache ? 1 : 0);
            result = 31 * result + (mDownloadedDataFragments != null ? mDownloadedDataFragments.hashCode() : 0);
            return result;
        }

        /**
         * super.toString() is Object's class-name@hex-hash form. Because hashCode is overridden,
         * the suffix reflects the field values rather than the object's identity.
         */
        @Override
        public String toString() {
            return "MediaFragment{" +
                    "mBitrate=" + mBitrate +
                    ", mIndex=" + mIndex +
                    ", mDataSize=" + mDataSize +
                    ", mDuration=" + mDuration +
                    ", mPosition=" + mPosition +
                    ", mTimestamp=" + mTimestamp +
                    ", mForCache=" + mForCache +
                    ", mDownloadedDataFragments=" + mDownloadedDataFragments +
                    "} " + super.toString();
        }
    }

    /**
     * Measurements for one downloaded piece: response code, size, timings, URL and byte range.
     */
    public static class DownloadedDataFragment {
        public String mContentType;
        public long mIndex;
        public int mHTTPResponseCode;
        public long mDataSize;
        public long mTotalDuration;
        public URL mURL;
        /**
         * Only setURL fills this list, and it appends without clearing.
         */
        public List<String> mResolvedAddresses = new ArrayList<String>(); // IP addresses of the URL's host, as strings.
        /**
         * Together with mRangeLength this describes a byte range. An index with a zero or negative
         * length counts as no range in hasRange.
         */
        public long mRangeIndex;
        public long mRangeLength;
        public long mDurationUntilData;
        public long mDurationInIO;
        public long mStartTime;
        public long mEndTime;

        /**
         * An instance field, not static. It serves as the log tag and also takes part in equals,
         * hashCode and toString. Every instance built here holds the same value, so it never tells
         * two instances apart.
         */
        private String TAG = "DownloadedDataFragment";

        /**
         * Leaves every number at 0, every string and the URL null, and the address list empty.
         */
        public DownloadedDataFragment() {
        }

        /**
         * Parameter order (type, size, duration, code, index) differs from field order. The
         * duration argument is stored in mTotalDuration.
         */
        public DownloadedDataFragment(String contentType, long dataSize, long duration, int responseCode, long index) {
            setDownloadedDataFragment(contentType, dataSize, duration, responseCode, index);
        }

        /**
         * Stores the URL before resolving, so mURL is set even when the lookup fails. Calling this
         * twice appends a second set of addresses to the first. A null URL throws
         * NullPointerException at getHost, which the catch below logs.
         */
        public void setURL(URL URL) {
            mURL = URL;
            try {
                // InetAddress.getAllByName performs a DNS lookup and blocks the calling thread
                // until it answers or fails.
                InetAddress[] resolvedAddresses = InetAddress.getAllByName(mURL.getHost());
                for (InetAddress resolvedAddress : resolvedAddresses)
                    mResolvedAddresses.add(resolvedAddress.getHostAddress());
            } catch (Exception e) {
                // Any failure happens before the loop adds anything, so the address list is left
                // as it was.
                DRMUtilities.logErrorWithCause(TAG, "Error occurred while resolving IP addresses: " + e.getMessage(), e);
            }
        }

        /**
         * Overwrites only these five fields. URL, addresses, range and timing fields keep their
         * previous values.
         */
        public void setDownloadedDataFragment(String contentType, long dataSize, long totalDuration, int HTTPResponseCode, long index) {
            mContentType = contentType;
            mDataSize = dataSize;
            mTotalDuration = totalDuration;
            mHTTPResponseCode = HTTPResponseCode;
            mIndex = index;
        }

        /**
         * True only for a positive length. For example, mRangeIndex 2048 with mRangeLength 0
         * reports no range.
         */
        public boolean hasRange() {
            return mRangeLength > 0;
        }

        /**
         * Includes TAG and the resolved addresses, plus the Object-style hash suffix from
         * super.toString().
         */
        @Override
        public String toString() {
            return "DownloadedDataFragment{" +
                    "mContentType='" + mContentType + '\'' +
                    ", TAG='" + TAG + '\'' +
                    ", mIndex=" + mIndex +
                    ", mHTTPResponseCode=" + mHTTPResponseCode +
                    ", mDataSize=" + mDataSize +
                    ", mTotalDuration=" + mTotalDuration +
                    ", mURL=" + mURL +
                    ", mResolvedAddresses=" + mResolvedAddresses +
                    ", mRangeIndex=" + mRangeIndex +
                    ", mRangeLength=" + mRangeLength +
                    ", mDurationUntilData=" + mDurationUntilData +
                    ", mDurationInIO=" + mDurationInIO +
                    ", mStartTime=" + mStartTime +
                    ", mEndTime=" + mEndTime +
                    "} " + super.toString();
        }

        /**
         * Compares every field, including TAG and the address list in order. java.net.URL.equals
         * may resolve host names, so this comparison can block on the network.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DownloadedDataFragment)) return false;

            DownloadedDataFragment that = (DownloadedDataFragment) o;

            if (mDataSize != that.mDataSize) return false;
            if (mDurationInIO != that.mDurationInIO) return false;
            if (mDurationUntilData != that.mDurationUntilData) return false;
            if (mEndTime != that.mEndTime) return false;
            if (mHTTPResponseCode != that.mHTTPResponseCode) return false;
            if (mIndex != that.mIndex) return false;
            if (mRangeIndex != that.mRangeIndex) return false;
            if (mRangeLength != that.mRangeLength) return false;
            if (mStartTime != that.mStartTime) return false;
            if (mTotalDuration != that.mTotalDuration) return false;
            if (TAG != null ? !TAG.equals(that.TAG) : that.TAG != null) return false;
            if (mContentType != null ? !mContentType.equals(that.mContentType) : that.mContentType != null)
                return false;
            if (mResolvedAddresses != null ? !mResolvedAddresses.equals(that.mResolvedAddresses) : that.mResolvedAddresses != null)
                return false;
            return !(mURL != null ? !mURL.equals(that.mURL) : that.mURL != null);

        }

        /**
         * Includes every field compared in equals, so equal objects hash alike. URL.hashCode may
         * also trigger a host lookup.
         */
        @Override
        public int hashCode() {
            int result = TAG != null ? TAG.hashCode() : 0;
            result = 31 * result + (int) (mIndex ^ (mIndex >>> 32));
            result = 31 * result + (mContentType != null ? mContentType.hashCode() : 0);
            result = 31 * result + mHTTPResponseCode;
            result = 31 * result + (int) (mDataSize ^ (mDataSize >>> 32));
            result = 31 * result + (int) (mTotalDuration ^ (mTotalDuration >>> 32));
            result = 31 * result + (mURL != null ? mURL.hashCode() : 0);
            result = 31 * result + (mResolvedAddresses != null ? mResolvedAddresses.hashCode() : 0);
            result = 31 * result + (int) (mRangeIndex ^ (mRangeIndex >>> 32));
            result = 31 * result + (int) (mRangeLength ^ (mRangeLength >>> 32));
            result = 31 * result + (int) (mDurationUntilData ^ (mDurationUntilData >>> 32));
            result = 31 * result + (int) (mDurationInIO ^ (mDurationInIO >>> 32));
            result = 31 * result + (int) (mStartTime ^ (mStartTime >>> 32));
            result = 31 * result + (int) (mEndTime ^ (mEndTime >>> 32));
            return result;
        }
    }

    /**
     * An immutable record of a DRM error together with where and when it occurred.
     */
    public static class Error {
        public final DRMError mDRMError;
        public final long mPosition;   // Position in the stream when the error occurred.
        public final long mTimestamp;

        public Error(DRMError drmError, long position, long timestamp) {
            mDRMError = drmError;
            mPosition = position;
            mTimestamp = timestamp;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Error)) return false;

            Error error = (Error) o;

            // Compares the DRMError by reference with ==, not equals. Two Errors match only when
            // they hold the same DRMError object.
            return (mPosition == error.mPosition)
                    && (mTimestamp == error.mTimestamp)
                    && (mDRMError == error.mDRMError);

        }

        @Override
        public int hashCode() {
            int result = (int) (mPosition ^ (mPosition >>> 32));
            result = 31 * result + (int) (mTimestamp ^ (mTimestamp >>> 32));
            // Stays consistent with equals, since the same reference always yields the same hash.
            result = 31 * result + (mDRMError != null ? mDRMError.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Error{" +
                    "mDRMError=" + mDRMError +
                    ", mPosition=" + mPosition +
                    ", mTimestamp=" + mTimestamp +
                    "} " + super.toString();
        }
    }

    /**
     * An immutable record of one bitrate change.
     */
    public static class BitrateSwitch {
        public final int mNewBitrate;
        public final long mPosition;   // Position in the stream when the bitrate changed.
        public final long mTimestamp;
        public final int mOldBitrate;

        /**
         * Takes the old bitrate first, while the fields declare the new one first. Swapped
         * arguments are stored silently, with no check.
         */
        public BitrateSwitch(int oldBitrate, int newBitrate, long position, long timestamp) {
            mNewBitrate = newBitrate;
            mOldBitrate = oldBitrate;
            mPosition = position;
            mTimestamp = timestamp;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof BitrateSwitch)) return false;

            BitrateSwitch that = (BitrateSwitch) o;

            if (mNewBitrate != that.mNewBitrate) return false;
            if (mOldBitrate != that.mOldBitrate) return false;
            if (mPosition != that.mPosition) return false;
            return mTimestamp == that.mTimestamp;

        }

        @Override
        public int hashCode() {
            int result = (int) (mPosition ^ (mPosition >>> 32));
            result = 31 * result + (int) (mTimestamp ^ (mTimestamp >>> 32));
            result = 31 * result + mOldBitrate;
            result = 31 * result + mNewBitrate;
            return result;
        }

        @Override
        public String toString() {
            return "BitrateSwitch{" +
                    "mNewBitrate=" + mNewBitrate +
                    ", mPosition=" + mPosition +
                    ", mTimestamp=" + mTimestamp +
                    ", mOldBitrate=" + mOldBitrate +
                    "} " + super.toString();
        }
    }

    /**
     * Has no constructor, so both fields are null until assigned. equals and hashCode handle those
     * nulls.
     */
    public static class MediaFragmentDownload {
        public DownloadClientType mDownloadClientType;
        public MediaFragment mMediaFragment;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MediaFragmentDownload)) return false;

            MediaFragmentDownload that = (MediaFragmentDownload) o;

            if (mDownloadClientType != that.mDownloadClientType)
                return false;
            // Delegates to MediaFragment.equals, so the comparison reaches into every downloaded
            // piece.
            return !(mMediaFragment != null ? !mMediaFragment.equals(that.mMediaFragment) : that.mMediaFragment != null);

        }

        @Override
        public int hashCode() {
            int result = mDownloadClientType != null ? mDownloadClientType.hashCode() : 0;
            result = 31 * result + (mMediaFragment != null ? mMediaFragment.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "MediaFragmentDownload{" +
                    "mDownloadClientType=" + mDownloadClientType +
                    ", mMediaFragment=" + mMediaFragment +
                    "} " + super.toString();
        }
    }

    /**
     * Everything recorded for one playback session. Its identity (session ID and URI) is fixed at
     * construction, while the four event lists stay public and mutable.
     */
    public static class PlaybackStatistics {
        public List<BitrateSwitch> mBitrateSwitches = new ArrayList<BitrateSwitch>();
        public final URI mURI;
        public final UUID mSessionID;
        public List<MediaFragmentDownload> mSegmentsDownloadedFromCDN = new ArrayList<MediaFragmentDownload>();
        public List<MediaFragmentDownload> mSegmentsDownloadedByPlayer = new ArrayList<MediaFragmentDownload>();
        public List<Error> mErrors = new ArrayList<Error>();

        /**
         * Neither argument is checked. Null values are tolerated later by equals and hashCode.
         */
        public PlaybackStatistics(UUID sessionID, URI uri) {
            mSessionID = sessionID;
            mURI = uri;
        }

        @Override
        public String toString() {
            return "PlaybackStatistics{" +
                    "mBitrateSwitches=" + mBitrateSwitches +
                    ", mURI=" + mURI +
                    ", mSessionID=" + mSessionID +
                    ", mSegmentsDownloadedFromCDN=" + mSegmentsDownloadedFromCDN +
                    ", mSegmentsDownloadedByPlayer=" + mSegmentsDownloadedByPlayer +
                    ", mErrors=" + mErrors +
                    "} " + super.toString();
        }

        /**
         * Compares all four lists in order. Two statistics holding the same events recorded in a
         * different order are unequal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PlaybackStatistics)) return false;

            PlaybackStatistics that = (PlaybackStatistics) o;

            if (mBitrateSwitches != null ? !mBitrateSwitches.equals(that.mBitrateSwitches) : that.mBitrateSwitches != null)
                return false;
            if (mErrors != null ? !mErrors.equals(that.mErrors) : that.mErrors != null) return false;
            if (mSegmentsDownloadedByPlayer != null ? !mSegmentsDownloadedByPlayer.equals(that.mSegmentsDownloadedByPlayer) : that.mSegmentsDownloadedByPlayer != null)
                return false;
            if (mSegmentsDownloadedFromCDN != null ? !mSegmentsDownloadedFromCDN.equals(that.mSegmentsDownloadedFromCDN) : that.mSegmentsDownloadedFromCDN != null)
                return false;
            if (mSessionID != null ? !mSessionID.equals(that.mSessionID) : that.mSessionID != null)
                return false;
            return !(mURI != null ? !mURI.equals(that.mURI) : that.mURI != null);

        }

        /**
         * The hash depends on list contents and changes each time an event is appended. An
         * instance kept in a hash-based collection while it is still being filled can no longer be
         * found there.
         */
        @Override
        public int hashCode() {
            int result = mURI != null ? mURI.hashCode() : 0;
            result = 31 * result + (mSessionID != null ? mSessionID.hashCode() : 0);
            result = 31 * result + (mBitrateSwitches != null ? mBitrateSwitches.hashCode() : 0);
            result = 31 * result + (mSegmentsDownloadedFromCDN != null ? mSegmentsDownloadedFromCDN.hashCode() : 0);
            result = 31 * result + (mSegmentsDownloadedByPlayer != null ? mSegmentsDownloadedByPlayer.hashCode() : 0);
            result = 31 * result + (mErrors != null ? mErrors.hashCode() : 0);
            return result;
        }
    }

    /**
     * Plain counters for inbound and outbound traffic, all defaulting to 0. The average fields are
     * stored as given. Nothing here derives them from the matching totals and durations, so
     * keeping them in step is up to whoever sets them.
     */
    public static class NetworkStatistics {
        public long mAverageBytesPerSecondIn;
        public long mTotalNumberOfBytesIn;
        public long mTotalDownloadDurationIn;

        public long mTotalNumberOfBytesOut;
        public long mAverageBytesPerSecondOut;

        public long mLastNumberOfBytesIn;
        public long mLastDownloadDurationIn;

        public long mLastNumberOfBytesOut;
        public long mTotalDownloadDurationOut;
        public long mLastDownloadDurationOut;

        /**
         * Compares all ten counters, so any single difference makes two snapshots unequal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof NetworkStatistics)) return false;

            NetworkStatistics that = (NetworkStatistics) o;

            if (mAverageBytesPerSecondIn != that.mAverageBytesPerSecondIn) return false;
            if (mAverageBytesPerSecondOut != that.mAverageBytesPerSecondOut) return false;
            if (mLastDownloadDurationIn != that.mLastDownloadDurationIn) return false;
            if (mLastDownloadDurationOut != that.mLastDownloadDurationOut) return false;
            if (mLastNumberOfBytesIn != that.mLastNumberOfBytesIn) return false;
            if (mLastNumberOfBytesOut != that.mLastNumberOfBytesOut) return false;
            if (mTotalDownloadDurationIn != that.mTotalDownloadDurationIn) return false;
            if (mTotalDownloadDurationOut != that.mTotalDownloadDurationOut) return false;
            if (mTotalNumberOfBytesIn != that.mTotalNumberOfBytesIn) return false;
            return mTotalNumberOfBytesOut == that.mTotalNumberOfBytesOut;

        }

        /**
         * Folds every long counter to 32 bits by XORing its high and low halves, matching the
         * fields used in equals.
         */
        @Override
        public int hashCode() {
            int result = (int) (mTotalNumberOfBytesIn ^ (mTotalNumberOfBytesIn >>> 32));
            result = 31 * result + (int) (mTotalDownloadDurationIn ^ (mTotalDownloadDurationIn >>> 32));
            result = 31 * result + (int) (mAverageBytesPerSecondIn ^ (mAverageBytesPerSecondIn >>> 32));
            result = 31 * result + (int) (mTotalNumberOfBytesOut ^ (mTotalNumberOfBytesOut >>> 32));
            result = 31 * result + (int) (mAverageBytesPerSecondOut ^ (mAverageBytesPerSecondOut >>> 32));
            result = 31 * result + (int) (mLastNumberOfBytesIn ^ (mLastNumberOfBytesIn >>> 32));
            result = 31 * result + (int) (mLastDownloadDurationIn ^ (mLastDownloadDurationIn >>> 32));
            result = 31 * result + (int) (mLastNumberOfBytesOut ^ (mLastNumberOfBytesOut >>> 32));
            result = 31 * result + (int) (mTotalDownloadDurationOut ^ (mTotalDownloadDurationOut >>> 32));
            result = 31 * result + (int) (mLastDownloadDurationOut ^ (mLastDownloadDurationOut >>> 32));
            return result;
        }

        /**
         * Lists every counter, followed by the Object-style hash suffix from super.toString().
         */
        @Override
        public String toString() {
            return "NetworkStatistics{" +
                    "mAverageBytesPerSecondIn=" + mAverageBytesPerSecondIn +
                    ", mTotalNumberOfBytesIn=" + mTotalNumberOfBytesIn +
                    ", mTotalDownloadDurationIn=" + mTotalDownloadDurationIn +
                    ", mTotalNumberOfBytesOut=" + mTotalNumberOfBytesOut +
                    ", mAverageBytesPerSecondOut=" + mAverageBytesPerSecondOut +
                    ", mLastNumberOfBytesIn=" + mLastNumberOfBytesIn +
                    ", mLastDownloadDurationIn=" + mLastDownloadDurationIn +
                    ", mLastNumberOfBytesOut=" + mLastNumberOfBytesOut +
                    ", mTotalDownloadDurationOut=" + mTotalDownloadDurationOut +
                    ", mLastDownloadDurationOut=" + mLastDownloadDurationOut +
                    "} " + super.toString();
        }
    }
}
