/*
 * Maps EXT-X-MEDIA TYPE strings to constants. "CLOSED-CAPTIONS" is matched by hand because valueOf
 * needs the underscore, and other unknown or differently cased names give UNRECOGNISED.
 */
package com.obmelia.drmagent.v2.internal.playlist;

/*
 * Enumeration describing the supported EXT-X-MEDIA type attributes
 */
public enum MediaType {
	AUDIO, VIDEO, SUBTITLES, CLOSED_CAPTIONS, UNRECOGNISED;

	public static MediaType fromString(String type) {
		MediaType mediaType;
		if ("CLOSED-CAPTIONS".equals(type)) {
			mediaType = MediaType.CLOSED_CAPTIONS;
		}
		else {
			try {
				mediaType = valueOf(type);
			} catch (IllegalArgumentException iae) {
				mediaType = UNRECOGNISED;
			}
		}
		return mediaType;
	}
}
