/*
 * Checks the defaults that AppPrefs gives for app "42", and that its colour theme is read from the
 * "colortheme" preferences file.
 */
package com.solrafen.snappii.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void defaultsAndTheColoursThatTheWindowSaved() {
        AppPrefs prefs = new AppPrefs(context, "42");
        assertTrue(prefs.getUseCurrentLocation());
        assertEquals("Kilometers", prefs.getDistanceUnit());
        assertEquals(0, prefs.getCurrentLocation().getLatitude(), 0);
        // The first call answers true and the second false, so reading the flag also marks the tab
        // as opened.
        assertTrue(prefs.isCommunityTabFirstOpened());
        assertFalse(prefs.isCommunityTabFirstOpened());
        // Until the "colortheme" file holds colours, no theme is returned.
        assertNull(prefs.getColorTheme());

        // as TabBottomAppActivity.saveColorSetting keeps them
        context.getSharedPreferences("colortheme", Context.MODE_PRIVATE).edit()
                .putInt("background", -16777216).putInt("foreground", -1).commit();
        // These are ARGB ints: -16777216 is opaque black (0xFF000000) and -1 is opaque white.
        assertEquals(-16777216, prefs.getColorTheme().getBackgroundColor());
        assertEquals(-1, prefs.getColorTheme().getForegroundColor());
    }
}
