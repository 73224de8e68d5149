package com.solrafen.snappii.utils;

import android.app.Activity;
import android.content.Intent;

import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import org.greenrobot.eventbus.EventBus;

/**
 * A start of the app's window that asks for more than the first tab: an intent that names a tab in
 * "tabId", as a shortcut gives it, shows that tab once the window shows its tabs.
 */
public final class StartupManager {
    public static final String EXTRA_TAB_ID = "tabId";

    private StartupManager() {
    }

    public static boolean isCustomStartup(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TAB_ID);
    }

    /**
     * Asks the window for the intent's tab; an intent without one changes nothing.
     */
    public static void doStartup(Activity activity, Intent intent, NewSnappiiRequestor requestor) {
        if (isCustomStartup(intent)) {
            // sticky: the window takes it when it next listens, after its tabs are set up
            EventBus.getDefault().postSticky(new BusMessages.ChangeTab(intent.getStringExtra(EXTRA_TAB_ID)));
        }
    }
}
