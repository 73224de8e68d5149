package com.solrafen.snappii.application;

import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.ui.activities.BaseSplashScreen;

/**
 * Starts the app again from its launcher, which loads the app that a load request names.
 */
public class AppRestarter {
    /**
     * The launcher's intent, in a new task that replaces the app's screens, loading this request.
     */
    public Intent forceStart(Context context, AppLoadRequest request) {
        Intent intent = new Intent(context, BaseSplashScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        AppLoadRequest.putExtra(intent, request);
        return intent;
    }

    /**
     * The launcher's intent that loads the module's app again, as forceStart does.
     */
    public Intent getRestartIntent(SnappiiAppModule appModule) {
        return forceStart(appModule.getApplicationContext(), appModule.getAppLoadRequest());
    }
}
