package com.solrafen.snappii.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.LocalizationProvider;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.ui.activities.BaseSplashScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class Utils {
    /**
     * The tags by which formulas name the device's values, in this order: the device's id, today's
     * date and the date and time now.
     */
    public static final String[] DEVICE_VALUES = {"<deviceid>", "<today>", "<now>"};

    /**
     * How long after an accepted tap another tap on the same control is ignored, in milliseconds.
     */
    private static final long SECOND_CLICK_INTERVAL = 1000;

    private Utils() {
    }

    /**
     * Whether a tap is a new one rather than a repeat of the tap accepted at lastClickTime.
     */
    public static boolean canPreformSecondClick(long lastClickTime) {
        return System.currentTimeMillis() - lastClickTime >= SECOND_CLICK_INTERVAL;
    }

    /**
     * Whether the device has a network connection now.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) SnappiiApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * The app's text for the key in the device's language; the key itself when the app has none.
     */
    public static String getLocalString(String key) {
        return getLocalString(key, key);
    }

    public static String getLocalString(String key, String defaultValue) {
        LocalizationProvider localizationProvider = SnappiiApplication.getInstance().getLocalizationProvider();
        String value = localizationProvider != null ? localizationProvider.getString(key) : null;
        return value != null ? value : defaultValue;
    }

    /**
     * The app's text for the key, else the resource's, with the arguments put in.
     */
    public static String getLocalString(Context context, String key, int resId, Object... args) {
        String text = getLocalString(key, context.getString(resId));
        return args.length > 0 ? String.format(text, args) : text;
    }

    /**
     * Hides the soft keyboard that types into the view, if it shows.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The label of the installed package; the package name when it has none.
     */
    public static String getApplicationName(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        try {
            return manager.getApplicationLabel(manager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /**
     * The text with the device's tags (DEVICE_VALUES) replaced: the device's id, today's date
     * (yyyy-MM-dd) and the date and time now (yyyy-MM-dd HH:mm:ss); null stays null.
     */
    public static String replaceDeviceTags(String text) {
        if (text == null) {
            return null;
        }
        Date now = new Date();
        return text.replace(DEVICE_VALUES[0], getDeviceId())
                .replace(DEVICE_VALUES[1], new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now))
                .replace(DEVICE_VALUES[2], new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
    }

    /**
     * The device's Android id; a device without one gets a random id, kept from then on.
     */
    public static synchronized String getDeviceId() {
        Context context = SnappiiApplication.getContext();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty()) {
            return androidId;
        }
        SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String deviceId = preferences.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("deviceId", deviceId).apply();
        }
        return deviceId;
    }

    /**
     * A new random id.
     */
    public static String guid() {
        return UUID.randomUUID().toString();
    }

    /**
     * The kind of device that the server is told of: 2, Android, as logins and push registrations
     * give their platform.
     */
    public static int getDeviceType() {
        return 2;
    }

    /**
     * When the app's config is gone, as when Android restarted the process under a restored screen,
     * starts the launcher anew, which loads the app again, and finishes the activity; true then.
     */
    public static boolean checkConfigAndGoodbye(Activity activity) {
        if (SnappiiApplication.getConfig() != null) {
            return false;
        }
        activity.startActivity(new Intent(activity, BaseSplashScreen.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
        return true;
    }

    /**
     * Whether the control stays closed to the user: it asks for a subscription, and the user owns
     * none of the subscriptions that the app sells.
     */
    public static boolean needSubscription(Control control) {
        Config config = SnappiiApplication.getConfig();
        if (!config.isSubscriptionRequired(control.getControlId())) {
            return false;
        }
        PurchaseConfig purchaseConfig = config.getPurchaseConfig();
        Set<String> subscriptionIds = purchaseConfig != null ? purchaseConfig.getAllSubscriptionIds() : null;
        PurchasesInfo purchasesInfo = SnappiiApplication.getInstance().getPurchasesInfo();
        if (subscriptionIds != null && purchasesInfo != null) {
            for (String ownedId : purchasesInfo.getOwnedIds()) {
                if (subscriptionIds.contains(ownedId)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Writes the bitmap to the file: PNG for a ".png" name, else JPEG.
     */
    public static void saveBitmapToFile(File file, Bitmap bitmap) throws IOException {
        Bitmap.CompressFormat format = file.getName().toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(format, 90, out)) {
                throw new IOException("Can't write " + file);
            }
        }
    }

    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }
}
