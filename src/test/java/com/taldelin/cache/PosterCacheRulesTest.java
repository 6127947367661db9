/*
 * Checks the rules the poster grid depends on. BitmapCache acts as an LRU cache that never
 * recycles at Robolectric's default SDK level, and as a recycling soft cache when SDK_INT is
 * forced to API 10. The detail adapter counts rows as items over two columns, rounded up. A failed
 * image fetch or a failed read yields nothing. freshCache clears the singleton so each test builds
 * its cache under the SDK level in force, and the forced level is restored in a finally block.
 */
package com.taldelin.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Build;

import com.taldelin.BackendTestSupport;
import com.taldelin.HBOApplication;
import com.taldelin.support.content.FeatureEntry;
import com.taldelin.tablet.adapter.DetailPageAdapter;
import com.taldelin.utils.BitmapLoader;
import com.taldelin.utils.ImageCache;
import com.taldelin.utils.StreamBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/** The rules the poster grid rests on: the memory cache's two modes, the row count, a failed download. */
@RunWith(RobolectricTestRunner.class)
public class PosterCacheRulesTest {

    private static Bitmap bitmap() {
        // 4 × 4 × 4 bytes is 64 bytes, far below any budget.
        return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    }

    /** A cache built afresh (the mode is fixed when it is built). */
    private static BitmapCache freshCache() {
        // Clearing the static instance makes getInstance build a new cache under the current
        // SDK_INT.
        ReflectionHelpers.setStaticField(BitmapCache.class, "instance", null);
        return BitmapCache.getInstance();
    }

    @Test
    public void lruModeKeepsTheFirstCopyAndEvictsWithoutRecycling() {
        BitmapCache cache = freshCache();
        Bitmap first = bitmap();
        cache.put("a", first);
        // A second put under a key already held keeps the first bitmap.
        cache.put("a", bitmap());
        assertSame(first, cache.get("a"));
        cache.remove("a");
        assertNull(cache.get("a"));
        cache.put("a", first);
        cache.clearAll();
        assertNull(cache.get("a"));
        // In this mode clearAll drops entries without recycling them.
        assertFalse(first.isRecycled());
        // The budget is an eighth of the memory class (16 MB here): two 1.44 MB posters do not both fit.
        Bitmap big = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        cache.put("big1", big);
        cache.put("big2", Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888));
        // The older entry is the one pushed out, and it stays usable afterwards.
        assertNull(cache.get("big1"));
        assertFalse(big.isRecycled());
    }

    @Test
    public void softModeRecyclesOnClearAllAndClearsTheIndexedStore() {
        int sdk = Build.VERSION.SDK_INT;
        // API 10 puts the cache, built after this line, into its soft mode.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.GINGERBREAD_MR1);
        try {
            BitmapCache cache = freshCache();
            Bitmap plain = bitmap(), indexed = bitmap();
            cache.put("a", plain);
            // The indexed store is kept apart from the plain one and is keyed by name and index.
            cache.putIndexed("b", indexed, 1);
            assertSame(plain, cache.get("a"));
            assertSame(indexed, cache.getIndexed("b", 1));
            cache.clearAll();
            assertNull(cache.get("a"));
            assertNull(cache.getIndexed("b", 1));
            // In soft mode clearAll recycles every bitmap it held, plain and indexed.
            assertTrue(plain.isRecycled());
            assertTrue(indexed.isRecycled());
        } finally {
            // Restored in finally and followed by a fresh cache, so later tests never see the
            // soft-mode singleton.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            freshCache();
        }
    }

    @Test
    public void rowsAreItemsOverColumnsRoundedUp() {
        // Portrait, normal screen: two columns.
        assertEquals(3, new DetailPageAdapter(HBOApplication.getInstance(), new ArrayList<>(Collections.nCopies(5, new FeatureEntry()))).getCount());
        // Four items over two columns make exactly 2 rows; the five items above round up to 3.
        assertEquals(2, new DetailPageAdapter(HBOApplication.getInstance(), new ArrayList<>(Collections.nCopies(4, new FeatureEntry()))).getCount());
        assertEquals(0, new DetailPageAdapter(HBOApplication.getInstance(), new ArrayList<FeatureEntry>()).getCount());
        // A null list counts as empty instead of failing.
        assertEquals(0, new DetailPageAdapter(HBOApplication.getInstance(), null).getCount());
    }

    @Test
    public void failedFetchReturnsNullAndDropsTheOldCopy() throws Exception {
        String server = BackendTestSupport.startBackend();
        File old = new File(ImageCache.getCacheDir(HBOApplication.getInstance()) + "gone.png");
        old.getParentFile().mkdirs();
        // createNewFile returns true only when no such file existed, so the old copy is known to
        // be present.
        assertTrue(old.createNewFile());
        // A failed download returns null and also deletes the cached file of the same name.
        assertNull(new BitmapLoader().fetchBitmap(server + "/no/such/gone.png", "gone.png"));
        assertFalse(old.exists());
        // A cached copy whose read fails after three bytes is buffered as nothing, not as its first part.
        InputStream broken = new InputStream() {
            int left = 3;
            @Override
            public int read() throws IOException {
                // Returns 7 three times, then throws on the fourth read.
                if (left-- <= 0) throw new IOException("read failed");
                return 7;
            }
        };
        // The three bytes read before the failure are discarded, so the buffer comes back empty.
        assertEquals(0, new StreamBuffer(broken).toByteArray().length);
    }
}
