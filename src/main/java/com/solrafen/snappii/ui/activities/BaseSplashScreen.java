package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.snappii.project_database.R;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.DefaultProcessorUrlProvider;
import com.solrafen.snappii.application.service.AppLoaderService;
import com.solrafen.snappii.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The launcher: asks AppLoaderService to load the app that the settings name ("appId" in the
 * "settings" preferences, else R.string.app_id), and opens the loaded app in the main window
 * (TabBottomAppActivity), or shows why it didn't load.
 */
public class BaseSplashScreen extends Activity {
    public static final String APP_ID = "appId";

    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        status.setText(Utils.getLocalString("loadingLabel", "Loading…"));
        setContentView(status);
        if (savedInstanceState == null) {
            // an earlier load's result is not this one's
            EventBus.getDefault().removeStickyEvent(BusMessages.AppLoadedMessage.class);
            EventBus.getDefault().removeStickyEvent(BusMessages.AppLoadError.class);
            AppLoaderService.startService(this, AppLoadRequest.hasResult(getIntent())
                    ? AppLoadRequest.extractResult(getIntent()) : new AppLoadRequest(getAppId()));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onAppLoaded(BusMessages.AppLoadedMessage message) {
        // the loaded app opens in the main window, which takes the launcher's place
        startActivity(new Intent(this, TabBottomAppActivity.class));
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onAppLoadError(BusMessages.AppLoadError error) {
        status.setText(error.error.getMessage());
    }

    private long getAppId() {
        String appId = getSharedPreferences(DefaultProcessorUrlProvider.SETTINGS, Context.MODE_PRIVATE)
                .getString(APP_ID, getString(R.string.app_id));
        return Long.parseLong(appId);
    }
}
