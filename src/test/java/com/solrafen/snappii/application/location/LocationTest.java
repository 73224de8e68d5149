/*
 * Tests location handling. LocationProvider picks a strategy from AppPrefs; the
 * saved-current-location strategy listens to the LocationManager and passes each fix to the prefs,
 * to its own getLocation and to an UpdateLocation event. LocationUtils and BetterLocation judge
 * fixes and turn coordinates into addresses, map URLs and parsed locations. Robolectric shadows
 * grant permissions, enable the network provider and feed in fixes, and idling the main looper
 * runs their callbacks.
 */
package com.solrafen.snappii.application.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.preferences.AppPrefs;
import com.solrafen.snappii.utils.LocationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * EventBus subscriber that records each UpdateLocation it receives, in order, so the test can
     * read the first one.
     */
    public static class Updates {
        final List<BusMessages.UpdateLocation> events = new ArrayList<>();

        @Subscribe
        public void onUpdate(BusMessages.UpdateLocation event) {
            events.add(event);
        }
    }

    /**
     * Builds a fix whose longitude is always 21.0; only the latitude, the time in milliseconds,
     * the accuracy in metres and the provider vary.
     */
    private static Location fix(double latitude, long time, float accuracy, String provider) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(21.0);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    /**
     * Two address lines, the given one then Warsaw, which addressToString joins with a comma and
     * no space.
     */
    private static Address address(String line) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setAddressLine(1, "Warsaw");
        return address;
    }

    @Test
    public void strategyFollowsThePrefsAndSavesTheDevicesLocation() throws Exception {
        AppPrefs prefs = new AppPrefs(context, "42");
        prefs.setUseCurrentLocation(false);
        LocationProvider.init(context, prefs);
        assertTrue(LocationProvider.getStrategy() instanceof ConstantLocationStrategy);

        // After each pref change, init is called again so that it picks the strategy anew.
        prefs.setUseCurrentLocation(true);
        LocationProvider.init(context, prefs);
        LocationStrategy strategy = LocationProvider.getStrategy();
        assertTrue(strategy instanceof SavedCurrentLocationStrategy);

        // Permissions are granted and the network provider is enabled before subscribing, so the
        // strategy can register for network updates.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Updates subscriber = new Updates();
        EventBus.getDefault().register(subscriber);
        strategy.subscribeToUpdates();
        // Polls for up to two seconds (100 x 20 ms) until the shadow manager shows a network
        // request, because a simulated fix reaches only registered listeners.
        for (int i = 0; i < 100 && shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty(); i++) {
            Thread.sleep(20);
        }

        shadowOf(manager).simulateLocation(fix(52.25, 600000, 10, LocationManager.NETWORK_PROVIDER));
        // Idling the main looper delivers the fix to the listener on the main thread.
        ShadowLooper.idleMainLooper();

        assertEquals(52.25, prefs.getCurrentLocation().getLatitude(), 0);
        assertEquals(52.25, strategy.getLocation().getLatitude(), 0);
        assertEquals(52.25, subscriber.events.get(0).location.getLatitude(), 0);
        // the device's geocoder knows no address here
        assertNull(subscriber.events.get(0).address);
        strategy.unsubscribeToUpdates();
        EventBus.getDefault().unregister(subscriber);
    }

    @Test
    public void betterLocationKeepsTheBetterOfTwoFixes() {
        Location old = fix(1, 1000000, 50, "gps");
        // The old fix is at time 1,000,000 ms with accuracy 50; a fix counts as better than no fix
        // at all.
        assertTrue(LocationUtils.isBetterLocation(old, null));
        // A fix 130 s newer wins even at accuracy 500, ten times worse, while a fix 130 s older
        // loses even at accuracy 5.
        assertTrue(LocationUtils.isBetterLocation(fix(2, 1000000 + 130000, 500, "gps"), old));
        assertFalse(LocationUtils.isBetterLocation(fix(2, 1000000 - 130000, 5, "gps"), old));
        // Within a second, the more accurate fix (10 against 50) wins, but a slightly newer fix
        // from another provider with accuracy 300 loses.
        assertTrue(LocationUtils.isBetterLocation(fix(2, 1000000 - 1000, 10, "gps"), old));
        assertFalse(LocationUtils.isBetterLocation(fix(2, 1000000 + 1000, 300, "network"), old));

        AppPrefs prefs = new AppPrefs(context, "42");
        prefs.setCurrentLocation(old);
        // BetterLocation compares each fix with the one kept in the prefs: a fix one second newer
        // at accuracy 20 passes, one second older at 80 does not.
        BetterLocation filter = new BetterLocation(prefs);
        assertTrue(filter.call(fix(2, 1000000 + 1000, 20, "gps")));
        assertFalse(filter.call(fix(2, 1000000 - 1000, 80, "gps")));
    }

    @Test
    public void coordinatesGiveAnAddressStringAndAStaticMapUrl() {
        assertEquals("1 Main St,Warsaw", LocationUtils.addressToString(address("1 Main St")));
        // no address known for the coordinates
        assertEquals("", LocationUtils.getAddressStringByLocation(52.25, 21.0));

        String url = LocationUtils.getMapImageUrl(52.25, 21.0, null);
        // The URL sets the coordinates as the centre with zoom 12 and size 200x200; coordinates
        // 0,0 give an empty string.
        assertTrue(url, url.contains("center=52.25,21.0&zoom=12&size=200x200"));
        assertEquals("", LocationUtils.getMapImageUrl(0, 0, null));
        assertEquals(12.5, LocationUtils.parseLocation("12.5,30.25", "Shop").getLatitude(), 0);
        assertEquals("Shop", LocationUtils.parseLocation("12.5,30.25", "Shop").getDescription());
        // The text is read as latitude then longitude; text that isn't two comma-separated
        // numbers, as in these two cases, gives null.
        assertNull(LocationUtils.parseLocation("north", null));
        assertNull(LocationUtils.parseLocation("1,x", null));
    }
}
