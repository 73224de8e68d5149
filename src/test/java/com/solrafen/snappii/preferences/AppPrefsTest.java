package com.solrafen.snappii.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Address;
import android.location.Location;

import com.solrafen.snappii.iap.PurchasesInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesSurviveANewInstance() {
        AppPrefs prefs = new AppPrefs(context, "42");
        Address home = new Address(Locale.US);
        home.setAddressLine(0, "1 Main St");
        home.setLatitude(40.5);
        prefs.addAddress(home);
        prefs.setHistoryForControl("in_name", Arrays.asList("Ann", "Bob"));
        Location location = new Location("gps");
        location.setLatitude(52.25);
        location.setLongitude(21.0);
        prefs.setCurrentLocation(location);
        prefs.setFormSubmissionCount("form1", 3);
        prefs.setDistanceUnit("Miles");
        prefs.setPurchasesInfo(new PurchasesInfo(Collections.singletonList("pro")));
        prefs.setSynchronizedLocalDataSources(Arrays.asList(2L, 5L));

        AppPrefs again = new AppPrefs(context, "42");
        assertEquals("1 Main St", again.getAddresses().get(0).getAddressLine(0));
        assertEquals(Arrays.asList("Ann", "Bob"), again.getHistoryForControl("in_name"));
        assertEquals(Collections.emptyList(), again.getHistoryForControl("other"));
        assertEquals(52.25, again.getCurrentLocation().getLatitude(), 0);
        assertEquals(3, again.getFormSubmissionCount("form1"));
        assertEquals(0, again.getFormSubmissionCount("form2"));
        assertEquals("Miles", again.getDistanceUnit());
        assertEquals(Collections.singletonList("pro"), again.getPurchasesInfo().getOwnedIds());
        assertEquals(Arrays.asList(2L, 5L), again.getSynchronizedLocalDataSources());

        // an address read back is removed by its value
        again.deleteAddress(again.getAddresses().get(0));
        assertTrue(new AppPrefs(context, "42").getAddresses().isEmpty());
        // another key is another app
        assertNull(new AppPrefs(context, "43").getPurchasesInfo());
    }

    @Test
    public void defaultsAndTheColoursThatTheWindowSaved() {
        AppPrefs prefs = new AppPrefs(context, "42");
        assertTrue(prefs.getUseCurrentLocation());
        assertEquals("Kilometers", prefs.getDistanceUnit());
        assertEquals(0, prefs.getCurrentLocation().getLatitude(), 0);
        assertTrue(prefs.isCommunityTabFirstOpened());
        assertFalse(prefs.isCommunityTabFirstOpened());
        assertNull(prefs.getColorTheme());

        // as TabBottomAppActivity.saveColorSetting keeps them
        context.getSharedPreferences("colortheme", Context.MODE_PRIVATE).edit()
                .putInt("background", -16777216).putInt("foreground", -1).commit();
        assertEquals(-16777216, prefs.getColorTheme().getBackgroundColor());
        assertEquals(-1, prefs.getColorTheme().getForegroundColor());
    }
}
