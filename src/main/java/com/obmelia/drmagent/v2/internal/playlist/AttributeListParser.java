/*
 * Parses an HLS attribute list, meaning the text after the first colon of a tag line, into an
 * insertion-ordered map from attribute name to HlsPlaylist2.Attribute. parse drives readToken, a
 * byte-at-a-time state machine over a PushbackInputStream that returns one name or one value per
 * call and leaves state and valueType set for parse to inspect. parse holds a name followed by '='
 * until the next value token arrives, and stores a name ended by a comma, space or end of input
 * with a null value. Value characters are also copied into rawText, so each attribute keeps its
 * value as written. Static helpers look values up in a parsed map with a default, as required, or
 * against a list of allowed values.
 */
package com.obmelia.drmagent.v2.internal.playlist;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AttributeListParser {

	/**
	 * Integer kinds that readToken stores in valueType for the token it just returned; 0 means no
	 * token was produced.
	 */
	public static final class ValueType {
		public static final int NAME = 1;
		public static final int QUOTED_STRING = 2;
		public static final int DECIMAL_INT = 3;
		public static final int HEX_INT = 4;
		public static final int FLOATING_POINT = 5;
		public static final int ENUMERATION = 6;
		public static final int RESOLUTION = 7;

		private static final int[] VALUES = { ValueType.NAME, ValueType.QUOTED_STRING, ValueType.DECIMAL_INT, ValueType.HEX_INT, ValueType.FLOATING_POINT,
				ValueType.ENUMERATION, ValueType.RESOLUTION };

		/**
		 * Returns a copy, so callers cannot change VALUES.
		 */
		public static int[] values() {
			return VALUES.clone();
		}

		protected ValueType() {
		}
	}

	public enum ParseState {
		START, NAME, VALUE, QUOTED_STRING, DECIMAL_INT, HEX_INT, FLOATING_POINT, ENUMERATION, RESOLUTION, END;
	}

	private static String tag = "PlaylistAttributeParser";
	/**
	 * Created on the first insert and kept by the instance, so a later parse call on the same
	 * instance adds to and returns this same map.
	 */
	private Map<String, HlsPlaylist2.Attribute> attributes;
	/**
	 * Capacity 2 is needed because the VALUE state unreads two bytes after peeking at a number.
	 */
	private PushbackInputStream input;
	private ParseState state;
	private int valueType;
	/**
	 * Holds the current value as written, including quotes, but never the name; it is reset after
	 * each attribute is stored.
	 */
	private StringBuilder rawText;

	/*
	 * Method used to parse the attribute list for the instance Eg: parse(EXT-X-KEY:METHOD=SAMPLE-AES...)
	 */
	public final Map<String, HlsPlaylist2.Attribute> parse(String input) {
		try {
			// Without a colon indexOf gives -1, so the whole string is parsed;
			// "EXT-X-KEY:METHOD=AES-128" becomes "METHOD=AES-128".
			String parsable = input.substring(input.indexOf(":") + 1);

			this.input = new PushbackInputStream(new ByteArrayInputStream(parsable.getBytes(Charset.forName("UTF-8"))), 2);
			this.state = ParseState.START;

			String name = null;
			// The first token always comes from the NAME state, which never touches rawText, so
			// rawText can be created after this call.
			String value = readToken();
			this.rawText = new StringBuilder();
			while (this.state != ParseState.END) {
				switch (this.valueType) {
					case ValueType.NAME:
						// State START after a name means it ended at a comma, space or end of
						// input with no '=', so it is stored with a null value; state VALUE means
						// '=' followed and the name is held.
						if ((value != null) && (this.state == ParseState.START)) {
							addAttribute(value, null, this.rawText.toString());
							this.rawText = new StringBuilder();
						}
						name = value;
						break;
					default:
						// A value token is paired with the held name.
						addAttribute(name, value, this.rawText.toString());
						this.rawText = new StringBuilder();
						name = null;
						break;
				}
				value = readToken();
			}

			// Covers a name left last with no value, such as "A=" at the end, which is stored with
			// a null value.
			if (name != null) {
				addAttribute(name, value, this.rawText.toString());
			}
		} catch (IOException ioe) {
			DRMUtilities.logErrorWithCause(tag, "Error parsing attributes: " + ioe.getMessage(), ioe);
			throw new DRMAgentException("Error parsing attributes for input: " + input, DRMError.IO_ERROR);
		}
		// Null if nothing has ever been added on this instance, for example for empty input.
		return attributes;
	}

	private void addAttribute(String name, String value, String originalRaw) {
		if (name == null) {
			throw new RuntimeException("Error setting up attribute - have value but no name: " + value);
		}

		if (this.attributes == null) {
			this.attributes = new LinkedHashMap<String, HlsPlaylist2.Attribute>();
		}

		// A repeated name replaces the earlier value but keeps its first position in the
		// LinkedHashMap.
		this.attributes.put(decodeUtf8(name), new HlsPlaylist2.Attribute(decodeUtf8(name), decodeUtf8(value), decodeUtf8(originalRaw)));
	}

	/*
	 * Tokens hold one char per UTF-8 byte; this turns them back into the original characters.
	 */
	private static String decodeUtf8(String s) {
		// ISO-8859-1 maps chars 0 to 255 one-to-one back to bytes. For example, the two chars read
		// from the bytes C3 A9 become the single character é again.
		return (s == null) ? null : new String(s.getBytes(Charset.forName("ISO-8859-1")), Charset.forName("UTF-8"));
	}

	/*
	 * Method used to read a specific token from the attribute list.
	 */
	private String readToken() throws IOException {
		StringBuffer buffer = new StringBuffer();
		// Reset on each call so a value kind set for the last token is not carried into this one.
		this.valueType = 0;

		String returnValue = null;
		while (true) {
			switch (this.state) {
				case START: {
					int value = this.input.read();
					char next = (char) value;
					if ((next != ' ') && (next != ',')) {
						if (value != -1) {
							this.state = ParseState.NAME;
							this.input.unread(next);
						}
						else {
							this.state = ParseState.END;
							returnValue = null;
							break;
						}
					}
				}
					continue;
				// Multi-byte UTF-8 bytes are all at least 0x80, so they never match '=', ',', ' '
				// or '"'.
				case NAME: {
					this.valueType = ValueType.NAME;
					int value = this.input.read();
					char next = (char) value;
					if (value != -1) {
						if (next == '=') {
							this.state = ParseState.VALUE;
							this.valueType = ValueType.NAME;
							returnValue = buffer.toString();
							break;
						}
						else if ((next == ',') || (next == ' ')) {
							this.state = ParseState.START;
							returnValue = buffer.toString();
							break;
						}
						else {
							buffer.append(next);
						}
					}
					else {
						this.state = ParseState.START;
						returnValue = buffer.toString();
						break;
					}
				}
					continue;
				// An unquoted, non-numeric value also ends at a space, so such a value cannot
				// contain spaces.
				case ENUMERATION: {
					int value = this.input.read();
					char next = (char) value;
					this.valueType = ValueType.ENUMERATION;
					if (value != -1) {
						if ((next == ',') || (next == ' ')) {
							this.state = ParseState.START;
							returnValue = buffer.toString();
							break;
						}
						else {
							this.rawText.append(next);
							buffer.append(next);
						}
					}
					else {
						this.state = ParseState.START;
						returnValue = buffer.toString();
						break;
					}
				}
					continue;
				// Classifies the value by its first byte without consuming it, except for an
				// opening quote.
				case VALUE: {
					int value = this.input.read();
					char next = (char) value;
					if (value != -1) {
						if (next == '"') {
							this.rawText.append(next);
							this.state = ParseState.QUOTED_STRING;
						}
						else if ((next >= 48) && (next <= 57)) {
							this.state = ParseState.DECIMAL_INT;
							// Reads one more byte to spot "0x" or "0X". The bytes are unread in
							// reverse so next is read first again. For example, "0x1F" goes to
							// HEX_INT and "1920x1080" goes to DECIMAL_INT.
							int nextNext = this.input.read();
							if (nextNext != -1) {
								if (nextNext == 120 || nextNext == 88) {
									this.state = ParseState.HEX_INT;
								}
								if (nextNext == 46) {
									this.state = ParseState.HEX_INT;
								}
								this.input.unread(nextNext);
							}
							this.input.unread(next);
						}
						else {
							this.state = ParseState.ENUMERATION;
							this.input.unread(next);
						}
					}
					else {
						this.state = ParseState.START;
					}
				}
					continue;
				// Commas and spaces inside quotes are kept. The quotes go into rawText but not
				// into the value, and an unterminated string returns what was read at end of
				// input.
				case QUOTED_STRING: {
					this.valueType = ValueType.QUOTED_STRING;
					int value = this.input.read();
					char next = (char) value;
					if (value != -1) {
						this.rawText.append(next);
						if (next == '"') {
							this.state = ParseState.START;
							returnValue = buffer.toString();
							break;
						}
						else {
							buffer.append(next);
						}
					}
					else {
						this.state = ParseState.START;
						returnValue = buffer.toString();
						break;
					}
				}
					continue;
				case DECIMAL_INT: {
					// Keeps RESOLUTION or FLOATING_POINT set on an earlier character of the same
					// token. For example, "1920x1080" stays RESOLUTION after its 'x', and "10.5"
					// becomes FLOATING_POINT at the '.'.
					this.valueType = ((this.valueType == 0) || (this.valueType == ValueType.DECIMAL_INT)) ? ValueType.DECIMAL_INT : this.valueType;
					int value = this.input.read();
					char next = (char) value;
					if (value != -1) {
						if ((next != ',') && (next != ' ')) {
							this.rawText.append(next);
							if ((next == 'x') || (next == 'X')) {
								this.valueType = ValueType.RESOLUTION;
							}
							else if (next == '.') {
								this.valueType = ValueType.FLOATING_POINT;
							}
							buffer.append(next);
						}
						else {
							this.state = ParseState.START;
							returnValue = buffer.toString();
							break;
						}
					}
					else {
						this.state = ParseState.START;
						returnValue = buffer.toString();
						break;
					}
				}
					continue;
				case HEX_INT: {
					this.valueType = ValueType.HEX_INT;
					int value = this.input.read();
					char next = (char) value;
					if (value != -1) {
						if ((next != ',') && (next != ' ')) {
							this.rawText.append(next);
							buffer.append(next);
						}
						else {
							this.state = ParseState.START;
							returnValue = buffer.toString();
							break;
						}
					}
					else {
						this.state = ParseState.START;
						returnValue = buffer.toString();
						break;
					}
				}
					continue;
				// Reached for states that readToken never assigns, such as FLOATING_POINT or
				// RESOLUTION, which are tracked only through valueType.
				default:
					throw new RuntimeException("Unhandled state:" + this.state);
			}
			// Each case either continues to read another byte or breaks out of the switch, and
			// this break then ends the token.
			break;
		}
		return returnValue;
	}

	public static String getAttributeValueOrDefault(Map<String, HlsPlaylist2.Attribute> attributes, String id, String defaultValue) {
		// Uses containsKey, so a name present with a null value returns null rather than the
		// default.
		return attributes.containsKey(id) ? attributes.get(id).value : defaultValue;
	}

	public static String getAttributeValue(Map<String, HlsPlaylist2.Attribute> attributes, String id) {
		if (!attributes.containsKey(id)) {
			// Unlike requireAttributeValue, this throws without logging.
			throw new DRMAgentException("Required attribute with name " + id + " could not be found");
		}
		else {
			return attributes.get(id).value;
		}
	}

	/**
	 * An absent attribute returns defaultValue without checking it. A present one must equal an
	 * allowed value case-sensitively, so a null value or an empty supportedValues list throws.
	 */
	public static String validateAttributeValue(String id, String defaultValue, Map<String, HlsPlaylist2.Attribute> attributes, String... supportedValues) {
		String value = defaultValue;
		HlsPlaylist2.Attribute attribute = attributes.get(id);
		if (attribute != null) {
			boolean supportedAttribute = false;
			for (int i = 0; i < supportedValues.length; i++) {
				if (supportedValues[i].equals(attribute.value)) {
					supportedAttribute = true;
					break;
				}
			}
			if (supportedAttribute) {
				value = attribute.value;
			}
			else {
				String errorMessage = String.format("Unsupported attribute value %s found for attribute %s in attribute list", attribute.value, id);
				DRMUtilities.logError(tag, errorMessage);
				throw new DRMAgentException(errorMessage);
			}
		}

		return value;
	}

	/**
	 * Logs the error before throwing; a name present with a null value returns null.
	 */
	public static String requireAttributeValue(Map<String, HlsPlaylist2.Attribute> attributes, String id) {
		HlsPlaylist2.Attribute attribute = attributes.get(id);
		if (attribute == null) {
			String errorMessage = String.format("Required attribute %s was not found in attribute list", id);
			DRMUtilities.logError(tag, errorMessage);
			throw new DRMAgentException(errorMessage);
		}
		else {
			return attribute.value;
		}
	}
}
