package com.obmelia.drmagent.v2;

/**
 * List of supported CONTENT type.
 *
 */
public enum DRMContentType
{
    /**
     * Content type for consuming OMA DRM 1.0 licenses (aka rights objects) file
     */
    DRM_MIMETYPE_MESSAGE_STRING("application/vnd.oma.drm.message"),

    /**
     * Content type for consuming OMA DRM 1.0 XML rights objects file
     */
    DRM_MIMETYPE_RIGHTS_XML_STRING("application/vnd.oma.drm.rights+xml"),  // standard format

    /**
     * Content type for consuming OMA DRM 1.0 binary (WBXML) rights objects file
     */
    DRM_MIMETYPE_RIGHTS_WBXML_STRING("application/vnd.oma.drm.rights+wbxml"),

    /**
     * Content type for consuming OMA DCF2 content object retreived from a ContentDescriptor file
     */
    DRM_MIMETYPE_CONTENT_STRING("application/vnd.oma.drm.content"),

    /**
     * Content type for (trying to) consuming OMA DRM 1.0 non ROAP DCF1 content object
     */
    DRM_MIMETYPE_DCF_STRING("application/vnd.oma.drm.dcf"),

    /**
     * Content type for consuming OMA DRM 1.0 ROAP XML trigger file
     */
    DRM_MIMETYPE_ROAP_TRIGGER_XML_STRING("application/vnd.oma.drm.roap-trigger+xml"),

    /**
     * Content type for consuming OMA DRM 1.0 ROAP binary (WBXML) trigger file
     */
    DRM_MIMETYPE_ROAP_TRIGGER_WBXML_STRING("application/vnd.oma.drm.roap-trigger+wbxml"),

    /**
     * Content type for consuming OMA DRM 1.0 ROAP XML PDU file
     */
    DRM_MIMETYPE_ROAP_PDU_XML_STRING("application/vnd.oma.drm.roap-pdu+xml"),

    /**
     * Content type for consuming OMA DRM 1.0 Media Object Descriptor file
     */
    DRM_MIMETYPE_DD_STRING("application/vnd.oma.dd+xml"),

    /**
     * Content type for Initiating a PlayReady Installation/Rights acquisition
     */
    DRM_MIMETYPE_PR_INITIATOR_XML_STRING("application/vnd.ms-playready.initiator+xml"),

    /**
     * Content type for PlayReady XML License response
     */
    DRM_MIMETYPE_PR_LICENSE_STRING("application/vnd.ms-wmdrm.lic-resp"),
    
    /**
     * Content type for PlayReady Envelope response
     */
    DRM_MIMETYPE_PR_ENVELOPE("application/vnd.ms-playready.envelope"),

    /**
     * Content type for PlayReady XML Join Domain Response
     */
    DRM_MIMETYPE_PR_JOIN_DOMAIN_STRING("application/vnd.ms-wmdrm.join-domain-resp"),

    /**
     * Content type for PlayReady binary Revocation Data (CRL) file
     */
    DRM_MIMETYPE_PR_REVOCATION_DATA("application/octet-stream"),

    /**
     * Content type for parsing an HTTP live streaming M3U8 playlist
     * The m3u8 playlist uses full MIME type.
     * It is kept ordered BEFORE the generic m3u MIME types.
     */
    DRM_MIMETYPE_M3U8_APPLE("application/vnd.apple.mpegurl"),

    /**
     * Content type for parsing an HTTP live streaming M3U (or M3U8) playlist with only audio streams
     */
    DRM_MIMETYPE_M3U_AUDIO_ONLY("audio/x-mpegurl"),

    /***
     * Content type for parsing an HTTP live streaming M3U (or M3U8) playlist with video streams
     */
    DRM_MIMETYPE_M3U("audio/mpegurl"),

    /**
     * Alternative MIME type for m3u8 ('application/x-mpegURL')
     * Some servers may return this MIME type for m3u8 files.
     */
    DRM_MIMETYPE_M3U_ALT("application/x-mpegURL"),

    /**
     * Xml mime type
     */
    DRM_MIMETYPE_TEXT_XML("text/xml"),

    /**
     * Content type for parsing an descriptor file
     */
    DRM_MIMETYPE_OBMELIA_CONTENT_DESCRIPTOR("application/vnd.obmelia.content.descriptor"),

    /**
     * Content type for parsing an asf descriptor file
     */
    DRM_MIMETYPE_ASF("video/x-ms-asf"),

    /**
     * Content type for parsing an wmv descriptor file
     */
    DRM_MIMETYPE_WMV("video/x-ms-wmv"),

    /**
     * Content type for parsing an wma descriptor file
     */
    DRM_MIMETYPE_WMA("audio/x-ms-wma"),

    /**
     * Binary octet-stream
     */
    DRM_MIMETYPE_BINARY_OCTET_STREAM("binary/octet-stream"),

    /**
     * Content type for MPEG-2 transport stream
     */
    DRM_MIMETYPE_VIDEO_MP2T("video/mp2t"),

    /**
     * Content type for AAC audio in an ASF file
     */
    DRM_MIMETYPE_AUDIO_XAAC("audio/x-aac"),

    /**
     * Content type for AAC audio in a raw file or MP4 container
     */
    DRM_MIMETYPE_AUDIO_AAC("audio/aac"),

    /**
     * Content type for MP3 audio
     */
    DRM_MIMETYPE_AUDIO_MPEG("audio/mpeg"),
    
    /**
     * Playready video (compressed)
     */
    DRM_MIMETYPE_PLAYREADY_VIDEO("video/vnd.ms-playready.media.pyv"),
    
    /**
     * Playready audio (compressed)
     */
    DRM_MIMETYPE_PLAYREADY_AUDIO("audio/vnd.ms-playready.media.pya"),
    
    /**
     * Native audio or video decoder 
     */
    DRM_MIMETYPE_MPEG4_VIDEO("video/mp4"),
    /**
     * Same comment as the entry above: these MIME types also resolve to native media, and
     * fromContentType matches them by string, ignoring case, like every other entry.
     */
    DRM_MIMETYPE_MPEG4_AUDIO("audio/mp4"),
    DRM_MIMETYPE_MPEG4_APPLICATION("application/mp4"),
    
    /**
     * Dash 
     */
    DRM_MIMETYPE_DASH_APPLICATION("application/dash+xml");

    /**
     * Set once by the constructor and never changed, so each constant always maps to exactly one
     * MIME string.
     */
    private String _contentType = null;

    private DRMContentType(String contentType) {
        _contentType = contentType;
    }

    public final String getContentType() {
        return _contentType;
    }

    /**
     * Finds the constant whose MIME string equals the argument, ignoring case, and returns
     * the first match in declaration order. With no match, or with a null argument, it returns
     * DRM_MIMETYPE_BINARY_OCTET_STREAM rather than null. A value such as "Application/x-mpegurl"
     * therefore matches DRM_MIMETYPE_M3U_ALT.
     * Parameters such as "; charset=utf-8" also prevent a match.
     */
    static public DRMContentType fromContentType(String contentType) {
        DRMContentType c = DRM_MIMETYPE_BINARY_OCTET_STREAM;
        /*
         * We cannot use name() since we don't want to pass the MIME type to the java
         * valueOf; simpler to just do this
         */
        for(DRMContentType contentTypeIter : values()) {
            // equalsIgnoreCase is called on the stored string, never on the argument, so a null contentType
            // cannot throw here.
            if(contentTypeIter._contentType.equalsIgnoreCase(contentType)) {
                c = contentTypeIter;
                break;
            }
        }
        return c;
    }
}
