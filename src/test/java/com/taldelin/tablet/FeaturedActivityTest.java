/*
 * Opens the Featured screen from the Home menu against a fresh backend with empty poster caches.
 * It checks the poster grid rows and how posters load from the network into memory and disk, then
 * later from disk alone. It also checks that a tapped poster opens an info card that switches
 * language and starts the player. Rows come from the list adapter directly, so nothing depends on
 * what is on screen.
 */
package com.taldelin.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldelin.BackendTestSupport;
import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.cache.BitmapCache;
import com.taldelin.server.BackendServer;
import com.taldelin.support.content.FeatureEntry;
import com.taldelin.utils.ImageCache;
import com.taldelin.videoplayer.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** Landscape, normal screen: three posters a row; the 28 catalog features make 10 rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class FeaturedActivityTest {

    private ListView list;

    @Before
    public void openFeatured() {
        BackendTestSupport.startBackend();
        BitmapCache.getInstance().clearAll();
        // The memory cache is emptied and ImageCache is reset, so each poster must be loaded
        // again.
        ImageCache.reset();
        Intent intent = ProviderActivityTest.menuIntent("Home", "Featured");
        assertEquals(FeaturedActivity.class.getName(), intent.getComponent().getClassName());
        list = (ListView) Robolectric.buildActivity(FeaturedActivity.class, intent).setup().get().findViewById(R.id.featured_list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void featuredGridFetchesPostersIntoMemoryAndDisk() {
        // 28 features at three a row make nine full rows and one more, 10 in all.
        assertEquals(10, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Row 1 holds features 4 to 6; its second cell, feature 5, is Blue Harbor, and its first
        // cell shows no season.
        assertEquals("Blue Harbor", text(row, R.id.textView2));
        assertEquals("S 1 / Ep. 1", text(row, R.id.seasonsTextView2));
        assertEquals("", text(row, R.id.seasonsTextView1));

        // The last row (not yet on screen) holds one feature; its other cells keep their room but are hidden.
        View last = list.getAdapter().getView(9, null, list);
        // Row 9 starts at feature 28 (9 × 3 + 1), the only one left.
        assertEquals("Zero Hour", text(last, R.id.textView1));
        assertEquals(View.INVISIBLE, last.findViewById(R.id.container3).getVisibility());
        // Of the hidden cells, the third keeps its width as INVISIBLE, while the fourth, unused
        // with three a row, is GONE.
        assertEquals(View.GONE, last.findViewById(R.id.container4).getVisibility());
        ImageView poster = (ImageView) last.findViewById(R.id.imageView1);
        View spinner = last.findViewById(R.id.ProgressBar1);
        // Until the fetch ends, the poster shows the shared placeholder bitmap and a spinner.
        assertSame(BitmapCache.getInstance().get("az_placeholder"), shown(poster));
        assertEquals(View.VISIBLE, spinner.getVisibility());

        // The spinner hides once the poster is in: the memory cache holds it by its server path,
        // and a copy named by the file name sits in the disk cache directory.
        BackendTestSupport.waitFor(() -> spinner.getVisibility() == View.GONE);
        assertNotNull(BitmapCache.getInstance().get("/images/f28.png"));
        assertEquals(160, shown(poster).getWidth());
        assertTrue(new File(ImageCache.getCacheDir(HBOApplication.getInstance()) + "f28.png").isFile());

        // With the server gone and memory cleared, the poster comes from the disk copy.
        BackendServer.stop();
        BitmapCache.getInstance().clearAll();
        // Building the row again starts a new load, which is watched through the new row's
        // spinner.
        View spinnerAgain = list.getAdapter().getView(9, null, list).findViewById(R.id.ProgressBar1);
        BackendTestSupport.waitFor(() -> spinnerAgain.getVisibility() == View.GONE);
        assertNotNull(BitmapCache.getInstance().get("/images/f28.png"));
    }

    @Test
    public void tapOpensTheCardWhichTogglesLanguageAndPlays() {
        // The tap on the middle cell of row 1 starts the card activity from the list's own
        // activity.
        list.getAdapter().getView(1, null, list).findViewById(R.id.container2).performClick();
        Intent intent = shadowOf((android.app.Activity) list.getContext()).getNextStartedActivity();
        assertEquals(ProductInfoCardActivity.class.getName(), intent.getComponent().getClassName());
        ProductInfoCardActivity card = Robolectric.buildActivity(ProductInfoCardActivity.class, intent).setup().get();
        assertEquals("Blue Harbor", text(card.getWindow().getDecorView(), R.id.card_title));
        assertEquals("Season 1 Ep. 1", text(card.getWindow().getDecorView(), R.id.card_season));
        // The display name joins title, season and episode with bars, then adds the episode title
        // after a dash.
        assertEquals("Blue Harbor|Season 1|Ep. 1-Blue Harbor", text(card.getWindow().getDecorView(), R.id.card_display_name));

        TextView language = (TextView) card.findViewById(R.id.card_language);
        // The label names the language a tap switches to: tapping Español sets code es and offers
        // English, and the next tap returns to en.
        assertEquals("Español", language.getText().toString());
        language.performClick();
        assertEquals("English", language.getText().toString());
        assertEquals("es", card.metadata.languageCode);
        language.performClick();
        assertEquals("en", card.metadata.languageCode);

        card.findViewById(R.id.card_play).performClick();
        Intent play = shadowOf(card).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the whole feature as a serialised extra; f05 matches the fifth feature
        // tapped above.
        assertEquals("/streams/f05.m3u8", ((FeatureEntry) play.getSerializableExtra(PlayerActivity.EXTRA_FEATURE)).streamUrl);
    }
}
