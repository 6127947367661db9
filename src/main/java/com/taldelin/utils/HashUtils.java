package com.taldelin.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    private static String toHex(byte[] buffer) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buffer.length; i++) {
            // Emits the high nibble first, then the low one, so each byte becomes two lowercase
            // hex digits; 0x3F gives "3f", and a 16-byte MD5 digest gives 32 characters.
            for (int j = ((buffer[i] >>> 4) & 0x0F), k = 0; k < 2; k++, j = buffer[i] & 0x0F) {
                if (j <= 9) {
                    sb.append((char) ('0' + j));
                } else {
                    sb.append((char) ('a' + (j - 10)));
                }
            }
        }
        return sb.toString();
    }

    public static String md5(String value) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // Hashes every encoded byte: ISO-8859-1 gives one byte per code point ('?' outside
        // Latin-1), so a surrogate pair gives one byte, not value.length()'s two.
        byte[] bytes = value.getBytes("iso-8859-1");
        digest.update(bytes, 0, bytes.length);
        String md5hash = toHex(digest.digest());
        return md5hash;
    }

}
