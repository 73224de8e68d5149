/*
 * Handles a request to switch to the tab with the given id. It looks the tab up in the app config
 * and diverts to a subscription prompt when the tab needs one. Otherwise it records the click,
 * counts an ad bound, and then either runs a logout or opens the tab through the form manager.
 */
package com.solrafen.snappii.ui.listeners;

import android.support.v7.app.AppCompatActivity;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.common.UserActivitySender;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.LogoutClickListener;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class TabChanger {

    /**
     * Returns false when the config is missing, the id is unknown or a subscription is required,
     * and true after any of the other branches has run.
     */
    public boolean changeTab(String tabId, AppCompatActivity activity) {
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            Timber.e("Config is null");
        } else {
            Control tab = config.getControlById(tabId);
            if (tab == null) {
                Timber.e("Control not found in config: tabId = " + tabId);
            } else {
                if (Utils.needSubscription(tab)) {
                    // A sticky post keeps the message for subscribers that register after it is
                    // sent.
                    EventBus.getDefault().postSticky(new BusMessages.NeedIapSubscription(tabId));
                } else {
                    UserActivitySender.sendActivity("ClickedTabNative", tabId);
                    SnappiiApplication app = SnappiiApplication.getInstance();
                    InterstitialAdSettings ads = config.getInterstitialAdSettings();
                    if (ads != null && ads.isShowAdsOnTabs()) {
                        // Increments the shared counter by one, so 3 becomes 4; it only moves when
                        // ads are enabled for tabs.
                        int count = app.getAdBoundsCount();
                        app.setAdBoundsCount(++count);
                    }
                    List<Control> controls = tab.getControls();
                    boolean isTabLikeLogout = tab instanceof LogoutButton;
                    // A tab whose only child is a logout button is treated as a logout too, so
                    // that child runs instead of the tab opening.
                    boolean isGoodButLooksLikeLogout = controls != null && controls.size() == 1 && controls.get(0) instanceof LogoutButton;

                    if (isTabLikeLogout || isGoodButLooksLikeLogout) {
                        LogoutButton button = isTabLikeLogout ? (LogoutButton) tab : (LogoutButton)controls.get(0);
                        new LogoutClickListener(button, activity).execute();
                    } else {
                        if (activity != null) {
                            SnappiiApplication.getFormManager().changeTab(tabId);
                            activity.invalidateOptionsMenu();
                        } else {
                            // Without an activity the options menu cannot be refreshed, so the tab
                            // is opened by pushing it as a new form value instead.
                            SFormValue value = new SFormValue(tabId);
                            SnappiiApplication.getFormManager().pushForm(value);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

}
