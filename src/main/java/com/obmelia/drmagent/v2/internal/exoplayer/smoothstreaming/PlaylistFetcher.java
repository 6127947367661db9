package com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming;

import com.obmelia.android.exoplayer.util.ManifestFetcher;
import com.obmelia.android.exoplayer.util.ManifestParser;
import com.obmelia.drmagent.v2.internal.DRMUtilities;

/**
 * A manifest fetcher that starts from a manifest already parsed by the SDK: it serves that one
 * until a refresh, loaded from the URL and parsed by the given parser, replaces it. Building it
 * loads nothing.
 */
public final class PlaylistFetcher<T> extends ManifestFetcher<T>
{
    private final T initialManifest;

    public PlaylistFetcher(ManifestParser<T> parser, String url, T initialManifest)
    {
        // Only the URL and the user agent are given; the second argument is null.
        super(parser, null, url, DRMUtilities.getUserAgent());
        this.initialManifest = initialManifest;
    }

    @Override
    public T getManifest()
    {
        // Falls back to the initial manifest while the parent holds none, such as before the first
        // refresh has loaded.
        T manifest = super.getManifest();
        return manifest != null ? manifest : initialManifest;
    }
}
