package com.obmelia.drmagent.v2.utils;

import java.io.IOException;

/**
 * Base64 decoding of header and key data found in manifests and playlists.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * Decodes Base64 text; line breaks and other non-alphabet characters are skipped.
     *
     * @throws IOException if the text is not valid Base64
     */
    public static byte[] decode(String text) throws IOException {
        try {
            // The MIME decoder ignores characters outside the alphabet, so wrapped lines decode.
            // Bad padding still throws.
            return java.util.Base64.getMimeDecoder().decode(text.trim());
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid Base64 data", e);
        }
    }
}
