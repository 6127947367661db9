package com.obmelia.drmagent.v2.internal.ocsic;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One key entry from a playlist: its key, base IV, DRM header and the segments it decrypts.
 */
public final class KeyExtensionInformation {

	/**
	 * The ID of this key extension information, consisting of a concatenation
	 * of the DRM key ID and the IV.
	 */
	public String id;

	/**
	 * The key identifier.
	 */
	public String keyId;

	/**
	 * The encryption method.
	 */
	public String encryptionMethod;

	/**
	 * The media segments using this key extension information, keyed by URI
	 * for fast lookup of a requested media segment.
	 */
	public Map<String, MediaSegmentEntry> mediaSegments = new HashMap<>();

	/**
	 * The DRM header to provide in order to retrieve the proper key required to
	 * decrypt the URIs specified in {@link #mediaSegments}.
	 */
	public byte[] drmHeader;

	/**
	 * The base IV from which the IV of each media segment is derived.
	 */
	public byte[] baseIv;

	/**
	 * The URL of the playlist containing the key entry.
	 */
	public String url;

	/**
	 * Indicates whether the segment number has to be used from the sequence number or
	 * not from the previous segment index.
	 */
	public boolean useMediaSequence = false;

	/**
	 * Indicates that a license was acquired for this key extension information.
	 */
	public boolean licensed = false;

	/**
	 * A URI added again replaces its earlier entry and index.
	 */
	public final void addMediaSegment(String fullUri, int index) {
		MediaSegmentEntry entry = new MediaSegmentEntry();
		entry.index = index;
		entry.uri = fullUri;
		mediaSegments.put(fullUri, entry);
	}

	@Override
	public final String toString() {
		return "KeyExtensionInformation{" +
				"mBaseIV=" + baseIv +
				", mID='" + id + '\'' +
				", mURL='" + url + '\'' +
				", mDRMHeader=" + drmHeader +
				", mEncMethod='" + encryptionMethod + '\'' +
				", mKeyID='" + keyId + '\'' +
				", mURIs=" + mediaSegments +
				", mIsLicensed=" + licensed +
				'}';
	}

	/**
	 * licensed is part of equality and the hash. Setting it after acquisition changes both, so an
	 * instance held in a hashed collection will no longer be found there.
	 */
	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof KeyExtensionInformation)) {
			return false;
		}

		KeyExtensionInformation that = (KeyExtensionInformation) o;

		if (licensed != that.licensed) {
			return false;
		}
		if (!Arrays.equals(baseIv, that.baseIv)) {
			return false;
		}
		if (!Arrays.equals(drmHeader, that.drmHeader)) {
			return false;
		}
		if (encryptionMethod != null ? !encryptionMethod.equals(that.encryptionMethod) : that.encryptionMethod != null) {
			return false;
		}
		if (id != null ? !id.equals(that.id) : that.id != null) {
			return false;
		}
		if (keyId != null ? !keyId.equals(that.keyId) : that.keyId != null) {
			return false;
		}
		if (mediaSegments != null ? !mediaSegments.equals(that.mediaSegments) : that.mediaSegments != null) {
			return false;
		}
		if (url != null ? !url.equals(that.url) : that.url != null) {
			return false;
		}

		return true;
	}

	@Override
	public final int hashCode() {
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (url != null ? url.hashCode() : 0);
		result = 31 * result + (drmHeader != null ? Arrays.hashCode(drmHeader) : 0);
		result = 31 * result + (encryptionMethod != null ? encryptionMethod.hashCode() : 0);
		result = 31 * result + (keyId != null ? keyId.hashCode() : 0);
		result = 31 * result + (baseIv != null ? Arrays.hashCode(baseIv) : 0);
		result = 31 * result + (mediaSegments != null ? mediaSegments.hashCode() : 0);
		result = 31 * result + (licensed ? 1 : 0);
		return result;
	}

	public final boolean isAes128Ctr() {
		return "AES-128-CTR".equals(encryptionMethod);
	}

	/**
	 * Like toString, but leaves out the media segments to keep log lines short.
	 */
	public final String describe() {
		return "KeyExtensionInformation{" +
				"mBaseIV=" + baseIv +
				", mID='" + id + '\'' +
				", mURL='" + url + '\'' +
				", mDRMHeader=" + drmHeader +
				", mEncMethod='" + encryptionMethod + '\'' +
				", mKeyID='" + keyId + '\'' +
				", mIsLicensed=" + licensed +
				'}';
	}

	public final static class MediaSegmentEntry {

		public int index;
		public String uri;

		@Override
		public final String toString() {
			return "MediaSegmentEntry{" +
					"_index=" + index +
					", _uri='" + uri + '\'' +
					"} " + super.toString();
		}

		@Override
		public final boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof MediaSegmentEntry)) {
				return false;
			}
			MediaSegmentEntry that = (MediaSegmentEntry) o;
			return index == that.index && (uri != null ? uri.equals(that.uri) : that.uri == null);
		}

		@Override
		public final int hashCode() {
			return 31 * index + (uri != null ? uri.hashCode() : 0);
		}
	}
}
