/*
 * Checks that starting the launcher under Robolectric creates the app's own application class,
 * that this is the object getInstance returns, and that the layout holding the home title is
 * inflated.
 */
package com.taldelin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.taldelin.tablet.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherStartsWithTheApplicationCreated() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(home.getApplication() instanceof HBOApplication);
        assertSame(home.getApplication(), HBOApplication.getInstance());
        assertNotNull(home.findViewById(R.id.home_title));
    }
}
