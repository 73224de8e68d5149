/*
 * Opens the custom login/signup settings screen when a broadcast names a LoginControl, replacing
 * the content of the container fixed at construction. The transaction is added to the back stack,
 * so back returns to the previous screen. Broadcasts for other control types are ignored.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.snappii.project_database.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.ui.fragments.CustomLoginSignupFormFragment;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class SettingsBroadcastReceiver extends BroadcastReceiver {
    /**
     * The action of the app-local broadcasts that open a control's settings.
     */
    public static final String SETTINGS_ACTION = "com.solrafen.snappii.SETTINGS_ACTION";

    private int containerId;
    /**
     * Weak so the receiver does not keep a finished Activity alive; a cleared reference skips the
     * broadcast.
     */
    private WeakReference<Activity> fragmentActivityRef;

    public SettingsBroadcastReceiver(Activity fragmentActivity, int containerId) {
        this.containerId = containerId;
        fragmentActivityRef = new WeakReference<>(fragmentActivity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String controlId = intent.getStringExtra("controlId");

        // Only a LoginControl opens a screen here; the control is looked up in the loaded config
        // by the intent's controlId.
        if (SnappiiApplication.getConfig().getControlById(controlId) instanceof LoginControl) {
            Fragment fragment = CustomLoginSignupFormFragment.create(controlId);
            if (fragmentActivityRef.get() != null) {
                Activity fragmentActivity = fragmentActivityRef.get();
                if (!fragmentActivity.isFinishing()) {
                    try {
                        FragmentManager fragmentManager = fragmentActivityRef.get().getFragmentManager();
                        Fragment oldSettings = fragmentManager.findFragmentByTag("settingsFragment");
                        // Back-stack entry name is the class name of the settings fragment already
                        // shown, if any, otherwise that of the new fragment.
                        String tag = oldSettings != null ? oldSettings.getClass().getName() : fragment.getClass().getName();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                        fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                        fragmentTransaction.addToBackStack(tag);

                        // The tag lets the next broadcast find this fragment as oldSettings.
                        fragmentTransaction.replace(containerId, fragment, "settingsFragment");
                        fragmentTransaction.commit();
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }

            }

        }
    }
}
