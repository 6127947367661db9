package com.obmelia.drmagent.v2.internal.subtitle;

/**
 * Text encodings told apart by their byte order mark.
 */
public enum TextEncoding
{
    UTF8, UTF16_LE, UTF16_BE, UTF32_LE, UTF32_BE, NONE;

    /**
     * Detects the encoding of the given text from its byte order mark.
     *
     * @param data
     *            the text bytes
     * @return the encoding its byte order mark names, or {@code NONE} when there is none.
     */
    public static TextEncoding detect(byte[] data)
    {
        // Marks are tried longest first where one is a prefix of another. A byte array shorter
        // than a mark never matches it.
        if (startsWith(data, 0x00, 0x00, 0xFE, 0xFF))
        {
            return UTF32_BE;
        }
        // Checked before UTF-16 LE, whose mark it begins with
        if (startsWith(data, 0xFF, 0xFE, 0x00, 0x00))
        {
            return UTF32_LE;
        }
        if (startsWith(data, 0xEF, 0xBB, 0xBF))
        {
            return UTF8;
        }
        if (startsWith(data, 0xFE, 0xFF))
        {
            return UTF16_BE;
        }
        if (startsWith(data, 0xFF, 0xFE))
        {
            return UTF16_LE;
        }
        return NONE;
    }

    /**
     * Compares the leading bytes with mark. Each byte is masked to 0..255, so 0xFF reads as 255,
     * not -1. Null or too short data matches nothing.
     */
    private static boolean startsWith(byte[] data, int... mark)
    {
        if (data == null || data.length < mark.length)
        {
            return false;
        }
        for (int i = 0; i < mark.length; i++)
        {
            if ((data[i] & 0xFF) != mark[i])
            {
                return false;
            }
        }
        return true;
    }
}
