/*
 * Checks the splash screen: the launcher intent opens it with its button in the bundled typewriter
 * font and the Facebook SDK initialised, and both pressing OK and answering the location request
 * store first_shot as false, start Main and finish the splash.
 */
package com.prilaria.dailybibleKJV.activity;

import android.content.Intent;
import android.widget.Button;

import com.facebook.FacebookSdk;
import com.prilaria.dailybibleKJV.R;
import com.prilaria.dailybibleKJV.config.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    static void assertMainStarted(Splash splash) {
        // first_shot reads true until written, since readBooleanConfig defaults to true, so false
        // here proves Splash stored it.
        assertFalse(Preferences.readBooleanConfig(splash, "Preferences.first_shot"));
        assertEquals(Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launcherShowsOkInBundledFont() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.prilaria.dailybibleKJV");
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        Button ok = splash.findViewById(R.id.splash_button);
        // Compares the typeface's family name with the asset path of the bundled font.
        assertEquals("fonts/AmericanTypeWriter_bd.ttf", shadowOf(ok.getTypeface()).getFontDescription().getFamilyName());
        assertTrue(FacebookSdk.isInitialized());
    }

    @Test
    public void okStoresFirstShotAndOpensMain() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        splash.findViewById(R.id.splash_button).performClick();
        assertMainStarted(splash);
    }

    @Test
    public void locationAnswerOpensMain() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Calls the request directly and checks both location permissions are asked for together.
        splash.requestLocationPermission();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, asked);
        // Both permissions denied (-1) still lead to Main, so the splash goes on whatever the
        // answer.
        splash.onRequestPermissionsResult(0, asked, new int[]{-1, -1});
        assertMainStarted(splash);
    }
}
