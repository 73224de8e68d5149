package com.solrafen.snappii.application;

import android.app.Activity;

/**
 * How the loaded app is closed from its window: the window and the screens under it in its task
 * are finished.
 */
public class ExitAppBehaviour {
    public void exit(Activity activity) {
        activity.finishAffinity();
    }
}
