package com.obmelia.drmagent.v2.internal.ocsic;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.subtitle.MediaSegment;
import com.obmelia.drmagent.v2.internal.playlist.AttributeListParser;
import com.obmelia.drmagent.v2.internal.playlist.HlsPlaylist2;
import com.obmelia.drmagent.v2.internal.playlist.PlaylistParserAdapter;
import com.obmelia.drmagent.v2.utils.Base64;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects key extension entries, protected headers and segment indexes while a playlist is
 * parsed.
 */
public final class KeyExtensionsParserCallback extends PlaylistParserAdapter {

	/**
	 * The entries to be produced.
	 */
	private List<KeyExtensionInformation> entries = new ArrayList<>();

	/**
	 * Protected header entries, keyed by key id.
	 */
	private Map<String, String> protectedHeaders = new HashMap<>();

	/**
	 * Key extension reference which information might be added to by the parser.
	 */
	private KeyExtensionInformation currentInfo = null;

	/**
	 * The URLs of the playlists parsed so far.
	 */
	private List<String> urls = new ArrayList<>();

	/**
	 * segmentIndex counts segments since the last key tag. sequenceOffset counts playlists closed
	 * since the last start, stream info or key tag.
	 */
	private int segmentIndex = 0;
	private int sequenceOffset = 0;

	@Override
	public final void onStart(URL sourceUrl, int flags) {
		sequenceOffset = 0;
		urls.add(sourceUrl.toString());
		super.onStart(sourceUrl, flags);
	}

	@Override
	public final void onStreamInfo(HlsPlaylist2 stream) {
		sequenceOffset = 0;
		super.onStreamInfo(stream);
	}

	@Override
	public final void onClose() {
		// Each closed playlist shifts the indexes of the following segments by one.
		sequenceOffset++;
	}

	@Override
	public final void onMediaSegment(MediaSegment mediaSegment) {
		// Segments seen before any usable key tag are counted but not recorded.
		if (currentInfo != null) {
			if (currentInfo.useMediaSequence) {
				// With media sequence numbering, the index is the segment number minus the
				// closed-playlist offset.
				int index = (mediaSegment.getSegmentNumber() - sequenceOffset);
				currentInfo.addMediaSegment(mediaSegment.getSourceUrl().toString(), index);
			}
			else {
				// With an explicit IV, the index is the count since the key tag plus the offset.
				int index = segmentIndex + sequenceOffset;
				currentInfo.addMediaSegment(mediaSegment.getSourceUrl().toString(), index);
			}
		}

		segmentIndex++;

		super.onMediaSegment(mediaSegment);
	}

	@Override
	public final void onUnhandledEntry(String content) {
		try {
			if (content.startsWith("#EXT-X-CISCO-PROT-HEADER") || content.startsWith("#EXT-CISCO-PROT-HEADER")) {
				Map<String, HlsPlaylist2.Attribute> attributes = HlsPlaylist2.parseAttributes(content);
				AttributeListParser.validateAttributeValue("DRM-TYPE", "PLAYREADY", attributes, "PLAYREADY");
				AttributeListParser.requireAttributeValue(attributes, "DRM");
				AttributeListParser.requireAttributeValue(attributes, "KID");
				HlsPlaylist2.Attribute attribute = attributes.get("KID");
				if (attribute != null) {
					if (protectedHeaders.containsKey(attribute.value)) {
						DRMUtilities.logWarning("KeyExtensionsParserCallback", "Found another protected header with key id: "
								+ attribute);
					}
					else {
						protectedHeaders.put(attribute.value, content);
					}
				}
				else {
					DRMUtilities.logWarning("KeyExtensionsParserCallback",
							"No KID attribute found in attributes: " + attributes);
				}
			}
			else if (content.startsWith("#EXT-X-CISCO-KEY") || content.startsWith("#EXT-CISCO-X-KEY")) {
				Map<String, HlsPlaylist2.Attribute> attributes = HlsPlaylist2.parseAttributes(content);
				// Each key tag restarts segment numbering for the segments that follow it.
				this.segmentIndex = 0;
				this.sequenceOffset = 0;
				AttributeListParser.requireAttributeValue(attributes, "URI");
				AttributeListParser.validateAttributeValue("DRM-TYPE", "AES-128-CTR", attributes, "AES-128-CTR");
				String keyId = findKeyId(attributes);
				if (keyId != null) {
					// Without an IV attribute, segment indexes follow the media sequence.
					boolean useMediaSequence = true;
					String iv = AttributeListParser.getAttributeValueOrDefault(attributes, "IV", null);
					if (iv == null) {
						// A missing IV becomes 32 hex zeros, that is a 16-byte zero IV.
						iv = "0x00000000000000000000000000000000";
					}
					else {
						useMediaSequence = false;
					}
					// Entries are matched on key ID plus IV text, so the same key with another IV
					// gets its own entry.
					KeyExtensionInformation info = getOrCreateInfo(keyId, iv);
					info.useMediaSequence = useMediaSequence;
					if (info == null) {
						DRMUtilities.logError("KeyExtensionsParserCallback", "Suddenly no key extension created for: " + keyId);
					}
					else {
						// The header, method and URL are set only once, from the first tag that
						// creates the entry. The protected header tag must come before the key
						// tag.
						if (info.drmHeader == null) {
							String drmHeader = protectedHeaders.get(keyId);
							if (drmHeader == null) {
								DRMUtilities.logError("KeyExtensionsParserCallback",
										"No corresponding DRM header found for: " + keyId);
								// Returns without changing currentInfo, so the following segments
								// still go to the previous entry.
								return;
							}
							else {
								// Create a DRM header for this instance.
								Map<String, HlsPlaylist2.Attribute> headerAttributes = HlsPlaylist2.parseAttributes(drmHeader);
								String contentHeader = AttributeListParser.getAttributeValue(headerAttributes, "DRM");
								info.drmHeader = Base64.decode(contentHeader);
								info.encryptionMethod = AttributeListParser.getAttributeValueOrDefault(attributes,
										"METHOD", "AES-128-CTR");
								// Remember the playlist this information came from.
								info.url = urls.get(urls.size() - 1);
							}
						}
						// The IV text must start with a two-character prefix such as "0x", which
						// is skipped.
						info.baseIv = iv == null ? new byte[16] : DRMUtilities.hexToBytes(iv.substring(2));
						currentInfo = info;
					}
				}
				else {
					DRMUtilities.logWarning("KeyExtensionsParserCallback", "No KID attribute found in attributes: " + attributes);
				}
			}
			else {
				super.onUnhandledEntry(content);
			}
		}
		catch (Exception e) {
			DRMUtilities.logErrorWithCause("KeyExtensionsParserCallback", "Error while parsing entry: " + content, e);
			// The failure is rethrown wrapped, which stops parsing of the playlist.
			throw new DRMAgentException("Error while parsing entry: " + content, e);
		}
	}

	private KeyExtensionInformation getOrCreateInfo(String keyId, String iv) {
		KeyExtensionInformation info;
		String id = keyId + (iv == null ? "" : iv);

		info = findInfo(keyId, iv);
		if (info == null) {
			info = new KeyExtensionInformation();
			info.id = id;
			info.keyId = keyId;
		}
		// Keep track of all entries, even if the key is the same.
		entries.add(info);
		return info;
	}

	private KeyExtensionInformation findInfo(String keyId, String iv) {
		String id = keyId + (iv == null ? "" : iv); // Avoid NPE in case IV is absent.
		for (KeyExtensionInformation e : entries) {
			if (e.id.equals(id)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Attempts to find a key id attribute from the given attributes of an #EXT-X-CISCO-KEY entry.
	 * If no key id can be found on attribute, an attempt will be made at looking into the URI, as it may contain a KID
	 * parameter.
	 *
	 * @param attributes the set of attributes to lookup the key id attribute for.
	 * @return the signaled key id, or {@code null} if none is found.
	 */
	private static String findKeyId(Map<String, HlsPlaylist2.Attribute> attributes) {
		try {
			if (attributes.containsKey("KID")) {
				return attributes.get("KID").value;
			}
			else {
				HlsPlaylist2.Attribute attribute = attributes.get("URI");
				if (attribute != null) {
					URI uri = new URI(attribute.value);

					// Look for a KID parameter.
					String[] params = uri.getQuery().split("&");
					for (String param : params) {
						if (param.startsWith("KID")) {
							// Example: "KID=abc" gives "abc". With no '=', the index is 0 and the
							// whole parameter is returned.
							int indexOfEqualSign = param.indexOf("=") + 1; // Skip the '='
							return param.substring(indexOfEqualSign);
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public final boolean hasEntries() {
		return !entries.isEmpty();
	}

	public final List<KeyExtensionInformation> getEntries() {
		return entries;
	}

	public final List<String> getUrls() {
		return urls;
	}
}
