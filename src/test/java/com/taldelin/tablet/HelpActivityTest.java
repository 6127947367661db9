/*
 * Drives the help screens against a backend started before and stopped after each test, with the
 * profile reset so every test begins signed out. One test reads the FAQ list HelpActivity shows,
 * one checks which FAQ path FaqTask builds for each profile, and one clicks a series pass row and
 * follows the request through the progress view, the footer, PassStore and the backend.
 */
package com.taldelin.tablet;

import static com.taldelin.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taldelin.BackendTestSupport;
import com.taldelin.R;
import com.taldelin.cache.ListingManager;
import com.taldelin.server.BackendServer;
import com.taldelin.support.PassStore;
import com.taldelin.task.FaqTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Before
    public void startServer() {
        BackendTestSupport.startBackend();
        // Clears any profile an earlier test left in the ListingManager singleton, so FaqTask
        // starts on the guest path.
        ListingManager.getInstance().resetUserProfile();
    }

    @After
    public void stopServer() {
        BackendServer.stop();
    }

    @Test
    public void helpListsTheGuestFaq() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ListView list = (ListView) help.findViewById(R.id.help_list);
        // The FAQ loads asynchronously, so rows appear only after the request returns; the first
        // row's title starts with the first question and a line break.
        waitFor(() -> list.getChildCount() > 0);
        TextView first = (TextView) list.getChildAt(0).findViewById(R.id.help_title);
        assertTrue(first.getText().toString().startsWith("How do I watch a show?\n"));
    }

    @Test
    public void faqPathIsTheAffiliatesOnlyWhenSignedInWithACode() {
        String guest = new FaqTask().getUrl();
        assertTrue(guest, guest.endsWith("/content/faq/guest.xml"));
        // An affiliate code in a signed-in profile picks a file named from the lowercased code, as
        // the expected suffix shows; a tkey with no code falls back to the guest path.
        BackendTestSupport.setProfile("{\"tkey\":\"TK1\",\"affiliateCode\":\"COMCAST\"}");
        String affiliate = new FaqTask().getUrl();
        assertTrue(affiliate, affiliate.endsWith("/content/faq/comcast.xml"));
        BackendTestSupport.setProfile("{\"tkey\":\"TK1\"}");
        assertEquals(guest, new FaqTask().getUrl());
    }

    @Test
    public void seriesPassButtonStoresThePassAndClearsTheFooter() {
        // PassStore is a singleton that lives across tests, so its passes are emptied to make the
        // count of one below exact.
        PassStore.getInstance().passes.clear();
        Robolectric.buildActivity(HomeActivity.class).setup(); // the start loads the listing's entries
        SeriesPassHelpActivity screen = Robolectric.buildActivity(SeriesPassHelpActivity.class).setup().get();
        TextView footer = (TextView) screen.findViewById(R.id.series_pass_footer);
        View progress = screen.findViewById(R.id.series_pass_progress);
        assertEquals(screen.getString(R.string.series_detail_footer_full_message), footer.getText().toString());

        ListView list = (ListView) screen.findViewById(R.id.series_pass_list);
        list.getChildAt(1).findViewById(1).performClick(); // the row's button carries the row position as its id
        // The progress view shows as soon as the click sends the request; once the footer empties
        // it is gone, one pass is kept locally and the backend holds the id of listing entry 1,
        // the row clicked.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> footer.getText().length() == 0);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(1, PassStore.getInstance().passes.size());
        assertTrue(BackendServer.passes().contains(ListingManager.getInstance().getEntries().get(1).id));
    }
}
