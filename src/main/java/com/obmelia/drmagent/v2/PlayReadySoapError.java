/*
 * Parses a SOAP fault message from a PlayReady server into string fields that are read through
 * getters. The constructor pulls XML events from a parser, remembers the name of the last opened
 * tag, and stores each non-blank text under the matching field, so the last text seen for a tag
 * wins. The pull parser and its factory are static, built on the first construction and reused by
 * later ones. If parsing throws, fields already set keep their text, and a missing fault code or
 * fault string falls back to "500" and "Internal Server Error".
 */
package com.obmelia.drmagent.v2;

import com.obmelia.drmagent.v2.internal.DRMUtilities;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * DRM error thrown/returned on failed SOAP requests.
 *
 */
public class PlayReadySoapError {

    public static final String TAG = "PlayReadySoapError";

    private String mFaultCode;
    private String mFaultString;
    private String mFaultActor;

    private String  mStatusCode;
    private String mServiceId;
    private String mCustomData;
    private String mRedirectUrl;

    // Used for parsing Soap Fault messages from the server
    private static XmlPullParserFactory mParserFactory;
    /**
     * Shared by every instance; each construction gives it fresh input before reading events.
     */
    private static XmlPullParser mParser;

    public PlayReadySoapError(final String soapMessage) {

        try {

            DRMUtilities.logDebug(TAG, "Attempting to parse SOAP Fault response");
            final long start = System.currentTimeMillis();

            if (mParserFactory == null) {
                mParserFactory = XmlPullParserFactory.newInstance();
            }

            if(mParser == null) {
                mParser = mParserFactory.newPullParser();
            }

            // Setting the input restarts the event stream at the start of this message.
            mParser.setInput(new StringReader(soapMessage));

            DRMUtilities.logDebug(TAG, "Parser setup and initialized in " + (System.currentTimeMillis() - start) + " millisecond(s)");

            final long startParsing = System.currentTimeMillis();

            int eventType = mParser.getEventType();
            String currentTag = null;

            // The loop stops only at END_DOCUMENT; a malformed message throws out of it into the
            // catch block.
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {

                    // Start of a XML tag with given name
                    case XmlPullParser.START_TAG:
                        // END_TAG events are not handled, so this name stays current until the
                        // next start tag, and text after a closing tag is matched against the last
                        // opened tag.
                        currentTag = mParser.getName();
                        break;

                    // Content of the XML tag, stored in the field matching the last tag
                    case XmlPullParser.TEXT:
                        final String text = mParser.getText();
                        // Whitespace between elements arrives as TEXT events and is skipped here,
                        // so it cannot overwrite a stored value.
                        if (text.trim().length() == 0) {
                            break;
                        }

                        if (text.trim().length() == 0) {
                            break;
                        }

                        // Matching is exact and case-sensitive; text under any other tag name is
                        // ignored.
                        if (currentTag.compareTo("faultcode") == 0) {
                            mFaultCode = text;
                        }
                        else if (currentTag.compareTo("faultstring") == 0) {
                            mFaultString = text;
                        }
                        else if (currentTag.compareTo("faultactor") == 0) {
                            mFaultActor = text;
                        }
                        else if (currentTag.compareTo("StatusCode") == 0) {
                            mStatusCode = text;
                        }
                        else if (currentTag.compareTo("ServiceId") == 0) {
                            mServiceId = text;
                        }
                        else if (currentTag.compareTo("CustomData") == 0) {
                            mCustomData = text;
                        }
                        else if (currentTag.compareTo("RedirectUrl") == 0) {
                            mRedirectUrl = text;
                        }
                        break;
                }
                // Advancing after the switch moves the loop past every event type, including ones
                // the switch ignores.
                eventType = mParser.next();
            }

            DRMUtilities.logDebug(TAG, "Soap fault parsed in " + (System.currentTimeMillis() - startParsing) + " millisecond(s)");
        }
        catch (Exception aException) {
            DRMUtilities.logErrorWithCause(TAG, "Error while parsing soap fault message" + aException.getMessage(), aException);
            // Defaults fill only fields still null: if faultcode "s:Client" was read before the
            // error, it is kept and only the fault string may be defaulted.
            if (mFaultCode == null) {
                mFaultCode = "500";
            }
            if (mFaultString == null) {
                mFaultString = "Internal Server Error";
            }
        }

    }

    // Proprietary error code
    public String getFaultCode() {
        return mFaultCode;
    }

    // Proprietary errror description
    public String getFaultString() {
        return mFaultString;
    }

    // Proprietary actor of the Soap fault
    public String getFaultActor() {
        return mFaultActor;
    }
    
    // Play ready status block
    public String getStatusCode() {
    	// Raw text of the StatusCode element, not converted to a number; null when the element is
    	// absent and parsing succeeded.
    	return mStatusCode;
    }
    
    // Playready status block
    public String getServiceId() {
    	return mServiceId;
    }
    
    // Playready status Data
    public String getCustomData() {
		return mCustomData;
	}
    
    // Playready status block
    public String getRedirectUrl() {
    	return mRedirectUrl;
    }
}
