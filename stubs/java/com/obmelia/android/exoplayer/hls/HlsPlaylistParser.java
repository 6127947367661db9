/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the HLS playlist parser (m3u8 text): URI lines, segment durations, end tag.
 */
package com.obmelia.android.exoplayer.hls;

import android.net.Uri;

import com.obmelia.android.exoplayer.ParserException;
import com.obmelia.android.exoplayer.util.ManifestParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class HlsPlaylistParser implements ManifestParser<HlsPlaylist> {

  @Override
  public HlsPlaylist parse(InputStream inputStream, String inputEncoding, String contentId, Uri baseUri)
      throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
    String line = reader.readLine();
    if (line == null || !line.trim().startsWith("#EXTM3U")) {
      throw new ParserException("Input does not start with the #EXTM3U header.");
    }
    List<String> uris = new ArrayList<String>();
    double durationSec = 0;
    boolean master = false;
    boolean ended = false;
    // Only URI lines, #EXTINF durations and the stream-inf and end-list tags are read, unlike
    // ExoPlayer, which also parses variant attributes, keys and media sequence numbers.
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      if (line.startsWith("#EXTINF:")) {
        int comma = line.indexOf(',');
        try {
          durationSec += Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma));
        } catch (NumberFormatException e) {
          throw new ParserException("Malformed #EXTINF: " + line, e);
        }
      } else if (line.startsWith("#EXT-X-STREAM-INF")) {
        master = true;
      } else if (line.startsWith("#EXT-X-ENDLIST")) {
        ended = true;
      } else if (!line.isEmpty() && !line.startsWith("#")) {
        uris.add(line);
      }
    }
    return new HlsPlaylist(baseUri, master, uris, !master && ended ? (long) (durationSec * 1000000) : -1);
  }

}
