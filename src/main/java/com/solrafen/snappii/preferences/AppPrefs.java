/*
 * Preferences for one key, stored in an Android SharedPreferences file named "appInfo" plus the
 * key, with purchase info in a separate JSON file. Simple flags and strings are read and written
 * directly with defaults. Addresses, the current address and location, per-form submission counts,
 * input history and synced data-source ids are Gson-serialized by property helpers that call back
 * into getSharedPreferences. Purchase info goes through FileSettings to a file named after the raw
 * key in a private "settings" directory of app storage. getImplementationVersion reports 4 to
 * VersionedPrefs.
 */
package com.solrafen.snappii.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.config.themes.AppThemeLite;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.storage.StorageDirectory;
import com.solrafen.snappii.utils.LocationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppPrefs extends VersionedPrefs {

    /**
     * The application context is kept instead of the context passed in, so this long-lived object
     * does not hold on to an activity.
     */
    private final Context applicationContext;
    /**
     * Prefixed SharedPreferences file name: key "42" becomes "appInfo42". initialKey keeps "42"
     * for getKey and for the settings file.
     */
    private final String key;
    private String initialKey;
    private final ListProperty<Address> addresses;
    private final ObjectProperty<Address> currentAddress;
    private final ObjectProperty<Location> currentLocation;
    private final ObjectProperty<HashMap<String, Integer>> formSubmissionLimit;
    private FileSettings persistentSettings;
    private final MultiListProperty<String> inputHistoryProperty;


    public AppPrefs(Context context, String key) {
        initialKey = key;
        this.key = makePrefsName(key);
        applicationContext = context.getApplicationContext();
        Gson gson = getGson();
        addresses = new ListProperty<>(this, gson, "addresses", Address.class,
                new TypeToken<ArrayList<Address>>() {
                }.getType());
        currentAddress = new ObjectProperty<>(this, gson, "currentAddress", new TypeToken<Address>() {
        });
        currentLocation = new ObjectProperty<>(this, gson, "currentLocation", new TypeToken<Location>() {
        });
        formSubmissionLimit = new ObjectProperty<>(this, gson, "formSubmissionLimit",
                new TypeToken<HashMap<String, Integer>>() {
                });
        // FileSettings gets the unprefixed key, so for key "42" the file is 42.json in this
        // directory.
        File persistentDirectory = InternalStorageProvider.getInstance().getAppStorage().root().newFile("settings", StorageDirectory.PRIVATE);
        persistentSettings = new FileSettings(persistentDirectory, key, gson);

        inputHistoryProperty = new MultiListProperty<>(this, gson, String.class, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    /**
     * Defaults to true when the flag was never stored.
     */
    public boolean getUseCurrentLocation() {
        return getSharedPreferences().getBoolean("useCurrentLocation", true);
    }

    public void setUseCurrentLocation(boolean value) {
        getSharedPreferences().edit().putBoolean("useCurrentLocation", value).apply();
    }

    public String getDistanceUnit() {
        // "Kilometers" is returned until a unit is stored.
        return getSharedPreferences().getString("distanceUnit", "Kilometers");
    }

    public void setDistanceUnit(String distanceUnit) {
        getSharedPreferences().edit().putString("distanceUnit", distanceUnit).apply();
    }

    /**
     * The fallback result is not stored, so it is derived again from getCurrentLocation on each
     * call without a saved address. That location itself falls back to a default.
     */
    public Address getCurrentAddress() {
        Address address = currentAddress.get();
        if (address == null) {
            // fall back to the address of the current location
            address = LocationUtils.getAddressByLocation(getCurrentLocation());
        }
        return address;
    }

    public void setCurrentAddress(Address address) {
        currentAddress.set(address);
    }

    public List<String> getHistoryForControl(String controlId) {
        // Each control gets its own entry: controlId "email" maps to "email_history".
        return inputHistoryProperty.get(controlId +"_history");
    }

    public void setHistoryForControl(String controlId, List<String> inputHistory) {
        inputHistoryProperty.put(controlId +"_history", inputHistory);
    }

    public List<Address> getAddresses() {
        return addresses.all();
    }

    public void deleteAddress(Address address) {
        addresses.delete(address);
    }

    public void addAddress(Address address) {
        addresses.add(address);
    }

    // returns true only on the first call, then marks the community tab as opened
    public boolean isCommunityTabFirstOpened() {
        SharedPreferences preferences = getSharedPreferences();
        boolean firstOpen = preferences.getBoolean("communityTabOpened", true);
        // apply writes to disk in the background, but SharedPreferences updates its in-memory
        // value at once, so a second call already sees false.
        preferences.edit().putBoolean("communityTabOpened", false).apply();
        return firstOpen;
    }

    /**
     * Returns 0 when no map has been stored yet or the form has no entry.
     */
    public int getFormSubmissionCount(String formId) {
        int result = 0;
        HashMap<String, Integer> limits = formSubmissionLimit.get();
        if (limits != null) {
            Integer count = limits.get(formId);
            if (count != null) {
                result = count;
            }
        }
        return result;
    }

    /**
     * All forms share one serialized map under "formSubmissionLimit". Each call reads it, changes
     * one entry and writes the whole map back.
     */
    public void setFormSubmissionCount(String formId, int count) {
        HashMap<String, Integer> limits = formSubmissionLimit.get();
        if (limits == null) {
            limits = new HashMap<>();
        }
        limits.put(formId, count);
        formSubmissionLimit.set(limits);
    }

    /**
     * FileSettings returns null for a missing key or bad value JSON. This catch also turns other
     * failures into null, such as a file that does not parse or is not a JSON object.
     */
    public PurchasesInfo getPurchasesInfo() {
        PurchasesInfo user = null;
        try {
            user = persistentSettings.getObject("purchasesInfo", PurchasesInfo.class);
        } catch (Exception e) {
            // unreadable settings: return null
        }
        return user;
    }

    public void setPurchasesInfo(PurchasesInfo purchasesInfo) {
        persistentSettings.putObject("purchasesInfo", purchasesInfo);
    }

    public List<Long> getSynchronizedLocalDataSources() {
        // A new property helper over the "localDsSync" entry is built on every call.
        ListProperty<Long> list = getLocalDsSyncListProperty();
        return list.all();
    }

    public void setSynchronizedLocalDataSources(List<Long> dataSourcesIds) {
        getLocalDsSyncListProperty().save(dataSourcesIds);
    }

    public Location getCurrentLocation() {
        Location location = currentLocation.get();
        // Falls back to the default location when none is stored or the stored JSON fails to
        // parse.
        if (location == null) {
            location = LocationUtils.getDefaultLocation();
        }
        return location;
    }

    public void setCurrentLocation(Location location) {
        currentLocation.set(location);
    }

    /**
     * The colours that the window saved ("background" and "foreground" in the "colortheme"
     * preferences, TabBottomAppActivity.saveColorSetting); null before it saved any.
     */
    public AppThemeLite getColorTheme() {
        SharedPreferences colors = applicationContext.getSharedPreferences("colortheme", Context.MODE_PRIVATE);
        // The "colortheme" file is shared by every key, not tied to this key. If only "background"
        // exists, the foreground reads as 0.
        return colors.contains("background") ? new AppThemeLite(colors.getInt("background", 0), colors.getInt("foreground", 0)) : null;
    }

    public String getKey() {
        return initialKey;
    }

    @Override
    public int getImplementationVersion() {
        return 4;
    }

    @Override
    protected SharedPreferences getSharedPreferences() {
        // All properties of this object read and write through this keyed, private file.
        return applicationContext.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    private ListProperty<Long> getLocalDsSyncListProperty() {
        return new ListProperty<>(this, getGson(),
                "localDsSync", Long.class,
                new TypeToken<ArrayList<Long>>() {
                }.getType()
        );
    }

    private Gson getGson() {
        ExclusionStrategy exclusionStrategy =
                new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        return false;
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        // avoid classes of the following types
                        return clazz.getName().equals(Bundle.class.getName());
                    }
                };

        return new GsonBuilder()
                .addSerializationExclusionStrategy(exclusionStrategy)
                .setVersion(4.0)
                .create();
    }

    private static String makePrefsName(String key) {
        return "appInfo" + key;
    }

    @Override
    public String toString() {
        // Shows the prefixed name, unlike getKey.
        return String.format("Key: %s, %s", key, super.toString());
    }
}
