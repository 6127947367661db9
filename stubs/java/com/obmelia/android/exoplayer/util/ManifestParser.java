/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the parser a manifest fetcher applies to what it loads.
 */
package com.obmelia.android.exoplayer.util;

import android.net.Uri;

import com.obmelia.android.exoplayer.ParserException;

import java.io.IOException;
import java.io.InputStream;

public interface ManifestParser<T> {

  T parse(InputStream inputStream, String inputEncoding, String contentId, Uri baseUri)
      throws IOException, ParserException;

}
