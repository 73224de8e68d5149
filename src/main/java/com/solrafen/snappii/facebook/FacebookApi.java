package com.solrafen.snappii.facebook;

import android.app.Application;

/**
 * The app's use of Facebook.
 */
public interface FacebookApi {
    void init(Application application);

    /**
     * Tells Facebook that the app was opened.
     */
    void activateApp(Application application);
}
