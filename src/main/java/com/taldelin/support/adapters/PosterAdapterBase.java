package com.taldelin.support.adapters;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.taldelin.HBOApplication;
import com.taldelin.cache.BitmapCache;
import com.taldelin.support.AppConfig;
import com.taldelin.utils.BitmapLoader;
import com.taldelin.utils.ImageCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An adapter of posters: fetches each poster off the main thread (the disk cache first, then the
 * server), keeps it in BitmapCache under its URL and shows it if the view still shows that item.
 */
public abstract class PosterAdapterBase extends BaseAdapter {

    /**
     * At most four posters load at once across all adapters. The rest wait in the queue.
     */
    private static final ExecutorService fetcher = Executors.newFixedThreadPool(4);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The tag of a poster view: its id and the item it shows (-1 = none yet). */
    public static class PosterTag {
        public final int tagId;
        public int position;

        public PosterTag(int tagId, int position) {
            this.tagId = tagId;
            this.position = position;
        }
    }

    protected abstract Bitmap placeholderBitmap();

    protected abstract void resizePoster(ImageView imageView);

    /** Loads the poster at url (relative to the server); shows it and hides the bar if tag still shows the item. */
    protected void fetchPoster(final ImageView imageView, final String url, final PosterTag tag, final ProgressBar progressBar) {
        // Snapshot of the item shown now. If the view is reused, tag.position changes and this
        // result is dropped.
        final int position = tag.position;
        fetcher.execute(() -> {
            // The cache file is named by the URL's last segment, e.g. "/img/a/p1.jpg" gives
            // "p1.jpg".
            String name = url.substring(url.lastIndexOf('/') + 1);
            InputStream cached = BitmapLoader.openCachedStream(ImageCache.getCacheDir(HBOApplication.getInstance()) + name);
            Bitmap bitmap = null;
            if (cached != null) {
                bitmap = BitmapLoader.decodeBitmap(cached, null);
                try {
                    cached.close();
                } catch (IOException e) {
                }
            }
            // A missing or undecodable cached file falls back to the server.
            if (bitmap == null) {
                bitmap = new BitmapLoader().fetchBitmap(AppConfig.getInstance().getServerName() + url, name);
            }
            // Keyed by url as given, relative to the server.
            BitmapCache.getInstance().put(url, bitmap);
            final Bitmap poster = bitmap;
            mainHandler.post(() -> {
                // Checked on the main thread just before showing. A view that now shows another
                // item is left alone, its bar included.
                if (tag.position != position) {
                    return;
                }
                // A failed load keeps whatever image the view has but still hides the bar.
                if (poster != null) {
                    imageView.setImageBitmap(poster);
                }
                progressBar.setVisibility(View.GONE);
            });
        });
    }
}
