package com.solrafen.snappii.ui.popupreminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.solrafen.snappii.config.PopupMessageSettings;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.utils.Utils;

/**
 * The config's popup message: the starts of the app's window are counted across launches, and the
 * message shows on every showEvery-th one.
 */
public final class PopupReminders {
    private static PopupMessageSettings settings;
    private static boolean due;

    private PopupReminders() {
    }

    /**
     * Counts a start of the window; null settings show nothing.
     */
    public static void init(PopupMessageSettings popupMessageSettings) {
        settings = popupMessageSettings;
        due = false;
        if (settings != null) {
            SharedPreferences preferences = PreferenceManager.getSharedPreferences("popupReminders");
            int starts = preferences.getInt("starts", 0) + 1;
            preferences.edit().putInt("starts", starts).apply();
            due = starts % settings.getShowEvery() == 0;
        }
    }

    /**
     * Shows the message when this start is due for it, once.
     */
    public static void showReminders(Activity activity) {
        if (due) {
            due = false;
            new AlertDialog.Builder(activity)
                    .setTitle(settings.getTitle())
                    .setMessage(settings.getMessage())
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), null)
                    .show();
        }
    }
}
