/*
 * Exercises device registration and sign-in against the local backend. Each test starts a new
 * backend with an empty user profile and stops the backend afterwards. The work runs off the main
 * looper, so each step polls with waitFor until the backend's records or the screen's message
 * change. signIn drives the sign-in screen for the provider ACME and returns its message view once
 * the progress text is replaced.
 */
package com.taldelin.login;

import static com.taldelin.BackendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.taldelin.BackendTestSupport;
import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.cache.ListingManager;
import com.taldelin.server.BackendServer;
import com.taldelin.support.content.ClientSettings;
import com.taldelin.tablet.HomeActivity;
import com.taldelin.tablet.SignInActivity;
import com.taldelin.utils.AppSettings;
import com.taldelin.utils.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher registers the device on first start; the sign-in screen signs in with a provider. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Before
    public void setUp() {
        BackendTestSupport.startBackend();
        // ListingManager is a singleton, so a profile left by another test is cleared here.
        ListingManager.getInstance().resetUserProfile();
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    @Test
    public void launcherRegistersTheDeviceOnFirstStart() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Registration finishes asynchronously: the pref is polled first, then the backend must
        // hold the device under the app's device id.
        waitFor(() -> PrefsUtils.getString(HBOApplication.getInstance(), Session.DEVICE_REGISTERED).equals("true"));
        assertTrue(BackendServer.devices().containsKey(AppSettings.getDeviceId()));
    }

    @Test
    public void signInSavesTheProfileReportsItAndKeepsItAlive() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Sign-in starts only after the launcher's registration has reached the backend.
        waitFor(() -> BackendServer.devices().size() == 1);
        TextView message = signIn(BackendServer.USER, BackendServer.PASSWORD);
        // The keep-alive and the login report reach the backend separately, so both counts are
        // awaited.
        waitFor(() -> BackendServer.keepAlives().size() == 1 && BackendServer.loginEvents().size() == 1);
        ClientSettings profile = ListingManager.getInstance().getUserProfile();
        assertEquals(BackendServer.TKEY, profile.getTkey());
        // ACME is the provider code the sign-in screen was opened with.
        assertEquals("ACME", profile.getAffiliateCode());
        assertEquals("ACME", BackendServer.loginEvents().get(0).get("affiliateCode"));
        assertEquals("Signed in as " + BackendServer.USER, message.getText().toString());
    }

    @Test
    public void refusedSignInShowsTheProvidersMessageAndSavesNothing() {
        TextView message = signIn(BackendServer.USER, "wrong");
        // The refusal message is prefixed with the provider's code.
        assertEquals("ACME: the user name or password is not correct.", message.getText().toString());
        assertNull(ListingManager.getInstance().getUserProfile().getTkey());
        assertEquals("", PrefsUtils.getString(HBOApplication.getInstance(), "USER_PROFILE"));
        assertTrue(BackendServer.loginEvents().isEmpty());
    }

    private static TextView signIn(String user, String password) {
        Intent intent = new Intent(HBOApplication.getInstance(), SignInActivity.class).putExtra(SignInActivity.EXTRA_AFFILIATE_CODE, "ACME");
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.sign_in_user)).setText(user);
        ((EditText) screen.findViewById(R.id.sign_in_password)).setText(password);
        screen.findViewById(R.id.sign_in_button).performClick();
        TextView message = screen.findViewById(R.id.sign_in_message);
        // The click first shows the progress string, so any other text means the attempt has
        // finished; waitFor fails the test after 30 s.
        waitFor(() -> !message.getText().toString().equals(screen.getString(R.string.sign_in_progress)));
        return message;
    }
}
