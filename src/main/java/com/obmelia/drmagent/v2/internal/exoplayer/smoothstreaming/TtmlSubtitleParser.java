/*
 * Parses TTML subtitle chunks. isSupported accepts only application/ttml+xml, the mime type the
 * manifest builder assigns to TTML tracks. parseSubtitles reads the chunk into memory, extracts
 * the TTML and converts it into Subtitle objects. Any failure is logged and yields an empty list
 * instead of an exception.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming;

import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.exoplayer.SubtitleParser;
import com.obmelia.drmagent.v2.internal.streams.StreamBufferUtils;
import com.obmelia.drmagent.v2.internal.subtitle.SubtitleConverter;
import com.obmelia.drmagent.v2.internal.subtitle.SubtitleManager;
import com.obmelia.drmagent.v2.internal.subtitle.TtmlExtractor;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public final class TtmlSubtitleParser implements SubtitleParser {

	@Override
	public final boolean isSupported(final String format) {
		return "application/ttml+xml".equals(format);
	}

	@Override
	public final List<Subtitle> parseSubtitles(final InputStream stream, final long currentIndex) throws IOException {

		List<Subtitle> subtitles;

		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream(stream.available());
			StreamBufferUtils.copyStream(stream, out, 0, 16535);

			final byte[] bytes = out.toByteArray();

			// currentIndex is divided by 1000 using integer division, so 12345 becomes 12 before
			// it is handed to the converter.
			subtitles = SubtitleConverter.convert("", TtmlExtractor.extract(bytes), (currentIndex / 1000));

			if (DRMUtilities.isDebugLogging()) {
				SubtitleManager.logSubtitles(subtitles);
			}
		} catch (Exception e) {
			DRMUtilities.logErrorWithCause(
					"ExoPlayerTTMLParser", "Error occurred while parsing TTML subtitles: " + e.getMessage(), e);
			subtitles = Collections.emptyList();
		}

		return subtitles;
	}
}
