/*
 * Opens the parental control screen from the settings list, as a user would, and runs each of its
 * actions against a started backend. press clicks a button and polls the message view until it no
 * longer shows the sending text, so each step waits for the backend's answer before the message or
 * the backend's stored PIN, ratings and mails are checked. The single test is ordered: the PIN
 * generated early is the one later changed and then mailed.
 */
package com.taldelin.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.cache.ListingManager;
import com.taldelin.server.BackendServer;
import com.taldelin.support.content.ClientSettings;
import com.taldelin.utils.PrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-port-mdpi")
public class ParentalControlActivityTest {

    /**
     * Set by the test before press or pins is called; both read their views from it.
     */
    private ParentalControlActivity parental;

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    /** Clicks a button of the parental screen and waits for the answer shown. */
    private String press(int buttonId) {
        TextView message = (TextView) parental.findViewById(R.id.parental_message);
        parental.findViewById(buttonId).performClick();
        // Gives the backend 10 seconds; each pass idles the main looper so results posted from
        // background work are delivered, and yields so that work can run.
        long end = System.currentTimeMillis() + 10000;
        while (message.getText().toString().equals(parental.getString(R.string.parental_sending))) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return message.getText().toString();
    }

    private void pins(String oldPin, String newPin) {
        ((EditText) parental.findViewById(R.id.parental_old_pin)).setText(oldPin);
        ((EditText) parental.findViewById(R.id.parental_new_pin)).setText(newPin);
    }

    @Test
    public void parentalRowRunsEachPinAndParentalTaskAgainstTheBackend() {
        HBOApplication app = HBOApplication.getInstance();
        // Points the app at the backend just started through the config_server preference, and
        // signs in with the backend's own tkey and user so its records are the ones changed.
        PrefsUtils.putStrings(app, new String[] {"config_server"}, new String[] {BackendServer.start()});
        ClientSettings profile = new ClientSettings();
        profile.parse("{\"tkey\":\"" + BackendServer.TKEY + "\",\"emailAddress\":\"" + BackendServer.USER + "\"}");
        ListingManager.getInstance().setUserProfile(profile);

        SettingsActivity settings = SettingsActivityTest.openFromHome();
        ListView list = (ListView) settings.findViewById(R.id.settings_list);
        // The row index comes from the settings_rows array, so the position clicked follows the
        // order of the rows in resources.
        int row = Arrays.asList(app.getResources().getStringArray(R.array.settings_rows)).indexOf(app.getString(R.string.settings_parental_control));
        list.performItemClick(list.getChildAt(row), row, 0);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(ParentalControlActivity.class.getName(), intent.getComponent().getClassName());
        parental = Robolectric.buildActivity(ParentalControlActivity.class, intent).setup().get();

        // With no PIN yet, enabling is refused with this message; generating then shows the PIN
        // the backend stored.
        assertEquals("Parental controls need a PIN.", press(R.id.parental_enable));
        String generated = press(R.id.parental_generate_pin);
        String pin = BackendServer.pin(BackendServer.TKEY);
        assertEquals(app.getString(R.string.parental_pin_generated, pin), generated);

        ((Spinner) parental.findViewById(R.id.parental_movie_rating)).setSelection(2);
        ((Spinner) parental.findViewById(R.id.parental_tv_rating)).setSelection(4);
        // Spinner positions 2 and 4 reach the backend as PG13 and TV14; pressing parental_enable
        // again then removes both ratings there.
        assertEquals("Parental controls are on", press(R.id.parental_enable_ratings));
        assertEquals("PG13", BackendServer.parental(BackendServer.TKEY).get("masterTHEARating"));
        assertEquals("TV14", BackendServer.parental(BackendServer.TKEY).get("masterTVRating"));
        press(R.id.parental_enable);
        assertNull(BackendServer.parental(BackendServer.TKEY).get("masterTHEARating"));
        assertNull(BackendServer.parental(BackendServer.TKEY).get("masterTVRating"));

        // Picks a wrong PIN that surely differs from the generated one: 1111 when the PIN is 0000,
        // else 0000; after the refusal the backend PIN must be unchanged.
        pins(pin.equals("0000") ? "1111" : "0000", "4321");
        assertEquals("The current PIN is not correct.", press(R.id.parental_change_pin));
        assertEquals(pin, BackendServer.pin(BackendServer.TKEY));
        pins(pin, "4321");
        assertEquals("Your PIN was changed", press(R.id.parental_change_pin));
        assertEquals("4321", BackendServer.pin(BackendServer.TKEY));

        // The forgot action mails the PIN to the profile's address exactly once.
        assertEquals("Your PIN was sent to " + BackendServer.USER, press(R.id.parental_forgot_pin));
        assertEquals(Arrays.asList(BackendServer.USER), BackendServer.pinMails());
    }
}
