/*
 * Contract for subtitle decoders: isSupported filters by MIME type, and parseSubtitles turns an
 * input stream plus a base offset into Subtitle entries.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface SubtitleParser
{
    List<Subtitle> parseSubtitles(InputStream is, long baseOffset) throws IOException;
    boolean isSupported(String mimeType);
}
