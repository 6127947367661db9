package com.taldelin.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-port-mdpi")
public class SettingsActivityTest {

    /** The row of the settings list whose title is the given label. */
    static View row(SettingsActivity settings, String label) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) settings.findViewById(R.id.settings_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (((TextView) v.findViewById(R.id.title)).getText().toString().equals(label)) {
                return v;
            }
        }
        throw new AssertionError("no row " + label);
    }

    static String value(View row) {
        return ((TextView) row.findViewById(R.id.supporting_text)).getText().toString();
    }

    static void click(HomeActivity home, int barId, String text) {
        ViewGroup bar = (ViewGroup) home.findViewById(barId);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((TextView) bar.getChildAt(i)).getText().toString().equals(text)) {
                bar.getChildAt(i).performClick();
            }
        }
    }

    /** Opens the settings screen the way a user does: Account, then Settings on the home screen. */
    static SettingsActivity openFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(home, R.id.menu_bar, "Account");
        click(home, R.id.submenu_bar, "Settings");
        Intent intent = shadowOf(home).getNextStartedActivity();
        while (intent != null && !SettingsActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(home).getNextStartedActivity();
        }
        assertNotNull("the Settings menu opens no settings screen", intent);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void settingsListShowsVersionServerAndKeepsTheCheckBox() {
        HBOApplication app = HBOApplication.getInstance();
        PrefsUtils.putStrings(app, new String[] {"config_server"}, new String[] {"http://localhost:8123"});
        SettingsActivity settings = openFromHome();

        String version = value(row(settings, app.getString(R.string.settings_version)));
        assertEquals(HBOApplication.isReleaseBuild() ? "1.0" : "! 1.0", version);
        assertEquals("http://localhost:8123", value(row(settings, app.getString(R.string.settings_server))));

        CheckBox box = (CheckBox) row(settings, app.getString(R.string.settings_ignore_certificates)).findViewById(R.id.ignore_certificates);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.performClick();

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((CheckBox) row(again, app.getString(R.string.settings_ignore_certificates)).findViewById(R.id.ignore_certificates)).isChecked());
        assertEquals("true", PrefsUtils.getValue(app, "IgnoreCertificates"));
    }
}
