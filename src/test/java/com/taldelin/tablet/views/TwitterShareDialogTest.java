/*
 * Runs TwitterShareDialog from a product card against a local Twitter server whose OAuth and REST
 * addresses are written into preferences before each test. approve plays the user's part on the
 * authorize page over HTTP and hands the redirect to the dialog's WebViewClient, after which the
 * dialog saves the token and shows its share view. The tests then post, follow and sign out, and
 * check the token in memory and in preferences, the toast of each outcome and what the server
 * recorded. The dialog keeps its state in static fields, so setUp clears them and the helpers read
 * views through TwitterShareDialog.dialog.
 */
package com.taldelin.tablet.views;

import static com.taldelin.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.cache.ListingManager;
import com.taldelin.server.TwitterServer;
import com.taldelin.support.content.CatalogLoader;
import com.taldelin.support.content.FeatureEntry;
import com.taldelin.tablet.ProductInfoCardActivity;
import com.taldelin.utils.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TwitterShareDialogTest {

    private ProductInfoCardActivity activity;
    private ImageView icon;

    @Before
    public void setUp() {
        String url = TwitterServer.start("BlueHarbor");
        PrefsUtils.putStrings(HBOApplication.getInstance(),
                new String[] {"link_twitter_request_token", "link_twitter_access_token", "link_twitter_authorize", "link_twitter_rest"},
                new String[] {url + "/oauth/request_token", url + "/oauth/access_token", url + "/oauth/authorize", url + "/1.1/"});
        // The client and the in-memory token are static, so without this a token from an earlier
        // test would skip sign-in.
        TwitterShareDialog.twitter = null;
        TwitterShareDialog.twitterAccessToken = null;
        // The product card of a catalog feature with a share template and an account
        FeatureEntry feature = CatalogLoader.load(HBOApplication.getInstance()).features.get(4);
        Intent intent = new Intent(HBOApplication.getInstance(), ProductInfoCardActivity.class).putExtra(ProductInfoCardActivity.EXTRA_FEATURE, feature);
        activity = Robolectric.buildActivity(ProductInfoCardActivity.class, intent).setup().get();
        icon = (ImageView) activity.findViewById(R.id.card_follow);
    }

    @After
    public void tearDown() {
        TwitterServer.stop();
    }

    private static View view(int id) {
        // Only valid while a dialog is open; with none, dialog is null and the call fails.
        return TwitterShareDialog.dialog.findViewById(id);
    }

    private static boolean shareViewShown() {
        return TwitterShareDialog.dialog != null && view(R.id.twitterShareLayout).getVisibility() == View.VISIBLE;
    }

    /** The user approves on the authorize page the WebView shows; its redirect goes to the dialog's WebViewClient. */
    private static void approve() throws Exception {
        WebView webView = (WebView) view(R.id.webView);
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // Fetches the page the WebView was told to load and checks it is the authorize form, then
        // takes the request token from the URL's oauth_token parameter.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        assertTrue(new String(c.getInputStream().readAllBytes()).contains("Authorize app"));
        String token = shadowOf(webView).getLastLoadedUrl().replaceAll(".*oauth_token=([^&]*).*", "$1");
        c = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Redirects are not followed so the 302 and its Location can be read; setDoOutput makes
        // this a POST carrying the token as form data.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("oauth_token=" + token).getBytes());
        }
        assertEquals(302, c.getResponseCode());
        // Robolectric's WebView does not follow the redirect itself, so its target is handed to
        // the dialog's client as a real WebView would on navigation.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, c.getHeaderField("Location"));
    }

    private static void post(String text, int message) {
        // A null text keeps whatever the dialog filled in from the share template.
        if (text != null) {
            ((EditText) view(R.id.tweetText)).setText(text);
        }
        view(R.id.postButton).performClick();
        // The dialog's static field is cleared once it closes after a post, on success and on each
        // error alike; the latest toast then tells which outcome it was.
        waitFor(() -> TwitterShareDialog.dialog == null);
        assertEquals(HBOApplication.getInstance().getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInSavesTheTokenAndTheNextShareReusesIt() throws Exception {
        activity.findViewById(R.id.card_share).performClick();
        approve();
        waitFor(TwitterShareDialogTest::shareViewShown);
        // The saved token starts with the server's user id and a dash.
        assertTrue(PrefsUtils.getString(activity, "TWITTER_TOKEN").startsWith(TwitterServer.USER_ID + "-"));
        view(R.id.close).performClick();

        TwitterShareDialog.twitterAccessToken = null;   // as after a restart: the token comes from preferences
        new TwitterShareDialog().show(activity, null, icon);
        assertTrue(shareViewShown());
        // No WebView in the dialog shows sign-in was skipped, as the token came from preferences.
        assertNull(view(R.id.webView));
        post(null, R.string.twitter_post_successful);
        assertEquals(Collections.singletonList("Watching 'Blue Harbor' #BlueHarbor"), TwitterServer.tweets());
    }

    @Test
    public void postErrorsEmptyDuplicateAndExpiredToken() throws Exception {
        new TwitterShareDialog().show(activity, null, icon);
        approve();
        waitFor(TwitterShareDialogTest::shareViewShown);
        // An empty text is refused; the same text twice is refused the second time as a duplicate.
        post("", R.string.twitter_empty_post_error);
        new TwitterShareDialog().show(activity, null, icon);
        post("First", R.string.twitter_post_successful);
        new TwitterShareDialog().show(activity, null, icon);
        post("First", R.string.twitter_duplicate_post_error);

        // After the server expires its tokens a post fails with the authentication message and the
        // in-memory token is dropped, so only First reaches the server.
        TwitterServer.expireTokens();
        new TwitterShareDialog().show(activity, null, icon);
        post("Second", R.string.twitter_authentication_error);
        assertNull(TwitterShareDialog.twitterAccessToken);
        assertEquals(Arrays.asList("First"), TwitterServer.tweets());
    }

    @Test
    public void followSignsInThenFollowsAndShowsFollowing() throws Exception {
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.card_follow_progress);
        icon.performClick();
        approve();
        // Clicking follow while signed out goes through sign-in first; the icon switches to the
        // following drawable once the server records the signed-in user following the other
        // account, with the progress bar hidden and no dialog left open.
        waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.twitter_following);
        assertEquals(Collections.singleton(TwitterServer.USER_ID + ">" + (TwitterServer.USER_ID + 1)), TwitterServer.follows());
        assertEquals(View.GONE, bar.getVisibility());
        assertNull(TwitterShareDialog.dialog);
    }

    @Test
    public void signOutForgetsTheTokenSoTheNextShareSignsInAgain() throws Exception {
        new TwitterShareDialog().show(activity, null, icon);
        approve();
        waitFor(TwitterShareDialogTest::shareViewShown);
        view(R.id.close).performClick();

        // Clearing the saved token empties the preference, so the next dialog must show sign-in
        // again.
        TwitterShareDialog.clearSavedToken();
        assertEquals("", PrefsUtils.getString(activity, "TWITTER_TOKEN"));
        TwitterServer.expireTokens();   // only the next sign-in's token is accepted
        new TwitterShareDialog().show(activity, null, icon);
        approve();
        waitFor(TwitterShareDialogTest::shareViewShown);
        post(null, R.string.twitter_post_successful);
    }

    @Test
    public void tweetTextFromTheTemplateWithAndWithoutHashtag() {
        // A saved token and secret in preferences let the share view open at once, so the template
        // text can be read without signing in.
        PrefsUtils.putStrings(activity, new String[] {"TWITTER_TOKEN", "TWITTER_TOKEN_SECRET"}, new String[] {"1001-x", "y"});
        activity.findViewById(R.id.card_share).performClick();
        assertEquals("Watching 'Blue Harbor' #BlueHarbor", ((EditText) view(R.id.tweetText)).getText().toString());
        view(R.id.close).performClick();
        // With no hashtag the template text ends after the title, keeping its trailing space.
        ListingManager.getInstance().getSettings().twitterShare.hashtag = null;
        new TwitterShareDialog().show(activity, null, icon);
        assertEquals("Watching 'Blue Harbor' ", ((EditText) view(R.id.tweetText)).getText().toString());
    }

    @Test
    public void anExpiredTokenIsForgottenSoTheNextShareSignsInAgain() throws Exception {
        // The server never issued this token, so the post fails with the authentication message;
        // the next share must show sign-in again, which approve can only complete if the WebView
        // loaded the authorize page.
        PrefsUtils.putStrings(activity, new String[] {"TWITTER_TOKEN", "TWITTER_TOKEN_SECRET"}, new String[] {"1001-x", "y"});
        activity.findViewById(R.id.card_share).performClick();
        post(null, R.string.twitter_authentication_error);
        activity.findViewById(R.id.card_share).performClick();
        approve();
    }

    @Test
    public void shareOnTheFirstOfTwoCardsTweetsTheFirstProgram() throws Exception {
        // A second card for another feature is built after the first; sharing from the first card
        // must still tweet the first card's program.
        FeatureEntry other = CatalogLoader.load(activity).features.get(22);
        Robolectric.buildActivity(ProductInfoCardActivity.class, new Intent(activity, ProductInfoCardActivity.class).putExtra(ProductInfoCardActivity.EXTRA_FEATURE, other)).setup();
        activity.findViewById(R.id.card_share).performClick();
        approve();
        waitFor(TwitterShareDialogTest::shareViewShown);
        post(null, R.string.twitter_post_successful);
        assertEquals(Collections.singletonList("Watching 'Blue Harbor' #BlueHarbor"), TwitterServer.tweets());
    }
}
