package com.obmelia.drmagent.v2;

/**
 * Defines the metadata available after a content has been installed.
 *
 */
public enum DRMMetaData {

    /**
     * Content id related to media content.
     */
    CONTENT_ID("cid"                                    ),

    /**
     * Rights Issuer URL, to get the license associated with the DRM media.
     */
    RI_URL("ri-url"                                     ),

    /**
     * Content type of the content.
     */
    CONTENT_TYPE("content-type"                         ),

    /**
     *  Name of the content.
     */
    TITLE("title"                                       ),

    /**
     * Textual description of the content.
     */
    DESCRIPTION("desc"                                  ),

    /**
     * Name of the content owner or service provider.
     */
    AUTHOR("author"                                     ),

    /**
     * Performer name
     */
    PERFORMER("performer"                               ),
    
    /**
     * Genre of the audio considered
     */
    GENRE("genre"                                       ),
    
    /**
     * Album name of the audio considered
     */
    ALBUM("album"                                       ),
    
    /**
     * Year of the audio considered
     */
    YEAR("year"                                         ),
    
    /**
     * Cover URL of the audio considered
     */
    COVER_URI("cover-uri"                               ),

    /**
     * Lyrics URL of the audio considered
     */
    LYRICS_URI("lyrics-uri"                             ),

    /**
     * Content length of the content
     */
    CONTENT_LENGHT("content-length"                     ),
    
    /**
     * For Playready DRM, Rights Issuer URL to silently get the license associated with the DRM media.
     */
    RI_URL_SILENT("ri-url-silent"                       ),
    
    /**
     * For Playready DRM, Web Initiator Url to silently get the license associated with the DRM media.
     */
    WEB_INITIATOR_URL_SILENT("web-initiator-url-silent" );

    /**
     * Key string for this metadata entry, for example "cid" for CONTENT_ID. It is fixed at
     * construction.
     */
    private String mName;

    /**
     * The trailing spaces inside the constant list only align the source. The stored names hold no
     * padding.
     */
    private DRMMetaData(final String name) {
        mName = name;
    }

    /**
     * Get current description string for the entry
     */
    public final String getName() {
        // Callers receive the short key, such as "content-length", not the constant name.
        // CONTENT_LENGHT keeps its spelling because renaming the constant would break callers that
        // refer to it.
        return mName;
    }
}
